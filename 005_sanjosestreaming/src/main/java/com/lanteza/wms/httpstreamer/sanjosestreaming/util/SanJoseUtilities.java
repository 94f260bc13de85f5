/*
 * Static helpers for the bootstrap and tag formats: the byte length of a string including its
 * terminating zero, and the conversion of a packet holder into a self-contained tag byte array.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// length of a zero terminated string in a bootstrap box
	public static int getABSTStringLength(String str)
	{
		// Counts bytes in the platform default charset and adds one for the terminator, so "abc"
		// gives 4.
		return str.getBytes().length + 1;
	}

	// packet as one RTMP (FLV) tag: header, data and previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int len = packet.getSize();
		int headerSize = LiveStreamPacketizerSanJoseChunk.RTMPHEADERSIZE;
		long timecode = holder.getTimecode();

		byte[] block = new byte[headerSize + len + LiveStreamPacketizerSanJoseChunk.RTMPFOOTERSIZE];
		block[0] = (byte)holder.getType();
		BufferUtils.intToByteArray(len, block, 1, 3);
		// The low 24 bits of the timecode go to bytes 4 to 6 and bits 24 to 31 go to byte 7, so
		// timecode 0x12345678 puts 0x345678 in bytes 4 to 6 and 0x12 in byte 7.
		BufferUtils.longToByteArray(timecode & 0xFFFFFFL, block, 4, 3);
		block[7] = (byte)((timecode >> 24) & 0xFF);
		System.arraycopy(packet.getData(), 0, block, headerSize, len);
		BufferUtils.intToByteArray(headerSize + len, block, headerSize + len, 4);
		return block;
	}
}
