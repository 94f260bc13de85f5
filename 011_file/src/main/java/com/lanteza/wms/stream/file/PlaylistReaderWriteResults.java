/*
 * Counts the audio, video and data packets a reader writes, and tracks the first and last timecode
 * it saw and whether it reached the end. reset returns every field to its starting value, so one
 * object can serve pass after pass.
 */
package com.lanteza.wms.stream.file;

/*
 * What a media reader wrote in one pass.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 means no timecode yet; setLastTC fills it in on its first call.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first call fixes firstTC: after setLastTC(40) then setLastTC(80), first stays 40 and
		// last is 80. A negative timecode leaves firstTC below zero, so the next call sets it
		// again.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
