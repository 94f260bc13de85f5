/*
 * Collects the responses to one batch of requests. serialize writes each one's bytes in order into
 * the RtmpResponseMessage's output stream and empties the list. It then turns off that response's
 * own header, so only the RTSP bytes go out, and passes on a requested close.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one batch of requests. serialize() writes them, each with its own status
 * line and headers, to the connection's response, which then goes out as it is, and asks it to close
 * the connection when a handler ended the session.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage rtmpResponse = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();
	/**
	 * Set through setIsDidClose. serialize copies only true into the response, so it never clears
	 * a close that was already requested there.
	 */
	private boolean isDidClose = false;

	public RTSPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isDidClose()
	{
		return isDidClose;
	}

	public void setIsDidClose(boolean isDidClose)
	{
		this.isDidClose = isDidClose;
	}

	public void serialize()
	{
		try
		{
			for (RTSPResponseMessage message : messages)
				rtmpResponse.getOutputStream().write(message.serialize());
			// Cleared after writing so a second serialize does not send the same responses again.
			// If a write fails, the list stays and the header and close steps are skipped.
			messages.clear();
			rtmpResponse.setSendHeader(false);
			if (isDidClose)
				rtmpResponse.setDidClose(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessages.class).error("RTSPResponseMessages.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		// Shows only responses not yet serialized, so it is empty after serialize.
		for (RTSPResponseMessage message : messages)
			buff.append(message.toString());
		return buff.toString();
	}
}
