/*
 * Forwards idle notifications to the session's current RTP stream, ignoring the timestamp and
 * passing null to idle.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify {
	private RTPSession session = null;
	private long idleSince = -1;

	public RTPIdleHandler(RTPSession session)
	{
		this.session = session;
	}
	
	public void onIdle(long currentTimestamp)
	{
		RTPStream stream = session.getRTSPStream();
		// With no stream yet, the notification is dropped.
		if (stream != null)
			stream.idle(null, null);
	}
}
