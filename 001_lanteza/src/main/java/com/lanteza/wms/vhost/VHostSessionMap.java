/*
 * Tracks the vhost's network sessions and attaches a protocol-specific idle handler to each one. A
 * session is first added, and notifySessionOpen then picks a handler by protocol code and
 * registers it with the vhost's idle workers; removeSession unregisters it. Map changes run under
 * this object's lock. The statistics methods copy the key set under that lock and query each
 * session outside it, so slow session calls never block adds or removes.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself, which removeSession and notifySessionOpen must pass
	 * back.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The holder starts with only the session and vhost; client, protocol and idle handler are
	 * filled in later by notifySessionOpen.
	 */
	public synchronized void addSession(Object objSession)
	{
		BaseIoSession session = (BaseIoSession)objSession;
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = session;
		sessionHolder.vhost = vhost;
		
		sessionHolders.put(session, sessionHolder);
	}
	
	/**
	 * Unknown sessions are ignored; a session that never got a handler is just dropped from the
	 * map.
	 */
	public synchronized void removeSession(Object objSession)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(objSession);
		if (sessionHolder == null)
			return;
		if (sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}
	
	/**
	 * Only the first call that yields a handler takes effect; later calls return early, so a
	 * handler is never registered twice. Unknown sessions are ignored.
	 */
	public synchronized void notifySessionOpen(Object objSession, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(objSession);
		if (sessionHolder == null)
			return;
		
		if (sessionHolder.idleNotify != null)
		{
			return;
		}
		
		IIdleNotify idleNotifyObject = null;
		
		// pick the idle handler for the session's protocol type
		switch (protocol)
		{
			case 1:
				idleNotifyObject = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotifyObject = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 16:
				idleNotifyObject = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 17:
				idleNotifyObject = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotifyObject = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 37:
				idleNotifyObject = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
			default:
				break;
		}

		// The three holder fields are set together under the holder's own lock, as well as the map
		// lock.
		synchronized(sessionHolder)
		{
			sessionHolder.client = (Client)client;
			sessionHolder.protocol = protocol;
			sessionHolder.idleNotify = idleNotifyObject;
		}
		
		// Registering comes after the fields are set, so a handler such as the RTMP one never sees
		// a holder without its client.
		if (idleNotifyObject != null)
			vhost.getIdleWorkers().registerIdleClient(idleNotifyObject);
	}

	/**
	 * Returns a copy, so callers can iterate while sessions come and go.
	 */
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	/**
	 * Returns the largest pending write byte count of any one session, or 0 with no sessions; e.g.
	 * sessions with 100, 4000 and 250 give 4000.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long scheduledWriteMaxSessionBytes = 0;
		
		List<Object> sessions = null;
		
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for (Object objSession : sessions)
			{
				IoSession session = (IoSession)objSession;
				int bytesWritten = session.getScheduledWriteBytes();
				if (bytesWritten > scheduledWriteMaxSessionBytes)
					scheduledWriteMaxSessionBytes = bytesWritten;
			}
		}
		
		return scheduledWriteMaxSessionBytes;
	}
	/**
	 * Returns the client id of the session with the most pending write bytes. Ties keep the first
	 * session found because the test is strict, and the result is 0 if there are no sessions, if
	 * all are at 0 bytes, or if the top session has no info attribute.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int scheduledWriteMaxSessionClientId = 0;
		long scheduledWriteMaxSessionBytes = 0;
		
		List<Object> sessions = null;
		
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object objSession : sessions)
			{
				IoSession session = (IoSession)objSession;
				int bytesWritten = session.getScheduledWriteBytes();
				if (bytesWritten > scheduledWriteMaxSessionBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 103 + 76));
					if (sessionInfo != null)
						scheduledWriteMaxSessionClientId = sessionInfo.getClientId();
					else
						scheduledWriteMaxSessionClientId = 0;
					
					scheduledWriteMaxSessionBytes = bytesWritten;
				}
			}
		}
		
		return scheduledWriteMaxSessionClientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long scheduledReadMaxSessionBytes = 0;
		
		List<Object> sessions = null;
		
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object objSession : sessions)
			{
				IoSession session = (IoSession)objSession;
				long bytesRead = session.getScheduledWriteBytes();
				if (bytesRead > scheduledReadMaxSessionBytes)
					scheduledReadMaxSessionBytes = bytesRead;
			}
		}
		
		return scheduledReadMaxSessionBytes;
	}

	/**
	 * Counts sessions that have at least one write request queued, not the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		List<Object> sessions = null;
		
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		long sessionsScheduledWrites = 0;
		if (sessions != null)
		{
			for (Object objSession : sessions)
			{
				IoSession session = (IoSession)objSession;
				if (session.getScheduledWriteRequests() > 0)
					sessionsScheduledWrites++;
			}
		}
		
		return sessionsScheduledWrites;
	}

	/**
	 * Sums the queued write requests of all sessions.
	 */
	public long getScheduledWriteRequests()
	{
		List<Object> sessions = null;
		
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		long scheduledWrites = 0;
		if (sessions != null)
		{
			for (Object objSession : sessions)
			{
				IoSession session = (IoSession)objSession;
				scheduledWrites += session.getScheduledWriteRequests();
			}
		}
		
		return scheduledWrites;
	}

	/**
	 * Adds each session's int byte count into a long, so the total can exceed the int range.
	 */
	public long getScheduledWriteBytes()
	{
		List<Object> sessions = null;
		
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		long bytesWritten = 0;
		if (sessions != null)
		{
			for (Object objSession : sessions)
			{
				IoSession session = (IoSession)objSession;
				bytesWritten += session.getScheduledWriteBytes();
			}
		}
		
		return bytesWritten;
	}

	public long getWaitingReadBytes()
	{
		List<Object> sessions = null;
		
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		long bytesWaiting = 0;
		if (sessions != null)
		{
			for (Object objSession : sessions)
			{
				IoSession session = (IoSession)objSession;
				bytesWaiting += session.getScheduledWriteBytes();
			}
		}
		
		return bytesWaiting;
	}
}
