/*
 * One generator for the whole process. getNextSSRC is synchronized, so concurrent callers draw
 * from the same random source and the same set of issued values.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Hands out random 32 bit RTP synchronization sources (RFC 3550 8.1), none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();
	private Set<Long> issued = new HashSet<Long>();

	private RTPSSRCGeneratorSingleton()
	{
	}

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while (true)
		{
			// Masking turns the signed int into its unsigned 32 bit value, e.g. -1 becomes
			// 4294967295. Zero and any repeated value are drawn again.
			long ssrc = random.nextInt() & 0xffffffffL;
			if (ssrc != 0 && issued.add(ssrc))
				return ssrc;
		}
	}
}
