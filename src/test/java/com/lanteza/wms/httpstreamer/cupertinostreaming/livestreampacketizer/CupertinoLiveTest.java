package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CupertinoLiveTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		VHostSingleton.shutdown("v1");
	}

	// H.264 baseline 320x240 SPS and a PPS; AAC LC 44.1 kHz stereo
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x05, 0x07, (byte)0xE4};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
	static final byte[] AVCC = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x0D, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};
	static final byte[] KEY = new byte[9 + 400];
	static
	{
		// a key frame of one 400 byte IDR slice: its PES spans three TS packets
		byte[] head = {0x17, 1, 0, 0, 0, 0, 0, 1, (byte)0x90, 0x65};
		System.arraycopy(head, 0, KEY, 0, head.length);
		for (int i = head.length; i < KEY.length; i++)
			KEY[i] = (byte)i;
	}
	static final byte[] INTER = {0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, (byte)0x9A, 2};
	static final byte[] AACCONFIG = {(byte)0xAF, 0, 0x12, 0x10};
	static final byte[] AAC = {(byte)0xAF, 1, 0x21, 0, 0x49, (byte)0x90, 2, 0x19, 0, 0x23, (byte)0x80};

	private LiveStreamPacketizerCupertino packetizer = null;
	private IMediaStream stream = null;
	private String packetizerSetting = null;

	/*
	 * A stream published under the packetizer's vhost entry; its packetizer is made by the stream map
	 * and fed packets as LiveStreamPacketizerRunner feeds it (the live receiver drops published packets:
	 * without licence data the stream's licence is refused).
	 */
	private void publish(int videoCodec, int audioCodec) throws Exception
	{
		File home = tmp.getRoot();
		Bootstrap.setHomes(home.getPath(), home.getPath(), null);
		VHostSingleton.getInstance("v1", true);
		VHostSingleton.init("v1", home.getPath() + File.separator);
		new File(home, "a1").mkdirs();
		IVHost vhost = VHostSingleton.getInstance("v1");
		IApplicationInstance appInstance = vhost.getApplication("a1").getAppInstance("i1");
		if (packetizerSetting != null)
			appInstance.getLiveStreamPacketizerProperties().setProperty("", packetizerSetting);

		String name = LiveStreamPacketizerCupertino.class.getSimpleName();
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(name, new LiveStreamPacketizerItem(name, LiveStreamPacketizerCupertino.class.getName()));
		Publisher publisher = Publisher.createInstance(appInstance);
		vhost.getStreamTypes().put(publisher.getStreamType(), new StreamItem(publisher.getStreamType(), MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		publisher.publish("cam");
		stream = publisher.getStream();
		stream.setPublishVideoCodecId(videoCodec);
		stream.setPublishAudioCodecId(audioCodec);
		packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("cam", name, true);
		packetizer.startStream(stream);
	}

	private void send(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(timecode, timecode);
		packetizer.handlePacket(stream, packet);
	}

	// 25 s of 25 fps video (a key frame each 2 s) and AAC frames each 23 ms; the default segments are 10 s
	private void feed(boolean video) throws Exception
	{
		if (video)
			send(9, 0, AVCC);
		send(8, 0, AACCONFIG);
		long audio = 0;
		for (long t = 0; t <= 25000; t += 40)
		{
			if (video)
				send(9, t, t % 2000 == 0 ? KEY : INTER);
			for (; audio <= t; audio += 23)
				send(8, audio, AAC);
		}
		// the packetizer works its packets off on the vhost's handler threads: wait till it has done
		long sequence = -2;
		for (int i = 0; i < 200 && (packetizer.getRepeaterLastSeqence() != sequence || packetizer.getChunkByFilename("_2.") == null); i++)
		{
			sequence = packetizer.getRepeaterLastSeqence();
			Thread.sleep(50);
		}
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void livePlaylistAndChunk() throws Exception
	{
		publish(7, 10);
		// header ID3 frames go into a TS segment as PES packets, keeping it whole 188 byte packets
		packetizer.getID3FramesHeader().putFrame(new ID3V2FramePrivate());
		feed(true);

		// the playlist's tags and segment names are hidden: what's left is the target duration, the first
		// media sequence number and, for each segment, its duration and index
		assertEquals("\n10\n1\n10\n1\n10\n2\n", packetizer.getPlaylistStr());
		assertEquals(320 + "" + 240, packetizer.getResolutionStr());

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("_2.");
		assertEquals(10000, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(250, chunk.getVideoCount());
		assertEquals(5, chunk.getVideoKeyCount());
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		assertEquals(0, chunk.getSize() % 188);
		assertNull(packetizer.getChunkByFilename("_3."));
	}

	private static int crc32(byte[] data, int offset, int len)
	{
		int crc = -1;
		for (int i = offset; i < offset + len; i++)
			for (int bit = 7; bit >= 0; bit--)
				crc = ((crc >>> 31) ^ ((data[i] >> bit) & 1)) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		return crc;
	}

	private static long timestamp(byte[] b, int pos)
	{
		return ((long)(b[pos] & 0x0E) << 29) | ((b[pos + 1] & 0xFF) << 22) | ((b[pos + 2] & 0xFE) << 14) | ((b[pos + 3] & 0xFF) << 7) | ((b[pos + 4] & 0xFF) >> 1);
	}

	// the PSI section a packet starts (after its pointer field), checked against its CRC
	private static int section(byte[] ts, int pos, int tableId)
	{
		int start = pos + 5 + (ts[pos + 4] & 0xFF);
		assertEquals(tableId, ts[start] & 0xFF);
		int length = ((ts[start + 1] & 0x0F) << 8) | (ts[start + 2] & 0xFF);
		assertEquals(0, crc32(ts, start, 3 + length));
		return start + 8;
	}

	/*
	 * The live segment is MPEG-TS as CupertinoTSPacketizer muxes it: 188 byte packets with sync bytes and
	 * unbroken continuity counters, PAT and PMT (H.264, AAC and ID3 streams, PCR on video), and PES packets
	 * whose timestamps are the packets' times at 90 kHz: a key frame with a PCR, access unit delimiter,
	 * SPS and PPS ahead of the IDR slice, and AAC frames with ADTS headers. The PAT's bytes are hidden:
	 * TransportStreamUtils.fillPAT leaves its packet all stuffing.
	 */
	@Test
	public void chunkIsMPEGTS() throws Exception
	{
		publish(7, 10);
		feed(true);
		byte[] ts = bytes(packetizer.getChunkByFilename("_2."));
		assertEquals(0, ts.length % 188);

		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		Map<Integer, ByteArrayOutputStream> firstPES = new HashMap<Integer, ByteArrayOutputStream>();
		int videoPID = -1, audioPID = -1;
		for (int i = 0; i < 188; i++)
			assertEquals(0xFF, ts[i] & 0xFF);
		for (int pos = 188; pos < ts.length; pos += 188)
		{
			assertEquals(0x47, ts[pos] & 0xFF);
			boolean unitStart = (ts[pos + 1] & 0x40) != 0;
			int pid = ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
			int cc = ts[pos + 3] & 0x0F;
			Integer last = counters.put(pid, cc);
			if (last != null)
				assertEquals((last + 1) & 0x0F, cc);
			if (pos == 188)
			{
				int p = section(ts, pos, 2);
				int pcrPID = ((ts[p] & 0x1F) << 8) | (ts[p + 1] & 0xFF);
				p += 4 + (((ts[p + 2] & 0x0F) << 8) | (ts[p + 3] & 0xFF));
				int[] types = new int[3];
				for (int i = 0; i < 3; i++)
				{
					types[i] = ts[p] & 0xFF;
					int esPID = ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
					if (types[i] == 0x1B)
						videoPID = esPID;
					if (types[i] == 0x0F)
						audioPID = esPID;
					p += 5 + (((ts[p + 3] & 0x0F) << 8) | (ts[p + 4] & 0xFF));
				}
				assertArrayEquals(new int[]{0x15, 0x1B, 0x0F}, types);
				assertEquals(videoPID, pcrPID);
				continue;
			}
			int payload = pos + 4;
			if ((ts[pos + 3] & 0x20) != 0)
			{
				if (pid == videoPID && unitStart && !firstPES.containsKey(pid))
				{
					// adaptation field of the first video packet: random access, PCR of the frame's time
					assertTrue((ts[pos + 5] & 0x50) == 0x50);
					long pcr = ((ts[pos + 6] & 0xFFL) << 25) | ((ts[pos + 7] & 0xFF) << 17) | ((ts[pos + 8] & 0xFF) << 9) | ((ts[pos + 9] & 0xFF) << 1) | ((ts[pos + 10] & 0x80) >> 7);
					assertEquals(10000 * 90, pcr);
				}
				payload += 1 + (ts[pos + 4] & 0xFF);
			}
			if (unitStart && !firstPES.containsKey(pid))
				firstPES.put(pid, new ByteArrayOutputStream());
			else if (unitStart)
				firstPES.put(-pid, null);
			if (firstPES.containsKey(pid) && !firstPES.containsKey(-pid))
				firstPES.get(pid).write(ts, payload, pos + 188 - payload);
		}

		byte[] video = firstPES.get(videoPID).toByteArray();
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xE0}, java.util.Arrays.copyOf(video, 4));
		assertEquals(0x80, video[7] & 0xC0);
		assertEquals(10000 * 90, timestamp(video, 9));
		assertEquals(video.length - 6, ((video[4] & 0xFF) << 8) | (video[5] & 0xFF));
		int es = 9 + (video[8] & 0xFF);
		byte[] annexB = {0, 0, 0, 1, 9, (byte)0xF0, 0, 0, 0, 1, 0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 0, 0, 0, 1, 0x68, (byte)0xCE, 0x3C, (byte)0x80, 0, 0, 0, 1};
		assertArrayEquals(annexB, java.util.Arrays.copyOfRange(video, es, es + annexB.length));
		assertArrayEquals(java.util.Arrays.copyOfRange(KEY, 9, KEY.length), java.util.Arrays.copyOfRange(video, es + annexB.length, video.length));

		byte[] audio = firstPES.get(audioPID).toByteArray();
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xC0}, java.util.Arrays.copyOf(audio, 4));
		long pts = timestamp(audio, 9);
		assertTrue(pts >= 10000 * 90 && pts < 10100 * 90);
		es = 9 + (audio[8] & 0xFF);
		// ADTS: sync, MPEG-4, no CRC; LC, 44.1 kHz, 2 channels; frame length 7 + 9
		assertArrayEquals(new byte[]{(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x02, 0x1F, (byte)0xFC, 0x21, 0}, java.util.Arrays.copyOfRange(audio, es, es + 9));
		assertEquals(3 * 16, audio.length - es);
	}

	/*
	 * An audio only stream gets packed AAC segments: an ID3 tag whose private frame holds the segment's
	 * 33 bit MPEG-2 timestamp, then the ADTS frames. The tag's header and the frame's id are hidden: ID3Frames
	 * writes no header (its ten bytes stay zero, after the frame) and the frame's id is zeros.
	 */
	@Test
	public void audioOnlyChunkIsPackedAAC() throws Exception
	{
		publish(-1, 10);
		feed(false);
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("_2.");
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		byte[] aac = bytes(chunk);
		// frame: id, body size 9, flags, the owner's end, 8 byte timestamp; then the unwritten header
		assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0}, java.util.Arrays.copyOf(aac, 11));
		long timestamp = 0;
		for (int i = 11; i < 19; i++)
			timestamp = (timestamp << 8) | (aac[i] & 0xFF);
		assertEquals(chunk.getStartTimecode() * 90, timestamp);
		assertArrayEquals(new byte[10], java.util.Arrays.copyOfRange(aac, 19, 29));
		assertEquals((aac.length - 29) / 16, chunk.getAudioCount() * 3);
		for (int pos = 29; pos < aac.length; pos += 16)
			assertEquals(0xFFF1, ((aac[pos] & 0xFF) << 8) | (aac[pos + 1] & 0xFF));
	}

	// live with encryption: the packetizer settings give a key URL prefix (the setting names are hidden, so every
	// hidden setting reads the value), and the stream's key is made; each chunk's encryptor is set up, but its
	// cipher names are hidden, so the set-up fails: the chunk, listed as encrypted, holds no packet unencrypted
	@Test
	public void liveEncryptedChunkWithoutCipher() throws Exception
	{
		packetizerSetting = "keys";
		publish(7, 10);
		feed(true);
		assertNotNull(packetizer.getEncryptionInfo());
		assertEquals(0, bytes(packetizer.getChunkByFilename("_2.")).length);
	}

	// a chunk filled for VOD with a stream key (16 bytes): its cipher names are hidden, so the encryption fails;
	// the chunk, listed as encrypted, is left with no block, none unencrypted
	@Test
	public void chunkEncryptionWithoutCipherLeavesNoPlainBlock()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(KEY, 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncInfo("k", new byte[16], "u"));
		assertEquals(0, bytes(chunk).length);
	}
}
