/*
 * Calls the RTMP client's doIdle once its idle interval has passed since the later of the
 * session's last I/O and last idle event. An idle worker calls onIdle; errors are logged, not
 * thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder) 
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) 
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long idleLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// E.g. interval 10000, last I/O at 50000, now 58000: 8000 < 10000, so it returns.
			if (idleFrequency <= 0 || idleLastIoTime == 0 || currentTimestamp - idleLastIoTime < idleFrequency)
				return;
			
			// Unlike the other handlers, this one hands idling to the client instead of the
			// session's filter chain.
			sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.substring(13 * 11, "")+e.toString());
		}
	}
}
