package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MPEG-2 transport stream muxer (ISO/IEC 13818-1) for HTTP live streaming segments: PAT/PMT, PES for H.264
 * (Annex B with access unit delimiters), AAC (ADTS) and MP3, ID3 timed metadata, PCR and continuity counters.
 * Also writes the packed audio forms (raw ADTS/MP3 with an ID3 timestamp tag) of audio only segments.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int TS_PAYLOADSIZE = 184;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;
	public static final int PROGRAM_NUMBER = 1;
	public static final int TRANSPORT_STREAM_ID = 1;

	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;

	public static final int STREAMID_PRIVATE1 = 0xBD;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_VIDEO = 0xE0;

	public static final int DESCRIPTOR_METADATAPOINTER = 0x25;
	public static final int DESCRIPTOR_METADATA = 0x26;

	public static final long TIMESTAMP_MASK = 0x1FFFFFFFFL;

	// ID3 tag: "ID3", version 4.0, and the format identifier "ID3 " of timed metadata
	private static final byte[] ID3_IDENTIFIER = {0x49, 0x44, 0x33};
	private static final byte[] ID3_FORMATIDENTIFIER = {0x49, 0x44, 0x33, 0x20};
	private static final byte[] ID3_PRIVFRAMEID = {0x50, 0x52, 0x49, 0x56};
	// owner of the PRIV frame that carries the 33 bit MPEG-2 timestamp of packed audio
	private static final String ID3_TIMESTAMPOWNER = "com.apple.streaming.transportStreamTimestamp";

	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] AUD_NALUNIT = {0x09, (byte)0xF0};

	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private int[] continuityCounters = new int[0x2000];
	private int pcrPID = PID_VIDEO;

	private byte[] sps = null;
	private List<byte[]> ppss = new ArrayList<byte[]>();
	private int nalLengthSize = 4;

	private int aacObjectType = -1;
	private int aacSampleRateIndex = 4;
	private int aacChannelConfig = 2;

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * PAT and PMT of the one program: H.264 video (when videoCodec is 7), AAC or MP3 audio (audioCodec 10 or 2)
	 * and ID3 timed metadata. The PCR goes on the video PID, or on the audio PID without video.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		boolean hasVideo = videoCodec == 7;
		boolean hasAudio = audioCodec == 10 || audioCodec == 2;
		pcrPID = (hasVideo || !hasAudio) ? PID_VIDEO : PID_AUDIO;

		byte[] pat = new byte[8];
		int pos = 0;
		pat[pos++] = (byte)((TRANSPORT_STREAM_ID >> 8) & 0xFF);
		pat[pos++] = (byte)(TRANSPORT_STREAM_ID & 0xFF);
		pat[pos++] = (byte)0xC1; // version 0, current
		pat[pos++] = 0x00;
		pat[pos++] = 0x00;
		pat[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		pat[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		pat[pos++] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1F));
		byte[] patSection = section(0x00, pat, pos, PID_PMT & 0xFF);

		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		pmt.write((PROGRAM_NUMBER >> 8) & 0xFF);
		pmt.write(PROGRAM_NUMBER & 0xFF);
		pmt.write(0xC1);
		pmt.write(0x00);
		pmt.write(0x00);
		pmt.write(0xE0 | ((pcrPID >> 8) & 0x1F));
		pmt.write(pcrPID & 0xFF);

		// program info: metadata pointer descriptor of the ID3 stream
		byte[] pointer = new byte[17];
		pos = 0;
		pointer[pos++] = (byte)DESCRIPTOR_METADATAPOINTER;
		pointer[pos++] = 15;
		pointer[pos++] = (byte)0xFF; // metadata_application_format 0xFFFF: identifier follows
		pointer[pos++] = (byte)0xFF;
		System.arraycopy(ID3_FORMATIDENTIFIER, 0, pointer, pos, 4);
		pos += 4;
		pointer[pos++] = (byte)0xFF; // metadata_format 0xFF: identifier follows
		System.arraycopy(ID3_FORMATIDENTIFIER, 0, pointer, pos, 4);
		pos += 4;
		pointer[pos++] = 0x00; // metadata_service_id
		pointer[pos++] = 0x1F; // no locator record, carried in the same transport stream
		pointer[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		pointer[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		pmt.write(0xF0 | ((pointer.length >> 8) & 0x0F));
		pmt.write(pointer.length & 0xFF);
		pmt.write(pointer, 0, pointer.length);

		if (hasVideo)
			writeStreamInfo(pmt, STREAMTYPE_H264, PID_VIDEO, null);
		if (hasAudio)
			writeStreamInfo(pmt, audioCodec == 10 ? STREAMTYPE_AAC : STREAMTYPE_MPEG1AUDIO, PID_AUDIO, null);

		byte[] metadata = new byte[15];
		pos = 0;
		metadata[pos++] = (byte)DESCRIPTOR_METADATA;
		metadata[pos++] = 13;
		metadata[pos++] = (byte)0xFF;
		metadata[pos++] = (byte)0xFF;
		System.arraycopy(ID3_FORMATIDENTIFIER, 0, metadata, pos, 4);
		pos += 4;
		metadata[pos++] = (byte)0xFF;
		System.arraycopy(ID3_FORMATIDENTIFIER, 0, metadata, pos, 4);
		pos += 4;
		metadata[pos++] = 0x00; // metadata_service_id
		metadata[pos++] = 0x0F; // no decoder config, no DSM-CC
		writeStreamInfo(pmt, STREAMTYPE_METADATA, PID_DATA, metadata);

		byte[] pmtBytes = pmt.toByteArray();
		byte[] pmtSection = section(0x02, pmtBytes, pmtBytes.length, -1);

		byte[] out = new byte[TS_PACKETSIZE * 2];
		writeSectionPacket(out, 0, PID_PAT, patSection);
		writeSectionPacket(out, TS_PACKETSIZE, PID_PMT, pmtSection);
		return out;
	}

	private final void writeStreamInfo(ByteArrayOutputStream pmt, int streamType, int pid, byte[] descriptors)
	{
		int infoLength = descriptors == null ? 0 : descriptors.length;
		pmt.write(streamType);
		pmt.write(0xE0 | ((pid >> 8) & 0x1F));
		pmt.write(pid & 0xFF);
		pmt.write(0xF0 | ((infoLength >> 8) & 0x0F));
		pmt.write(infoLength & 0xFF);
		if (descriptors != null)
			pmt.write(descriptors, 0, descriptors.length);
	}

	// a PSI section: table id, length, the body and its CRC (lastByte >= 0 is appended to the body first)
	private final byte[] section(int tableId, byte[] body, int bodyLen, int lastByte)
	{
		int len = bodyLen + (lastByte >= 0 ? 1 : 0);
		int sectionLength = len + 4;
		byte[] section = new byte[3 + sectionLength];
		section[0] = (byte)tableId;
		section[1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F)); // section_syntax_indicator, '0', reserved
		section[2] = (byte)(sectionLength & 0xFF);
		System.arraycopy(body, 0, section, 3, bodyLen);
		if (lastByte >= 0)
			section[3 + bodyLen] = (byte)lastByte;
		int crc = crc32(section, 0, 3 + len);
		section[3 + len] = (byte)((crc >> 24) & 0xFF);
		section[4 + len] = (byte)((crc >> 16) & 0xFF);
		section[5 + len] = (byte)((crc >> 8) & 0xFF);
		section[6 + len] = (byte)(crc & 0xFF);
		return section;
	}

	private final void writeSectionPacket(byte[] out, int offset, int pid, byte[] section)
	{
		int pos = offset;
		out[pos++] = (byte)TS_SYNCBYTE;
		out[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		out[pos++] = (byte)(pid & 0xFF);
		out[pos++] = (byte)(0x10 | nextContinuityCounter(pid));
		out[pos++] = 0x00; // pointer_field
		System.arraycopy(section, 0, out, pos, section.length);
		pos += section.length;
		while (pos < offset + TS_PACKETSIZE)
			out[pos++] = (byte)0xFF;
	}

	private final int nextContinuityCounter(int pid)
	{
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	// CRC-32 of MPEG-2 sections: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection
	public static int crc32(byte[] data, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	/**
	 * Takes the SPS, PPSs and NAL unit length size of an H.264 decoder configuration record (FLV AVC sequence header).
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet.getSize() <= 5)
			return;

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet.getData(), 5, packet.getSize() - 5);
		if (parts == null)
			return;

		sps = parts.sps;
		ppss = new ArrayList<byte[]>(parts.ppss);
		nalLengthSize = parts.nalLengthSize;
	}

	/**
	 * One H.264 access unit as a PES in TS packets: AUD, SPS/PPS ahead of key frames, the NAL units with start codes;
	 * DTS from the holder's 90kHz time, PTS adding the composition time offset, a PCR on the first packet.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet.getSize() <= 5)
			return null;

		byte[] data = packet.getData();
		int avcPacketType = data[1] & 0xFF;
		if (avcPacketType == 0)
		{
			videoCodecConfigIngest(packet);
			return null;
		}
		if (avcPacketType != 1)
			return null;

		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);
		long dts = holder.getTimecode90();
		long pts = dts + (FLVUtils.getVideoTimecodeOffset(packet) * 90L);

		List<int[]> nalUnits = splitNALUnits(data, 5, packet.getSize() - 5);

		boolean hasSPS = false;
		for (int[] nalUnit : nalUnits)
		{
			if ((data[nalUnit[0]] & 0x1F) == H264Utils.NALTYPE_SPS)
				hasSPS = true;
		}

		ByteArrayOutputStream es = new ByteArrayOutputStream(packet.getSize() + 64);
		es.write(STARTCODE, 0, STARTCODE.length);
		es.write(AUD_NALUNIT, 0, AUD_NALUNIT.length);
		if (isKey && !hasSPS && sps != null)
		{
			writeNALUnit(es, sps, 0, sps.length, true);
			for (byte[] pps : ppss)
				writeNALUnit(es, pps, 0, pps.length, false);
		}
		for (int[] nalUnit : nalUnits)
		{
			int nalType = data[nalUnit[0]] & 0x1F;
			if (nalType == H264Utils.NALTYPE_AUD)
				continue;
			writeNALUnit(es, data, nalUnit[0], nalUnit[1], nalType == H264Utils.NALTYPE_SPS);
		}

		byte[] pes = pesPacket(STREAMID_VIDEO, pts, dts, es.toByteArray());
		return pesToTS(PID_VIDEO, pes, pcrPID == PID_VIDEO ? dts : -1, isKey);
	}

	// NAL units of an FLV video frame as {offset, length}: always length prefixed
	private final List<int[]> splitNALUnits(byte[] data, int offset, int len)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		while (pos + nalLengthSize <= end)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			nalUnits.add(new int[]{pos, nalLen});
			pos += nalLen;
		}
		return nalUnits;
	}

	private final void writeNALUnit(ByteArrayOutputStream es, byte[] data, int offset, int len, boolean isSPS)
	{
		es.write(STARTCODE, 0, STARTCODE.length);
		int profileIDC = (isSPS && len > 1) ? data[offset + 1] & 0xFF : -1;
		// only profiles whose SPS reads as a baseline SPS (main, extended) are signalled as baseline
		if (forceH264BaselineProfile && (profileIDC == 77 || profileIDC == 88))
		{
			es.write(data[offset]);
			es.write(66);
			es.write(data, offset + 2, len - 2);
		}
		else
			es.write(data, offset, len);
	}

	/**
	 * A group of FLV audio packets (AAC frames with ADTS headers, or MP3 frames) as one PES in TS packets.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = audioFrames(holders);
		if (frames == null)
			return null;

		byte[] pes = pesPacket(STREAMID_AUDIO, frames.pts, -1, frames.bytes);
		return pesToTS(PID_AUDIO, pes, pcrPID == PID_AUDIO ? frames.pts : -1, pcrPID == PID_AUDIO);
	}

	// packed audio: the ADTS frames alone
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = audioFrames(holders);
		return frames == null ? null : frames.bytes;
	}

	// packed audio: the MP3 frames alone
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = audioFrames(holders);
		return frames == null ? null : frames.bytes;
	}

	class AudioFrames
	{
		long pts = -1;
		byte[] bytes = null;
	}

	private final AudioFrames audioFrames(List<CupertinoPacketHolder> holders)
	{
		if (holders.size() == 0)
			return null;

		AudioFrames frames = new AudioFrames();
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet.getSize() < 2)
				continue;

			byte[] data = packet.getData();
			int size = packet.getSize();
			int audioCodec = FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10)
			{
				if ((data[1] & 0xFF) == 0)
				{
					aacConfigIngest(data, 2, size - 2);
					continue;
				}
				if (aacObjectType < 0)
				{
					IMediaCodecInfo codecInfo = holder.getCodecInfo();
					if (codecInfo != null && codecInfo.getCodecConfig() != null)
						aacConfigIngest(codecInfo.getCodecConfig(), 0, codecInfo.getCodecConfig().length);
				}
				int frameLen = size - 2;
				if (frameLen <= 0)
					continue;
				writeADTSHeader(es, frameLen + 7);
				es.write(data, 2, frameLen);
			}
			else if (audioCodec == 2)
			{
				if (size <= 1)
					continue;
				es.write(data, 1, size - 1);
			}
			else
				continue;

			if (frames.pts < 0)
				frames.pts = holder.getTimecode90();
		}

		if (frames.pts < 0)
			return null;
		frames.bytes = es.toByteArray();
		return frames;
	}

	// AudioSpecificConfig (ISO/IEC 14496-3): object type, sampling frequency index, channel configuration; SBR/PS give the core's
	private final void aacConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;

		long bits = 0;
		int bitCount = 0;
		for (int i = 0; i < Math.min(len, 7); i++)
		{
			bits = (bits << 8) | (data[offset + i] & 0xFF);
			bitCount += 8;
		}

		int[] pos = {0};
		int objectType = readBits(bits, bitCount, pos, 5);
		if (objectType == 31)
			objectType = 32 + readBits(bits, bitCount, pos, 6);
		int sampleRateIndex = readBits(bits, bitCount, pos, 4);
		if (sampleRateIndex == 15)
		{
			int sampleRate = readBits(bits, bitCount, pos, 24);
			sampleRateIndex = 4;
			for (int i = 0; i < AAC_SAMPLERATES.length; i++)
			{
				if (AAC_SAMPLERATES[i] == sampleRate)
					sampleRateIndex = i;
			}
		}
		int channelConfig = readBits(bits, bitCount, pos, 4);
		if (objectType == 5 || objectType == 29)
			objectType = 2;

		aacObjectType = objectType;
		aacSampleRateIndex = sampleRateIndex;
		aacChannelConfig = channelConfig;
	}

	private static int readBits(long bits, int bitCount, int[] pos, int count)
	{
		if (pos[0] + count > bitCount)
			return 0;
		int value = (int)((bits >> (bitCount - pos[0] - count)) & ((1L << count) - 1));
		pos[0] += count;
		return value;
	}

	// ADTS fixed and variable header, no CRC (ISO/IEC 13818-7)
	private final void writeADTSHeader(ByteArrayOutputStream es, int frameLen)
	{
		int objectType = forceAACProfile > 0 ? forceAACProfile : (aacObjectType > 0 ? aacObjectType : 2);
		int profile = (objectType > 4 ? 2 : objectType) - 1;

		es.write(0xFF);
		es.write(0xF1); // MPEG-4, layer 0, protection absent
		es.write(((profile & 0x03) << 6) | ((aacSampleRateIndex & 0x0F) << 2) | ((aacChannelConfig >> 2) & 0x01));
		es.write(((aacChannelConfig & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		es.write((frameLen >> 3) & 0xFF);
		es.write(((frameLen & 0x07) << 5) | 0x1F); // buffer fullness 0x7FF: variable rate
		es.write(0xFC); // one raw data block
	}

	/**
	 * ID3 timed metadata as a PES (private stream 1, with PTS) on the metadata PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = id3Tag(id3Frames);
		if (tag == null)
			return null;

		byte[] pes = pesPacket(STREAMID_PRIVATE1, timecode90, -1, tag);
		return pesToTS(PID_DATA, pes, -1, false);
	}

	// packed audio carries ID3 tags between its frames
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	/**
	 * The ID3 tag that starts a packed audio segment: a PRIV frame holding the segment's 33 bit MPEG-2 timestamp.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = ID3_TIMESTAMPOWNER.getBytes();
		int frameBodySize = owner.length + 1 + 8;
		int frameSize = 10 + frameBodySize;
		byte[] tag = new byte[10 + frameSize];

		int pos = writeID3Header(tag, frameSize);
		System.arraycopy(ID3_PRIVFRAMEID, 0, tag, pos, 4);
		pos += 4;
		ID3V2Utils.intToByteArraySafeSync(frameBodySize, tag, pos, 4);
		pos += 4;
		tag[pos++] = 0x00; // frame flags
		tag[pos++] = 0x00;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length;
		tag[pos++] = 0x00;
		long timestamp = timecode90 & TIMESTAMP_MASK;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)((timestamp >> (i * 8)) & 0xFF);
		return tag;
	}

	private final byte[] id3Tag(ID3Frames id3Frames)
	{
		if (id3Frames.isEmpty())
			return null;

		int size = id3Frames.getSize();
		byte[] tag = new byte[10 + size];
		int pos = writeID3Header(tag, size);
		id3Frames.serializeTags(tag, pos);
		return tag;
	}

	// ID3v2.4 tag header: identifier, version 4.0, no flags, synchsafe size of what follows
	private final int writeID3Header(byte[] tag, int size)
	{
		System.arraycopy(ID3_IDENTIFIER, 0, tag, 0, 3);
		tag[3] = 0x04;
		tag[4] = 0x00;
		tag[5] = 0x00;
		ID3V2Utils.intToByteArraySafeSync(size, tag, 6, 4);
		return 10;
	}

	// PES packet (ISO/IEC 13818-1 2.4.3.6) with PTS, and DTS when given and different
	private final byte[] pesPacket(int streamId, long pts, long dts, byte[] payload)
	{
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLength = hasDTS ? 10 : 5;
		int pesLength = 3 + headerDataLength + payload.length;

		byte[] pes = new byte[6 + pesLength];
		int pos = 0;
		pes[pos++] = 0x00;
		pes[pos++] = 0x00;
		pes[pos++] = 0x01;
		pes[pos++] = (byte)streamId;
		if (pesLength > 0xFFFF)
			pesLength = 0; // unbounded: video only
		pes[pos++] = (byte)((pesLength >> 8) & 0xFF);
		pes[pos++] = (byte)(pesLength & 0xFF);
		pes[pos++] = (byte)0x84; // '10', data alignment
		pes[pos++] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[pos++] = (byte)headerDataLength;
		pos = writeTimestamp(pes, pos, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			pos = writeTimestamp(pes, pos, 0x01, dts);
		System.arraycopy(payload, 0, pes, pos, payload.length);
		return pes;
	}

	private static int writeTimestamp(byte[] buf, int pos, int prefix, long timestamp)
	{
		long ts = timestamp & TIMESTAMP_MASK;
		buf[pos++] = (byte)((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 0x01);
		buf[pos++] = (byte)((ts >> 22) & 0xFF);
		buf[pos++] = (byte)((((ts >> 15) & 0x7F) << 1) | 0x01);
		buf[pos++] = (byte)((ts >> 7) & 0xFF);
		buf[pos++] = (byte)(((ts & 0x7F) << 1) | 0x01);
		return pos;
	}

	/**
	 * Splits a PES packet into 188 byte TS packets on pid. The first packet starts the unit and carries, in its
	 * adaptation field, the PCR (pcr90 >= 0) and the random access indicator; the last is filled with stuffing.
	 */
	private final byte[] pesToTS(int pid, byte[] pes, long pcr90, boolean randomAccess)
	{
		int packetCount = (pes.length + TS_PAYLOADSIZE - 1) / TS_PAYLOADSIZE + 1;
		byte[] out = new byte[packetCount * TS_PACKETSIZE];
		int outPos = 0;
		int pesPos = 0;

		while (pesPos < pes.length)
		{
			boolean first = pesPos == 0;
			boolean hasPCR = first && pcr90 >= 0;
			boolean hasRAI = first && randomAccess;

			int fieldsLen = (hasPCR || hasRAI) ? 1 + (hasPCR ? 6 : 0) : 0;
			int adaptationLen = fieldsLen > 0 ? 1 + fieldsLen : 0;
			int payloadLen = Math.min(TS_PAYLOADSIZE - adaptationLen, pes.length - pesPos);
			int stuffingLen = TS_PAYLOADSIZE - adaptationLen - payloadLen;
			if (stuffingLen > 0 && adaptationLen == 0)
			{
				adaptationLen = 1;
				stuffingLen--;
				if (stuffingLen > 0)
				{
					fieldsLen = 1;
					adaptationLen++;
					stuffingLen--;
				}
			}

			int pos = outPos;
			out[pos++] = (byte)TS_SYNCBYTE;
			out[pos++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			out[pos++] = (byte)(pid & 0xFF);
			out[pos++] = (byte)((adaptationLen > 0 ? 0x30 : 0x10) | nextContinuityCounter(pid));
			if (adaptationLen > 0)
			{
				out[pos++] = (byte)(adaptationLen - 1 + stuffingLen);
				if (fieldsLen > 0)
				{
					out[pos++] = (byte)((hasRAI ? 0x40 : 0x00) | (hasPCR ? 0x10 : 0x00));
					if (hasPCR)
					{
						long pcrBase = pcr90 & TIMESTAMP_MASK;
						out[pos++] = (byte)((pcrBase >> 25) & 0xFF);
						out[pos++] = (byte)((pcrBase >> 17) & 0xFF);
						out[pos++] = (byte)((pcrBase >> 9) & 0xFF);
						out[pos++] = (byte)((pcrBase >> 1) & 0xFF);
						out[pos++] = (byte)(((pcrBase & 0x01) << 7) | 0x7E); // reserved, extension 0
						out[pos++] = 0x00;
					}
				}
				for (int i = 0; i < stuffingLen; i++)
					out[pos++] = (byte)0xFF;
			}
			System.arraycopy(pes, pesPos, out, pos, payloadLen);
			pesPos += payloadLen;
			outPos += TS_PACKETSIZE;
		}

		if (outPos == out.length)
			return out;
		byte[] ret = new byte[outPos];
		System.arraycopy(out, 0, ret, 0, outPos);
		return ret;
	}
}
