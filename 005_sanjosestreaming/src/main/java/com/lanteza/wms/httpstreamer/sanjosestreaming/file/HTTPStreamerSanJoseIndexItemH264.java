/*
 * Index item that adds a start and a last video sample counter to
 * HTTPStreamerSanJoseIndexItemBase. Both counters start at 0 and are changed only through their
 * setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public HTTPStreamerSanJoseIndexItemH264()
	{
	}
	
	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}


}
