/*
 * Counters with no synchronization. The total only grows, while remaining and the packet count
 * move both up and down.
 */
package com.lanteza.wms.rtp.model;

/**
 * Follows the socket writes of one response: bytes and packets queued, bytes still unwritten,
 * and when the first byte was queued and the last packet completed.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until they are set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	public RTPResponseTracker()
	{
	}

	public long incTotalSize(int size)
	{
		totalSize += size;
		// Queued bytes raise both the total and the outstanding count, and decRemaingSize lowers
		// only the outstanding count, e.g. queue 100 and write 60 leaves remaining at 40 with the
		// total still 100.
		remaining += size;
		return totalSize;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public long decRemaingSize(long size)
	{
		remaining -= size;
		return remaining;
	}

	public long getRemaining()
	{
		return remaining;
	}

	public int incPacketCount()
	{
		return ++packetCount;
	}

	public int decPacketCount()
	{
		return --packetCount;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
