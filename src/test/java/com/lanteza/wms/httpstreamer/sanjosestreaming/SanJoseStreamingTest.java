package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/*
 * SanJose streaming, VOD and live, on a vhost as the server starts it after the licence check.
 * The manifest markup, box names and most settings of this code are hidden strings ("" at run time):
 * the tests show how far each job gets. An HTTP request stops before this code (the request reads its
 * headers with a hidden charset), so the tests begin where the adapter hands a resolved stream name to its
 * session's index, and where a published stream's receiver hands its packets on (LiveStreamPacketizerRunner).
 */
public class SanJoseStreamingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;

	@Before
	public void startVHost() throws Exception
	{
		String vhostName = getClass().getSimpleName();
		File home = tmp.newFolder(vhostName);
		vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getPath());
		// the application folder, where the vhost looks for it
		new File(vhost.getHomePath() + "app").mkdirs();
		appInstance = vhost.getApplication("app").getAppInstance("inst");
		assertNotNull(appInstance);
	}

	@After
	public void stopVHost()
	{
		VHostSingleton.shutdown(getClass().getSimpleName());
	}

	// VOD: the adapter's session builds the index of an MP4 file through the reader the vhost's reader list names;
	// the reader is made and set up, but its file open mode is a hidden string: the file never opens, so the
	// index holds no fragment, the bootstrap box is not made and no fragment can be served
	@Test
	public void vodManifestAndFragmentFromMP4() throws Exception
	{
		// the reader list entry a config file would give, under the reader name the index computes at run time
		// (the hidden extension and suffix)
		vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", MediaReaderH264SanJose.class.getName()));
		String adapterName = HTTPStreamerAdapterSanJoseStreamer.class.getName();
		HTTPStreamerItem streamerItem = new HTTPStreamerItem(adapterName, adapterName);
		streamerItem.setApplicationContextClass(HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(adapterName, streamerItem);
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(adapterName, true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSanJoseStreamer);

		// the stream name as the adapter resolves it, and an MP4 file (a file type box) in the storage folder
		HTTPStreamerStreamNameParts parts = new HTTPStreamerAdapterSanJoseStreamer().resolveStreamName(null, appInstance, false, "sample");
		FileOutputStream out = new FileOutputStream(new File(appInstance.getStreamStoragePath(), parts.resolvedName));
		out.write(new byte[]{0, 0, 0, 16, 0x66, 0x74, 0x79, 0x70, 0x69, 0x73, 0x6F, 0x6D, 0, 0, 0, 0});
		out.close();

		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final List<IMediaReader> readers = new ArrayList<IMediaReader>();
		((ApplicationInstance)appInstance).addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader) { readers.add(mediaReader); events.add("create"); }
			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) { events.add("init"); }
			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) { events.add("open"); }
			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) { events.add("metadata"); }
			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) { events.add("close"); }
		});

		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, parts.resolvedName, parts.streamExt, parts.resolvedName, 0, -1);
		assertNotNull(index);
		assertEquals(1, readers.size());
		assertTrue(readers.get(0) instanceof MediaReaderH264SanJose);
		assertEquals("[create, init]", events.toString());
		assertFalse(readers.get(0).isOpen());

		// what is left of the manifest (its markup is hidden): the stream name, the (hidden) mime type, and one
		// media entry (1) with no bootstrap box (0) at the default bitrate (122 kbit/s, 125000 in its URL)
		assertEquals(parts.resolvedName + "\n\n" + 1 + 0 + 122 + 125000 + "\n", index.getPlaylistStr());
		assertNull(index.getABSTData(null));
		assertNull(index.getChunk(0, 1));
		index.close();
		assertEquals("[create, init, close]", events.toString());
	}

	// live: the stream's packets go to the packetizer that the stream map makes from the vhost's packetizer list;
	// the packet handler queues them by codec and opens the first chunk, but the chunk's media data box header
	// is copied from a hidden string (4 bytes out of ""): every chunk start fails there, so no chunk is ended,
	// none is kept, the manifest is not ready and no bootstrap box is made
	@Test
	public void liveManifestAndFragmentFromPackets() throws Exception
	{
		String packetizerName = LiveStreamPacketizerSanJose.class.getName();
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerName, new LiveStreamPacketizerItem(packetizerName, packetizerName));

		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("live");
		// the codecs (H.264, AAC) that a publisher's packets set on its stream
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
		runner.setLiveStreamPacketizers(Collections.<String, ILiveStreamPacketizer>singletonMap(packetizerName, null));
		for (AMFPacket packet : LivePackets.h264AAC(12000))
			runner.handlePacket(packet);

		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)appInstance.getStreams().getLiveStreamPacketizer("live", packetizerName, false);
		assertNotNull(packetizer);
		LivePackets.waitUntilHandled(packetizer);

		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		assertTrue(items.size() > 1);
		assertEquals(SanJoseRepeaterHolder.REPEATERTYPE_STARTCHUNK, items.get(0).getRepeaterType());
		assertEquals(1, items.get(0).getChunkId());
		for (SanJoseRepeaterHolder item : items)
			assertEquals(SanJoseRepeaterHolder.REPEATERTYPE_STARTCHUNK, item.getRepeaterType());

		assertFalse(packetizer.isPlaylistReady());
		assertNull(packetizer.getChunkByIndex(1));
		assertNull(packetizer.getABSTFullData());
		assertEquals("", packetizer.getPlaylistStr());
	}
}
