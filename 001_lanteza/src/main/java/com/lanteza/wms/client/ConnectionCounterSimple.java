/*
 * Keeps connection statistics under the object's monitor. incrementAccept, incrementReject and
 * decrement update the totals, a live count, and the time of the latest event of each kind. The
 * synchronized getters return these values either raw or as formatted strings. Accepts and rejects
 * both raise totalCount, so it equals totalAccepted plus totalRejected. Only accepts raise
 * currentCount, and only released disconnects lower it.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * The per-reason arrays have two slots, so reason must be 0 or 1. Any other value throws
	 * ArrayIndexOutOfBoundsException in incrementReject and in every by-reason getter.
	 */
	private long rejectedByReasonCount[] = new long[2];

	/**
	 * Live connections: raised on each accept and lowered only by a decrement whose released flag
	 * is true.
	 */
	private long currentCount = 0;

	/**
	 * Each event keeps both the caller's Date and its millisecond stamp. The stamp feeds the
	 * elapsed-time strings, and the Date feeds the wall-clock strings.
	 */
	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;

	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date rejectedByReasonTime[] = new Date[2];
	private long rejectedByReasonStamp[] = new long[2];

	public ConnectionCounterSimple()
	{
		resetCounters();
	}

	/**
	 * Only the per-reason slots are cleared here; the scalar fields start from their initializers.
	 */
	private final void resetCounters()
	{
		for (int i = 0; i < rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			rejectedByReasonTime[i] = null;
			rejectedByReasonStamp[i] = 0;
		}
	}

	@Override
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date ts, long tc)
	{
		// All three counters change inside one monitor block, so a synchronized getter sees either
		// none or all of the increments.
		synchronized (this)
		{
			lastAcceptedTime = ts;
			lastAcceptedStamp = tc;
			totalCount++;
			totalAccepted++;
			currentCount++;
		}
	}

	@Override
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date ts, long tc)
	{
		synchronized (this)
		{
			lastRejectedTime = ts;
			lastRejectedStamp = tc;

			rejectedByReasonTime[reason] = ts;
			rejectedByReasonStamp[reason] = tc;
			rejectedByReasonCount[reason]++;

			totalCount++;
			totalRejected++;
		}
	}

	@Override
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean released, Date ts, long tc)
	{
		synchronized (this)
		{
			lastDisconnectTime = ts;
			lastDisconnectStamp = tc;
			// With released false, only the disconnect time is recorded and currentCount is left
			// unchanged.
			if (released)
				currentCount--;
		}
	}

	synchronized public long getCurrent()
	{
		return currentCount;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	synchronized public Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	synchronized public String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(rejectedByReasonStamp[reason]);
	}

	synchronized public long getLastConnectRejectedByReasonStamp(int reason)
	{
		return rejectedByReasonStamp[reason];
	}

	synchronized public Date getLastConnectRejectedByReasonTime(int reason)
	{
		return rejectedByReasonTime[reason];
	}

	synchronized public String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(rejectedByReasonTime[reason]);
	}

	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	synchronized public long getTotal()
	{
		return totalCount;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date ts)
	{
		// A null Date means the event has not happened yet, so a fixed placeholder is returned
		// instead of formatting.
		if (ts == null)
			return FileChunk.substring(614 / 92, "");
		return FastDateFormat.getInstance(FileChunk.substring(31 - 55, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(ts);
	}

	private final String formatStamp(long tc)
	{
		// A zero stamp means no event has been recorded. Otherwise the elapsed time is passed on:
		// for example, with now at 10,000 and tc at 4,000, stampToString gets 6,000 ms.
		if (tc == 0)
			return FileChunk.substring(121 - 67, "");
		return StringUtils.stampToString(System.currentTimeMillis() - tc);
	}
}
