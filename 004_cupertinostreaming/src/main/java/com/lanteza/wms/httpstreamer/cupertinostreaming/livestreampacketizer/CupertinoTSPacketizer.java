/*
 * All calls on one packetizer share its muxing state: the per-PID continuity counters, the PAT/PMT
 * counter, the PCR PID, the last H.264 parameter sets and the last AAC configuration. getTSHeader
 * sets the PCR PID that later video and audio calls read; it defaults to video. Config packets
 * found in the media are taken in along the way and apply to the frames that follow. Each media
 * path builds one PES with pesPacket and cuts it into packets with pesToTS.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * MPEG-2 transport stream muxer (ISO/IEC 13818-1) for HTTP live streaming segments: PAT/PMT, PES for H.264
 * (Annex B with access unit delimiters), AAC (ADTS) and MP3, ID3 timed metadata, PCR and continuity counters.
 * Also writes the packed audio forms (raw ADTS/MP3 after an ID3 timestamp tag) of audio only segments.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = TransportStreamUtils.TS_PACKETLEN;
	/**
	 * The 188-byte packet minus its 4-byte header.
	 */
	public static final int TS_PAYLOADSIZE = 184;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	public static final int STREAMID_PRIVATE1 = 0xBD;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_VIDEO = 0xE0;

	/**
	 * 33 bits, so timestamps wrap at 2^33 ticks, about 26.5 hours at 90 kHz.
	 */
	public static final long TIMESTAMP_MASK = 0x1FFFFFFFFL;

	/**
	 * One 4-bit counter for each possible 13-bit PID, kept across calls so packets of one PID keep
	 * counting from segment to segment.
	 */
	private int[] continuityCounters = new int[0x2000];
	/**
	 * Passed to the PAT and PMT builders and bumped once per header.
	 */
	private long patCCounter = 0;
	private int pcrPID = PID_VIDEO;

	private H264CodecConfigParts codecConfigParts = null;
	private AACFrame aacFrame = null;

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
	 * PAT and PMT of the one program: the video, audio and ID3 timed metadata streams. The PCR goes on the video
	 * PID, or on the audio PID without video.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		// Without a known video stream type the PCR moves to audio. Audio calls then add the PCR
		// and the random access flag to their first packet.
		pcrPID = videoStreamType != 0 ? PID_VIDEO : PID_AUDIO;

		byte[] out = new byte[TS_PACKETSIZE * 2];
		// Packet 0 holds the PAT and packet 1 the PMT, both built with this header's counter.
		TransportStreamUtils.fillPAT(out, 0, patCCounter);
		TransportStreamUtils.fillPMT(out, TS_PACKETSIZE, patCCounter, PID_VIDEO, PID_AUDIO, PID_DATA, videoStreamType, TransportStreamUtils.audioCodecToStreamType(audioCodec));
		patCCounter++;
		return out;
	}

	private final int nextContinuityCounter(int pid)
	{
		// Returns the current value and stores the next, so 15 is followed by 0.
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	/**
	 * Takes the SPS, PPSs and NAL unit length size of an H.264 decoder configuration record (FLV AVC sequence header).
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// An FLV AVC packet starts with 5 bytes: codec byte, packet type and 3-byte composition
		// time. At 5 bytes or fewer there is no record.
		if (packet.getSize() <= 5)
			return;

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet.getData(), 5, packet.getSize() - 5);
		if (parts == null)
			return;

		// main and extended profile SPSs read as baseline SPSs
		int profileIDC = (parts.sps != null && parts.sps.length > 1) ? parts.sps[1] & 0xFF : -1;
		// The SPS array itself is patched before it is kept, so later NAL unit building receives
		// the patched SPS.
		if (forceH264BaselineProfile && (profileIDC == 77 || profileIDC == 88))
			parts.sps[1] = 66;
		// A record that cannot be split leaves the previous parts in place.
		codecConfigParts = parts;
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
		// Packet type 0 is a sequence header: it updates the parameter sets and gives no output.
		// Types other than 0 and 1 are dropped.
		if (avcPacketType == 0)
		{
			videoCodecConfigIngest(packet);
			return null;
		}
		if (avcPacketType != 1)
			return null;

		// Either the holder's flag or the FLV frame type marks a key frame.
		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);
		long dts = holder.getTimecode90();
		// The composition offset is in milliseconds, and multiplying by 90 gives 90 kHz ticks.
		// Example: DTS 180000 with offset 40 gives PTS 183600.
		long pts = dts + (FLVUtils.getVideoTimecodeOffset(packet) * 90L);

		byte[] es = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 5, packet.getSize() - 5, isKey ? 1 : 2, codecConfigParts).toByteArray();
		byte[] pes = pesPacket(STREAMID_VIDEO, pts, dts, es);
		// Key frames set the random access indicator. The PCR equals the DTS and is added only
		// while video carries it.
		return pesToTS(PID_VIDEO, pes, pcrPID == PID_VIDEO ? dts : -1, isKey);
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
		// Audio PES carry only a PTS. The random access flag goes with the PCR, so it is set only
		// when audio carries the PCR.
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

	/**
	 * Result of audioFrames: the PTS of the first frame used and the joined frame bytes.
	 */
	class AudioFrames
	{
		long pts = -1;
		byte[] bytes = null;
	}

	/**
	 * Returns null when no packet gave bytes, so callers output nothing for such a group.
	 */
	private final AudioFrames audioFrames(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = new AudioFrames();
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Packets under 2 bytes hold no frame data and are skipped.
			if (packet.getSize() < 2)
				continue;

			byte[] data = packet.getData();
			int size = packet.getSize();
			int audioCodec = FLVUtils.getAudioCodec(packet);
			// FLV sound format 10 is AAC and 2 is MP3. Other formats are skipped and do not set
			// the PTS.
			if (audioCodec == 10)
			{
				// An AAC sequence header replaces the kept config and adds no bytes.
				if ((data[1] & 0xFF) == 0)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					continue;
				}
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				// Without a sequence header seen, the holder's codec config is decoded instead;
				// with neither, the frame is dropped.
				if (aacFrame == null && codecInfo != null && codecInfo.getCodecConfig() != null)
					aacFrame = AACUtils.decodeAACCodecConfig(codecInfo.getCodecConfig(), 0);
				if (aacFrame == null)
					continue;

				// the ADTS profile is the core's (LC for SBR and PS) unless one is forced
				if (forceAACProfile > 0)
					aacFrame.setProfileObjectType(forceAACProfile);
				else if (aacFrame.getProfileObjectType() > 4)
					aacFrame.setProfileObjectType(2);
				// aacFrame is shared state, changed in place for every frame. The ADTS length
				// counts header and raw data, so a 300-byte FLV packet gives 298 +
				// ADTS_HEADER_SIZE.
				aacFrame.setSize(size - 2 + AACUtils.ADTS_HEADER_SIZE);
				byte[] adtsHeader = new byte[AACUtils.ADTS_HEADER_SIZE];
				AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);
				es.write(adtsHeader, 0, adtsHeader.length);
				es.write(data, 2, size - 2);
			}
			else if (audioCodec == 2)
				es.write(data, 1, size - 1);
			else
				continue;

			// The group's PTS is that of the first frame that produced bytes.
			if (frames.pts < 0)
				frames.pts = holder.getTimecode90();
		}

		if (frames.pts < 0)
			return null;
		frames.bytes = es.toByteArray();
		return frames;
	}

	/**
	 * ID3 timed metadata as a PES (private stream 1, with PTS) on the metadata PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		// Metadata PES carry no PCR or random access flag; timecode90 becomes the PTS.
		byte[] pes = pesPacket(STREAMID_PRIVATE1, timecode90, -1, id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT));
		return pesToTS(PID_DATA, pes, -1, false);
	}

	// packed audio carries ID3 tags between its frames
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		// The same ID3 bytes as in the TS form, without PES or TS wrapping.
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	/**
	 * The ID3 tag that starts a packed audio segment: a private frame holding the segment's 33 bit MPEG-2 timestamp
	 * after its owner (not known here: an empty one).
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		// Byte 0 stays zero and ends the empty owner. Bytes 1 to 8 hold the timestamp masked to 33
		// bits.
		byte[] body = new byte[1 + 8];
		BufferUtils.longToByteArray(timecode90 & TIMESTAMP_MASK, body, 1, 8);
		ID3V2FramePrivate frame = new ID3V2FramePrivate();
		frame.deserializeBody(body, 0, body.length);
		ID3Frames id3Frames = new ID3Frames();
		id3Frames.putFrame(frame);
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	// PES packet (ISO/IEC 13818-1 2.4.3.6) with PTS, and DTS when given and different
	private final byte[] pesPacket(int streamId, long pts, long dts, byte[] payload)
	{
		// DTS is written only when given (not negative) and different from the PTS, which is why
		// audio and metadata pass -1.
		boolean hasDTS = dts >= 0 && dts != pts;
		// PTS alone takes 5 bytes; PTS with DTS takes 10.
		int headerDataLength = hasDTS ? 10 : 5;
		// The length counts from after the length field: 3 bytes of flags and header length, the
		// timestamps and the payload. Example: 1000 payload bytes with PTS only give 1008 and a
		// 1014-byte array.
		int pesLength = 3 + headerDataLength + payload.length;

		byte[] pes = new byte[6 + pesLength];
		int pos = 0;
		pes[pos++] = 0x00;
		pes[pos++] = 0x00;
		pes[pos++] = 0x01;
		pes[pos++] = (byte)streamId;
		// The array is already sized from the real length, so only the written field becomes 0.
		if (pesLength > 0xFFFF)
			pesLength = 0; // unbounded: video only
		pes[pos++] = (byte)((pesLength >> 8) & 0xFF);
		pes[pos++] = (byte)(pesLength & 0xFF);
		pes[pos++] = (byte)0x84; // '10', data alignment
		// The flags byte is 0x80 for PTS only and 0xC0 for PTS and DTS.
		pes[pos++] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[pos++] = (byte)headerDataLength;
		// The 4-bit prefix is 0010 for a PTS alone, 0011 for a PTS followed by a DTS, and 0001 for
		// the DTS.
		pos = writeTimestamp(pes, pos, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			pos = writeTimestamp(pes, pos, 0x01, dts);
		System.arraycopy(payload, 0, pes, pos, payload.length);
		return pes;
	}

	/**
	 * Writes a 33-bit timestamp as 5 bytes: the prefix with bits 32..30, then bits 29..22, 21..15,
	 * 14..7 and 6..0. A marker bit of 1 ends bytes 1, 3 and 5. Example: 90000 with prefix 2 gives
	 * 21 00 05 BF 21.
	 */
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
		// One packet per 184 PES bytes rounded up, plus one spare for the room the first packet's
		// adaptation field takes. Unused space is cut off at the end.
		int packetCount = (pes.length + TS_PAYLOADSIZE - 1) / TS_PAYLOADSIZE + 1;
		byte[] out = new byte[packetCount * TS_PACKETSIZE];
		int outPos = 0;
		int pesPos = 0;

		while (pesPos < pes.length)
		{
			boolean first = pesPos == 0;
			boolean hasPCR = first && pcr90 >= 0;
			boolean hasRAI = first && randomAccess;

			// The flags byte plus 6 PCR bytes make 7, and the length byte makes 8, so a first
			// packet with PCR carries 176 PES bytes.
			int fieldsLen = (hasPCR || hasRAI) ? 1 + (hasPCR ? 6 : 0) : 0;
			int adaptationLen = fieldsLen > 0 ? 1 + fieldsLen : 0;
			int payloadLen = Math.min(TS_PAYLOADSIZE - adaptationLen, pes.length - pesPos);
			int stuffingLen = TS_PAYLOADSIZE - adaptationLen - payloadLen;
			// A short last packet is padded through the adaptation field: first its length byte,
			// then a zero flags byte, then 0xFF bytes. Example: with 40 bytes left, the length
			// byte is 143, followed by the flags byte and 142 stuffing bytes.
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
			// 0x40 is the payload unit start indicator, set only on the packet that starts the
			// PES. The top 5 PID bits share this byte.
			out[pos++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			out[pos++] = (byte)(pid & 0xFF);
			// 0x30 marks adaptation field plus payload and 0x10 payload only. The low 4 bits are
			// the PID's continuity counter, advanced for every packet.
			out[pos++] = (byte)((adaptationLen > 0 ? 0x30 : 0x10) | nextContinuityCounter(pid));
			if (adaptationLen > 0)
			{
				// The length counts the bytes after itself: flags, PCR and stuffing.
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
						// The 33-bit base fills four bytes and the top bit of the fifth. Six 1
						// bits and the top extension bit follow, and the sixth byte holds the rest
						// of the extension.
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

		// Example: a 400-byte PES with PCR fills packets of 176, 184 and 40 bytes, and the spare
		// fourth packet is cut, leaving 564 bytes.
		if (outPos == out.length)
			return out;
		byte[] ret = new byte[outPos];
		System.arraycopy(out, 0, ret, 0, outPos);
		return ret;
	}
}
