/*
 * Starts as a success, so a request that nothing rejects is answered with 200.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPStatics;

/**
 * The outcome of an RTSP request while it is handled: status code and reason phrase. It starts
 * as 200 and RTSPStatics.setStatus changes it.
 */
public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = RTSPStatics.getReasonPhrase(200);

	public RTPRequestStatus()
	{
	}

	public boolean isGood()
	{
		// Any 2xx code counts as good, e.g. 204 passes while 302 and 404 do not.
		return responseCode >= 200 && responseCode < 300;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		// The code and the message are set separately, so a caller that changes one must also set
		// the other to keep them matching.
		this.responseMessage = responseMessage;
	}
}
