/*
 * Builds Smooth Streaming fragments with the writer's own static box writers, parses them back
 * into an atom tree, and checks each parsed box against the values that went in. packet makes a
 * media packet whose payload bytes all equal its length, so a byte read from the output shows
 * which packet it came from. media wraps the packets with a timescale of 10000 and one read-ahead
 * entry, and fragment writes the boxes in writer order into an array of exactly getFragmentSize
 * bytes. The test covers a three-frame video fragment and a two-frame audio fragment, and checks
 * that writing the audio tree back reproduces its bytes.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AtomDetailParserTest
{
	/**
	 * The ids under which AtomBytesToTree files each box type, used as the keys for getAtom
	 * lookups in the test.
	 */
	static final String MOOF = AtomBytesToTree.typeToId(0x6D6F6F66);
	static final String MFHD = AtomBytesToTree.typeToId(0x6D666864);
	static final String TRAF = AtomBytesToTree.typeToId(0x74726166);
	static final String TFHD = AtomBytesToTree.typeToId(0x74666864);
	static final String TRUN = AtomBytesToTree.typeToId(0x7472756E);
	static final String SDTP = AtomBytesToTree.typeToId(0x73647470);
	static final String UUID = AtomBytesToTree.typeToId(0x75756964);
	static final String MDAT = AtomBytesToTree.typeToId(0x6D646174);

	/**
	 * The test passes type 9 for its video packets and 8 for its audio packets; the single
	 * fragment added here is the only one fragment() copies into the media data.
	 */
	static SmoothStreamingMediaPacket packet(int type, long timecode, int frameType, int ctts, int size)
	{
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(type);
		packet.setTimecode(timecode);
		packet.setFrameType(frameType);
		packet.setCTTS(ctts);
		byte[] data = new byte[size];
		// Filling with the size makes, for example, a 5-byte packet five bytes of 5, so the test
		// can find where each packet's data landed.
		Arrays.fill(data, (byte)size);
		packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, size));
		return packet;
	}

	// a fragment in the order that the Smooth and DVR writers write it, the media data following its header
	static byte[] fragment(SmoothStreamingFragmentWriterMedia media)
	{
		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		// The array is sized by the writer itself; the assertion at the end proves the writers and
		// the copied payloads fill it exactly, with no slack and no overrun.
		byte[] dest = new byte[SmoothStreamingFragmentWriter.getFragmentSize(media)];
		// Each writer returns the next free position, and the one context passes through every
		// call, so start and stop calls must come in matching nested order: MOOF around TRAF, then
		// MDAT around the payloads.
		int pos = SmoothStreamingFragmentWriter.writeStartMOOF(dest, 0, context);
		pos = SmoothStreamingFragmentWriter.writeAtomMFHD(dest, pos, context, media);
		pos = SmoothStreamingFragmentWriter.writeStartTRAF(dest, pos, context);
		pos = SmoothStreamingFragmentWriter.writeAtomTFHD(dest, pos, context, media);
		pos = SmoothStreamingFragmentWriter.writeAtomTRUN(dest, pos, context, media);
		pos = SmoothStreamingFragmentWriter.writeAtomSDTP(dest, pos, context, media);
		pos = SmoothStreamingFragmentWriter.writeAtomUUID(dest, pos, context, media);
		pos = SmoothStreamingFragmentWriter.writeStopTRAF(dest, pos, context);
		pos = SmoothStreamingFragmentWriter.writeStopMOOF(dest, pos, context);
		pos = SmoothStreamingFragmentWriter.writeStartMDAT(dest, pos, context);
		for (SmoothStreamingMediaPacket packet : media.packets)
		{
			// Only the first fragment of each packet is copied, which is enough because packet()
			// always adds exactly one.
			RTPPacketFragment f = (RTPPacketFragment)packet.getFragmentList().getFragments().get(0);
			System.arraycopy(f.getBuffer(), f.getOffset(), dest, pos, f.getLen());
			pos += f.getLen();
		}
		pos = SmoothStreamingFragmentWriter.writeStopMDAT(dest, pos, context);
		assertEquals(dest.length, pos);
		return dest;
	}

	/**
	 * Packets must not be empty: the start timecode is read from packets[0].
	 */
	static SmoothStreamingFragmentWriterMedia media(long sequence, SmoothStreamingMediaPacket... packets)
	{
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.packets = Arrays.asList(packets);
		media.timescale = 10000;
		media.sequenceNumber = sequence;
		media.startTimecode = packets[0].getTimecode();
		// The last timecode lies 100 past the start, and per-sample durations run up to it: video
		// samples at 1000, 1033 and 1066 last 33, 33 and 34 units.
		media.lastTimecode = media.startTimecode + 100;
		media.duration = 100;
		media.readAheadStartTimes = new long[] {media.lastTimecode};
		media.readAheadDurations = new long[] {100};
		return media;
	}

	@Test
	public void parseSmoothFragment() throws Exception
	{
		// video: a key frame, a frame that others depend on, a disposable frame; composition offsets
		byte[] video = fragment(media(7, packet(9, 1000, 1, 66, 5), packet(9, 1033, 2, 33, 3), packet(9, 1066, 3, 0, 2)));
		// The root holds two children, the movie fragment and the media data box.
		IAtom root = new AtomBytesToTree().bytesToAtoms(video);
		assertEquals(2, root.getAtoms().size());
		IAtom moof = root.getAtom(MOOF);
		assertEquals(7, AtomDetailParser.parseMfrdAtom(moof.getAtom(MFHD)).sequenceNumber);
		IAtom traf = moof.getAtom(TRAF);
		// Five boxes under the track fragment: tfhd, trun, sdtp and the two uuid boxes.
		assertEquals(5, traf.getAtoms().size());

		TfhdData tfhd = AtomDetailParser.parseTfhdAtom(traf.getAtom(TFHD));
		assertEquals(0, tfhd.version);
		assertEquals(0, tfhd.flags);
		assertEquals(1, tfhd.trackId);

		TrunData trun = AtomDetailParser.parseTrunAtom(traf.getAtom(TRUN));
		// The video flags differ from the audio flags by 0x800, the bit for per-sample composition
		// offsets, which appears only here where offsets are given.
		assertEquals(0x000B01, trun.flags);
		List<TrunDataRecord> records = trun.records;
		assertEquals(3, records.size());
		// Durations come out multiplied by the timescale: (1033 - 1000) × 10000 = 330000, and the
		// last one is (1100 - 1066) × 10000 = 340000.
		assertEquals(330000, records.get(0).duration);
		assertEquals(340000, records.get(2).duration);
		assertEquals(5, records.get(0).size);
		assertEquals(3, records.get(1).size);
		assertEquals(2, records.get(2).size);
		// Composition offsets are scaled the same way: 66 × 10000 = 660000.
		assertEquals(660000, records.get(0).ctts);
		assertEquals(330000, records.get(1).ctts);

		// One byte per sample, in the order of frame types 1, 2 and 3.
		assertArrayEquals(new byte[] {0x24, 0x14, 0x18}, AtomDetailParser.parseSdtpAtom(traf.getAtom(SDTP)).data);

		// The two uuid boxes share a type, so the GUID bytes passed to getAtom tell them apart.
		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(traf.getAtom(UUID, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES));
		assertEquals(1, duration.version);
		// 1000 × 10000 for the start and 100 × 10000 for the duration.
		assertEquals(10000000, duration.startTime);
		assertEquals(1000000, duration.duration);
		UUIDReadAheadData readAhead = AtomDetailParser.parseUUIDReadAheadAtom(traf.getAtom(UUID, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES));
		// The read-ahead start is 1100 × 10000.
		assertArrayEquals(new long[] {11000000}, readAhead.startTimes);
		assertArrayEquals(new long[] {1000000}, readAhead.durations);

		// the data offset leads from the movie fragment to the first media byte
		byte[] mdat = root.getAtom(MDAT).getData();
		// 5 + 3 + 2 payload bytes.
		assertEquals(10, mdat.length);
		// The movie fragment starts at byte 0, so the data offset indexes the whole array
		// directly; adding 8 skips the 5- and 3-byte packets to the third packet, whose bytes are
		// 2.
		assertEquals(5, video[trun.dataOffset]);
		assertEquals(2, video[trun.dataOffset + 8]);

		// audio: no composition offsets
		byte[] audio = fragment(media(8, packet(8, 2000, 0, 0, 4), packet(8, 2023, 0, 0, 6)));
		root = new AtomBytesToTree().bytesToAtoms(audio);
		traf = root.getAtom(MOOF).getAtom(TRAF);
		trun = AtomDetailParser.parseTrunAtom(traf.getAtom(TRUN));
		assertEquals(0x000301, trun.flags);
		assertEquals(2, trun.records.size());
		assertEquals(230000, trun.records.get(0).duration);
		// The last audio sample runs to lastTimecode: (2100 - 2023) × 10000 = 770000.
		assertEquals(770000, trun.records.get(1).duration);
		assertEquals(6, trun.records.get(1).size);
		assertEquals(0, trun.records.get(1).ctts);
		// Audio frames, of frame type 0, get the same dependency byte as the video key frame.
		assertArrayEquals(new byte[] {0x24, 0x24}, AtomDetailParser.parseSdtpAtom(traf.getAtom(SDTP)).data);
		assertEquals(10, root.getAtom(MDAT).getData().length);

		// a tree written back gives the same bytes
		assertArrayEquals(audio, new AtomTreeToBytes().toBytes(root));
	}
}
