package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.TestVHost;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandlerThreadedSession;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RTSP requests to the server's host port. The request's method and protocol names and its
 * header names are the code's: hidden, so they stand here as "".
 */
public class RTSPRequestAdapterTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String HIDDEN = "";
	static final String REQUEST = HIDDEN + " /app1/app1/stream1 " + HIDDEN + "\r\n" + HIDDEN + ": 1\r\n\r\n";
	static IVHost vhost = null;
	static HostPort hostPort = new HostPort();

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = TestVHost.start(tmp.newFolder("vhost"), "vhostRTSP");
		TestVHost.appInstance(vhost, "app1");
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(TestVHost.freePort(false));
		vhost.getHostPortsList().add(hostPort);
		Server.getInstance().bindHostPorts(vhost);
	}

	@AfterClass
	public static void stop()
	{
		Server.getInstance().stopServer();
	}

	static RtmpSessionInfo sessionInfo(IoSession session)
	{
		for (Object key : session.getAttributeKeys())
		{
			if (session.getAttribute((String)key) instanceof RtmpSessionInfo)
				return (RtmpSessionInfo)session.getAttribute((String)key);
		}
		return null;
	}

	// sends the text on a new connection; the server side of it once its decoder has seen the data
	static IoSession connect(Socket socket, String text) throws Exception
	{
		final List<Object> before = vhost.getSessions();
		final IoSession[] session = new IoSession[1];
		socket.connect(new java.net.InetSocketAddress("127.0.0.1", hostPort.getPort()));
		socket.getOutputStream().write(text.getBytes());
		TestVHost.waitFor(2000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (Object o : vhost.getSessions())
				{
					if (!before.contains(o) && sessionInfo((IoSession)o) != null && sessionInfo((IoSession)o).getProtocol() != 0)
						session[0] = (IoSession)o;
				}
				return session[0] != null;
			}
		});
		return session[0];
	}

	// the first byte of an answer, -1 when the server closed, -2 when nothing came
	static int answer(Socket socket) throws Exception
	{
		socket.setSoTimeout(1000);
		try
		{
			return socket.getInputStream().read();
		}
		catch (SocketTimeoutException e)
		{
			return -2;
		}
	}

	@Test
	public void rtspRequestOverServerSocket() throws Exception
	{
		// the decoder knows RTSP and HTTP requests by their first four bytes, compared with its
		// hidden prefixes: a request with the hidden method name is taken as RTMP
		Socket socket = new Socket();
		IoSession session = connect(socket, REQUEST);
		assertEquals(1, sessionInfo(session).getProtocol());
		assertEquals(-2, answer(socket));
		socket.close();

		// the hidden prefixes pad to four spaces: such a request is taken as HTTP, and as RTSP over
		// HTTP (the POST side, 39) as its method and content type equal the hidden names. The
		// handler's per-session state and the session info share one (hidden) attribute name: the
		// session info replaced the handler's state, and the request does not reach the adapter
		socket = new Socket();
		session = connect(socket, "    " + REQUEST);
		assertEquals(39, sessionInfo(session).getProtocol());
		for (Object key : session.getAttributeKeys())
			assertFalse(session.getAttribute((String)key) instanceof ServerHandlerThreadedSession);
		assertEquals(-2, answer(socket));
		assertNull(sessionInfo(session).getRTSPTunnelingSessionId());
		socket.close();
	}

	static RtmpRequestMessage request(IoSession session, int protocol)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo(session), vhost.getName(), protocol, false);
		request.setVHost(vhost);
		request.setSessionInfo(sessionInfo(session));
		request.setType(2);
		request.setBody(ByteBuffer.wrap(REQUEST.getBytes()));
		return request;
	}

	@Test
	public void requestsThroughAdapter() throws Exception
	{
		Socket socket = new Socket();
		IoSession session = connect(socket, REQUEST);

		// plain RTSP (34): the request's lines are read with a hidden charset name, so its method
		// is unknown and its URL missing: no session, no answer
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		RTSPRequestAdapter.service(session, request(session, 34), response);
		assertFalse(response.isResponseValid());
		assertEquals(0, vhost.getRTPContext().getSessions().size());
		assertNull(sessionInfo(session).getRTSPSessionId());
		assertFalse(session.isClosing());

		// RTSP over HTTP, the GET side (38): the tunnel is named by the session cookie header,
		// whose name is hidden; without a name the connection is closed
		RTSPRequestAdapter.service(session, request(session, 38), new RtmpResponseMessage(vhost.getName()));
		assertTrue(session.isClosing());
		assertNull(sessionInfo(session).getRTSPTunnelingSessionId());
		assertEquals(-1, answer(socket));
		socket.close();
	}

	@Test
	public void dataAfterPendingRequest() throws Exception
	{
		Socket socket = new Socket();
		IoSession session = connect(socket, REQUEST);
		RtmpSessionInfo info = sessionInfo(session);
		final int[] packets = {0};
		info.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] buffer, int offset, int length)
			{
				packets[0]++;
			}
		});
		// a deferred request is done when the next data comes: the data's one interleaved packet
		// is then handled once
		info.setPendingRequest(request(session, 34));
		RtmpRequestMessage data = request(session, 34);
		data.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 1, 7}));
		RTSPRequestAdapter.service(session, data, new RtmpResponseMessage(vhost.getName()));
		assertEquals(1, packets[0]);
		assertFalse(info.isLeftover());
		socket.close();
	}

	@Test
	public void udpPortInUse() throws Exception
	{
		// a port that another socket holds is not bound, and its address is free again
		DatagramSocket holder = new DatagramSocket(0);
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(vhost.getRTPContext());
		assertNull(transport.bind(null, null, null, holder.getLocalPort(), null, -1, 1));
		InetSocketAddress address = new InetSocketAddress(holder.getLocalPort());
		assertTrue(vhost.getRTPContext().acquireSocketAddress(address));
		vhost.getRTPContext().releaseSocketAddress(address);
		holder.close();
	}

	@Test
	public void udpConnectWithoutRemotePort() throws Exception
	{
		// connector mode with no remote port: the connect fails, so nothing is bound and the
		// address is free again
		int port = TestVHost.freePort(true);
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(vhost.getRTPContext());
		assertNull(transport.bind(null, null, null, port, null, -1, 2));
		InetSocketAddress address = new InetSocketAddress(port);
		assertTrue(vhost.getRTPContext().acquireSocketAddress(address));
		vhost.getRTPContext().releaseSocketAddress(address);
	}

	@Test
	public void sharedUDPPortInUse() throws Exception
	{
		// a port outside the server's range is shared: held by another socket it is not bound and
		// not kept, so a bind once the port is free binds it
		DatagramSocket holder = new DatagramSocket(0);
		int port = holder.getLocalPort();
		final int[] opened = {0};
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, Object message) {}
			public void sessionOpened(IUDPTransportSession session) { opened[0]++; }
			public void sessionClosed(IUDPTransportSession session) {}
		};
		IUDPTransport transport = Server.getInstance().getUDPPortSharingManager().getTransport(false);
		transport.setRTPContext(vhost.getRTPContext());
		assertNull(transport.bind(null, handler, null, port, null, -1, 1));
		assertEquals(0, opened[0]);
		holder.close();
		assertNotNull(transport.bind(null, handler, null, port, null, -1, 1));
		assertEquals(1, opened[0]);
		transport.unbindAll();
	}

	@Test
	public void describeOfUnbuiltStream() throws Exception
	{
		// the request's lines are read with a hidden charset name, so it has no URL and no stream
		// is built for it: it is answered with a failure and the session closed
		Socket socket = new Socket();
		RtmpRequestMessage request = request(connect(socket, REQUEST), 34);
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage(vhost.getName()));
		RTSPCore.describe(new RTPSession("describe1"), new RTSPRequestMessage(request, REQUEST.getBytes(), 0, REQUEST.length()), responses);
		assertEquals(1, responses.getMessageCount());
		assertTrue(responses.isDidClose());
		socket.close();
	}
}
