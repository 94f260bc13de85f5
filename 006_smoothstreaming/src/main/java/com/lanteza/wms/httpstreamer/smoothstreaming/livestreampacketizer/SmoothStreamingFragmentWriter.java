/*
 * Each write method puts one box into a caller-supplied array at pos and returns the position
 * after it; none grows the array or checks bounds, so the caller must size the array with
 * getFragmentSize first. A box is written by reserving its eight-byte header with startAtom,
 * writing the body, then filling in size and type with stopAtom from the saved body start. The
 * context carries those start positions between start and stop calls. writeStartMDAT patches the
 * data offset that the track run leaves as a placeholder, so the track run must be written before
 * the media data box starts.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

// Writes fragmented MP4 (ISO BMFF) fragments: a movie fragment box (fragment header, track fragment (track fragment header,
// track run, sample dependencies, uuid boxes)) followed by the media data box.
// Box sizes are 32 bit big endian, times are in 100-nanosecond units.
public class SmoothStreamingFragmentWriter
{
	// uuid of the fragment absolute time and duration box
	public static final byte[] DURATION_GUID_BYTES = {0x6D, 0x1D, (byte)0x9B, 0x05, 0x42, (byte)0xD5, 0x44, (byte)0xE6, (byte)0x80, (byte)0xE2, 0x14, 0x1D, (byte)0xAF, (byte)0xF7, 0x57, (byte)0xB2};
	// uuid of the read ahead fragment times box
	public static final byte[] READ_AHEAD_GUID_BYTES = {(byte)0xD4, (byte)0x80, 0x7E, (byte)0xF2, (byte)0xCA, 0x39, 0x46, (byte)0x95, (byte)0x8E, 0x54, 0x26, (byte)0xCB, (byte)0x9E, 0x46, (byte)0xA7, (byte)0x9F};
	// uuid of the sample encryption box
	public static final byte[] SAMPLE_ENCRYPTION_GUID_BYTES = {(byte)0xA2, 0x39, 0x4F, 0x52, 0x5A, (byte)0x9B, 0x4F, 0x14, (byte)0xA2, 0x44, 0x6C, 0x42, 0x7C, 0x64, (byte)0x8D, (byte)0xF4};

	// box types
	protected static final int ATOM_MOOF = 0x6D6F6F66;
	protected static final int ATOM_MFHD = 0x6D666864;
	protected static final int ATOM_TRAF = 0x74726166;
	protected static final int ATOM_TFHD = 0x74666864;
	protected static final int ATOM_TRUN = 0x7472756E;
	protected static final int ATOM_SDTP = 0x73647470;
	protected static final int ATOM_UUID = 0x75756964;
	protected static final int ATOM_MDAT = 0x6D646174;

	// track run flags
	protected static final int TRUN_DATAOFFSET = 0x000001;
	protected static final int TRUN_SAMPLEDURATION = 0x000100;
	protected static final int TRUN_SAMPLESIZE = 0x000200;
	protected static final int TRUN_SAMPLECTTS = 0x000800;

	// sample encryption flag: sub sample entries follow each initialization vector
	protected static final int SENC_SUBSAMPLES = 0x000002;

	/**
	 * This value is written into every track fragment header, so each fragment refers to track 1
	 * only.
	 */
	protected static final int TRACK_ID = 1;

	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Sums the packet sizes; an empty packet list gives 0.
		int size = 0;
		for (SmoothStreamingMediaPacket packet : media.packets)
			size += packet.getSize();
		return size;
	}

	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	// size of the fragment, with or without the media data that follows the media data box header
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean includeMedia)
	{
		int count = media.packets.size();

		// Example with three packets whose first has type 9, and no uuid or encryption data: 8 +
		// 16 + 8 + 16 + (20 + 36) + (12 + 3) + 8 = 127 bytes before the media.
		int len = 8; // moof
		len += 16; // mfhd
		len += 8; // traf
		len += 16; // tfhd
		// The box header, version and flags, sample count and data offset make 20 bytes, followed
		// by a duration and size per sample, plus a composition offset per sample when hasCTTS is
		// true.
		len += 20 + count * (hasCTTS(media) ? 12 : 8); // trun
		len += 12 + count; // sdtp
		if (media.writeUUID)
			len += 44 + getReadAheadAtomSize(media);
		if (media.playReadySampleData != null)
			len += 32 + media.playReadySampleData.getSize();
		len += 8; // mdat
		if (includeMedia)
			len += getMediaSize(media);
		return len;
	}

	protected static int getReadAheadAtomSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Header 8, uuid 16, version and flags 4 and a one-byte count make 29, then 16 bytes per
		// entry, so two entries give 61.
		return 29 + (getReadAheadCount(media) << 4);
	}

	protected static int getReadAheadCount(SmoothStreamingFragmentWriterMedia media)
	{
		if (media.readAheadStartTimes == null || media.readAheadDurations == null)
			return 0;
		// Both arrays must be present, and when their lengths differ only the shorter count is
		// used.
		return Math.min(media.readAheadStartTimes.length, media.readAheadDurations.length);
	}

	protected static boolean hasCTTS(SmoothStreamingFragmentWriterMedia media)
	{
		// Only the first packet is checked, and its result applies to every sample of the
		// fragment; an empty list gives false.
		return media.packets.size() > 0 && media.packets.get(0).getType() == 9;
	}

	// reserves the box header, returns the position of the box body
	protected static int startAtom(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context)
	{
		// dest and context are not used here; the method only skips the eight header bytes.
		return pos + 8;
	}

	// writes the header of the box whose body starts at start
	protected static void stopAtom(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, String type, int start)
	{
		// The size runs from the header to pos: body start 108 and pos 150 give atomStart 100 and
		// size 50.
		int atomStart = start - 8;
		BufferUtils.intToByteArray(pos - atomStart, dest, atomStart, 4);
		byte[] typeBytes = type.getBytes();
		for (int i = 0; i < 4; i++)
			dest[atomStart + 4 + i] = i < typeBytes.length ? typeBytes[i] : 0;
	}

	protected static void stopAtom(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, int type, int start)
	{
		int atomStart = start - 8;
		BufferUtils.intToByteArray(pos - atomStart, dest, atomStart, 4);
		BufferUtils.intToByteArray(type, dest, atomStart + 4, 4);
	}

	protected static int writeFullAtomHeader(byte[] dest, int pos, int version, int flags)
	{
		dest[pos] = (byte)version;
		BufferUtils.intToByteArray(flags, dest, pos + 1, 3);
		return pos + 4;
	}

	public static int writeStartMOOF(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context)
	{
		pos = startAtom(dest, pos, context);
		// Records the body start so that writeStopMOOF can size the box and writeStartMDAT can
		// compute the data offset; the type is written now and again at stop.
		context.moofStart = pos;
		BufferUtils.intToByteArray(ATOM_MOOF, dest, pos - 4, 4);
		return pos;
	}

	public static int writeStopMOOF(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(dest, pos, context, ATOM_MOOF, context.moofStart);
		return pos;
	}

	public static int writeAtomMFHD(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = startAtom(dest, pos, context);
		pos = writeFullAtomHeader(dest, start, 0, 0);
		// Only the low 32 bits of the sequence number are written.
		BufferUtils.longToByteArray(media.sequenceNumber, dest, pos, 4);
		pos += 4;
		stopAtom(dest, pos, context, ATOM_MFHD, start);
		return pos;
	}

	public static int writeStartTRAF(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context)
	{
		pos = startAtom(dest, pos, context);
		context.trafStart = pos;
		BufferUtils.intToByteArray(ATOM_TRAF, dest, pos - 4, 4);
		return pos;
	}

	public static int writeStopTRAF(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(dest, pos, context, ATOM_TRAF, context.trafStart);
		return pos;
	}

	public static int writeAtomTFHD(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = startAtom(dest, pos, context);
		// Flags 0 means the header carries no default values, so the track run must supply every
		// duration and size.
		pos = writeFullAtomHeader(dest, start, 0, 0);
		BufferUtils.intToByteArray(TRACK_ID, dest, pos, 4);
		pos += 4;
		stopAtom(dest, pos, context, ATOM_TFHD, start);
		return pos;
	}

	// sample durations from the packet times; the last one runs to media.lastTimecode
	protected static long[] getSampleDurations(SmoothStreamingFragmentWriterMedia media)
	{
		List<SmoothStreamingMediaPacket> packets = media.packets;
		int count = packets.size();
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			long nextTimecode = (i < count - 1) ? packets.get(i + 1).getTimecode() : media.lastTimecode;
			// With timescale 10000, timecodes 0, 40 and 80 and lastTimecode 120 give 400000 for
			// each sample. A lastTimecode below the last packet's timecode makes the last duration
			// negative, and an empty list gives an empty array.
			durations[i] = (nextTimecode - packets.get(i).getTimecode()) * media.timescale;
		}
		return durations;
	}

	public static int writeAtomTRUN(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		boolean hasCTTS = hasCTTS(media);
		int flags = TRUN_DATAOFFSET | TRUN_SAMPLEDURATION | TRUN_SAMPLESIZE | (hasCTTS ? TRUN_SAMPLECTTS : 0);
		int count = media.packets.size();
		long[] durations = getSampleDurations(media);

		int start = startAtom(dest, pos, context);
		pos = writeFullAtomHeader(dest, start, 0, flags);
		BufferUtils.intToByteArray(count, dest, pos, 4);
		pos += 4;

		// data offset from the start of the moof box, set by writeStartMDAT
		context.trunDataOffsetPos = pos;
		// If writeStartMDAT never runs, or finds either saved position negative, this offset stays
		// 0.
		BufferUtils.intToByteArray(0, dest, pos, 4);
		pos += 4;

		for (int i = 0; i < count; i++)
		{
			SmoothStreamingMediaPacket packet = media.packets.get(i);
			// Durations and composition offsets are long values cut to their low 32 bits.
			BufferUtils.longToByteArray(durations[i], dest, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(packet.getSize(), dest, pos, 4);
			pos += 4;
			if (hasCTTS)
			{
				BufferUtils.longToByteArray(packet.getCTTS() * media.timescale, dest, pos, 4);
				pos += 4;
			}
		}
		stopAtom(dest, pos, context, ATOM_TRUN, start);
		return pos;
	}

	// sample dependency: 0x24 depends on no other sample, 0x14 depends on others, 0x18 as 0x14 and no sample depends on it
	protected static int getSampleDependency(SmoothStreamingMediaPacket packet)
	{
		if (packet.getType() != 9 || packet.getFrameType() == 1)
			return 0x24;
		if (packet.getFrameType() == 3)
			return 0x18;
		return 0x14;
	}

	public static int writeAtomSDTP(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = startAtom(dest, pos, context);
		pos = writeFullAtomHeader(dest, start, 0, 0);
		// Writes one byte per packet, matching the 12 + count that getFragmentSize uses.
		for (SmoothStreamingMediaPacket packet : media.packets)
			dest[pos++] = (byte)getSampleDependency(packet);
		stopAtom(dest, pos, context, ATOM_SDTP, start);
		return pos;
	}

	// fragment absolute time and duration, followed by the read ahead times
	public static int writeAtomUUID(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = startAtom(dest, pos, context);
		pos = start;
		System.arraycopy(DURATION_GUID_BYTES, 0, dest, pos, DURATION_GUID_BYTES.length);
		pos += DURATION_GUID_BYTES.length;
		// Version 1 makes both times 64-bit values, each scaled by timescale like the track run
		// values.
		pos = writeFullAtomHeader(dest, pos, 1, 0);
		BufferUtils.longToByteArray(media.startTimecode * media.timescale, dest, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(media.duration * media.timescale, dest, pos, 8);
		pos += 8;
		stopAtom(dest, pos, context, ATOM_UUID, start);

		// The read ahead box is always written right after this one, which is why getFragmentSize
		// adds both sizes under writeUUID.
		return writeAtomUUIDReadAhead(dest, pos, context, media);
	}

	public static int writeAtomUUIDReadAhead(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int count = getReadAheadCount(media);

		int start = startAtom(dest, pos, context);
		pos = start;
		System.arraycopy(READ_AHEAD_GUID_BYTES, 0, dest, pos, READ_AHEAD_GUID_BYTES.length);
		pos += READ_AHEAD_GUID_BYTES.length;
		pos = writeFullAtomHeader(dest, pos, 1, 0);
		// The count is stored in one byte, so more than 255 entries write a count that differs
		// from the number of entries that follow; a count of zero still writes the 29-byte box.
		dest[pos++] = (byte)count;
		for (int i = 0; i < count; i++)
		{
			BufferUtils.longToByteArray(media.readAheadStartTimes[i] * media.timescale, dest, pos, 8);
			pos += 8;
			BufferUtils.longToByteArray(media.readAheadDurations[i] * media.timescale, dest, pos, 8);
			pos += 8;
		}
		stopAtom(dest, pos, context, ATOM_UUID, start);
		return pos;
	}

	// sample encryption box: one initialization vector (and sub sample entries) per sample
	public static int writeAtomPlayReadyTrackUUID(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = startAtom(dest, pos, context);
		pos = start;
		System.arraycopy(SAMPLE_ENCRYPTION_GUID_BYTES, 0, dest, pos, SAMPLE_ENCRYPTION_GUID_BYTES.length);
		pos += SAMPLE_ENCRYPTION_GUID_BYTES.length;
		// playReadySampleData must not be null here, and the size from getFragmentSize matches
		// only when the fragment lengths add up to getSize().
		pos = writeFullAtomHeader(dest, pos, 0, media.playReadySampleData.isSubSamples() ? SENC_SUBSAMPLES : 0);
		BufferUtils.intToByteArray(media.playReadySampleData.getCount(), dest, pos, 4);
		pos += 4;
		for (RTPPacketFragment fragment : media.playReadySampleData.getFragments())
		{
			// Fragments are copied byte for byte in list order, with no per-sample framing added.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), dest, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		stopAtom(dest, pos, context, ATOM_UUID, start);
		return pos;
	}

	public static int writeStartMDAT(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context)
	{
		pos = startAtom(dest, pos, context);
		context.mdatStart = pos;
		BufferUtils.intToByteArray(ATOM_MDAT, dest, pos - 4, 4);

		// moofStart minus 8 is the first byte of the movie fragment box, so a moof box at 0 with
		// the media data body at 127 writes an offset of 127.
		if (context.trunDataOffsetPos >= 0 && context.moofStart >= 0)
			BufferUtils.intToByteArray(pos - (context.moofStart - 8), dest, context.trunDataOffsetPos, 4);
		return pos;
	}

	// media data written into dest up to pos
	public static int writeStopMDAT(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(dest, pos, context, ATOM_MDAT, context.mdatStart);
		return pos;
	}

	// media data of mediaSize bytes that follows the header elsewhere
	public static int writeStopMDAT(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, int mediaSize)
	{
		// The size is the 8 header bytes plus mediaSize, and pos comes back unchanged, so nothing
		// after the header is written into dest.
		stopAtom(dest, context.mdatStart + mediaSize, context, ATOM_MDAT, context.mdatStart);
		return pos;
	}
}
