/*
 * Every integer conversion funnels into byteArrayToLong and the five-argument longToByteArray,
 * which take an offset, a byte count and an endianness flag; the other overloads only cast or fix
 * the count. Hex output is lowercase, and the CRC table is built once on first use and shared.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Byte array helpers: big-endian (or, where asked, little-endian) integers to and from bytes, hex, CRC.
 */
public class BufferUtils
{
	private static final char[] HEXCHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	private static int[] crc32Table = null;

	public static int byteArrayToInt(byte[] buf)
	{
		// Reads all of buf, so for arrays longer than 4 bytes only the last four bytes survive the
		// cast.
		return (int)byteArrayToLong(buf, 0, buf.length, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			// Each byte is masked to 0..255 before shifting in, so there is no sign extension: FF
			// FE as 2 bytes gives 65534, or 0xFEFF = 65279 with littleEndian. More than 8 bytes
			// shifts the earliest ones out of the long.
			value = (value << 8) | (buf[index] & 0xFF);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Fills from the least significant byte: big-endian puts it at the last index,
			// little-endian at offset. 0x01020304 with len 3 big-endian gives 02 03 04, dropping
			// the top byte.
			int index = littleEndian ? offset + i : offset + len - 1 - i;
			buf[index] = (byte)(value & 0xFF);
			// An arithmetic shift, so a negative value with len above 8 pads with FF bytes.
			value >>= 8;
		}
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(buf[offset + i] & 0xFF);
		return new String(chars);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		return buffer.getShort() & 0xFFFF;
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// Compares only the first prefix.length bytes; an empty prefix always matches.
		if (buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xFF;
			chars[i * 2] = HEXCHARS[b >> 4];
			chars[i * 2 + 1] = HEXCHARS[b & 0x0F];
		}
		return new String(chars);
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd-length string drops its last character.
		int len = str.length() / 2;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
			buf[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return buf;
	}

	/**
	 * CRC-32 as MPEG-2 sections use it (polynomial 0x04C11DB7, most significant bit first, no final xor).
	 * The result holds the four CRC bytes in stream order from its low byte up, as the callers write it out.
	 */
	public static int doCRC32(int crc, byte[] buf, int offset, int len)
	{
		int[] table = getCRC32Table();
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ table[((crc >>> 24) ^ buf[offset + i]) & 0xFF];
		return Integer.reverseBytes(crc);
	}

	private static synchronized int[] getCRC32Table()
	{
		// Runs under the class lock, so the table is built once and every thread sees the finished
		// array.
		if (crc32Table == null)
		{
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int c = i << 24;
				for (int j = 0; j < 8; j++)
					c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
				table[i] = c;
			}
			crc32Table = table;
		}
		return crc32Table;
	}
}
