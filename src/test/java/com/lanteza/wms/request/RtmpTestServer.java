/*
 * Starts the server once with a single vhost under a given home folder, records error log
 * messages, and offers RtmpDriver for sessions without a socket. start must run its steps in
 * order: homes set before the vhost is created, the server started before the vhost's init, and
 * the host port added before bindHostPorts. RtmpDriver opens a session with a type-1 request and
 * then sends each batch of client bytes as a type-2 request, returning the bytes of the response;
 * messages splits server bytes back into message type and body. errors and hiddenOutputStreamClass
 * are static and filled by start, so they hold for the whole run.
 */
package com.lanteza.wms.request;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/*
 * The server behind the licence gate with one vhost whose RTMP host port is bound on a free loopback port,
 * a session driven through RTMPRequestAdapter as ServerHandler drives it, and the errors the server logs.
 */
public class RtmpTestServer
{
	public static final String VHOST = "v1";
	public static final String APP = "a1";
	/**
	 * Filled by the appender that start adds, with the rendered message of every event at ERROR or
	 * above; errorLogged searches it by substring.
	 */
	public static final List<String> errors = new ArrayList<String>();
	public static String hiddenOutputStreamClass = null;

	/**
	 * The port was free when checked; the socket is closed so that the server can bind it
	 * afterwards.
	 */
	public static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	public static HostPort loopback(int port)
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		return hostPort;
	}

	public static IVHost start(File home) throws IOException
	{
		Logger.getRootLogger().addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				if (event.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.add(event.getRenderedMessage());
			}

			public boolean requiresLayout()
			{
				return false;
			}

			public void close()
			{
			}
		});
		Bootstrap.setHomes(home.getPath(), home.getPath(), null);
		new File(home, APP).mkdirs();
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		Server server = Server.getInstance();
		// The command interface gets its own free port, apart from the RTMP port bound below.
		server.setCommandInterfaceHostPort(loopback(freePort()));
		server.startServerAfterLicenseCheck();
		VHostSingleton.init(VHOST, home.getPath() + File.separator);
		// what the vhost config gives: its output stream class (the vhost's own name of it is hidden) and its host port
		hiddenOutputStreamClass = ((VHost)vhost).getByteArrayOutputStreamBaseClassPath();
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		vhost.getHostPortsList().add(loopback(freePort()));
		// Binds the host port just added, which port() and RtmpDriver later read as the first one.
		server.bindHostPorts(vhost);
		return vhost;
	}

	public static void stop()
	{
		Server.getInstance().stopServer();
	}

	public static int port(IVHost vhost)
	{
		return vhost.getHostPortsList().getHostPorts().get(0).getPort();
	}

	public static boolean errorLogged(String text)
	{
		synchronized (errors)
		{
			for (String error : errors)
			{
				// Events with no rendered message are skipped.
				if (error != null && error.contains(text))
					return true;
			}
		}
		return false;
	}

	public static byte[] concat(byte[]... parts) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts)
			bytes.write(part);
		return bytes.toByteArray();
	}

	// the messages (type, body) of one chunk stream, sent in chunks of 128
	public static List<Object[]> messages(byte[] data)
	{
		List<Object[]> messages = new ArrayList<Object[]>();
		ByteBuffer in = ByteBuffer.wrap(data);
		int size = 0;
		int type = 0;
		while (in.hasRemaining())
		{
			int fmt = (in.get() & 0xFF) >> 6;
			if (fmt <= 2)
				in.position(in.position() + 3);
			if (fmt <= 1)
			{
				size = ((in.get() & 0xFF) << 16) | ((in.get() & 0xFF) << 8) | (in.get() & 0xFF);
				type = in.get() & 0xFF;
			}
			if (fmt == 0)
				in.getInt();
			byte[] body = new byte[size];
			for (int pos = 0; pos < size; pos += 128)
			{
				if (pos > 0)
					in.get();
				in.get(body, pos, Math.min(128, size - pos));
			}
			messages.add(new Object[] {type, body});
		}
		return messages;
	}

	// one RTMP session through RTMPRequestAdapter.service, as ServerHandler hands it the session's requests
	public static class RtmpDriver
	{
		public IVHost vhost;
		public RtmpSessionInfo sessionInfo;
		public Client client;
		/**
		 * Chunk stream 3, kept across calls and passed to every writeMessage of this driver.
		 */
		private AMFObj chunkStream = new AMFObj(3, 0);

		/**
		 * A type-1 request opens the session; the client id in its response goes into the session
		 * info, so every later request carries it.
		 */
		public RtmpDriver(IVHost vhost)
		{
			this.vhost = vhost;
			sessionInfo = new RtmpSessionInfo(false, vhost.getName());
			sessionInfo.setVHost(vhost);
			sessionInfo.setHostPort(vhost.getHostPortsList().getHostPorts().get(0));
			sessionInfo.setProtocol(1);
			RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
			RTMPRequestAdapter.service(request(1), response);
			sessionInfo.setClientId(response.getClientId());
			client = (Client)vhost.getClient(response.getClientId());
		}

		private RtmpRequestMessage request(int type)
		{
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), 1, false);
			request.setType(type);
			request.setVHost(vhost);
			request.setHostPort(sessionInfo.getHostPort());
			request.setClientId(sessionInfo.getClientId());
			return request;
		}

		// a request of type 2 (data in) or 3 (idle); returns the bytes of the response
		public byte[] service(int type, byte[] data)
		{
			RtmpRequestMessage request = request(type);
			if (data != null)
			{
				request.setBody(org.apache.mina.common.ByteBuffer.wrap(data));
				request.setContentLength(data.length);
			}
			RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
			RTMPRequestAdapter.service(request, response);
			// An empty array when the response has no content.
			return response.getContentLength() > 0 ? response.getBody().array() : new byte[0];
		}

		public byte[] send(byte[]... data) throws IOException
		{
			return service(2, concat(data));
		}

		// C0 (type) and C1 (zero time and version, the rest random)
		public byte[] c0c1(int type)
		{
			byte[] c0c1 = new byte[1537];
			// Seeded by the type, so the same type always gives the same bytes.
			new java.util.Random(type).nextBytes(c0c1);
			c0c1[0] = (byte)type;
			// Bytes 1 to 8 are C1's time and version fields, set to zero.
			for (int i = 1; i < 9; i++)
				c0c1[i] = 0;
			return c0c1;
		}

		// C0 and C1, then C2 (the echo of S1) with the first message, as the client sends them
		public byte[] handshake(byte[] firstMessage) throws IOException
		{
			byte[] s012 = send(c0c1(3));
			// Bytes 1 to 1536 of the reply are S1, sent back as C2 ahead of the first message.
			return send(java.util.Arrays.copyOfRange(s012, 1, 1537), firstMessage);
		}

		// a message on chunk stream 3, in chunks of 128
		public byte[] message(int type, byte[] body) throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// 128 is the chunk size the message is split at, matching what messages() reads.
			ResponseFunction.writeMessage(bytes, chunkStream, 0, type, 0, false, body, 128);
			return bytes.toByteArray();
		}
	}
}
