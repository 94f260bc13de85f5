/*
 * Serves one HTTP streaming session. It caches an index object per index key and tracks the
 * session's stream position from the chunks it hands out. getIndex builds an index on the first
 * request for a key, picking a playlist or file index by the media reader content type, and walks
 * it through init, open and indexFile while firing the matching VOD listener callbacks on the
 * application context. shutdown drains the cache, closing each index and firing the destroy
 * callback, then logs the disconnect. logLiveChunk and logVODChunk move the position to the end of
 * each chunk, and the VOD path also logs a seek on non-consecutive chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{    
    /**
     * Cached indexes by index key. Entries are added only by getIndex after indexFile succeeds,
     * and they are removed only in bulk by closeIndexes, which also closes them.
     */
    private Map<String,IHTTPStreamerCupertinoIndex> indexes = new HashMap<String,IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged. It is -1 until the first one, so the first chunk
	 * is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
    
    /**
     * Fixes the connection type, session protocol and timeout for every session of this kind
     * before any index is requested.
     */
    public HTTPStreamerSessionCupertino()
    {
        super.connectionHolder.setConnectionType(2);
        setSessionProtocol(1);
        setSessionTimeout(20000);
    }
    
	private final void closeIndexes()
	{
		// The map lock is held only to copy and clear the entries; closing and listener callbacks
		// run after it is released, on the copied list.
		List<IHTTPStreamerCupertinoIndex> list = new ArrayList<IHTTPStreamerCupertinoIndex>();
		
		synchronized(indexes)
		{
		    list.addAll(indexes.values());
		    indexes.clear();
		}
		
	    // Looked up once for all indexes. When it is null the indexes are still closed but no
	    // destroy callback fires. A non-null context is cast, so it must be the Cupertino streamer
	    // context.
	    IHTTPStreamerApplicationContext httpStreamerApplicationContext = super.appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);

	    for(IHTTPStreamerCupertinoIndex index : list)
		{			
			index.close();
			if (httpStreamerApplicationContext != null)
			    ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnDestroy(index);
		}
	}
	
    @Override
    public void shutdown()
    {
    	// Indexes are released before the base shutdown. The disconnect line is written only for
    	// validated sessions, between setting and clearing the per-session log values.
    	closeIndexes();
    	
        super.shutdown();
        
        if (isValidated())
        {
	        updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.endsWith("", 173), "disconnect", 200, getSessionId());
	        clearLoggingValues();
        }
    }
    
	public boolean containsIndex(String indexKey)
	{
    	return indexes.containsKey(indexKey);
	}
	
    /**
     * Probes a path by building a throwaway index with no session and a range of 0 to -1, then
     * opening and closing it. Any exception makes it return false and is logged as a warning.
     */
    public static boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String streamName, String filePath, String indexKey)
    {
    	boolean ret = false;
    	IHTTPStreamerCupertinoIndex index = null;
    	
        IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance(); 
        
        try
        {
        	if (appInstance.getMediaReaderContentType(filePath) == 2)
        		index = new HTTPStreamerCupertinoIndexPlaylist();
        	else
        		index = new HTTPStreamerCupertinoIndexFile();
            index.init(httpStreamerApplicationContext, null, streamName, filePath, indexKey, 0,-1);
			index.open();
			index.close();
			// Nulling the reference after a clean close keeps the finally block from closing it a
			// second time, so the finally only closes an index whose open or close threw.
			index = null;
			ret = true;
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.endsWith("", 51)+e.toString());
        }
        finally
        {
	    	if (index != null) { try { index.close(); } catch (Exception e) {} index = null; }
        }
    	
        return ret;
    }

    /**
     * Returns the cached index for indexKey when there is one, so filePath, start and end only
     * matter on the first call for a key. Otherwise it builds a new index and returns null if any
     * step throws.
     */
    public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String filePath, String indexKey, long start, long end)
    {
    	IHTTPStreamerCupertinoIndex index = null;
    	
        IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance(); 
        
        index = indexes.get(indexKey);
                
        if (index == null)
        {
        	boolean isOK = false;
        
	        try
	        {
	        	// Content type 2 selects a playlist index and any other value selects a
	        	// single-file index, the same rule doesFileExist applies.
	        	if (appInstance.getMediaReaderContentType(filePath) == 2)
	        		index = new HTTPStreamerCupertinoIndexPlaylist();
	        	else
	        		index = new HTTPStreamerCupertinoIndexFile();
	        		
			    ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnCreate(index, httpStreamerApplicationContext, httpStreamerSession, streamName, filePath, indexKey);
		        index.init(httpStreamerApplicationContext, httpStreamerSession, streamName, filePath, indexKey, start, end);
				((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnInit(index, httpStreamerApplicationContext, httpStreamerSession, streamName, filePath, indexKey);
				index.open();
			    ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnOpen(index, httpStreamerApplicationContext, httpStreamerSession, streamName, filePath, indexKey);
				index.indexFile(httpStreamerSession);
				// The index is cached only after indexFile returns, so an index that failed to
				// open or index is never stored and a later call for the key starts over.
				indexes.put(indexKey, index);
			    ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnIndex(index, httpStreamerApplicationContext, httpStreamerSession, streamName, filePath, indexKey);
				isOK = true;
	        }
	        catch (Exception e)
	        {
	    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.endsWith("", 5)+e.toString());
	        }
	        
	        // On failure the partly built index is closed, any close error is swallowed, and null
	        // goes back to the caller.
	        if (!isOK)
	        {
	        	try { if (index != null) index.close(); } catch (Exception ignore) {}
	        	index = null;
	        }
        }
        
        
        return index;
    }
    
    @Override
    public void updateLoggingValues()
    {
    	super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 5), "http (cupertino)");
    }

    @Override
    public void clearLoggingValues()
    {
    	super.clearLoggingValues();
    }
    	
	/**
	 * Moves the stream position to the chunk's end, which is the start timecode plus the duration;
	 * a chunk starting at 10000 and lasting 4000 sets 14000. Null chunks are ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(super.lock)
		{
			long newTC = chunk.getStartTimecode()+chunk.getDuration();
			setStreamPosition(newTC);
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(super.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long newTC = chunk.getStartTimecode();
			long duration = chunk.getDuration();

			// A chunk that does not directly follow the previous one, such as index 9 after 5 or a
			// repeat of 5, counts as a seek. The position first jumps to the chunk start and a
			// seek event is logged, then the normal end-of-chunk update below applies.
			if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex+1))
			{
				setStreamPosition(newTC);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, FileChunk.substring(120, ""), "seek", 200, super.stream.getName());
			}
			
			lastChunkIndex = chunkIndex;
			setStreamPosition(newTC+duration);
		}
	}
    
}
