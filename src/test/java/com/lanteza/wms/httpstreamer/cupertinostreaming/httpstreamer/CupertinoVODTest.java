/*
 * Follows one request path for Cupertino streaming on a hand-built vhost. It registers and sets up
 * the adapter, checks the protocol and adapter that decodeHeader picks, and serves a playlist GET
 * through the adapter. It then builds a phantom session and asks it for the index of a small file
 * written to storage. Dynamic proxies implement IoSession and the media reader listener, the
 * latter recording callback names in order. The assertions fix the outcome: a 404 with no body,
 * then an index with no reader or segments, a playlist of just its target duration, and no chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CupertinoVODTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		VHostSingleton.shutdown("v1");
	}

	/*
	 * The Cupertino adapter is set up on the vhost and a host port as VHostUtils sets it up. The decoder
	 * takes every HTTP request for RTSP (protocol 34; the RTSP prefix is hidden), so it never hands one to
	 * the adapter; a request that came as HTTP streaming (37) would find it by its request filter. The
	 * adapter answers a playlist request with 404: HTTPStreamerRequest can't read the request's headers (their charset is hidden), so no URL.
	 * One step in, the session's index of an MP4 file gets a MediaReaderH264Cupertino from the vhost's
	 * media readers and sets it up, but the reader's file reader class name is hidden: the factory can't
	 * load a class named "" and hands it no file reader, so its open stops at a NullPointerException that
	 * the index catches and keeps no reader: the index has no segment, the playlist only its target
	 * duration, and a segment request no chunk.
	 */
	@Test
	public void playlistAndChunkFromMP4() throws Exception
	{
		File home = tmp.getRoot();
		Bootstrap.setHomes(home.getPath(), home.getPath(), null);
		VHostSingleton.getInstance("v1", true);
		VHostSingleton.init("v1", home.getPath() + File.separator);
		// Folder a1 under home, for getApplication below to find.
		new File(home, "a1").mkdirs();
		IVHost vhost = VHostSingleton.getInstance("v1");
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		IApplicationInstance appInstance = vhost.getApplication("a1").getAppInstance("i1");

		// The simple name serves as ID, definition key and request filter, so lookups by any of
		// them match.
		String name = HTTPStreamerAdapterCupertinoStreamer.class.getSimpleName();
		HTTPStreamerItem item = new HTTPStreamerItem(name, HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setRequestFilter(name);
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(name, item);
		HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();
		adapter.setID(name);
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		vhost.putHTTPStreamerAdapter(name, adapter);
		// init comes after ID, item, vhost and properties are set and after the vhost holds the
		// adapter.
		adapter.init();
		HostPort hostPort = new HostPort();
		// The host port offers only this adapter's ID to decodeHeader.
		hostPort.addHTTPStreamerAdapterID(name);

		RtmpRequestMessage request = new RtmpRequestMessage(null, vhost.getName(), 32, false);
		request.decodeHeader(vhost, null, null, hostPort, "a1/i1/clip/x");
		// A message sent as 32 comes out of decodeHeader as 34.
		assertEquals(34, request.getProtocol());
		request = new RtmpRequestMessage(null, vhost.getName(), 37, false);
		request.decodeHeader(vhost, null, null, hostPort, "a1/i1/clip/x");
		// With 37 the path matches the request filter and decodeHeader returns this very adapter
		// instance.
		assertSame(adapter, request.getHTTPStreamerAdapter());

		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, vhost.getName());
		// getAttribute returns sessionInfo for any key and every other method returns null; a
		// method with a primitive return type would throw on that null.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class}, (proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null);
		byte[] header = "GET /a1/i1/clip/x HTTP/1.1\r\n\r\n".getBytes();
		// The 37 message is reused, now given session, vhost and the raw GET as its body.
		request.setSessionInfo(sessionInfo);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setPath("a1/i1/clip/x");
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		adapter.service(session, request, response);
		assertEquals(404, response.getResponseCode());
		// 404 and an empty body.
		assertEquals(0, response.getBodyLength());

		// The lower-cased class simple name is both the media reader key and the file suffix,
		// which ties the file to that reader.
		String ext = MediaReaderH264Cupertino.class.getSimpleName().toLowerCase();
		vhost.getMediaReaders().getMediaReaderDefs().put(ext, new MediaReaderItem(ext, MediaReaderH264Cupertino.class.getName()));
		FileOutputStream out = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "clip" + ext));
		out.write(new byte[]{0, 0, 0, 16, 0x66, 0x74, 0x79, 0x70, 0x69, 0x73, 0x6F, 0x6D, 0, 0, 0, 1});
		out.close();

		// The proxy adds each callback's method name; the Boolean from add is ignored for the void
		// callbacks.
		List<String> events = new ArrayList<String>();
		((ApplicationInstance)appInstance).addMediaReaderListener((IMediaReaderActionNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaReaderActionNotify.class}, (proxy, method, args) -> events.add(method.getName())));
		// Capture starts before the index is built, so the exceptions logged while building it are
		// seen.
		List<String> log = StreamTestServer.captureLog();
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(name, true);
		// The context is of the class named in the streamer item.
		assertTrue(appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer);
		// Phantom session with null arguments, given the adapter and instance by hand before
		// getIndex.
		HTTPStreamerSessionCupertino httpSession = (HTTPStreamerSessionCupertino)adapter.createPhantomSessionIfNeeded(null, null);
		httpSession.setHTTPStreamerAdapter(adapter);
		httpSession.setAppInstance(appInstance);
		IHTTPStreamerCupertinoIndex index = httpSession.getIndex(appContext, httpSession, "clip", ext, "clip", 0, -1);
		assertTrue(index instanceof HTTPStreamerCupertinoIndexFile);
		// Exactly two callbacks, in order: create and init, with no open, metadata or close.
		assertEquals("[onMediaReaderCreate, onMediaReaderInit]", events.toString());
		assertTrue(StreamTestServer.logged(log, ClassNotFoundException.class));
		// Both exceptions are only logged, since getIndex still returned an index.
		assertTrue(StreamTestServer.logged(log, NullPointerException.class));
		assertNull(((HTTPStreamerCupertinoIndexFile)index).getMediaReader());
		// No segments, a playlist of just "10" and a newline, and null for the chunk name asked
		// for.
		assertEquals(0, index.getIndexCount());
		assertEquals("10\n", index.getPlaylistStr(false));
		assertNull(index.getChunk("_1.", false));
	}
}
