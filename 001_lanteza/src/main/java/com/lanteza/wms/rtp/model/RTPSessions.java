/*
 * Ids are random decimal strings checked against the map. The add, get, remove and list methods
 * lock the whole object, while the notify methods call the application's modules without the lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The vhost's RTP sessions by id. Ids are positive numbers (RTPSession logs them as ints). A
 * session joins the vhost when it is added.
 */
public class RTPSessions
{
	private IVHost vhost = null;
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private Random random = new Random();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized String getNextSessionId()
	{
		while (true)
		{
			// nextInt(MAX_VALUE - 1) returns 0 to MAX_VALUE - 2, so ids run from 1 to MAX_VALUE -
			// 1 and are never 0 or negative.
			String sessionId = Integer.toString(random.nextInt(Integer.MAX_VALUE - 1) + 1);
			// An id is free only at the moment of this check; it is not reserved until addSession
			// stores the session.
			if (!sessions.containsKey(sessionId))
				return sessionId;
		}
	}

	public synchronized void addSession(RTPSession session)
	{
		session.setVHost(vhost);
		// A session whose id is already present replaces the older session.
		sessions.put(session.getSessionId(), session);
	}

	public synchronized RTPSession getSession(String sessionId)
	{
		return sessions.get(sessionId);
	}

	public synchronized RTPSession removeSession(String sessionId)
	{
		return sessions.remove(sessionId);
	}

	public synchronized List<RTPSession> getSessions()
	{
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<RTPSession>(sessions.values());
	}

	public synchronized int size()
	{
		return sessions.size();
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		// Nothing is called when there is no application instance or it has no module functions.
		if (appInstance != null && appInstance.getModFunctions() != null)
			appInstance.getModFunctions().onRTPSessionCreate(session);
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		if (appInstance != null && appInstance.getModFunctions() != null)
			appInstance.getModFunctions().onRTPSessionDestroy(session);
	}
}
