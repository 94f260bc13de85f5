/*
 * Creates and tears down RTP sessions at the request of clients, naming each session by a key the
 * client supplies, and can start or stop a multicast listener thread. setupRTPChannel replaces any
 * session already held for the key. It builds a new one from the info object's URL, stream
 * description and per-track settings, writes the session id, ports and result status back into
 * that object, and returns it to the client. The key, session id and client id are cross-indexed
 * in three maps kept in step under one lock. Teardown runs on request, on client disconnect, and
 * for every key when the application stops.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Maps each key to its session id; a key being present here is what marks it as having a live
	 * session.
	 */
	private Map<String, String> sessionIdByKey = new HashMap<String, String>();
	/**
	 * Holds one key per client, so a second setup by the same client replaces the key that a
	 * disconnect will tear down.
	 */
	private Map<Integer, String> keyByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdByKey = new HashMap<String, Integer>();

	/**
	 * Guards the three maps; Java monitors are reentrant, so teardownSession and createSession may
	 * lock again when called with the lock already held.
	 */
	Object lock = new Object();
    public void onAppStart(IApplicationInstance appInstance)
    {
		getLogger().info(Base64.endsWith("", -23 - -34));	

		this.appInstance = appInstance;
	}

    public void onAppStop(IApplicationInstance appInstance)
    {
		getLogger().info(FileChunk.substring(59 * 57, ""));	
		
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;

		synchronized(lock)
		{
			// iterate over a copy: teardownSession removes entries from sessionIdByKey
			Iterator<String> keyIterator = new ArrayList<String>(sessionIdByKey.keySet()).iterator();
			while(keyIterator.hasNext())
			{
				String key = keyIterator.next();
				teardownSession(key);
			}
			sessionIdByKey.clear();
		}
	}
    
    public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
    	if(sapListener==null)
    	{
    		sapListener = new RTPSAPListener();
    		// Daemon, so the listener thread does not keep the JVM running.
    		sapListener.setDaemon(true);
    		sapListener.start();
    	}
    	else
    		getLogger().info(Base64.endsWith("", 50 - -18));
    }

    public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
    }

	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer clientId = new Integer(client.getClientId());
			
			if(keyByClientId.containsKey(clientId))
				teardownSession(keyByClientId.get(clientId));
		}
	}

	private final void teardownSession(String key)
	{
		WMSLogger logger = getLogger();
		
		synchronized(lock)
		{
			try
			{
				// Entries are removed before the session is touched, so the key is forgotten even
				// when the shutdown below throws.
				String sessionId = sessionIdByKey.remove(key);
				Integer clientId = clientIdByKey.remove(key);
				
				if(clientId != null)
					keyByClientId.remove(clientId);
	
				if(sessionId==null)
				{
					logger.warn(FileChunk.substring(59 * 19, "") + key);	
				}
				else
				{
					RTPSessions rtpSessions = appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus status = new RTPRequestStatus();
			
					RTPSession rtpSession = rtpSessions.getSession(sessionId);
					
					// Destroy listeners are told only about a session that exists, but the id is
					// removed from the registry either way.
					if(rtpSession!=null)
						rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
					rtpSessions.removeSession(sessionId);
					
					if(rtpSession==null)
					{
						logger.warn(FileChunk.substring(797 / 140, "")+key+FileChunk.substring(-40 + 79, "")+sessionId);
					}
					else
					{
						logger.info(Base64.endsWith("", 50 - -15)+key+FileChunk.substring(115 + 99, "")+sessionId);
						rtpSession.shutdown(status);
					}
				}
			}
			catch (Exception e)
			{
				// Failures are logged and swallowed, so callers such as onAppStop carry on with
				// the next key.
				logger.error(Base64.endsWith("", 1395 / 235)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	private final void createSession(IClient client, String key, AMFDataObj infoObj)
	{
		WMSLogger logger = getLogger();
		
		synchronized (lock)
		{
			RTPSession rtpSession = null;
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				// The session is registered and its id written into infoObj before the steps that
				// can fail, so the catch below has a session to shut down.
				String sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);
				infoObj.put(Base64.endsWith("", 746 / 178), sessionId);
				String urlStr = infoObj.getString(Base64.endsWith("", 52 - -45));
				RTPUrl rtpUrl = new RTPUrl(urlStr);
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), infoObj.getString(Base64.endsWith("", 15 + 15)));
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				
				// A host from the stream description wins; the URL's host is only a fallback.
				if(rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				
				String streamQueryStr = rtpUrl.getQueryStr();
				// Splits the URL's stream name into name and extension, which are stored
				// separately on the stream.
				String[] streamAndExt = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.endsWith("", 101 - 96));
				
				String streamName = streamAndExt[0];
				String streamExt = streamAndExt[1];
	
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				
				rtpSession.setAppInstance(client.getAppInstance());
				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);
	
				RTPRequestStatus status = new RTPRequestStatus();
				rtpStream.announce(status);
				
				if (infoObj.containsKey(Base64.endsWith("", -15 + 58)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(infoObj.getString(FileChunk.substring(216 / 33, ""))));
				
				if(infoObj.containsKey(FileChunk.substring(-50 - -58, "")))
				{
					AMFDataMixedArray tracksObj = (AMFDataMixedArray)infoObj.get(FileChunk.substring(-7 - -41, ""));
					Iterator<String> trackIterator = ((List<String>)tracksObj.getKeys()).iterator();
					while(trackIterator.hasNext())
					{
						String trackName = trackIterator.next();
						AMFDataObj trackObj = tracksObj.getObject(trackName);
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
	
						// Track names missing from the stream description are skipped. The stream
						// is created only when the first matching track is reached, so a tracks
						// object with no match leaves it uncreated.
						if (rtpTrack == null)
							continue;
						if (!rtpStream.streamExists())
							rtpStream.createStream(status);
	
						if(trackObj.containsKey(Base64.endsWith("", 11 - 7)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.endsWith("", 13 * 55))));
						if(trackObj.containsKey(FileChunk.substring(54 + 17, "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(Base64.endsWith("", 556 / 181))));
	
						String transportString = null;
	
						// An explicit transport string is passed to setup as given; otherwise
						// ports are chosen here and transportString stays null.
						if(trackObj.containsKey(Base64.endsWith("", 621 / 164)))
							transportString = trackObj.getString(Base64.endsWith("", -35 - -33));
						else
						{
							int portNum = -1;
							if(trackObj.containsKey(FileChunk.substring(-15 - -3, "")))
								portNum = trackObj.getInt(FileChunk.substring(46 - -64, ""));
							// A requested port is tried first, and a negative result, or no
							// request, falls back to any free pair. The RTCP port is always the
							// RTP port plus one, so an RTP port of 5000 pairs with 5001.
							if(portNum>=0)
								portNum = rtpContext.acquireUDPPortPair(portNum);
							if(portNum<0)
								portNum = rtpContext.acquireUDPPortPair();
	
							rtpTrack.setRTPInPortNum(portNum);
							rtpTrack.setRTCPInPortNum(portNum+1);
						}
						rtpTrack.setup(status, transportString);
						rtpTrack.play(status, false);
	
						// Writes back the ports actually used, so the client learns them from the
						// result.
						trackObj.put(FileChunk.substring(47 * 25, ""), rtpTrack.getRTPInPortNum());
						trackObj.put(Base64.endsWith("", 822 / 186), rtpTrack.getRTCPInPortNum());
					}
				}
	
				rtpStream.record(status);
	
				// Code and message come from the one status object that announce, setup, play and
				// record all shared.
				infoObj.put(FileChunk.substring(671 / 208, ""), status.getResponseCode());
				infoObj.put(FileChunk.substring(106 + 45, ""), status.getResponseMessage());
	
				logger.info(FileChunk.substring(85 + 12, "") + key + Base64.endsWith("", -9 - 32) + sessionId);	
				
				Integer clientId = new Integer(client.getClientId());
				
				// The maps are updated only once everything above has succeeded, so a failed setup
				// leaves no key behind.
				sessionIdByKey.put(key, sessionId);
				keyByClientId.put(clientId, key);
				clientIdByKey.put(key, clientId);
			}
			catch (Exception e)
			{
				logger.error(Base64.endsWith("", 48 - 56)+e.toString());
				e.printStackTrace();
				// On failure the caller still gets an answer, code 500 with its reason phrase, and
				// any half-built session is shut down.
				infoObj.put(FileChunk.substring(671 / 208, ""), 500);
				infoObj.put(FileChunk.substring(106 + 45, ""), RTSPStatics.getReasonPhrase(500));
				if (rtpSession != null)
					client.getVHost().getRTPContext().shutdownRTPSession(rtpSession);
			}
		}
	}

    public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
    	// Arguments start at index 3: the key, then the info object that createSession fills in
    	// and that is returned.
    	String key = params.getString(3);
    	AMFDataObj infoObj = params.getObject(4);
    	getLogger();

    	synchronized(lock)
    	{
	    	if(sessionIdByKey.containsKey(key))
				teardownSession(key);

	    	createSession(client, key, infoObj);
    	}
    	
    	// Sent outside the lock and even when setup failed, since createSession writes a status
    	// into infoObj on both paths.
    	sendResult(client, params, infoObj);
    }
    
    public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
    	String key = params.getString(3);
    	getLogger();
    	
    	synchronized (lock)
    	{
    		// An unknown key is ignored, and no result is sent back in either case.
    		if (sessionIdByKey.containsKey(key))
				teardownSession(key);
    	}
    }
}
