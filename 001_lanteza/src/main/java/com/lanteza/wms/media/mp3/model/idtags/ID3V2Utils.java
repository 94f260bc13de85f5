/*
 * Converts integers to and from ID3v2 synchsafe bytes, most significant byte first, seven bits per
 * byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2Utils
{
	// ID3v2 sizes are synchsafe: 7 bits of each byte are used, the high bit is always 0
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		for(int i=0;i<len;i++)
			value = (value << 7) | (data[offset+i] & 0x7F);
		return value;
	}

	/**
	 * Only the low 7*len bits are written and higher bits are dropped; 257 with len 4 gives 00 00
	 * 02 01.
	 */
	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		for(int i=len-1;i>=0;i--)
		{
			data[offset+i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
