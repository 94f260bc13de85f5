package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPHandler;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.rtp.TestVHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Pulled streams: the application's media caster stream manager starts a caster of the vhost's
 * media caster list for a source that the test runs on localhost.
 */
public class MediaCasterPullTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static IVHost vhost = null;
	static IApplicationInstance appInstance = null;
	static MediaCasterStreamManager manager = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = TestVHost.start(tmp.newFolder("vhost"), "vhostCaster");
		appInstance = TestVHost.appInstance(vhost, "app1");
		manager = appInstance.getMediaCasterStreams().getStreamManager();
		// the media caster file: one definition per caster class, publishing live streams
		for (Class<?> c : new Class<?>[] {ShoutCastReceiver.class, RTPMediaCaster.class, LiveMediaStreamReceiver.class})
			vhost.getMediaCasterList().getMediaCasterDefs().put(c.getName(), new MediaCasterItem(c.getName(), c.getName(), TestVHost.STREAMTYPE));
	}

	@AfterClass
	public static void stop()
	{
		Server.getInstance().stopServer();
	}

	static ServerSocket listen(int port) throws Exception
	{
		ServerSocket serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		return serverSocket;
	}

	// accepts one connection and reads its request; null when none comes
	static Socket accept(ServerSocket serverSocket, int timeout, StringBuilder request) throws Exception
	{
		serverSocket.setSoTimeout(timeout);
		try
		{
			Socket socket = serverSocket.accept();
			socket.setSoTimeout(2000);
			byte[] buf = new byte[2048];
			request.append(new String(buf, 0, Math.max(socket.getInputStream().read(buf), 0)));
			return socket;
		}
		catch (SocketTimeoutException e)
		{
			return null;
		}
	}

	static IMediaStream stream(String name)
	{
		return appInstance.getStreams().getStream(name);
	}

	@Test
	public void shoutcastPull() throws Exception
	{
		ServerSocket source = listen(0);
		String name = "//127.0.0.1:" + source.getLocalPort() + "/radio";
		assertTrue(manager.startStream(name, ShoutCastReceiver.class.getName()));

		// the receiver asks for the path, naming the source's host; the request's method,
		// protocol and header names are hidden
		StringBuilder request = new StringBuilder();
		Socket socket = accept(source, 5000, request);
		assertEquals("/radio" + "127.0.0.1", request.toString());

		// the answer: a status line, ICY headers (their names are the code's: hidden, "") and
		// MPEG-1 layer 3 frames. No format is taken, no audio reaches the stream
		OutputStream out = socket.getOutputStream();
		String hidden = "";
		out.write((hidden + " 200 " + hidden + "\r\n" + hidden + ": test\r\n" + hidden + ": 128\r\n\r\n").getBytes());
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		for (int i = 0; i < 40; i++)
			out.write(frame);
		Thread.sleep(1000);
		assertEquals(-1, stream(name).getPublishAudioCodecId());
		assertTrue(stream(name).getPlayPackets().isEmpty());
		socket.close();
		manager.stopStream(name);
		source.close();
	}

	@Test
	public void reconnectAfterSourceGoesAway() throws Exception
	{
		ServerSocket source = listen(0);
		int port = source.getLocalPort();
		String name = "//127.0.0.1:" + port + "/again";
		assertTrue(manager.startStream(name, ShoutCastReceiver.class.getName()));
		StringBuilder first = new StringBuilder();
		Socket socket = accept(source, 5000, first);

		// the source goes away, its port closed for a while; the caster tries again, waiting
		// after each failed try, and comes back when the source does
		socket.close();
		source.close();
		Thread.sleep(1500);
		source = listen(port);
		StringBuilder second = new StringBuilder();
		socket = accept(source, 8000, second);
		assertNotNull(socket);
		assertEquals(first.toString(), second.toString());
		socket.close();
		manager.stopStream(name);
		source.close();
	}

	@Test
	public void rtspPull() throws Exception
	{
		// the RTSP/RTP caster takes its session description (its RTSP client) from a provider
		// class whose default name is hidden: it never connects to the source
		ServerSocket source = listen(0);
		String name = "//127.0.0.1:" + source.getLocalPort() + "/app1/stream1";
		assertTrue(manager.startStream(name, RTPMediaCaster.class.getName()));
		assertNull(accept(source, 1500, new StringBuilder()));
		assertEquals(0, vhost.getRTPContext().getSessions().size());

		// the provider's RTSP worker, connected to the source: a message that comes while another
		// thread handles the session's earlier one is left to that thread, its caller returns
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		final RTPSessionDescriptionDataProviderBasicRTSPHandler handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(worker);
		final IoSession session = ((VHost)vhost).getMediaCasterConnection().connect(handler, "127.0.0.1", source.getLocalPort(), 2);
		Thread[] threads = new Thread[2];
		synchronized (worker)
		{
			for (int i = 0; i < threads.length; i++)
			{
				threads[i] = new Thread() { public void run() { handler.messageReceived(session, ByteBuffer.wrap(new byte[16])); } };
				threads[i].start();
				// the first waits for the worker's lock to decode its message
				while (i == 0 && threads[0].getState() != Thread.State.BLOCKED)
					Thread.sleep(10);
			}
			threads[1].join(2000);
			assertFalse(threads[1].isAlive());
		}
		threads[0].join(2000);
		assertFalse(threads[0].isAlive());
		session.close();

		manager.stopStream(name);
		source.close();
	}

	// a reconnect that ends in an exception (the caster's provider, its class name hidden, isn't there to give a
	// session description) leaves the caster to the watchdog again: its next pass asks the application's validator
	@Test
	public void rtspWatchdogAfterFailedReconnect() throws Exception
	{
		String name = "//127.0.0.1:1/app1/stream2";
		assertTrue(manager.startStream(name, RTPMediaCaster.class.getName()));
		Thread.sleep(1000);
		final List<IMediaCaster> checked = new ArrayList<IMediaCaster>();
		((ApplicationInstance)appInstance).setMediaCasterValidator(new IMediaCasterValidateMediaCaster()
		{
			public void onValidateMediaCastersStart(IApplicationInstance appInstance) {}
			public boolean validateMediaCaster(IMediaCaster mediaCaster) { checked.add(mediaCaster); return true; }
			public void onValidateMediaCastersStop(IApplicationInstance appInstance) {}
		});
		IMediaCaster caster = appInstance.getMediaCasterStreams().getMediaCaster(name).getMediaCaster();
		caster.doWatchdog();
		((ApplicationInstance)appInstance).setMediaCasterValidator(null);
		assertTrue(checked.contains(caster));
		manager.stopStream(name);
	}

	// the application's start of a pulled stream named by a list (its reader's content type 2): a list that doesn't
	// parse (the SMIL reader's file-reader class name is hidden) names no stream, so nothing starts and it answers false
	@Test
	public void listThatDoesNotParseStartsNothing() throws Exception
	{
		MediaReaderItem reader = new MediaReaderItem("smillist", MediaListReaderSMIL.class.getName());
		reader.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smillist", reader);
		assertFalse(appInstance.startMediaCasterStream("list", "smillist", ShoutCastReceiver.class.getName()));
	}

	@Test
	public void rtmpPullFromServerPort() throws Exception
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(TestVHost.freePort(false));
		vhost.getHostPortsList().add(hostPort);
		Server.getInstance().bindHostPorts(vhost);
		int sessions = vhost.getSessions().size();

		// the live receiver reads host, port, application and stream from the name with hidden
		// separators: it publishes its stream but opens no RTMP connection to the server's port
		String name = "//127.0.0.1:" + hostPort.getPort() + "/app1/live1";
		assertTrue(manager.startStream(name, LiveMediaStreamReceiver.class.getName()));
		assertNotNull(stream(name));
		Thread.sleep(1500);
		assertEquals(sessions, vhost.getSessions().size());
		manager.stopStream(name);
	}

	// the media caster entries of a config, as the config file's loader hands them on: an entry that doesn't load
	// (here none does: the tags it needs have hidden names) is passed over, and the loader goes on to the next
	@Test
	public void entryThatDoesNotLoadIsPassedOver() throws Exception
	{
		Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<a><b/><b/></a>"))).getDocumentElement();
		List<String> log = StreamTestServer.captureLog();
		MediaCasterUtils.loadMediaCasterList(config, "b", vhost);
		assertFalse(StreamTestServer.logged(log, NullPointerException.class));
	}
}
