/*
 * Keeps the HTTP streaming sessions of one virtual host, keyed by session id, and tells registered
 * listeners when sessions are created or destroyed. Session ids are numbers taken from the
 * server-wide client id generator and handed back to it when a session is removed. checkTimeout
 * walks a snapshot of the ids. It shuts down expired sessions under each session's lock, then
 * sends the destroy callbacks and removes the session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{

	/**
	 * Guarded by synchronizing on the map itself. Each method holds that lock only for the map
	 * operation.
	 */
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vHost = null;
	
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public void checkTimeout(long expireTime)
	{
		// Works on a copied id list, so removeSession inside the loop does not disturb the
		// iteration. A session removed by another thread meanwhile is skipped through the null
		// check.
		for(String sessionId: getSessionIds())
		{
			IHTTPStreamerSession httpSession = getSession(sessionId);
			if (httpSession == null)
				continue;
			boolean timedOut = false;
			// The timeout test and shutdown happen together under the session lock. Callbacks run
			// after the lock is released.
			synchronized(httpSession.getLock())
			{
				if (httpSession.isTimeout(expireTime))
				{
					httpSession.shutdown();
					timedOut = true;
				}
			}
			
			if (timedOut)
			{
				// Each callback has its own try block, so one failing callback does not stop the
				// others or the removal below.
				try
				{
					notifySessionDestroy(httpSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith("", 116 - 40)+e.toString());
				}
				
				IApplicationInstance appInstance = httpSession.getAppInstance();
				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith("", 63 * 13)+e.toString());
					}
					
					// The Cupertino and Smooth callbacks are chosen by class. The San Jose
					// callback is chosen by protocol constant and then cast.
					if (httpSession instanceof HTTPStreamerSessionCupertino)
					{
						try
						{
							appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.substring(502 / 88, "")+e.toString());
						}
					}
					
					if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.substring(41 * 51, "")+e.toString());
						}
					}
										
					if (httpSession.getSessionProtocol() == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.substring(560 / 138, "")+e.toString());
						}						
					}
				}
				
				// Also hands the id back to the generator.
				removeSession(sessionId);
			}
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> copy = new ArrayList<String>();
		synchronized(sessions)
		{
			copy.addAll(sessions.keySet());
		}
		return copy;
	}

	public String getNextSessionId()
	{
		return(getNextSessionId(null));
	}

	/**
	 * Tries to reuse the old id when it is a positive number. For example, "42" asks the pool for
	 * 42. A non-numeric old id, or a failed reuse (result 0 or less), takes the next free id
	 * instead.
	 */
	public String getNextSessionId(String oldSessionId)
	{
		int oldId = -1;
		if (oldSessionId != null)
		{
			try
			{
				oldId = Integer.parseInt(oldSessionId);
			}
			catch (Exception e)
			{
			}
		}
		
		Server server = Server.getInstance();
		RandomIdGenerator pool = server.getClientIdGenerator();
		
		int newId = -1;
		
		if (oldId > 0)
		{
			newId = pool.tryToGetId(oldId);
		}
		
		if (newId <= 0)
			newId = pool.getNextId();
		
		return(newId+"");
	}

	public void releaseSessionId(String oldSessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(oldSessionId);
		}
		catch (Exception e)
		{
		}
		
		// Non-numeric ids are ignored. 0 and above are released.
		if (id >= 0)
		{
			Server server = Server.getInstance();
			RandomIdGenerator pool = server.getClientIdGenerator();
			pool.releaseId((int) id);
		}
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized(sessions)
		{
			httpSession = sessions.get(sessionId);
		}
		return httpSession;
	}

	/**
	 * Releases the id even when no session was stored under it.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized(sessions)
		{
			httpSession = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return httpSession;
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerSession removedSession = null;
		synchronized(sessions)
		{
			removedSession = sessions.remove(httpSession.getSessionId());
		}
		releaseSessionId(httpSession.getSessionId());
		return removedSession;
	}

	/**
	 * Sets the virtual host on the session before storing it. A session with an id already present
	 * replaces the earlier one.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(sessions)
		{
			httpSession.setVHost(vHost);
			sessions.put(httpSession.getSessionId(),httpSession);
		}
		return httpSession;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify httpSessionListener)
	{
		synchronized(this.sessionListeners)
		{
			this.sessionListeners.add(httpSessionListener);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify httpSessionListener)
	{
		synchronized(this.sessionListeners)
		{
			this.sessionListeners.remove(httpSessionListener);
		}
	}
	
	/**
	 * Listeners are copied under the lock and called outside it, so a callback may add or remove
	 * listeners. An exception from one listener stops the rest and reaches the caller.
	 */
	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> temp = null;
		synchronized(this.sessionListeners)
		{
			temp = new ArrayList<IHTTPStreamerSessionNotify>(this.sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify httpSessionListener : temp)
		{
			httpSessionListener.onHTTPStreamerSessionCreate(httpSession);
		}
	}
	
	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> temp = null;
		synchronized(this.sessionListeners)
		{
			temp = new ArrayList<IHTTPStreamerSessionNotify>(this.sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify httpSessionListener : temp)
		{
			httpSessionListener.onHTTPStreamerSessionDestroy(httpSession);
		}
	}

}
