package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Follows one response of a client: what the players put in it (by stream) and how much of it
 * has left the session's write queue.
 */
public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	private long size = 0;
	private IoSession session = null;
	private long scheduledBefore = 0;

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized boolean isEmpty()
	{
		return info.isEmpty();
	}

	synchronized void setWritten(IoSession session, long size)
	{
		this.session = session;
		this.size = size;
		this.scheduledBefore = (session == null) ? 0 : Math.max(0, session.getScheduledWriteBytes() - size);
	}

	public synchronized long getSize()
	{
		return size;
	}

	// bytes of this response that are no longer waiting in the session's write queue
	public synchronized long getSent()
	{
		if (session == null)
			return size;
		long waiting = session.getScheduledWriteBytes() - scheduledBefore;
		if (waiting <= 0)
			return size;
		if (waiting >= size)
			return 0;
		return size - waiting;
	}
}
