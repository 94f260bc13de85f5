/*
 * Turns a raw counter of fixed bit width into a running long. Each new raw value adds the shortest
 * signed step from the previous one, so wraps in either direction are absorbed. The first set call
 * takes the raw value as the starting value.
 */
package com.lanteza.util;

/**
 * Extends a counter that wraps at the given number of bits (RTP and MPEG timestamps) into a running long.
 */
public class RolloverLong
{
	private final long mask;
	private final long halfRange;
	private long value = 0;
	private long lastRaw = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.mask = (1L << bits) - 1;
		this.halfRange = 1L << (bits - 1);
	}

	public void set(long raw)
	{
		raw &= mask;
		if (!isSet)
		{
			value = raw;
			isSet = true;
		}
		else
		{
			long delta = (raw - lastRaw) & mask;
			// A step of half the range or more counts as going backwards. With 8 bits, last 4 and
			// new 250 give delta 246, and 246 - 256 = -10. Last 250 and new 4 give (4 - 250) & 255
			// = 10 forward.
			if (delta >= halfRange)
				delta -= (mask + 1);
			value += delta;
		}
		lastRaw = raw;
	}

	public void setAbs(long value)
	{
		this.value = value;
		// Only the low bits are kept as the reference raw, so the next set steps from the wrapped
		// form of this value.
		this.lastRaw = value & mask;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
