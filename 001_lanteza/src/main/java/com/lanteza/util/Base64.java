/*
 * Wraps java.util.Base64 behind an options flag: with DONT_BREAK_LINES encoding uses the basic
 * encoder, otherwise MIME output in 76-character lines separated by a newline; decoding always
 * uses the MIME decoder.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	public static String endsWith(String str, int key)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = source;
		// Copies only for a sub-range; a whole array is encoded without a copy.
		if (off != 0 || len != source.length)
		{
			data = new byte[len];
			System.arraycopy(source, off, data, 0, len);
		}

		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'});
		return encoder.encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
