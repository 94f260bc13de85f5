/*
 * Fires a MINA BOTH_IDLE event on a media caster session once the caster's idle timeout has passed
 * since the later of its last I/O and its last idle event. onIdle is driven by an idle worker with
 * the current time, and any exception is logged, not thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder) 
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) 
	{
		try
		{
			// There is no null check, so a session without this attribute throws here and ends up
			// in the catch block's log.
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(Base64.endsWith("", -21 - -61));
			long idleFrequency = mediaCaster.getIdleTimeout();
			long idleLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// E.g. timeout 30000, last I/O at 100000: at 125000 the gap is 25000, so it returns;
			// at 131000 the event fires.
			if (idleFrequency <= 0 || idleLastIoTime == 0 || currentTimestamp - idleLastIoTime < idleFrequency)
				return;
			
			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.endsWith("", 872 / 163)+e.toString());
		}
	}
}
