/*
 * Codes the AMF3 29-bit variable-length integer and the AMF3 string header. That header packs
 * either a byte length or a string-table index, with the low bit telling which.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF3 variable length integers (U29) and strings.
 */
public class AMF3Utils
{
	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		// Up to three bytes give 7 bits each while their high bit is set, and a fourth byte gives
		// a full 8 bits, for 29 bits in all. For example, 0x81 0x00 gives (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		return (value << 8) | (buffer.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream out, int v) throws IOException
	{
		// Values are cut to 29 bits first, so a negative int is stored as its low 29 bits. Readers
		// sign-extend it again.
		v &= 0x1FFFFFFF;
		if (v < 0x80)
		{
			out.write(v);
		}
		else if (v < 0x4000)
		{
			out.write(((v >> 7) & 0x7F) | 0x80);
			out.write(v & 0x7F);
		}
		else if (v < 0x200000)
		{
			out.write(((v >> 14) & 0x7F) | 0x80);
			out.write(((v >> 7) & 0x7F) | 0x80);
			out.write(v & 0x7F);
		}
		else
		{
			// In the four-byte form the last byte carries 8 bits, so the shifts are 22, 15 and 8
			// rather than multiples of 7.
			out.write(((v >> 22) & 0x7F) | 0x80);
			out.write(((v >> 15) & 0x7F) | 0x80);
			out.write(((v >> 8) & 0x7F) | 0x80);
			out.write(v & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// Header 1 means inline with length 0.
		out.write(0x01);
	}

	/**
	 * Reads an AMF3 string (no marker): a reference into the context's string table or inline UTF-8 bytes.
	 */
	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		int header = deserializeInt(buffer);
		// A low bit of 0 means a reference, so header 6 reads string table entry 3.
		if ((header & 1) == 0)
			return contextDeserialize.getString(header >> 1);
		int len = header >> 1;
		// Empty strings are never added to the table, which matches writeString never giving them
		// an index.
		if (len == 0)
			return "";
		String str = AMFData.readString(buffer, len);
		contextDeserialize.addString(str);
		return str;
	}
}
