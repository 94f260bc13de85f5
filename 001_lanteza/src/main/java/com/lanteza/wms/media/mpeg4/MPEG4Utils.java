/*
 * Parses MPEG-4 Part 2 video data by scanning byte arrays for 00 00 01 start codes.
 * decodeConfigBytes finds the visual object sequence header and the first video object layer
 * header and reads them into an MPEG4CodecConfigInfo through decodeVOL. extractCodecBytes cuts the
 * configuration headers out of an RTP packet's payload. formatPacket tags a packet with a frame
 * type taken from its first VOP and rewraps its bytes as one fragment. No state is shared between
 * calls.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_GOV = 0xB3;
	public static final int STARTCODE_VO = 0xB5;
	public static final int STARTCODE_VOP = 0xB6;

	// pixel aspect ratios by aspect_ratio_info (ISO 14496-2 table 6-12)
	public final static int[][] PIXEL_ASPECT = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * The caller must keep i+2 inside the array; each loop here stops early enough for that.
	 */
	private static boolean isStartCode(byte[] data, int i)
	{
		return data[i] == 0 && data[i+1] == 0 && data[i+2] == 1;
	}

	// visual object sequence and video object layer headers (ISO 14496-2 6.2.2, 6.2.3)
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int length)
	{
		MPEG4CodecConfigInfo configInfo = null;
		int profileLevel = -1;

		// The loop stops four bytes short so that offset+i+4, the first byte after a start code,
		// stays in range. A VOS only counts if it comes before the VOL, because the scan ends at
		// the first VOL.
		for(int i=0;i<length-4;i++)
		{
			if (!isStartCode(data, offset+i))
				continue;
			int code = data[offset+i+3] & 0xFF;
			// The byte after the VOS start code is profile_and_level_indication.
			if (code == STARTCODE_VOS)
				profileLevel = data[offset+i+4] & 0xFF;
			else if (code >= 0x20 && code <= 0x2F)
			{
				// Everything from just after the VOL start code to the end of the range is handed
				// to decodeVOL.
				byte[] volData = new byte[length-(i+4)];
				System.arraycopy(data, offset+i+4, volData, 0, volData.length);
				configInfo = decodeVOL(volData);
				break;
			}
		}

		// Profile and level are set only when a VOL was found and a VOS preceded it. For example,
		// 0x21 splits into profile 2 and level 1.
		if (configInfo != null && profileLevel >= 0)
		{
			configInfo.profile = (profileLevel >> 4) & 0x0F;
			configInfo.level = profileLevel & 0x0F;
		}
		// This is null when no VOL start code (0x20–0x2F) appears in the range.
		return configInfo;
	}

	private static MPEG4CodecConfigInfo decodeVOL(byte[] volData)
	{
		MPEG4CodecConfigInfo configInfo = new MPEG4CodecConfigInfo();
		try
		{
			BitReader bitReader = new BitReader(volData);
			bitReader.skip(1);	// random_accessible_vol
			bitReader.skip(8);	// video_object_type_indication
			// verid stays 1 unless the layer identifier supplies one. It decides below whether the
			// shape extension is read.
			int verid = 1;
			if (bitReader.getInt(1) == 1)	// is_object_layer_identifier
			{
				verid = bitReader.getInt(4);
				bitReader.skip(3);	// video_object_layer_priority
			}
			int parWidth = 1;
			int parHeight = 1;
			// 0x0F means extended PAR, with an explicit 8-bit width and height following. Values
			// 1–5 use the table. 0 and 6–14 keep 1:1.
			int aspectRatioInfo = bitReader.getInt(4);
			if (aspectRatioInfo == 0x0F)
			{
				parWidth = bitReader.getInt(8);
				parHeight = bitReader.getInt(8);
			}
			else if (aspectRatioInfo > 0 && aspectRatioInfo < PIXEL_ASPECT.length)
			{
				parWidth = PIXEL_ASPECT[aspectRatioInfo][0];
				parHeight = PIXEL_ASPECT[aspectRatioInfo][1];
			}
			if (bitReader.getInt(1) == 1)	// vol_control_parameters
			{
				bitReader.skip(2);	// chroma_format
				bitReader.skip(1);	// low_delay
				// vbv_parameters is 79 bits of bit-rate, buffer-size and occupancy fields with
				// their marker bits.
				if (bitReader.getInt(1) == 1)	// vbv_parameters
					bitReader.skip(15+1+15+1+15+1+3+11+1+15+1);
			}
			int shape = bitReader.getInt(2);	// video_object_layer_shape
			if (shape == 3 && verid != 1)
				bitReader.skip(4);	// video_object_layer_shape_extension
			bitReader.skip(1);	// marker_bit
			int timeIncrementResolution = bitReader.getInt(16);
			bitReader.skip(1);	// marker_bit
			if (bitReader.getInt(1) == 1)	// fixed_vop_rate
			{
				// bits is the smallest count of at least 1 with 2^bits >= resolution. A resolution
				// of 30000 needs 15 bits, and an increment of 1001 then gives about 29.97 fps. A
				// zero increment leaves frameRate at 0.
				int bits = 1;
				while((1 << bits) < timeIncrementResolution)
					bits++;
				int fixedTimeIncrement = bitReader.getInt(bits);
				if (fixedTimeIncrement > 0)
					configInfo.frameRate = (double)timeIncrementResolution / (double)fixedTimeIncrement;
			}
			// Width and height are read only for the rectangular shape; for other shapes they stay
			// 0.
			if (shape == 0)	// rectangular
			{
				bitReader.skip(1);
				configInfo.frameWidth = bitReader.getInt(13);
				bitReader.skip(1);
				configInfo.frameHeight = bitReader.getInt(13);
			}
			// Height is never scaled; width is scaled by the pixel aspect ratio in integer math,
			// so 352 at 12:11 becomes 384. The positive check keeps an extended PAR of 0 from
			// being used as a divisor.
			configInfo.displayWidth = configInfo.frameWidth;
			configInfo.displayHeight = configInfo.frameHeight;
			if (parWidth > 0 && parHeight > 0)
				configInfo.displayWidth = (configInfo.frameWidth * parWidth) / parHeight;
		}
		catch(Exception e)
		{
			// what was read before the end of the header stands
		}
		return configInfo;
	}

	// the headers in front of the first group of VOPs or VOP
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		// The scan is bounded by getSize, not by the array's length.
		int dataLen = rtpPacket.getSize();
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return null;

		int configStart = -1;
		int configEnd = -1;
		// The configuration runs from the first VOS, VO or code up to 0x2F (video object or layer)
		// to the first GOV or VOP start code. Without either of those, it runs to the end of the
		// payload.
		for(int i=0;i<dataLen-3;i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i+3] & 0xFF;
			if (code == STARTCODE_GOV || code == STARTCODE_VOP)
			{
				configEnd = i;
				break;
			}
			if (configStart < 0 && (code == STARTCODE_VOS || code == STARTCODE_VO || code <= 0x2F))
				configStart = i;
		}
		// A GOV or VOP before any configuration header, or no header at all, gives null.
		if (configStart < 0)
			return null;
		if (configEnd < 0)
			configEnd = dataLen;
		if (configEnd <= configStart)
			return null;

		byte[] config = new byte[configEnd - configStart];
		System.arraycopy(data, configStart, config, 0, config.length);
		return config;
	}

	// frame type from the vop_coding_type of the first VOP
	public static boolean formatPacket(RTPPacket packet, byte[] data)
	{
		int dataLen = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return false;

		// The default stays inter (2) when no VOP start code is found or the VOP is P or S type.
		int type = 2; // inter frame
		for(int i=0;i<dataLen-4;i++)
		{
			if (isStartCode(buffer, i) && (buffer[i+3] & 0xFF) == STARTCODE_VOP)
			{
				// vop_coding_type is the top two bits after the VOP start code (0 I, 1 P, 2 B, 3
				// S). A byte of 0x80 gives 2, a B-VOP, which is marked disposable; the mask also
				// undoes sign extension of the byte.
				int vopCodingType = (buffer[i+4] >> 6) & 0x03;
				if (vopCodingType == 0)
					type = 1; // key frame
				else if (vopCodingType == 2)
					type = 3; // disposable frame
				break;
			}
		}

		// Any existing fragments are replaced by one fragment covering bytes 0 to dataLen of the
		// array. The method returns false only when toArray gives null.
		packet.setFrameType(type);
		packet.clearFragments();
		packet.addFragment(new RTPPacketFragment(buffer, 0, dataLen));
		return true;
	}
}
