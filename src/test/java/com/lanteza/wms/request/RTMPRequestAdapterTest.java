/*
 * Drives RTMP sessions against a server started once for the class in a temporary folder. Except
 * for one test that opens a real socket, every session goes through RtmpTestServer.RtmpDriver,
 * which feeds request bytes straight to RTMPRequestAdapter. The tests cover a handshake over the
 * socket, a plain handshake split across requests, the RTMPE handshake, and a connect call
 * followed by a module function call. The vhost is shared static state: a test that changes its
 * output stream class sets it back, and the listener added in connectAndModuleCall stays
 * registered.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTMPRequestAdapterTest
{
	/**
	 * A class rule keeps the folder alive from start until stop has run and removes it afterwards.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IVHost vhost = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = RtmpTestServer.start(tmp.getRoot());
	}

	@AfterClass
	public static void stop()
	{
		RtmpTestServer.stop();
	}

	/**
	 * The call count is the test's proof of whether the module function was reached; zero means it
	 * never was.
	 */
	public static class Echo
	{
		public int calls = 0;

		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls++;
		}
	}

	/**
	 * An AMF command: name, transaction id 1.0, and the command object only when given, sent as
	 * message type 0x14, the RTMP AMF0 command, on the driver's chunk stream.
	 */
	private static byte[] call(RtmpTestServer.RtmpDriver driver, String name, AMFDataObj commandObject) throws Exception
	{
		AMFDataList call = new AMFDataList();
		call.add(name);
		call.add(1.0);
		if (commandObject != null)
			call.add(commandObject);
		return driver.message(0x14, call.serialize());
	}

	// Over the bound host port the server takes C0 and C1 but never answers: ServerHandlerThreaded keeps its
	// session under a hidden attribute key ("" at run time), the same key under which ServerHandler keeps the
	// session info, so no message gets to ServerHandler.
	@Test
	public void handshakeOverSocket() throws Exception
	{
		// The port of the host port that start bound on loopback.
		Socket socket = new Socket("127.0.0.1", RtmpTestServer.port(vhost));
		try
		{
			// With a one-second timeout, a server that never answers shows up as the expected
			// SocketTimeoutException; any byte read fails the test.
			socket.setSoTimeout(1000);
			socket.getOutputStream().write(new RtmpTestServer.RtmpDriver(vhost).c0c1(3));
			try
			{
				socket.getInputStream().read();
				fail("answered");
			}
			catch (SocketTimeoutException e)
			{
			}
			// The session is taken as the first of the vhost's sessions; this is the only test
			// that opens a socket to the bound port.
			IoSession session = (IoSession)vhost.getSessions().get(0);
			List<Object> values = new ArrayList<Object>();
			for (Object key : session.getAttributeKeys())
				values.add(session.getAttribute((String)key));
			RtmpSessionInfo sessionInfo = null;
			for (Object value : values)
			{
				assertFalse(value instanceof com.lanteza.wms.server.ServerHandlerThreadedSession);
				if (value instanceof RtmpSessionInfo)
					sessionInfo = (RtmpSessionInfo)value;
			}
			// Protocol 1 is set, but the client id is still -1, as no message reached the handler
			// to assign one.
			assertEquals(1, sessionInfo.getProtocol());
			assertEquals(-1, sessionInfo.getClientId());
		}
		finally
		{
			socket.close();
		}
	}

	@Test
	public void handshakePlain() throws Exception
	{
		// with the vhost's own output stream class name (hidden) a response has no body: C1 is taken, no answer
		vhost.setByteArrayOutputStreamBaseClassPath(RtmpTestServer.hiddenOutputStreamClass);
		RtmpTestServer.RtmpDriver noBody = new RtmpTestServer.RtmpDriver(vhost);
		// Even with an empty response the handshake state moves to 1, so C1 was taken.
		assertEquals(0, noBody.send(noBody.c0c1(3)).length);
		assertEquals(1, noBody.client.getHandshake());
		// Set back so that every later driver gets response bodies.
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());

		RtmpTestServer.RtmpDriver driver = new RtmpTestServer.RtmpDriver(vhost);
		byte[] c0c1 = driver.c0c1(3);
		// 1000 of the 1537 bytes of C0 and C1 bring no answer; the reply waits until both are
		// complete.
		assertEquals(0, driver.send(Arrays.copyOfRange(c0c1, 0, 1000)).length);
		byte[] s012 = driver.send(Arrays.copyOfRange(c0c1, 1000, 1537));
		// S0, S1 and S2: 1 + 1536 + 1536 = 3073 bytes.
		assertEquals(1 + 2 * 1536, s012.length);
		assertEquals(3, s012[0]);
		// Byte 5 starts the version field of S1, which follows the 1-byte S0 and S1's 4-byte time.
		assertTrue(s012[5] != 0);
		// Because c0c1 zeroes C1's version, S2 is a plain echo of C1.
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s012, 1537, 3073));

		// C2 and the first message (chunk size 4096) complete it, once that message is all in
		byte[] first = driver.message(1, new byte[] {0, 0, 16, 0});
		// C2 is the echo of S1 (bytes 1 to 1536 of the reply); 14 bytes of the 16-byte first
		// message move the state to 2 but do not complete the message.
		assertEquals(0, driver.send(Arrays.copyOfRange(s012, 1, 1537), Arrays.copyOfRange(first, 0, 14)).length);
		assertEquals(2, driver.client.getHandshake());
		assertEquals(0, driver.send(Arrays.copyOfRange(first, 14, first.length)).length);
		assertEquals(3, driver.client.getHandshake());
		assertEquals(4096, driver.client.getReceiveChunkSize());

		// a client with a version gets a signed reply to C1 instead of its echo
		RtmpTestServer.RtmpDriver versioned = new RtmpTestServer.RtmpDriver(vhost);
		// A non-zero version byte in C1 switches the server to the signed reply, so S2 no longer
		// echoes C1.
		c0c1[5] = 9;
		s012 = versioned.send(c0c1);
		assertEquals(1 + 2 * 1536, s012.length);
		assertFalse(Arrays.equals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s012, 1537, 3073)));
	}

	// RTMPE: 017's provider asks for its key exchange by an algorithm name that the code hides ("" at run time), so
	// the server answers type 6 but sets no ciphers and the connection goes on in the clear
	@Test
	public void handshakeRTMPE() throws Exception
	{
		RtmpTestServer.RtmpDriver driver = new RtmpTestServer.RtmpDriver(vhost);
		// Type 6 in C0 asks for RTMPE; the version byte set next chooses the signed handshake
		// path.
		byte[] c0c1 = driver.c0c1(6);
		c0c1[5] = 9;
		byte[] s012 = driver.send(c0c1);
		assertEquals(1 + 2 * 1536, s012.length);
		assertEquals(6, s012[0]);
		// The client is marked encrypted even though both cipher handlers stay null.
		assertTrue(driver.client.isEncrypted());
		assertTrue(RtmpTestServer.errorLogged(NoSuchAlgorithmException.class.getName()));
		assertNull(driver.client.getRTMPEncryptHandlerIn());
		assertNull(driver.client.getRTMPEncryptHandlerOut());

		// C2 and the chunk-size message in the clear are still understood, as the new receive
		// chunk size shows.
		driver.send(Arrays.copyOfRange(s012, 1, 1537), driver.message(1, new byte[] {0, 0, 16, 0}));
		assertEquals(4096, driver.client.getReceiveChunkSize());
	}

	// The connect call reaches ModuleConnect.connect, which stops at a hidden separator of the application name
	// ("" at run time); without a command object it gets on to the licence data and stops there. The client gets
	// no application instance, so its call of a module function registered on one never gets there.
	@Test
	public void connectAndModuleCall() throws Exception
	{
		final List<AMFDataList> connects = new ArrayList<AMFDataList>();
		// Records the parameters of every connect the vhost reports; the listener is never
		// removed.
		VHostSingleton.addVHostListener(new IVHostNotify()
		{
			public void onVHostCreate(IVHost v) {}
			public void onVHostInit(IVHost v) {}
			public void onVHostClientConnect(IVHost v, IClient client, RequestFunction function, AMFDataList params)
			{
				connects.add(params);
			}
			public void onVHostShutdownStart(IVHost v) {}
			public void onVHostShutdownComplete(IVHost v) {}
		});
		IApplicationInstance appInstance = vhost.getApplication(RtmpTestServer.APP).getAppInstance("i1");
		Echo echo = new Echo();
		// Registers Echo.echo on instance i1 of application a1 under the name echo.
		appInstance.getModFunctions().add("echo", new ModuleFunction(Echo.class, Echo.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class), "echo", echo));
		String connect = RequestProcessFunctions.getConnectFunctionName();

		RtmpTestServer.RtmpDriver driver = new RtmpTestServer.RtmpDriver(vhost);
		AMFDataObj commandObject = new AMFDataObj();
		// A 300-character value makes the connect message longer than one 128-byte chunk, so the
		// listener seeing the whole string shows the chunks were put back together.
		char[] value = new char[300];
		Arrays.fill(value, 'v');
		commandObject.put("k", new String(value));
		// The connect and the echo call go in the same request, right after C2.
		byte[] reply = driver.handshake(RtmpTestServer.concat(call(driver, connect, commandObject), call(driver, "echo", null)));
		assertEquals(1, connects.size());
		// Index 2 of the parameters is the command object, after the name and the transaction id.
		assertEquals(new String(value), ((AMFDataObj)connects.get(0).get(2)).getString("k"));
		assertTrue(RtmpTestServer.errorLogged("[" + driver.client.getClientId() + "]: " + StringIndexOutOfBoundsException.class.getName()));
		assertFalse(driver.client.isConnected());
		assertNull(driver.client.getAppInstance());
		assertEquals(0, echo.calls);
		// Nothing is sent back to the client.
		assertEquals(0, reply.length);

		// Without a command object, the connect fails with a different error, checked next.
		RtmpTestServer.RtmpDriver noObject = new RtmpTestServer.RtmpDriver(vhost);
		reply = noObject.handshake(call(noObject, connect, null));
		assertTrue(MediaStreamBase.sinfo.isEmpty());
		assertTrue(RtmpTestServer.errorLogged("[" + noObject.client.getClientId() + "]: " + NullPointerException.class.getName()));
		assertFalse(noObject.client.isConnected());
		assertEquals(0, reply.length);
	}
}
