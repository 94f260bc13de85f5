/*
 * Measures wall-clock milliseconds since construction, so a system clock change shifts results;
 * getDateString shows the start in the default zone.
 */
package com.lanteza.util;

import java.util.Date;

public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return DebugUtils.formatMilliseconds(getTime());
	}

	public String getDateString()
	{
		return new Date(startTime).toString();
	}
}
