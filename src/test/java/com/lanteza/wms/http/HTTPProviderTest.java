/*
 * Sets up a vhost with three HTTP providers, each on its own free host port, then starts the
 * server and binds those ports. A raw GET over a socket gets no reply, while the same GET passed
 * straight to HTTPRequestAdapter gets answers from the server info and connection counts providers
 * and nothing from crossdomain. hostPort finds a free port and sets up a provider, get builds the
 * request message, and body joins the response buffers into text. The @After step stops the server
 * and shuts vhost v1 down.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPProviderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		Server.getInstance().stopServer();
		VHostSingleton.shutdown("v1");
	}

	private static HostPort hostPort(IHTTPProvider provider) throws Exception
	{
		// Binds port 0 to learn a free port, then releases it so the server can bind it later.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		// With null only the address is set; the command interface port is built that way.
		if (provider != null)
		{
			// what a host port's provider entry gives: the class and a request filter
			((HTTProvider2Base)provider).setRequestFilters(provider.getClass().getSimpleName());
			((HTTProvider2Base)provider).init();
			// The provider is set up before it joins the host port, so it is ready when the port
			// is bound.
			hostPort.addHttpProvider(provider);
		}
		return hostPort;
	}

	// a GET as RtmpRequestDecoder and ServerHandler hand it on (protocol 32), through the dispatcher ServerHandler calls
	private static RtmpResponseMessage get(IVHost vhost, HostPort hostPort)
	{
		byte[] header = "GET /x HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage(null, vhost.getName(), 32, false);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		request.setBody(ByteBuffer.wrap(header));
		// The header length is the whole buffer, so the request carries no body after its header.
		request.setHeaderLength(header.length);
		request.setPath("x");
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		// The adapter fills response within this call; no socket is involved.
		HTTPRequestAdapter.service(request, response);
		return response;
	}

	private static String body(RtmpResponseMessage response)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer b : response.getBodyList())
		{
			byte[] bytes = new byte[b.remaining()];
			// duplicate reads without moving the buffer's own position, so the response's buffers
			// are left as they were.
			b.duplicate().get(bytes);
			out.write(bytes, 0, bytes.length);
		}
		return out.toString();
	}

	/*
	 * The providers sit on host ports that the server binds after its licence check. The vhost is made
	 * before the server is set: one that the server makes wants the licence data for its connection
	 * counters (Server.ConnectionNotifier) and is refused. Over the socket a GET gets no answer: the
	 * decoder's HTTP method prefixes are hidden, so it takes the bytes for an RTMP handshake. Through
	 * HTTPRequestAdapter, server info answers with the vhost's name and counters; connection counts write
	 * the server's counters and stop at the URL encoding of the vhost name (hidden charset); crossdomain
	 * writes nothing: its file path and its default policy are hidden.
	 */
	@Test
	public void providersAnswer() throws Exception
	{
		File home = tmp.getRoot();
		Bootstrap.setHomes(home.getPath(), home.getPath(), null);
		VHostSingleton.getInstance("v1", true);
		// getInstance with true creates the vhost, and init loads it from the home folder, passed
		// with a trailing separator.
		VHostSingleton.init("v1", home.getPath() + File.separator);
		IVHost vhost = VHostSingleton.getInstance("v1");
		// Sets the output stream class the vhost uses before any provider runs.
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		HostPort info = hostPort(new HTTPServerInfoXML());
		HostPort counts = hostPort(new HTTPConnectionCountsXML());
		HostPort crossdomain = hostPort(new HTTPCrossdomain());
		vhost.getHostPortsList().add(info);
		vhost.getHostPortsList().add(counts);
		vhost.getHostPortsList().add(crossdomain);

		Server server = Server.getInstance();
		// The command interface gets its own free port, with no provider on it.
		server.setCommandInterfaceHostPort(hostPort(null));
		server.startServerAfterLicenseCheck();
		// The ports are bound only after the server has started, and this opens the three provider
		// ports.
		server.bindHostPorts(vhost);

		Socket socket = new Socket("127.0.0.1", info.getPort());
		try
		{
			// The one-second timeout turns silence into SocketTimeoutException; a byte or end of
			// stream reaches fail instead.
			socket.setSoTimeout(1000);
			socket.getOutputStream().write("GET /x HTTP/1.1\r\n\r\n".getBytes());
			socket.getInputStream().read();
			fail();
		}
		catch (SocketTimeoutException e)
		{
		}
		finally
		{
			socket.close();
		}

		RtmpResponseMessage response = get(vhost, info);
		assertTrue(response.isResponseValid());
		// Expects v1, then digits or dots, then four zeros.
		assertTrue(body(response).matches("v1[0-9.]+0000"));

		response = get(vhost, counts);
		assertTrue(response.isResponseValid());
		// Expects four zeros followed by digits or dots.
		assertTrue(body(response).matches("0000[0-9.]+"));

		response = get(vhost, crossdomain);
		// Crossdomain gives an invalid response with an empty body.
		assertFalse(response.isResponseValid());
		assertEquals(0, response.getBodyLength());
	}
}
