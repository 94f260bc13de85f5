/*
 * Pairs the RTP session with its SDP text; both stay null until they are set.
 */
package com.lanteza.wms.rtp.model;

/**
 * A stream that the server sends out on its own (RTPUtils.startRTPPull): its RTP session and the
 * SDP that describes it.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPPushPublishSession()
	{
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
