package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.HTTPStreamingTestBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.ISanJoseChunkWriter;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHandler;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.abst.AbstData;
import com.lanteza.wms.parsers.abst.AbstParser;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.live.MediaStreamLive;

/*
 * SanJose streaming, VOD and live. The manifest markup, box names and most settings of this code are hidden
 * strings ("" at run time): the tests show how far each job gets. An HTTP request stops before this code (the
 * request reads its headers with a hidden charset), so the tests begin where the adapter hands a resolved stream
 * name to its session's index, and where a published stream's receiver hands its packets on.
 */
public class SanJoseStreamingTest extends HTTPStreamingTestBase
{
	// VOD: the adapter's session builds the index of an MP3 file through the reader the vhost's reader list names;
	// the reader is made and set up, but its file reader's class name is a hidden string: the factory can't load
	// a class named "" and hands it no file reader, so its open stops at a NullPointerException. The index item
	// catches it and keeps no reader (it is never closed): the index holds no fragment, the bootstrap box is not
	// made and no fragment can be served
	@Test
	public void vodManifestAndFragmentFromMP3() throws Exception
	{
		// the reader list entry a config file would give, under the reader name the index computes at run time
		// (the hidden extension and suffix)
		vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", MediaReaderMP3SanJose.class.getName()));
		IHTTPStreamerApplicationContext appContext = appContext(HTTPStreamerAdapterSanJoseStreamer.class, HTTPStreamerApplicationContextSanJoseStreamer.class);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSanJoseStreamer);

		// the stream name as the adapter resolves it, and an MP3 file (one MPEG-1 layer 3 frame header)
		HTTPStreamerStreamNameParts parts = new HTTPStreamerAdapterSanJoseStreamer().resolveStreamName(null, appInstance, false, "sample");
		writeFile(parts.resolvedName, new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x90, 0});
		List<IMediaReader> readers = new ArrayList<IMediaReader>();
		List<String> events = readerEvents(readers);
		List<String> log = StreamTestServer.captureLog();

		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, parts.resolvedName, parts.streamExt, parts.resolvedName, 0, -1);
		assertNotNull(index);
		assertEquals(1, readers.size());
		assertTrue(readers.get(0) instanceof MediaReaderMP3SanJose);
		assertEquals("[create, init]", events.toString());
		assertFalse(readers.get(0).isOpen());
		assertTrue(StreamTestServer.logged(log, ClassNotFoundException.class));
		assertTrue(StreamTestServer.logged(log, NullPointerException.class));

		// what is left of the manifest (its markup is hidden): the stream name, the (hidden) mime type, and one
		// media entry (1) with no bootstrap box (0) at the default bitrate (122 kbit/s, 125000 in its URL)
		assertEquals(parts.resolvedName + "\n\n" + 1 + 0 + 122 + 125000 + "\n", index.getPlaylistStr());
		assertNull(index.getABSTData(null));
		assertNull(index.getChunk(0, 1));
		index.close();
		assertEquals("[create, init]", events.toString());
	}

	// live: the packet handler queues the packets by codec and opens the first chunk, but the chunk's media data
	// box header is copied from a hidden string (4 bytes out of ""): every chunk start fails there, so no chunk is
	// ended, none is kept, the manifest is not ready and no bootstrap box is made
	@Test
	public void liveManifestAndFragmentFromPackets() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)publishLive(LiveStreamPacketizerSanJose.class, 12000);

		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		assertTrue(items.size() > 1);
		assertEquals(1, items.get(0).getChunkId());
		for (SanJoseRepeaterHolder item : items)
			assertEquals(SanJoseRepeaterHolder.REPEATERTYPE_STARTCHUNK, item.getRepeaterType());

		assertFalse(packetizer.isPlaylistReady());
		assertNull(packetizer.getChunkByIndex(1));
		assertNull(packetizer.getABSTFullData());
		assertEquals("", packetizer.getPlaylistStr());
	}

	// live with encryption: the packetizer settings give an encryption seed (the setting names are hidden, so
	// every hidden setting reads the value), and the stream's key is made; each chunk's encryptor is set up
	// before the chunk starts, but its cipher names are hidden, so the set-up fails: no chunk is started that
	// would claim encryption and carry the packets unencrypted
	@Test
	public void liveEncryptedStartsNoChunkWithoutCipher() throws Exception
	{
		appInstance.getLiveStreamPacketizerProperties().setProperty("", "true");
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)publishLive(LiveStreamPacketizerSanJose.class, 12000);
		assertNotNull(packetizer.getEncryptionInfo());

		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		for (SanJoseRepeaterHolder item : items)
			assertNotEquals(SanJoseRepeaterHolder.REPEATERTYPE_STARTCHUNK, item.getRepeaterType());
		assertNull(packetizer.getChunkByIndex(1));
	}

	// live, a stream that reports no video codec: the packet handler takes H.264 from the codec config packet
	// itself, so each chunk's first video packet is the decoder config (AVCC), in the later chunks too (the
	// handler's chunks go to a writer that keeps the first video packet of each chunk; the packetizer's own
	// chunks stop at the hidden box name)
	@Test
	public void liveChunksStartWithVideoConfigWhenStreamReportsNoCodec() throws Exception
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("live");
		final List<byte[]> firstVideo = new ArrayList<byte[]>();
		SanJosePacketHandler handler = new SanJosePacketHandler();
		handler.setChunkWriter(new ISanJoseChunkWriter()
		{
			boolean started = false;
			public void startChunk(int streamMode, int audioCodec, int videoCodec, long timecode) { started = true; }
			public void addToChunk(SanJosePacketHolder holder)
			{
				if (started && holder.getType() == 9)
					firstVideo.add(holder.getPacket().getData());
				started &= holder.getType() != 9;
			}
			public void endChunk(long timecode) {}
			public void setMetaData(SanJosePacketHolder holder) {}
			public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {}
			public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {}
			public boolean isPacketizeAudio() { return true; }
			public boolean isPacketizeVideo() { return true; }
			public boolean isPacketizeData() { return true; }
		});
		handler.startStream(stream);

		// the config, then 25 s of frames: chunks of 10 s
		byte[] config = new byte[5 + AVCC.length];
		config[0] = 0x17;
		System.arraycopy(AVCC, 0, config, 5, AVCC.length);
		for (int frame = -1; frame < 250; frame++)
		{
			byte[] data = frame < 0 ? config : videoFrame(frame);
			AMFPacket packet = new AMFPacket(9, 0, data.length);
			packet.addData(data, 0, data.length);
			packet.setAbsTimecode(Math.max(0, frame) * 100L);
			handler.handlePacket(stream, packet);
		}

		assertEquals(3, firstVideo.size());
		for (byte[] data : firstVideo)
			assertArrayEquals(config, data);
	}

	// a bootstrap box laid out as the live packetizer writes it (box sizes and names left zero: the parser skips
	// them), its fragment run table holding a run, a numbering discontinuity (a zero duration, then the
	// discontinuity indicator) and the run after it, at timestamps past 2^31 ms
	@Test
	public void bootstrapFragmentRunAfterDiscontinuity() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0x21, 0, 0, 0x03, (byte)0xe8});
		out.writeLong(3000000000L);
		out.writeLong(0);
		out.write(new byte[]{0, 1, 0, 1, 0, 0, 0, 1});
		out.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, -1, -1, -1, -1, 1});
		out.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0x03, (byte)0xe8, 1, 0, 0, 0, 0, 3});
		long[][] entries = {{1, 3000000000L, 4000}, {3, 3000008000L, 0}, {10, 3000008000L, 4000}};
		for (long[] entry : entries)
		{
			out.writeInt((int)entry[0]);
			out.writeLong(entry[1]);
			out.writeInt((int)entry[2]);
			if (entry[2] == 0)
				out.writeByte(1);
		}

		AbstData abst = new AbstParser().parseAbstBytes(bytes.toByteArray());
		assertEquals(3000000000L, abst.afrt.fragmentEntries[0].accruedDuration);
		assertEquals(10, abst.afrt.fragmentEntries[2].fragmentId);
		assertEquals(3000008000L, abst.afrt.fragmentEntries[2].accruedDuration);
		assertEquals(4000, abst.afrt.fragmentEntries[2].duration);
	}
}
