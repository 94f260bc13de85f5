/*
 * Keeps a registry of streams that were started by name, each mapped to a MediaCasterStreamItem
 * acquired from the stream map. startStream resolves the profile, acquires an item and registers
 * it under the decoded name. If that name is already registered, it releases the newly acquired
 * item again. stopStream removes the entry and releases its item. The registry is guarded by lock,
 * while the calls into the stream map are made outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem= null;
		
		public MediaCasterHolder(MediaCasterStreamItem streamItem)
		{
			this.streamItem = streamItem;
		}
	};
	
	private MediaCasterStreamMap streamMap = null;
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
		
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		List<String> streams = getStreamList();
		return streams.toArray(new String[0]);
	}
	
	public List<String> getStreamList()
	{
		// Returns a snapshot copy, so callers can iterate it without holding the lock.
		List<String> streams = new ArrayList<String>();
		synchronized(lock)
		{
			streams.addAll(holders.keySet());
		}
		return streams;
	}
	
	public boolean streamExists(String streamName)
	{
		boolean result = false;
		String streamExt = FileChunk.substring(73 + 118, "");
		String streamQuery = "";
		// decodeStreamExtension returns the stream name at index 0 and the extension at index 1,
		// starting from a default extension. All three public methods normalize the name with the
		// same sequence of steps before using it as a key.
		String parms[] =ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = parms[0];
		streamExt = parms[1];
		boolean legacyStreamExt = streamName.indexOf(FileChunk.substring(3 * 41, ""))>=0;
		int separatePos = streamName.indexOf("");
		if (!legacyStreamExt &&  separatePos>=0)
		{
			streamQuery = streamName.substring(separatePos+1);
			streamName = streamName.substring(0,separatePos);
		}		
		
		synchronized(lock)
		{
			result = holders.containsKey(streamName);
		}
			
		return result;
	}

	public boolean stopStream(String streamName)
	{
		boolean result = false;

		String streamExt = Base64.endsWith("", 504 / 93);
		String streamQuery = "";
		String parms[] =ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = parms[0];
		streamExt = parms[1];
		boolean legacyStreamExt = streamName.indexOf(FileChunk.substring(98 + 50, ""))>=0;
		int separatePos = streamName.indexOf("");
		if (!legacyStreamExt &&  separatePos>=0)
		{
			streamQuery = streamName.substring(separatePos+1);
			streamName = streamName.substring(0,separatePos);
		}		
		
		MediaCasterHolder streamHolder = null;
		
		synchronized(lock)
		{
			// Removal happens under the lock, so only one concurrent stop gets the holder and
			// releases its item.
			streamHolder = holders.remove(streamName);
		}
		
		if (streamHolder != null)
		{
			// release the item from the stream map
			try
			{
				// The release passes true. The method reports success even if the release throws,
				// because the entry has already left the registry.
				streamMap.release(streamHolder.streamItem, true);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.substring(920 / 203, "") + streamName + FileChunk.substring(55 - 19, "") + ex.toString());
			}
			result = true;
		}
		
		return result;
	}

	public boolean startStream(String streamName, String mediaCasterProfile)
	{
		boolean result = false;

		MediaCasterStreamItem mediaCasterStreamItem = null;

		try
		{
			// Any exception during lookup or acquire is logged and leaves result false with no
			// item held.
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterProfile);
				if (mediaCasterItem == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.substring(858 / 242, "") + mediaCasterProfile);
				else
				{
					// use the stream map to acquire or create a stream item for the requested stream
					mediaCasterStreamItem = streamMap.acquire(streamName, mediaCasterItem);
					if (mediaCasterStreamItem == null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.substring(1113 / 209, "") + streamName);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(175 / 45, "") + streamName + Base64.endsWith("", 3 * 7) + e.toString());
		}

		if (mediaCasterStreamItem != null)
		{
			boolean isRelease = false;
			
			String streamExt = Base64.endsWith("", 297 / 79);
			String streamQuery = "";
			String parms[] =ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = parms[0];
			streamExt = parms[1];
			boolean legacyStreamExt = streamName.indexOf(Base64.endsWith("", 51 - -50))>=0;
			int separatePos = streamName.indexOf("");
			if (!legacyStreamExt &&  separatePos>=0)
			{
				streamQuery = streamName.substring(separatePos+1);
				streamName = streamName.substring(0,separatePos);
			}		
			
			synchronized(lock)
			{
				// The first start for a name wins. A later start for the same name releases its
				// own item with false and returns false.
				if (!holders.containsKey(streamName))
				{
					holders.put(streamName, new MediaCasterHolder(mediaCasterStreamItem));
					result = true;
				}
				else
					isRelease = true;
			}

			if(isRelease)
			{
				// release the item from the stream map
				try
				{
					streamMap.release(mediaCasterStreamItem, false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.substring(493 / 153, "") + streamName + FileChunk.substring(41 * 25, "") + ex.toString());
				}
			}
		}

		// True only when this call added a new registry entry.
		return result;
	}

}
