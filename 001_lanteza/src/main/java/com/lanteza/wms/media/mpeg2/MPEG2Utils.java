/*
 * Scans MPEG-2 elementary stream bytes for 00 00 01 xx start codes and acts on the units they
 * open. decodeConfigBytes parses a sequence header and its extension into an MPEG2CodecConfigInfo.
 * extractCodecBytes copies a packet's sequence header, plus an extension directly after it, into
 * one config buffer. formatPacket splits a packet holding several pictures into per-picture
 * packets with frame types and timestamps, or tags a single-picture packet in place. debugPacket
 * prints where start codes sit. The static tables are only read.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public final static int[][] ff_mpeg2_aspect = {
	};

	/**
	 * Values indexed by the 4-bit aspect code; index 0 is forbidden.
	 */
	public final static double[] ff_mpeg1_aspect = {
		0, /* forbidden */
		1, /* 1:1 square */
		0.6735,
		0.7031,
		0.7615,
		0.8055,
		0.8437,
		0.8935,
		0.9157,
		0.9815,
		1.0255,
		1.0695,
		1.0950,
		1.1575,
		1.2015
	};

	/**
	 * Numerator/denominator pairs indexed by the 4-bit frame_rate_code. Entry 0 has a zero
	 * denominator, so callers treat it as unknown; for example, code 1 gives 24000/1001, about
	 * 23.976 fps.
	 */
	public final static int[][] ff_frame_rate_tab = {
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
	};
	
	static long defaultMarker = -1;
	
	/**
	 * Parses every 00 00 01 B3 sequence header in data[offset, offset+length), and a later header
	 * overwrites fields from an earlier one. With no header, all fields keep their zero defaults.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int length)
	{
		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();

		// Stopping five bytes short of the end keeps the four-byte start-code compare in bounds.
		for(int i=0;i<length-5;i++)
		{
			if (data[i+offset+0]==0 && data[i+offset+1]==0 && data[i+offset+2]==1 && data[i+offset+3]==(byte)0xB3)
			{
				
				int parsedLength = length-(i+4);
				if (parsedLength <= 0)
					break;
				byte[] parsedData = new byte[parsedLength];
				System.arraycopy(data, i+offset+4, parsedData, 0, parsedData.length);
				
				BitReader bitReader = new BitReader(parsedData);
				// The header begins with a 12-bit width, 12-bit height, 4-bit aspect code and
				// 4-bit rate code; for example, 720x576 is stored as 0x2D0 and 0x240.
				configInfo.frameWidth = (int)bitReader.getInt(12);
				configInfo.frameHeight = (int)bitReader.getInt(12);

				configInfo.aspect_ratio_info = (int)bitReader.getInt(4);
				if (configInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];
				}
								
				configInfo.frame_rate_index = (int)bitReader.getInt(4);
				// Code 0, whose denominator is zero, and codes past the table leave frameRate at
				// 0.0; code 3 gives 25/1 = 25.0.
				if (configInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[configInfo.frame_rate_index][1]>0)
					configInfo.frameRate = (double)ff_frame_rate_tab[configInfo.frame_rate_index][0]/ff_frame_rate_tab[configInfo.frame_rate_index][1];

				// Skips the 18-bit bit_rate, a marker bit and the 10-bit vbv_buffer_size: 18+1+10
				// = 29.
				bitReader.skip(29);
				
				bitReader.skip(1);  // constrained_parameters_flag
				
				// Each matrix that is present holds 64 8-bit values, and skipping it keeps the
				// reader aligned on the next start code.
				int load_intra_quantizer_matrix = bitReader.getInt(1);
				if (load_intra_quantizer_matrix > 0)
					bitReader.skip(8*64); // intra_quantizer_matrix
				int load_non_intra_quantizer_matrix = bitReader.getInt(1);
				if (load_non_intra_quantizer_matrix > 0)
					bitReader.skip(8*64); // non_intra_quantizer_matrix
				
				// next_start_code
				if (bitReader.remaining() <= 0)
					break;
				// Reads the next four bytes as two 16-bit halves, and only the lower half is
				// compared: 437 is 0x01B5, the extension start code.
				int next_start_code_start = (int)bitReader.getInt(16);
				int next_start_code_end = (int)bitReader.getInt(16);
				if (next_start_code_end == 437)
				{
					// The 4 skipped bits are the extension identifier. Next comes the 8-bit
					// profile_and_level_indication, split into an escape bit, a 3-bit profile and
					// a 4-bit level.
					bitReader.skip(4);
					
					configInfo.escx = (int)bitReader.getInt(1);
					configInfo.profile = (int)bitReader.getInt(3);
					
					configInfo.level = (int)bitReader.getInt(4);
					configInfo.progressive = bitReader.getInt(1)>0;

					bitReader.skip(2); // chroma_format
					
					// Extension bits become bits 12-13; for example, width 0x780 with extension 1
					// becomes 0x780 | 0x1000 = 0x1780.
					int horizontal_size_extension = (int)bitReader.getInt(2);
					if (horizontal_size_extension > 0)
						configInfo.frameWidth = configInfo.frameWidth | (horizontal_size_extension << 12);
					
					int vertical_size_extension = (int)bitReader.getInt(2);
					if (vertical_size_extension > 0)
						configInfo.frameHeight = configInfo.frameHeight | (vertical_size_extension << 12);
								   
				}
			}
		}

		// display size from aspect
		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		// For example, height 576 with an aspect of 16/9 gives a display width of 576*16/9 = 1024;
		// otherwise display size equals frame size.
		if (configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
			configInfo.displayWidth = (configInfo.displayHeight * configInfo.aspect_num) / configInfo.aspect_den;
		
		return configInfo; 
	}
	
	/**
	 * Returns the sequence header (B3) and any extension (B5) directly after it, joined in stream
	 * order. Returns null unless a sequence header was found.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int dataLen = rtpPacket.getSize();
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return null;

		boolean hasSeqHeader = false;
		// a sequence extension is only kept when it directly follows a sequence header
		boolean followsSeqHeader = false;
		int packetStart = -1;
		List<RTPPacketFragment> fragList = new ArrayList<RTPPacketFragment>();
		
		int configSize = 0;
		
		int i;
		// A start code for a sequence-range (B0-BF), picture or slice unit ends the unit begun at
		// packetStart, which is then classified. Any other start code stays inside the current
		// unit.
		for(i=0;i<dataLen-5;i++)
		{
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1
					&& ((data[i+3] & 0xF0) == 0xB0
						|| data[i+3]==00 			// picture
						|| data[i+3]==01 			// slice
						|| data[i+3]==(byte)0xAF))	// slice
			{
				if (packetStart >= 0)
				{
					if (data[packetStart+0]==0 && data[packetStart+1]==0 && data[packetStart+2]==1
							&& (data[packetStart+3]==(byte)0xB5 || data[packetStart+3]==(byte)0xB3))	// sequence header or extension
					{
						if (data[packetStart+3]==(byte)0xB3)
							hasSeqHeader = true;

						if (data[packetStart+3]==(byte)0xB3 || followsSeqHeader)
						{
							// A unit runs from its own start code up to the next recognised start
							// code.
							int len = i - packetStart;
							fragList.add(new RTPPacketFragment(data, packetStart, len));
							configSize= configSize + len;
						}
						// Recomputed after every header or extension, so an extension that follows
						// another extension is dropped.
						followsSeqHeader = data[packetStart+3]==(byte)0xB3;
					}
					else
						followsSeqHeader = false;
				}			
				packetStart = i;
			}
		}

		// last packet
		i=dataLen;
		// The final unit has no following start code, so it runs to the end of the data.
		if (packetStart >= 0)
		{
			if (data[packetStart+0]==0 && data[packetStart+1]==0 && data[packetStart+2]==1
					&& (data[packetStart+3]==(byte)0xB5 || data[packetStart+3]==(byte)0xB3))	// sequence header or extension
			{
				if (data[packetStart+3]==(byte)0xB3)
					hasSeqHeader = true;
				
				if (data[packetStart+3]==(byte)0xB3 || followsSeqHeader)
				{
					int len = i - packetStart;
					fragList.add(new RTPPacketFragment(data, packetStart, len));
					configSize= configSize + len;
				}
			}
		}	

		byte[] config = null;
		
		// The fragments are views into data; copying them yields one contiguous buffer of
		// configSize bytes.
		if (hasSeqHeader && fragList.size()>=1)
		{
			config = new byte[configSize];
			int fragOffset = 0;
			for(RTPPacketFragment fragment:fragList)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), config, fragOffset, fragment.getLen());
				fragOffset = fragOffset + fragment.getLen();
			}	
		}
		return config;
	}

	/**
	 * Writes to standard output the packet's timing, each known start code with its byte position,
	 * and the frame type of the last picture header seen.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{
		int dataLen = rtpPacket.getSize();
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return;
		
		// Keys are four-byte start codes, matched against the value BufferUtils.byteArrayToLong
		// reads at each position.
		Map<Long, String> markerMap = new HashMap<Long, String>();
		markerMap.put(new Long(0x000001B7L),  FileChunk.substring(135 / 38, ""));
		markerMap.put(new Long(0x000001B3L),  Base64.endsWith("", 61 * 15));
		markerMap.put(new Long(0x000001B8L),  FileChunk.substring(55 * 3, ""));
		markerMap.put(new Long(0x00000100L),  Base64.endsWith("", 3 * 13));
		markerMap.put(new Long(0x00000101L),  Base64.endsWith("", 24 - -44));
		markerMap.put(new Long(0x000001AFL),  Base64.endsWith("", 627 / 103));
		markerMap.put(new Long(0x000001B5L),  FileChunk.substring(-10 - 35, ""));
		markerMap.put(new Long(0x000001B2L),  Base64.endsWith("", 68 + 105));

		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.substring(16 + 33, "") + rtpPacket.getTimecode() + FileChunk.substring(-52 - 1, "") + rtpPacket.getTimeoffset() + FileChunk.substring(61 - 34, ""));
		int type = 2; // inter frame
		
		for(int i=0;i<dataLen-3;i++)
		{
			long value = BufferUtils.byteArrayToLong(data, i, 4);
			String desc = markerMap.get(new Long(value));
			if (desc != null)
			{
				sb.append(desc + Base64.endsWith("", -28 - 57) + i + "\n");
			}
			
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 && data[i+3]==0)
			{
				// After the picture start code come 10 bits of temporal_reference, then the 3-bit
				// coding type: 1 is I, 3 is B, 4 is D.
				BitReader bitReader = new BitReader(data, i+4, data.length-(i+4));
				
				  bitReader.skip(10);	// temporal_reference
				  int picture_coding_type = (int)bitReader.getInt(3);
				  
				  if (picture_coding_type==1)
					  type = 1; // key frame
				  else if (picture_coding_type==3 || picture_coding_type==4)
					  type = 3; // disposable frame
			}
		}
		sb.append(Base64.endsWith("", 45 + 100));	
		// The frame type is known only after the whole scan, so it is substituted into the already
		// built text.
		System.out.println(sb.toString().replace(Base64.endsWith("", 4 - -14), FLVUtils.frameTypeToString(type)));
		
	}
	
	/**
	 * Emits one packet per picture, each starting at its picture start code or at a sequence
	 * header seen before it. Returns an empty list when no picture start code is found; a
	 * single-picture packet is updated in place and returned alone.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long offset)
	{
		List<RTPPacket> list = new ArrayList<RTPPacket>();
		int dataLen = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return list;
		
		int type = 2; // inter frame
		int numFrames = 0;
		int pictureStartOffset = 0;
		int sequenceStartOffset = -1;
		int frameRateN = 0, frameRateM = 0;
	
		// A 00 00 01 prefix spans three bytes, so stepping by three always lands on one of them.
		// From a byte of 0 or 1, the loop looks back up to two bytes; for example, a prefix at
		// 4..6 is hit at i=6, matched with j=2, and i becomes 4.
		for(int i=0;i<dataLen-3;i=i+3)
		{
			if ((data[i]&0xFF) > 1)
				continue;
			
			boolean foundMarker = false;
	
			for(int j=0;j<=2;j++)
			{
				if (i-j < 0)
					break;
				if (data[i-j+0]==0 && data[i-j+1]==0 && data[i-j+2]==1)
				{
					foundMarker = true;
					i = i-j;
					break;
				}
			}
	
			if (!foundMarker)
				continue;
			
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 && data[i+3]==(byte)0xB3)
			{
				if (dataLen-i >= 8)
				{
					// The 4 code bytes plus 12+12 size bits and 4 aspect bits put the rate code in
					// the low nibble of byte i+7.
					int frame_rate_code = (int)(data[i+7] & 0xf);
					
					if (frame_rate_code < ff_frame_rate_tab.length)
					{
					   frameRateN = ff_frame_rate_tab[frame_rate_code][0];
					   frameRateM = ff_frame_rate_tab[frame_rate_code][1];
					}
				}
	
				// Remembered so the next emitted picture starts at this header instead of at its
				// own start code.
				sequenceStartOffset = i;
			}
	
			// look for picture start code
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 && data[i+3]==0)
			{
				int frame_type = 2; // inter frame
				
				if ((dataLen-i) >= 6)
				{
					 // Byte i+5 holds the last two bits of temporal_reference, followed by the
					 // 3-bit coding type in bits 5..3.
					 int picture_coding_type = (int)((data[i+5] >> 3) & 0x07);
					 
					 if (picture_coding_type==1)
						 frame_type = 1; // key frame
					 else if (picture_coding_type==3 || picture_coding_type==4)
						 frame_type = 3; // disposable frame
				}
				
				numFrames++;
	
				// Each new picture closes the previous one, which is emitted with the previous
				// picture's type and starts at an unused sequence header if one was seen.
				if (numFrames > 1)
				{
					RTPPacket cloneRTPPacket = packet.clone();
					if (sequenceStartOffset >= 0)
						pictureStartOffset = sequenceStartOffset;
	
					sequenceStartOffset = -1;
					
					cloneRTPPacket.setFrameType(type);
					cloneRTPPacket.clearFragments();
					cloneRTPPacket.addFragment(new RTPPacketFragment(data, pictureStartOffset, i - pictureStartOffset));
	
					list.add(cloneRTPPacket);
				}
	
				type = frame_type;
				pictureStartOffset = i;
			}
		}
	
		// With a single picture, the whole buffer is kept, including any bytes before the picture
		// start code.
		if (numFrames == 1)
		{
			packet.setFrameType(type);
			packet.clearFragments();
			packet.addFragment(new RTPPacketFragment(data, 0, dataLen));
			list.add(packet);
		}
		else if (numFrames > 1)
		{		
			RTPPacket cloneRTPPacket = packet.clone();
			cloneRTPPacket.setFrameType(type);
			
			cloneRTPPacket.clearFragments();
			cloneRTPPacket.addFragment(new RTPPacketFragment(data, pictureStartOffset, dataLen-pictureStartOffset));
			
			list.add(cloneRTPPacket);
			
			// No sequence header gave a usable rate, so timing falls back to 25 fps.
			if (frameRateN<=0 || frameRateM<=0)
			{
				frameRateN = 25;
				frameRateM = 1;
			}
	
			int numSequentailBFrames = 0;
			// Walks the list backwards, counting consecutive disposable pictures. A non-disposable
			// picture followed by k of them is presented k+1 frame slots later. For example, with
			// I P B B at 25 fps, P at index 1 gets (1+3)*40 = 160 ms, an offset of 120.
			for(int i=list.size()-1;i>=0;i--)
			{
				cloneRTPPacket = list.get(i);
				type = cloneRTPPacket.getFrameType();
				
				// Integer milliseconds: at 30000/1001, index 1 gives 1001000/30000 = 33.
				long timecode = offset + ((i * frameRateM * 1000)/frameRateN);
				long timecodeOriginal = timecode;
				
				if (type == 3)
					numSequentailBFrames++;
				else
				{
					// shift the presentation time past the disposable frames that follow in decode order
					timecode = offset + (((i + (numSequentailBFrames > 0 ? numSequentailBFrames + 1 : 0)) * frameRateM * 1000)/frameRateN);
	
					numSequentailBFrames = 0;
				}
	
				// The timecode stays the decode time and the shift goes into the time offset, so
				// disposable pictures get an offset of 0.
				cloneRTPPacket.setTimecodeMillis(timecodeOriginal);
				cloneRTPPacket.setTimeoffset(timecode-timecodeOriginal);
	
			}
		}
		return list;
	}

	/**
	 * Takes the frame type from the first picture start code and makes the whole buffer the
	 * packet's single fragment. Returns false only when the packet yields no array.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] data)
	{
		int dataLen = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return false;
		
		int type = 2; // inter frame
	
		for(int i=0;i<dataLen-5;i++)
		{
			// look for picture start code
			if (buffer[i+0]==0 && buffer[i+1]==0 && buffer[i+2]==1 && buffer[i+3]==0)
			{
				if (dataLen-i >= 6)
				{
					int picture_coding_type = (int)((buffer[i+5] >> 3) & 0x07);
					 
					 if (picture_coding_type==1)
						 type = 1; // key frame
					 else if (picture_coding_type==3 || picture_coding_type==4)
						 type = 3; // disposable frame
				}

				// Only the first picture counts; a packet with no picture start code keeps the
				// inter type.
				break;
			}
		}
		
		packet.setFrameType(type);
		packet.clearFragments();
		packet.addFragment(new RTPPacketFragment(buffer, 0, dataLen));
		return true;
	}

}
