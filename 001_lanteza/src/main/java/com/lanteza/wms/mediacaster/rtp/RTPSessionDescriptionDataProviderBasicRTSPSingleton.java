/*
 * Keeps a process-wide registry that maps string keys to lists of MINA IoSession objects through
 * one static instance. addSession and removeSession both lock the map itself, so adds and removes
 * for any key run one at a time, and each logs the key and the resulting list size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton {
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	/**
	 * Lists are created on demand and are never taken out of the map, even when they become empty.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String key, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(key);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(key, sessionList);
			}
			
			// There is no duplicate check, so a session added twice appears twice and needs two
			// removes, because List.remove drops only the first match.
			sessionList.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.endsWith("", 29 - 35)+key+Base64.endsWith("", 56 - 44)+sessionList.size());
		}
	}

	public static void removeSession(String key, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(key);
			if (sessionList == null)
			{
				// Removing under an unknown key leaves an empty list registered for that key.
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(key, sessionList);
			}
			
			// This is false when the session was not in the list; the log line that follows
			// includes it.
			boolean removed = sessionList.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.substring(1256 / 180, "")+key+FileChunk.substring(-65 - 30, "")+sessionList.size()+""+removed);
		}
	}
}
