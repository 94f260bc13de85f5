/*
 * Runs the RTMP client, NetConnection, against the test server's vhost in two ways. The first
 * opens a real socket to the server's port and inspects that session. The second calls
 * NetConnectionAdapter.service directly with byte arrays, passing the client's output to an
 * RtmpDriver that stands for the server and passing the server's answer back. That way the
 * handshake, the connect call and later messages run without a network. Both tests share one
 * server and one application instance, and the second also adds a vhost listener that stays
 * registered.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RtmpTestServer;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetConnectionTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = RtmpTestServer.start(tmp.getRoot());
		// Instance i1 of the test application, on which each NetConnection is built.
		appInstance = vhost.getApplication(RtmpTestServer.APP).getAppInstance("i1");
	}

	@AfterClass
	public static void stop()
	{
		RtmpTestServer.stop();
	}

	/**
	 * Collects the parameters of each result callback in arrival order; tests check how many
	 * arrived.
	 */
	private static class Results implements INetConnectionCallResult
	{
		List<AMFDataList> results = new ArrayList<AMFDataList>();

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			results.add(params);
		}
	}

	// NetConnectionAdapter as NetConnectionSessionHandler hands it the session's opening (null) and its data
	private static byte[] service(NetConnection nc, byte[] data)
	{
		// A null request stands for the session's opening, when the client has to send its first
		// handshake bytes.
		RtmpRequestMessage request = null;
		if (data != null)
		{
			// Otherwise the bytes become the request body, with the content length set to their
			// count.
			request = new RtmpRequestMessage(new RtmpSessionInfo(false, vhost.getName()), vhost.getName(), 1, false);
			request.setBody(org.apache.mina.common.ByteBuffer.wrap(data));
			request.setContentLength(data.length);
		}
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		NetConnectionAdapter.service(nc, request, response);
		// Returns the response body array, or an empty array when nothing was written, so callers
		// can check for length 0.
		return response.getContentLength() > 0 ? response.getBody().array() : new byte[0];
	}

	// The socket to the server's own RTMP port opens, but NetConnectionSessionHandler keeps its session info and
	// its connection under two hidden attribute keys, both "" at run time: the connection overwrites the session
	// info, the session's opening fails on it, and C0 and C1 never go out.
	@Test
	public void connectOverSocket() throws Exception
	{
		NetConnection nc = new NetConnection(appInstance, 1);
		Results handshake = new Results();
		nc.connect("127.0.0.1", RtmpTestServer.port(vhost), 2000, handshake);
		IoSession session = nc.getSession();
		assertTrue(session.isConnected());
		// Half a second for any bytes the session would write.
		Thread.sleep(500);
		assertEquals(0, session.getWrittenBytes());
		assertTrue(handshake.results.isEmpty());
		List<Object> values = new ArrayList<Object>();
		// Collects every attribute value without needing the keys, so the test can see which
		// objects the session keeps.
		for (Object key : session.getAttributeKeys())
			values.add(session.getAttribute((String)key));
		assertTrue(values.contains(nc));
		for (Object value : values)
			assertFalse(value instanceof RtmpSessionInfo);
		session.close();
	}

	// Both ends driven as their session handlers drive them: the client handshake against the server's, then the
	// connect call that the handshake result makes reaches the server's ModuleConnect.connect with its command
	// object (which then stops, see RTMPRequestAdapterTest): no result comes back.
	@Test
	public void handshakeAndConnect() throws Exception
	{
		final List<AMFDataList> connects = new ArrayList<AMFDataList>();
		// Records the params of each client connect the vhost sees; the listener is never removed.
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
		final NetConnection nc = new NetConnection(appInstance, 2);
		final Results connectResult = new Results();
		final AMFDataObj commandObject = new AMFDataObj();
		commandObject.put("k", RtmpTestServer.APP);
		// When the handshake completes, this callback sends the connect call with the command
		// object, so connect follows the handshake with no separate step.
		Results handshake = new Results()
		{
			public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
			{
				super.onResult(connection, function, params);
				nc.callConnect(connectResult, commandObject);
			}
		};
		// Must be set before the first service call, because the handshake result is what triggers
		// connect.
		nc.setHandshakeResult(handshake);
		RtmpTestServer.RtmpDriver server = new RtmpTestServer.RtmpDriver(vhost);

		// Opening with no data makes the client write C0 and C1: the version byte 3 and then 1536
		// bytes.
		byte[] c0c1 = service(nc, null);
		assertEquals(1 + 1536, c0c1.length);
		assertEquals(3, c0c1[0]);
		byte[] s012 = server.send(c0c1);
		// With only the first 2000 bytes of the server's reply in hand, the client writes nothing;
		// it answers once the rest arrives.
		assertEquals(0, service(nc, java.util.Arrays.copyOfRange(s012, 0, 2000)).length);
		byte[] c2 = service(nc, java.util.Arrays.copyOfRange(s012, 2000, s012.length));
		assertEquals(1, handshake.results.size());
		// More than 1536 bytes, because the connect call made by the handshake callback goes out
		// along with C2.
		assertTrue(c2.length > 1536);
		assertEquals(0, server.send(c2).length);
		assertEquals(3, server.client.getHandshake());
		assertEquals(1, connects.size());
		// The second param is the transaction id, 1 for the client's first call.
		assertEquals(1, connects.get(0).getDouble(1), 0);
		assertEquals(RtmpTestServer.APP, ((AMFDataObj)connects.get(0).get(2)).getString("k"));
		assertTrue(connectResult.results.isEmpty());

		// from the server: chunk size 4096 and window 1000, a call longer than 128 bytes, a ping request; the
		// client answers the ping (event 7) and acknowledges what it took in
		AMFDataList call = new AMFDataList();
		call.add("x");
		call.add(0.0);
		// A 300-char string keeps the serialized call over 128 bytes, so it reads back in one
		// piece only if the new chunk size was applied.
		call.add(new String(new char[300]));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AMFObj control = new AMFObj(2, 0);
		// Message type 1 sets the chunk size to 0x1000 = 4096; it is itself chunked at 128 because
		// it comes before the change.
		ResponseFunction.writeMessage(bytes, control, 0, 1, 0, false, new byte[] {0, 0, 16, 0}, 128);
		// Message type 5 sets a window of 0x03E8 = 1000 bytes, after which the client owes an
		// acknowledgement.
		ResponseFunction.writeMessage(bytes, control, 0, 5, 0, false, new byte[] {0, 0, 3, (byte)232}, 4096);
		ResponseFunction.writeMessage(bytes, new AMFObj(3, 0), 0, 0x14, 0, false, call.serialize(), 4096);
		// A user control message (type 4), event 6, carrying the value 42.
		ResponseFunction.writeMessage(bytes, control, 0, 4, 0, false, new byte[] {0, 6, 0, 0, 0, 42}, 4096);
		List<Object[]> replies = RtmpTestServer.messages(service(nc, bytes.toByteArray()));
		// Two replies: first the ping answer, event 7 echoing 42, and then an acknowledgement,
		// because the bytes taken in pass the 1000-byte window.
		assertEquals(2, replies.size());
		assertEquals(4, replies.get(0)[0]);
		assertArrayEquals(new byte[] {0, 7, 0, 0, 0, 42}, (byte[])replies.get(0)[1]);
		assertEquals(3, replies.get(1)[0]);
	}
}
