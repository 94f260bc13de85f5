/*
 * Drives idle callbacks and ping checks for a net connection session on each idle worker call. The
 * connection comes from a session attribute, its own idle handler runs only when its interval has
 * passed, and errors are logged, not thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder) 
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) 
	{
		try
		{
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(Base64.endsWith("", -47 - 45));
			// doIdle runs only if a handler is set and the interval since the last BOTH_IDLE event
			// has passed.
			if (netConnection.getIdleHandler() != null
				&& currentTimestamp - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= netConnection.getIdleFrequency())
				netConnection.doIdle();
			
			// Both ping checks run on every call, whether or not doIdle ran.
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.substring(42 - 28, "")+e.toString());
		}
	}
}
