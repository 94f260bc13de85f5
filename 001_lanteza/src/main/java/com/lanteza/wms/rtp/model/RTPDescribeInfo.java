/*
 * Filled by a packetizer when it describes a track. sdpTypeId starts at -1, and timescale and
 * channels start at 0, until they are set.
 */
package com.lanteza.wms.rtp.model;

/**
 * The SDP media section that a packetizer builds for one track, with its payload type id,
 * clock rate and channel count.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = -1;
	private int timescale = 0;
	private int channels = 0;

	public RTPDescribeInfo()
	{
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
