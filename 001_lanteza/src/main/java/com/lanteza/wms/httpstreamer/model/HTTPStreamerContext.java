package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

// the vhost's HTTP streaming sessions (timed out from the idle workers) and the stream encryption keys it hands out
public class HTTPStreamerContext implements IIdleNotify
{
	public static final int ENCKEYLENGTH = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
		vhost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vhost.getIdleWorkers().unregisterIdleClient(this);
	}

	public void onIdle(long currentTime)
	{
		sessions.checkTimeout(currentTime);
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	// one AES-128 key per stream of an application instance, made on first use
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getContextStr() + "/" + streamName;
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEYLENGTH];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
