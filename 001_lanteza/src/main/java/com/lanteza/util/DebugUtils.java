/*
 * Formats values for logs: hex dumps of byte ranges, durations, UTC timestamps and stack traces as
 * strings; every byte goes through appendHex as two lowercase hex digits.
 */
package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

public class DebugUtils
{
	private static final int BYTESPERLINE = 16;

	public static String formatBytes(byte[] buf)
	{
		// A null array gives an empty string.
		return buf == null ? "" : formatBytes(buf, 0, buf.length);
	}

	/**
	 * Hex dump, BYTESPERLINE bytes a line, each line led by its offset.
	 */
	public static String formatBytes(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i % BYTESPERLINE == 0)
			{
				if (i > 0)
					sb.append('\n');
				// Offsets count from the start of the range, not of buf: offset 100 with len 20
				// gives lines headed 0000: and 0010:, the second holding 4 bytes.
				sb.append(String.format("%04x:", i));
			}
			sb.append(' ');
			appendHex(sb, buf[offset + i]);
		}
		return sb.toString();
	}

	public static String formatBytesShort(byte[] buf)
	{
		return buf == null ? "" : formatBytesShort(buf, 0, buf.length);
	}

	/**
	 * Hex bytes on one line.
	 */
	public static String formatBytesShort(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append(' ');
			appendHex(sb, buf[offset + i]);
		}
		return sb.toString();
	}

	private static void appendHex(StringBuilder sb, byte b)
	{
		// Masking after the shift drops sign extension, so byte -1 prints as ff.
		sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
		sb.append(Character.forDigit(b & 0x0F, 16));
	}

	/**
	 * Duration as [-]h:mm:ss.mmm
	 */
	public static String formatMilliseconds(long millis)
	{
		boolean negative = millis < 0;
		// The sign is removed first so every field is non-negative: -3723004 gives -1:02:03.004.
		// Hours do not wrap, so 90000000 gives 25:00:00.000.
		if (negative)
			millis = -millis;
		long hours = millis / 3600000L;
		long minutes = (millis / 60000L) % 60;
		long seconds = (millis / 1000L) % 60;
		long ms = millis % 1000L;
		return String.format("%s%d:%02d:%02d.%03d", negative ? "-" : "", hours, minutes, seconds, ms);
	}

	public static String formatUtcTime(long millis)
	{
		// Formatted in UTC with the ISO date-time pattern, without a zone suffix.
		return DateFormatUtils.formatUTC(new Date(millis), DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());
	}

	public static String stackTraceToString(Throwable throwable)
	{
		// Null gives an empty string rather than an exception.
		if (throwable == null)
			return "";
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
