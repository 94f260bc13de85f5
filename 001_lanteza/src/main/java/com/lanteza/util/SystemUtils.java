/*
 * Holds JVM defaults captured when the class loads and registers the Bouncy Castle provider by
 * reflection. It also expands ${name} placeholders from a map, the environment or system
 * properties, and converts Unix milliseconds to 64-bit NTP timestamps.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * Captured once at class load, so later Locale.setDefault or TimeZone.setDefault calls do not
	 * change these fields.
	 */
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone(ZoneOffset.UTC);

	// seconds from the NTP epoch (1900-01-01) to the Unix epoch (1970-01-01)
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Registers the Bouncy Castle JCE provider when its jar is on the class path; throws when it isn't.
	 */
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		// Loading by class name keeps the library optional at compile time. A missing jar surfaces
		// as ClassNotFoundException to the caller.
		Provider provider = (Provider)Class.forName(BOUNCYCASTLE_PROVIDER_CLASS).newInstance();
		// The check by provider name means repeated calls add it only once. Being synchronized
		// keeps two callers from racing between the check and the add.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} in str with the map's value for name, else the environment variable, else the system
	 * property of that name; an unknown name is left as it stands.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, String> values)
	{
		if (str == null)
			return null;

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// The closing brace is searched for only after the opening pair, so an unterminated ${
			// leaves the rest of the string copied as is.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				sb.append(str, pos, str.length());
				break;
			}

			sb.append(str, pos, start);
			String name = str.substring(start + 2, end);
			String value = values == null ? null : values.get(name);
			if (value == null)
				value = System.getenv(name);
			if (value == null)
				value = System.getProperty(name);
			// Unknown names stay literal. For example, with values {host=a}, "x${host}y${zz}"
			// gives "xay${zz}" when zz is neither an environment variable nor a system property.
			if (value == null)
				sb.append(str, start, end + 1);
			else
				sb.append(value);
			pos = end + 1;
		}
		return sb.toString();
	}

	/**
	 * Milliseconds since 1970 to a 64-bit NTP timestamp (seconds since 1900 in the high 32 bits, fraction in the low 32).
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000L + NTP_EPOCH_OFFSET;
		// The fraction is the millisecond remainder scaled to 2^32ths. For example, 500 ms gives
		// (500 << 32) / 1000 = 2^31, which is half a second.
		long fraction = ((millis % 1000L) << 32) / 1000L;
		// Seconds go in the high word, so millis 0 gives 2208988800 << 32.
		return (seconds << 32) | fraction;
	}
}
