/*
 * Represents one smooth-streaming HTTP session: it caches opened index objects by index key, holds
 * a live playlist reference, and adds session values to global logging. getIndex builds an index
 * lazily, choosing a playlist or file implementation from the media reader content type, and
 * caches it only after init, open and indexFile all succeed. shutdown closes every cached index
 * before the base shutdown runs, then writes a disconnect log entry if the session was validated.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Maps an index key to an opened index; entries are added only after a fully successful build
	 * in getIndex and are all removed at once by closeAllIndexes.
	 */
	private Map<String,IHTTPStreamerSmoothStreamerIndex> indexCache = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();

	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeAllIndexes()
	{
		// The values are copied and the map cleared while holding its monitor, then each index is
		// closed outside the lock, so slow close calls do not block the map and any later lookup
		// finds an empty cache.
		List<IHTTPStreamerSmoothStreamerIndex> cache = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexCache)
		{
			cache.addAll(indexCache.values());
			indexCache.clear();
		}
		
		Iterator<IHTTPStreamerSmoothStreamerIndex> it = cache.iterator();
		while(it.hasNext())
			it.next().close();
	}
	
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		super.shutdown();
		// Logging values are set just for the disconnect entry, which passes status 200 and the
		// session id, and are cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,FileChunk.substring(1121/231,""),"disconnect",200,getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlPath)
	{
		return indexCache.containsKey(urlPath);
	}

	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String fileName, String indexKey, long startOffset, long length)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		boolean dispose = true;

		// A cache hit is returned as is; startOffset and length are not compared with those of the
		// cached entry.
		index = indexCache.get(indexKey);
		if (index == null)
		{
			try
			{
				// content type 2 is a playlist
				if (appInstance.getMediaReaderContentType(fileName) == 2)
					index = new HTTPStreamerSmoothStreamerIndexPlaylist();
				else
					index = new HTTPStreamerSmoothStreamerIndexFile();
	
				// These four steps must run in this order; if any of them throws, dispose stays
				// true, the partly built index is closed and null is returned, so callers must
				// handle a null result.
				index.init(httpSession, appContext, fileName, indexKey, startOffset, length);
				index.open();
				index.indexFile();
				indexCache.put(indexKey, index);
				dispose = false;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.substring(653/152,"")+e.toString());e.printStackTrace();
			}
			
			// Errors from closing a failed index are swallowed so that the null result is still
			// returned.
			if (dispose)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch(Exception e) {}
				index = null;
			}
		}
		
		return index;
	}


	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The base values are set first, then the protocol label is added under its own key.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(25,""), "http (smooth)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragId,RTPPacketFragmentList actualFragList)
	{
		
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragId,RTPPacketFragmentList actualFragList)
	{
		
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}
	
	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
}
