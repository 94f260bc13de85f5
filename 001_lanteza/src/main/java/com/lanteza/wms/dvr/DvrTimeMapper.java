/*
 * Converts packet timecodes to DVR times by a fixed offset from one anchor pair. All access is
 * synchronized, so one mapper can be shared across threads.
 */
package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes of a recording onto the continuous DVR timeline of its store.
 * A mapping pairs a DVR time with the packet timecode recorded at that time; until a packet
 * timecode is known the next packet is placed at the next DVR time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 until a packet timecode anchors the mapping.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	/**
	 * Returns the DVR time of a packet timecode (negative for a packet before the mapping).
	 */
	public synchronized long getDvrTime(long packetTimecode)
	{
		// The first call after construction or reset anchors the mapping here: with dvrTime 5000,
		// packet 120000 maps to 5000 and a later 121500 maps to 6500.
		if (this.packetTime < 0)
			this.packetTime = packetTimecode;
		return this.dvrTime + (packetTimecode - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
