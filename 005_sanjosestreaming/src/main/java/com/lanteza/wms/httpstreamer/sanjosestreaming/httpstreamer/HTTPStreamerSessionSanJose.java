/*
 * Per-client session that caches one index per URL id, building a VOD or a live index on first
 * request and closing all of them at shutdown. Chunk logging moves the session's stream position
 * forward. For VOD, a jump in chunk numbers is logged as a seek. The session also remembers which
 * session ids have already made their first ABST request.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by URL id. An index is added only after it has been fully built.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstABSTRequestIds = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	/**
	 * The map is copied and cleared under its lock, and the indexes are then closed outside it, so
	 * that closing never runs while the map's monitor is held.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexList)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();
		
		super.shutdown();

		// The disconnect event is logged only for validated sessions. The logging values are
		// filled in just before the event and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.endsWith("",17*39), "disconnect", 200, getSessionId());

			clearLoggingValues();
		}
	}

	public boolean containsIndex(String urlId)
	{
		return indexes.containsKey(urlId);
	}
	
	/**
	 * Builds a live index in the order init, open, indexFile, with play start 0 and duration -1.
	 * Any failure is logged, the partly built index is closed with close errors ignored, and null
	 * is returned instead of an exception.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String urlId)
	{
		boolean ok = false;
		IHTTPStreamerSanJoseIndex index = null;
		try
		{
			index = (IHTTPStreamerSanJoseIndex)new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, appName, appInstanceName, urlId, 0, -1);
			index.open();
			index.indexFile(httpSession);
			ok = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.substring(4+11, "") + e.toString());
			
		}

		if (!ok)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * A failed creation is not cached, so the next request with the same URL id tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		index = indexes.get(urlId);
		if (index == null)
		{
			index = createIndexLive(appContext, httpSession, appName, appInstanceName, urlId);
			
			if(index != null)
				indexes.put(urlId, index);
		}				

		return index;
	}
	
	/**
	 * playStart and playDuration take effect only when the index is first built. Later calls for
	 * the same URL id get the cached index whatever window they pass.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String urlId, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		appContext.getAppInstance();
		
		index = indexes.get(urlId);
		if (index == null)
		{
			boolean ok = false;
			try
			{
				index = (IHTTPStreamerSanJoseIndex)new HTTPStreamerSanJoseIndex();
				index.init(appContext, httpSession, appName, appInstanceName, urlId, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				
				// The index is cached only once indexFile has succeeded. A failure below closes it
				// and returns null.
				indexes.put(urlId, index);
				ok = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.substring(19*3, "") + e.toString());
			}

			if (!ok)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{
				}
				index = null;
			}
		}

		return index;
	}


	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(111-70, ""), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk == null)
			return;
		
		synchronized (lock)
		{
			// For live playback, the position becomes the end of the chunk just served.
			setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk == null)
			return;
		synchronized (lock)
		{
			long chunkId = chunk.getChunkIndex();			
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			
			// Example: after chunk 4, chunk 5 counts as normal playback, while chunk 9 logs a seek
			// and moves the position to chunk 9's start before moving it to chunk 9's end.
			if(lastChunkIndex >= 0 && (chunkId != lastChunkIndex + 1))
			{
				setStreamPosition(startTimecode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(11+37, ""), "seek", 200, stream.getName());						
			}
			lastChunkIndex = chunkId;
			setStreamPosition(startTimecode+duration);
		}
	}	

	/**
	 * Returns true until addFirstABSTRequest has been called for the same id.
	 */
	public boolean isFirstABSTRequest(String sessionId)
	{
		synchronized(firstABSTRequestIds)
		{
			return (!firstABSTRequestIds.contains(sessionId));
		}
	}

	public void addFirstABSTRequest(String sessionId)
	{
		synchronized(firstABSTRequestIds)
		{
			firstABSTRequestIds.add(sessionId);
		}
	}
}
