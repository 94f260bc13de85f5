/*
 * Fires a MINA BOTH_IDLE event on an RTSP session once an idle interval has passed since its last
 * I/O or idle event. onIdle first tries to find a per-session timeout by going from the session
 * info attribute to the RTSP session id and then to the vhost's RTP session, and caches the
 * timeout. Without a positive value it falls back to the vhost-wide RTP idle frequency. Errors are
 * logged, not thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet found, so the lookup is tried again on each call until a value of zero or
	 * more is cached.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder) 
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) 
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;

			// This loop runs at most one pass per call: each failed step breaks out, and storing a
			// value of zero or more ends it.
			while (sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.endsWith("", 637 / 144));
				if (sessionInfo == null)
					break;
				
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId == null)
					break;

				RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
				if (rtpSession == null)
					break;

				int sessionTimeout = rtpSession.getIdleFrequency();
				if (sessionTimeout < 0)
					break;
								
				sessionIdleTimeout = sessionTimeout;
			}
		
			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// A cached zero ends the lookup but still leaves the vhost default in force.
			if (sessionIdleTimeout > 0)
				idleFrequency = sessionIdleTimeout;
							
			long idleLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// E.g. interval 60000, last I/O at 200000: the event fires once currentTimestamp
			// reaches 260000.
			if (idleFrequency <= 0 || idleLastIoTime == 0 || currentTimestamp - idleLastIoTime < idleFrequency)
				return;
			
			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.endsWith("", 3 * 61)+e.toString());
		}
	}
}
