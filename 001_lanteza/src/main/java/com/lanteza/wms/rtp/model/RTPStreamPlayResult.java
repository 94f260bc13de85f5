/*
 * Holds what a PLAY or RECORD reply reports, a time range in seconds and an RTP-Info string;
 * setters fill it and getters read it back.
 */
package com.lanteza.wms.rtp.model;

/**
 * What PLAY or RECORD started: the range in seconds and the RTP-Info value.
 */
public class RTPStreamPlayResult
{
	/**
	 * Both bounds start at -1.0 and rtpInfo at null, and they keep these values until their
	 * setters run.
	 */
	private double rangeStart = -1.0;
	private double rangeStop = -1.0;
	private String rtpInfo = null;

	public RTPStreamPlayResult()
	{
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
