/*
 * Tracks a client's outstanding pings by id in insertion order, each with its send time and an
 * optional result handler. An answered ping is removed by handleResult and reported with status 0.
 * checkPingTimeout removes every ping older than the vhost's timeout and reports it with status 1
 * and false. The map changes only under this object's lock, and handlers are always called after
 * that lock is released.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pings a client has sent and not yet seen answered, by ping id.
 */
public class ClientPingResults
{
	class PingHolder
	{
		long sendTime = 0;
		int pingId = 0;
		IModulePingResult pingResult = null;
	}

	private Map<Integer, PingHolder> pings = new LinkedHashMap<Integer, PingHolder>();

	public synchronized boolean exists(int pingId)
	{
		return pings.containsKey(new Integer(pingId));
	}

	public synchronized void add(long sendTime, int pingId, IModulePingResult pingResult)
	{
		PingHolder holder = new PingHolder();
		holder.sendTime = sendTime;
		holder.pingId = pingId;
		holder.pingResult = pingResult;
		// A second ping with the same id replaces the first one, so only the newer handler is ever
		// called.
		pings.put(new Integer(pingId), holder);
	}

	public void handleResult(Client client, int pingId, boolean result)
	{
		PingHolder holder = null;
		synchronized (this)
		{
			holder = pings.remove(new Integer(pingId));
		}
		if (holder != null && holder.pingResult != null)
			holder.pingResult.onResult(client, pingId, 0, result);
	}

	// times out the pings that have waited longer than the vhost's ping timeout
	public void checkPingTimeout(Client client, long now)
	{
		int pingTimeout = client.getVHost().getPingTimeout();
		// A timeout of zero or less turns timing out off entirely.
		if (pingTimeout <= 0)
			return;

		List<PingHolder> timedOut = null;
		synchronized (this)
		{
			for (Iterator<PingHolder> iter = pings.values().iterator(); iter.hasNext();)
			{
				PingHolder holder = iter.next();
				// For example, a ping sent at 1000 with a timeout of 5000 times out when now is
				// 6000, because the difference is 5000. At 5999 it keeps waiting.
				if (now - holder.sendTime >= pingTimeout)
				{
					if (timedOut == null)
						timedOut = new ArrayList<PingHolder>();
					timedOut.add(holder);
					// Removing through the iterator is what allows entries to be dropped while the
					// map is being walked.
					iter.remove();
				}
			}
		}

		if (timedOut != null)
		{
			// Handlers run outside the lock, so a handler that sends a new ping or calls back into
			// this object does not block on it.
			for (PingHolder holder : timedOut)
			{
				if (holder.pingResult != null)
					holder.pingResult.onResult(client, holder.pingId, 1, false);
			}
		}
	}
}
