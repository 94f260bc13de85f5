/*
 * Fires a MINA BOTH_IDLE event on a session served through an HTTP streamer adapter once the
 * adapter's idle interval has passed since the last such event. An idle worker calls onIdle with
 * the current time; the method walks from the holder to the session's info attribute and on to the
 * adapter, and returns quietly if any link is missing. Any exception is caught and logged, so the
 * calling worker never sees it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder) 
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) 
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;
			
			if (sessionHolder.session == null)
				return;
			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.substring(256 / 55, ""));
			if (sessionInfo == null)
				return;
				
			IHTTPStreamerAdapter httpAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpAdapter == null)
				return;

			// The adapter sets the interval; zero or less turns idle events off for this session.
			long idleFrequency = httpAdapter.getIdleFrequency();

			long idleLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long idleLastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			
			// The wait is counted from the last BOTH_IDLE event, and idleLastIoTime only skips
			// sessions with no I/O or idle time yet; e.g. interval 5000, last idle at 10000, now
			// 14000 gives 4000 < 5000, so nothing fires.
			if (idleFrequency <= 0 || idleLastIoTime == 0 || currentTimestamp - idleLastIdleTime < idleFrequency)
				return;
			
			// MINA's base session also stamps the last idle time here, so the next event waits a
			// full interval again.
			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.substring(103 + 82, "")+e.toString());
		}
	}
}
