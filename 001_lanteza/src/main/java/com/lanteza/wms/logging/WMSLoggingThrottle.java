package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once an interval.
 */
public class WMSLoggingThrottle
{
	private long interval = 10000;
	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime >= 0 && now - lastLogTime < interval)
			return false;
		lastLogTime = now;
		return true;
	}
}
