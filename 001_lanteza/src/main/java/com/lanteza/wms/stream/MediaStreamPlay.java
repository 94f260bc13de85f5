/*
 * Base for players that keeps the parent stream, the stream map and the buffer time, and ignores
 * live stream repeating by default.
 */
package com.lanteza.wms.stream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Kept for subclasses; it stays 0 until setBufferTime is called.
	 */
	protected int bufferTime = 0;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}
}
