package com.lanteza.wms.httpstreamer.smoothstreaming;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.HTTPStreamingTestBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/*
 * Smooth streaming, VOD and live. The manifest markup and most settings are hidden strings ("" at run time):
 * what is left of a manifest are its numbers. An HTTP request stops before this code (the request reads its
 * headers with a hidden charset), so the tests begin where the adapter hands a resolved stream name to its
 * session's index, and where a published stream's receiver hands its packets on.
 */
public class SmoothStreamingTest extends HTTPStreamingTestBase
{
	// VOD: the adapter's session indexes an MP4 file, its video and its audio track each through the reader
	// the vhost's reader list names; each reader is made and set up, but its file reader's class name is a hidden
	// string: the factory can't load a class named "" and hands it no file reader, so its open stops at a
	// NullPointerException that the index entry catches before it closes the reader: the manifest holds no
	// stream and no fragment
	@Test
	public void vodManifestAndFragmentFromMP4() throws Exception
	{
		IHTTPStreamerApplicationContext appContext = appContext(HTTPStreamerAdapterSmoothStreamer.class, HTTPStreamerApplicationContextSmoothStreamer.class);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer);

		// the stream name as the adapter resolves it, and an MP4 file (a file type box) in the storage folder
		HTTPStreamerStreamNameParts parts = new HTTPStreamerAdapterSmoothStreamer().resolveStreamName(null, appInstance, false, "sample");
		writeFile(parts.resolvedName, new byte[]{0, 0, 0, 16, 0x66, 0x74, 0x79, 0x70, 0x69, 0x73, 0x6F, 0x6D, 0, 0, 0, 0});
		// the reader list entry a config file would give, under the stream extension
		vhost.getMediaReaders().getMediaReaderDefs().put(parts.streamExt, new MediaReaderItem(parts.streamExt, MediaReaderH264SmoothStreamer.class.getName()));
		List<IMediaReader> readers = new ArrayList<IMediaReader>();
		List<String> events = readerEvents(readers);
		List<String> log = StreamTestServer.captureLog();

		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		IHTTPStreamerSmoothStreamerIndex index = session.getIndex(session, appContext, parts.streamExt, parts.resolvedName, 0, -1);
		assertNotNull(index);
		assertEquals(2, readers.size());
		assertTrue(readers.get(0) instanceof MediaReaderH264SmoothStreamer);
		assertTrue(readers.get(1) instanceof MediaReaderH264SmoothStreamer);
		assertEquals("[create, init, create, init]", events.toString());
		assertTrue(StreamTestServer.logged(log, ClassNotFoundException.class));
		assertTrue(StreamTestServer.logged(log, NullPointerException.class));

		// what is left of the manifest (its markup is hidden): media version 2.1 and duration 0, no stream index
		assertEquals("" + 2 + 1 + 0 + "\n", index.getPlaylistStr());
		assertNull(index.getFragment(9, 0, 0, false));
		assertNull(index.getFragment(8, 0, 0, false));
	}

	private LiveStreamPacketizerSmoothStreaming publishLive(long durationMillis) throws Exception
	{
		return (LiveStreamPacketizerSmoothStreaming)publishLive(LiveStreamPacketizerSmoothStreaming.class, durationMillis);
	}

	// live: a video fragment runs from key frame to key frame (2 s), an audio fragment a little over 2 s, and a fragment
	// is kept once the two that follow it are known (their times go in its header): 12 s of packets keep three of each
	@Test
	public void liveManifestAndFragmentFromPackets() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publishLive(12000);

		// the manifest's numbers (its markup is hidden): fragment start times in 100 ns units, the last one
		// with its duration; the video size and codec data (SPS and PPS with start codes); the audio format
		assertTrue(packetizer.isXMLIsVideo());
		assertTrue(packetizer.isXMLIsAudio());
		assertEquals("0\n" + 20000000 + "\n" + 40000000 + 20000000 + "\n", packetizer.getXMLSamplesVideo());
		assertEquals("0\n" + 20200000 + "\n" + 40400000 + 20200000 + "\n", packetizer.getXMLSamplesAudio());
		assertEquals("" + 320 + 240 + 320 + 240 + "\n", packetizer.getXMLStreamIndexVideo());
		String avcc = BufferUtils.encodeHexString(AVCC);
		assertEquals("" + 320 + 240 + "00000001" + avcc.substring(16, 32) + "00000001" + avcc.substring(38) + "\n", packetizer.getXMLQualityLevelVideo());
		assertTrue(packetizer.getXMLQualityLevelAudio().startsWith("" + 44100 + 2 + 16 + 4));
		assertTrue(packetizer.getXMLISMC().contains(packetizer.getXMLSamplesVideo()));
		assertTrue(packetizer.getXMLISMC().contains(packetizer.getXMLSamplesAudio()));

		// a fragment for each time the manifest lists, none for the one still open
		for (long time = 0; time <= 40000000; time += 20000000)
		{
			assertNotNull(packetizer.getVideoPacket(time, false));
			assertNotNull(packetizer.getAudioPacket(time / 20000000 * 20200000, false));
		}
		assertNull(packetizer.getVideoPacket(60000000, false));
		// a request a little off a key frame (50 ms) finds its fragment within the adapter's tolerance (100 ms)
		assertNull(packetizer.getVideoPacket(20500000, false));
		assertEquals(packetizer.getVideoPacket(20000000, false).size(), packetizer.getVideoPacket(20500000, false, 100).size());
		assertNull(packetizer.getVideoPacket(22000000, false, 100));
		assertTrue(packetizer.getVideoBitrate() > 0);
		assertTrue(packetizer.getAudioBitrate() > 0);
	}

	private static int box(byte[] data, int pos, int type)
	{
		assertEquals(type, BufferUtils.byteArrayToInt(data, pos + 4, 4));
		return BufferUtils.byteArrayToInt(data, pos, 4);
	}

	// reads a fragment back box by box: moof (mfhd, traf (tfhd, trun, sdtp, uuid time box, uuid read ahead box)),
	// mdat; checks the sizes and offsets, and returns the trun's {sample count, sample sizes..., sample durations...}
	private static long[] readFragment(byte[] data, long startTime, long duration, int readAheadCount)
	{
		int moofSize = box(data, 0, 0x6D6F6F66);
		assertEquals(16, box(data, 8, 0x6D666864));
		int trafSize = box(data, 24, 0x74726166);
		assertEquals(moofSize - 24, trafSize);
		int pos = 32;
		assertEquals(16, box(data, pos, 0x74666864));
		pos += 16;
		int trunSize = box(data, pos, 0x7472756E);
		int flags = BufferUtils.byteArrayToInt(data, pos + 9, 3);
		int count = BufferUtils.byteArrayToInt(data, pos + 12, 4);
		int entrySize = (flags & 0x800) != 0 ? 12 : 8;
		assertEquals(20 + count * entrySize, trunSize);
		int dataOffset = BufferUtils.byteArrayToInt(data, pos + 16, 4);
		long[] ret = new long[1 + 2 * count];
		ret[0] = count;
		long sizeSum = 0;
		long durationSum = 0;
		for (int i = 0; i < count; i++)
		{
			ret[1 + count + i] = BufferUtils.byteArrayToLong(data, pos + 20 + i * entrySize, 4);
			ret[1 + i] = BufferUtils.byteArrayToInt(data, pos + 24 + i * entrySize, 4);
			durationSum += ret[1 + count + i];
			sizeSum += ret[1 + i];
		}
		assertEquals(duration, durationSum);
		pos += trunSize;
		assertEquals(12 + count, box(data, pos, 0x73647470));
		pos += 12 + count;
		assertEquals(44, box(data, pos, 0x75756964));
		assertEquals(startTime, BufferUtils.byteArrayToLong(data, pos + 28, 8));
		assertEquals(duration, BufferUtils.byteArrayToLong(data, pos + 36, 8));
		pos += 44;
		assertEquals(29 + 16 * readAheadCount, box(data, pos, 0x75756964));
		assertEquals(readAheadCount, data[pos + 28]);
		pos += 29 + 16 * readAheadCount;
		assertEquals(moofSize, pos);

		assertEquals(8 + sizeSum, box(data, moofSize, 0x6D646174));
		assertEquals(moofSize + 8, dataOffset);
		assertEquals(moofSize + 8 + sizeSum, data.length);
		return ret;
	}

	// the fragment writer's output of a live stream read back as boxes: sizes, offsets, sample counts, sizes and
	// durations, times; video samples carry composition offsets and key frame dependency flags, audio ones not
	@Test
	public void liveFragmentParsedBackAsBoxes() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publishLive(12000);

		// video: frames 20 to 39, one every 100 ms, the first a key frame
		byte[] video = packetizer.getVideoPacket(20000000, false).toByteArray();
		long[] trun = readFragment(video, 20000000, 20000000, 2);
		assertEquals(20, trun[0]);
		for (int i = 0; i < 20; i++)
		{
			assertEquals(videoFrame(20 + i).length - 5, trun[1 + i]);
			assertEquals(1000000, trun[21 + i]);
		}
		int sdtp = 48 + BufferUtils.byteArrayToInt(video, 48, 4) + 12;
		assertEquals(0x24, video[sdtp]);
		assertEquals(0x14, video[sdtp + 1]);
		assertEquals(0x800, BufferUtils.byteArrayToInt(video, 57, 3) & 0x800);

		// audio: the frames from 2020 ms to 4040 ms, no composition offsets
		int first = 0;
		while (audioTimecode(first) < 2020)
			first++;
		int last = first;
		while (audioTimecode(last) < 4040)
			last++;
		byte[] audio = packetizer.getAudioPacket(20200000, false).toByteArray();
		trun = readFragment(audio, 20200000, 20200000, 2);
		assertEquals(last - first, trun[0]);
		for (int i = 0; i < last - first; i++)
			assertEquals(audioFrame(first + i).length - 2, trun[1 + i]);
		assertEquals(0, BufferUtils.byteArrayToInt(audio, 57, 3) & 0x800);

		// the header alone, as a fragment info request gets it
		assertEquals(BufferUtils.byteArrayToInt(video, 0, 4), packetizer.getVideoPacket(20000000, true).size());
	}

	// the windows of a long live stream (70 s): the packetizer keeps the fragments that end within 50 s of the
	// latest common fragment start, the manifest lists the last 24 s that both tracks have, and the repeater
	// items go back 24 s from the latest common start
	@Test
	public void liveBufferManifestAndRepeaterWindows() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publishLive(70000);

		assertNull(packetizer.getVideoPacket(60000000, false));
		assertNotNull(packetizer.getVideoPacket(80000000, false));
		assertNotNull(packetizer.getVideoPacket(620000000, false));
		assertNull(packetizer.getVideoPacket(640000000, false));
		assertEquals(56000, packetizer.getPlaylistDuration());

		String samples = "";
		for (long time = 400000000; time < 620000000; time += 20000000)
			samples += time + "\n";
		assertEquals(samples + 620000000 + 20000000 + "\n", packetizer.getXMLSamplesVideo());
		String[] audioSamples = packetizer.getXMLSamplesAudio().split("\n");
		assertEquals(11, audioSamples.length);
		assertEquals("" + 404030000, audioSamples[0]);
		assertEquals("" + 606040000 + 20200000, audioSamples[10]);

		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(items, -1);
		assertEquals(SmoothStreamingRepeaterHolder.REPEATERTYPE_STARTFRAGMENT, items.get(0).getRepeaterType());
		assertEquals(360000000, items.get(0).getStartTime());
		List<SmoothStreamingRepeaterHolder> newItems = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(newItems, items.get(items.size() - 1).getSequence());
		assertEquals(1, newItems.size());
	}

	// the packetizer with a manifest window of 300 s, as its setting would give it (the setting's name is hidden,
	// and every hidden setting reads the same value)
	public static class LongManifestWindow extends LiveStreamPacketizerSmoothStreaming
	{
		@Override
		public void init(String name, String recordingName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizer)
		{
			super.init(name, recordingName, appInstance, packetizer);
			smoothManifestTargetDuration = 300000;
		}
	}

	// a manifest window longer than the stream (300 s of 70 s, 3,000,000,000 in 100 ns units): the manifest lists
	// every video fragment the packetizer keeps
	@Test
	public void liveManifestWindowLongerThanStream() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)publishLive(LongManifestWindow.class, 70000);

		String samples = "";
		for (long time = 80000000; time < 620000000; time += 20000000)
			samples += time + "\n";
		assertEquals(samples + 620000000 + 20000000 + "\n", packetizer.getXMLSamplesVideo());
	}
}
