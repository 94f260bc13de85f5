/*
 * onIdle takes the current time from its caller. When the wait has passed, it both counts a
 * both-idle on the session and fires that event through the session's filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/**
 * Idle handling of plain HTTP and RTMPT sessions: after the vhost's keep-alive time without
 * IO the session gets an idle event.
 */
public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp)
	{
		try
		{
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;

			long idleFrequency = sessionHolder.vhost.getKeepAliveTimeout();
			// Using the later of the two times means a past idle event restarts the wait, just as
			// IO does. Example: with timeout 60000 and last IO at 1000000, a call at 1050000 does
			// nothing and one at 1061000 fires.
			long idleLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A timeout of zero or less turns this off, and a session with no recorded IO is
			// skipped.
			if (idleFrequency <= 0 || idleLastIoTime == 0 || currentTimestamp - idleLastIoTime < idleFrequency)
				return;

			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
		}
		catch (Exception e)
		{
			// Failures are logged as an error message plus the exception text, and never thrown to
			// the caller.
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.substring(29 * 7, "") + e.toString());
		}
	}
}
