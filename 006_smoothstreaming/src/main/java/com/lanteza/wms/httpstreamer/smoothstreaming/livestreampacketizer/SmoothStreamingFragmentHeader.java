/*
 * Wraps one packet fragment of header data, kept by reference and null until setHeaderData is
 * called.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class SmoothStreamingFragmentHeader
{
	private RTPPacketFragment headerData = null;

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
