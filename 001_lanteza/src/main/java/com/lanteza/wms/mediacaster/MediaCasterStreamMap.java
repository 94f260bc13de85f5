/*
 * Keeps one application instance's registry of media caster stream items, keyed by an id string
 * built from the stream name, live stream packetizer and live stream repeater, plus a map from a
 * combined stream source id to the media caster id that source plays from. Both maps are guarded
 * by the application instance's clients read/write lock: lookups take the read lock, changes take
 * the write lock, and work on the items themselves (watchdog, shutdown) runs outside the lock on
 * snapshot copies. The acquire variants parse the stream name, get or create the item and raise
 * its lock count; callers pair them with release. registerPlayer and unregisterPlayer move a
 * player between items and keep the source map in step.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Media caster id to item; an entry whose item reports isValid false is replaced by
	 * getOrCreateStreamItem under the same key.
	 */
	private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Source id from getStreamSrcId to media caster id; registerPlayer reads it to see whether a
	 * player has moved to a different caster.
	 */
	private Map<Long, String> streamSrcMap = new HashMap<Long, String>();
		
	/**
	 * Shared with the application instance's client handling, so every map operation here is
	 * serialized with that code as well.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	/**
	 * Only changed under the write lock, so each new item gets a distinct id; doWatchdog compares
	 * these ids so it never removes an item that replaced an expired one under the same key.
	 */
	private long lastUniqueId =0;
	
    public MediaCasterStreamMap(IApplicationInstance applicationInstance)
    {
    	this.applicationInstance = applicationInstance;
    	// Needs a non-null application instance, since the lock is taken from it here.
    	lock = applicationInstance.getClientsLockObj();
    }
    
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
    
    /**
     * Returns 0 if reading the map throws, after logging.
     */
    public int getMediaCasterCount()
    {
    	int mediaCasterCount = 0;
    	lock.readLock().lock();
    	try
    	{
    		mediaCasterCount = streamItems.size();
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(164 / 32, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	return mediaCasterCount;
    }
    
	/**
	 * Copies the items under the read lock, then runs each item's own watchdog without holding the
	 * lock, so slow item work does not block other lock users. Items whose watchdog returns true
	 * are removed afterwards under the write lock. Validator start and stop callbacks bracket the
	 * pass when a validator is set.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> tmpStreams = null;

		lock.readLock().lock();
    	try
    	{
    		tmpStreams = new ArrayList<MediaCasterStreamItem>(streamItems.values());
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(29 - -16, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	List<MediaCasterStreamItem> expiredItems = new ArrayList<MediaCasterStreamItem>();
    	
    	if (tmpStreams != null)
    	{
        	IMediaCasterValidateMediaCaster tmpValidator = applicationInstance.getMediaCasterValidator();
    		if (tmpValidator != null)
    		{
    			tmpValidator.onValidateMediaCastersStart(applicationInstance);
    		}
    		
    		for (MediaCasterStreamItem tmpMediaCasterStreamItem : tmpStreams)
    		{
    			if (tmpMediaCasterStreamItem.doWatchdog())
    			{
					expiredItems.add(tmpMediaCasterStreamItem);
    			}
    		}
    		
    		if (tmpValidator != null)
    		{
    			tmpValidator.onValidateMediaCastersStop(applicationInstance);
    		}
    	}
    	
    	// The write lock is taken only when at least one item expired.
    	if(expiredItems.size()>0)
    	{
    		lock.writeLock().lock();
    		try
    		{
    			for (MediaCasterStreamItem tmpMediaCasterStreamItem : expiredItems)
    			{
    				String nameString = tmpMediaCasterStreamItem.getMediaCasterId();
    				MediaCasterStreamItem tmpStreamItem = streamItems.get(nameString);
    				// Example: item with unique id 3 expired, but meanwhile getOrCreateStreamItem
    				// put item 4 under the same key; 3 != 4, so item 4 stays.
    				if (tmpStreamItem != null && tmpStreamItem.getUniqueId() == tmpMediaCasterStreamItem.getUniqueId())
    				{
    					streamItems.remove(nameString);
    				}
    			}
        	}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith("", 59 * 53)+ e.toString());
    		}
        	finally
        	{
        		lock.writeLock().unlock();
        	}
    	}
	}
	
	/**
	 * Empties both maps under the write lock first, so no new lookup finds a closing item, then
	 * shuts each item down outside the lock. A failure in one item is logged and the rest are
	 * still shut down.
	 */
	public void shutdown(boolean forceStopStreams)
	{
		List<MediaCasterStreamItem> shutdownStreams= null;
		lock.writeLock().lock();
		try
		{
			shutdownStreams= new ArrayList<MediaCasterStreamItem>();
			shutdownStreams.addAll(streamItems.values());
			streamItems.clear();
			streamSrcMap.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith("", -4 - 39)+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (shutdownStreams != null)
		{
			for (MediaCasterStreamItem tmpMediaCasterStreamItem : shutdownStreams)
			{
				try
				{
					tmpMediaCasterStreamItem.shutdown(forceStopStreams);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(7 - -41, "")+ e.toString());
				}
			}
		}
	}
	
    
    /**
     * Builds the id from the player's parent stream name, packetizer and repeater; unlike the
     * acquire methods, the name is not passed through decodeStreamExtension first.
     */
    private final String getPlayIdString(IMediaStreamPlay iMediaStreamPlay, MediaCasterItem mediaCasterDef)
    {
    	IMediaStream mediaStream = iMediaStreamPlay.getParent();
    	String streamName = mediaStream.getName();
		return MediaCasterItem.getIdString(streamName, mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
	}
    
    private final String buildIdString(String streamName, String liveStreamPacketizer, String lieStreamRepeater, MediaCasterItem mediaCasterDef)
    {
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, lieStreamRepeater);
	}
    
    
    /**
     * Returns a new list, so callers can iterate it without holding the lock.
     */
    public List<String> getMediaCasterNames()
    {
    	List<String> mediaCasterNames = new ArrayList<String>();
    	lock.readLock().lock();
    	try
    	{
    		mediaCasterNames.addAll(streamItems.keySet());
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(-10 - -15, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	return mediaCasterNames;
    }
    
    /**
     * Lookup and insert happen under one write lock, so two threads asking for the same id share
     * one item. The new item is initialised with this map as owner and gets the next unique id
     * before it is stored.
     */
    private final MediaCasterStreamItem getOrCreateStreamItem(String idString, String streamExt, MediaCasterItem mediaCasterDefinition, String liveStreamPacketizer, String liveStreamRepeater)
    {
    	MediaCasterStreamItem mediaCasterItem = null;
    	
    	lock.writeLock().lock();
    	try
    	{	
    		mediaCasterItem = streamItems.get(idString);
    		if (mediaCasterItem != null && !mediaCasterItem.isValid())
    		{
        		mediaCasterItem = null;
    		}
    		
    		if (mediaCasterItem == null)
    		{
    			lastUniqueId++;
    			mediaCasterItem = new MediaCasterStreamItem(lastUniqueId);
    			mediaCasterItem.init(idString, streamExt, mediaCasterDefinition, this, liveStreamPacketizer, liveStreamRepeater);
    			streamItems.put(idString, mediaCasterItem);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(-9 - 31, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	return mediaCasterItem;
    }
    
    /**
     * Looks up with null packetizer and repeater, so it only finds items whose id was built
     * without them.
     */
    public MediaCasterStreamItem getMediaCaster(String streamName)
    {
    	return getMediaCaster(streamName, null, null);
    }
    
    /**
     * Get a MediaCaster Item from a stream name and its live stream packetizer and repeater
     * @param streamName - The name of the stream
     * @param liveStreamPacketizer - The live stream packetizer of the stream
     * @param liveStreamRepeater - The live stream repeater of the stream
     * @return  MediaCasterStreamItem - or null if unable to find a mediacaster.
     */
    public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
    {
        // The id is computed before locking; returns null when nothing is stored under it or the
        // lookup throws.
        String idString = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
        MediaCasterStreamItem mediaCasterStreamItem = null;
    	lock.readLock().lock();
    	
    	try
    	{
    		mediaCasterStreamItem = streamItems.get(idString);
    		return mediaCasterStreamItem;
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(-50 - -35, "")+idString+FileChunk.substring(63 + 56, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	return null;
    }
    
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater,  (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName,  (String)null,  (String)null,  (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDefinition)
	{
		return acquire(streamName, null, null, mediaCasterDefinition);
	}
    
	/**
	 * The extension is split off the name with decodeStreamExtension; part 0 is the bare name used
	 * in the id, part 1 is handed to a newly created item. The returned item's lock count has been
	 * raised, so callers must call release once per successful acquire.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String lieStreamRepeater, MediaCasterItem mediaCasterDefinition)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith("", 67 + 89));
		streamName = parts[0];
		String streamExt = parts[1];
		
		boolean isNamePlayerType = streamName.indexOf(FileChunk.substring(55 + 69, "")) >= 0;
		int idx2 = streamName.indexOf("");
		boolean streamTypeSeparatorFound = idx2 >= 0; 
		if (!isNamePlayerType && streamTypeSeparatorFound)
		{
			//extract streamType
			String streamType = streamName.substring(idx2 + 1);
			streamName = streamName.substring(0, idx2);
		}
		
		String idString = buildIdString(streamName, liveStreamPacketizer, lieStreamRepeater, mediaCasterDefinition);
		
		// Null only if getOrCreateStreamItem failed; then no lock count is taken.
		mediaCasterItem = getOrCreateStreamItem(idString, streamExt, mediaCasterDefinition, liveStreamPacketizer, lieStreamRepeater);
		if (mediaCasterItem != null)
		{
			mediaCasterItem.acquire();
		}
		
		return mediaCasterItem;
	}
	
	/**
	 * Same parsing, id building and get-or-create path as the four-argument acquire; the only
	 * difference is that the item's acquireAndRelease is called instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String lieStreamRepeater, MediaCasterItem mediaCasterDefinition)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.substring(63 * 55, ""));
		streamName = parts[0];
		String streamExt = parts[1];
		
		boolean isNamePlayerType = streamName.indexOf(Base64.endsWith("", 1145 / 231)) >= 0;
		int idx2 = streamName.indexOf("");
		boolean streamTypeSeparatorFound = idx2 >= 0; 
		if (!isNamePlayerType && streamTypeSeparatorFound)
		{
			//extract streamType
			String streamType = streamName.substring(idx2 + 1);
			streamName = streamName.substring(0, idx2);
		}
		
		String idString = buildIdString(streamName, liveStreamPacketizer, lieStreamRepeater, mediaCasterDefinition);
		
		mediaCasterItem = getOrCreateStreamItem(idString, streamExt, mediaCasterDefinition, liveStreamPacketizer, lieStreamRepeater);
		if (mediaCasterItem != null)
		{
			mediaCasterItem.acquireAndRelease();
		}
		
		return mediaCasterItem;
	}
	
    /**
     * Acquire a media caster. Increase the lock count on stream
     * @param streamName - name of the stream
     * @param streamType - the type of stream
     * @return  StreamItem - mediacaster item or null if not found or created.
     */
	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}

    /**
     * Acquire a media caster. Increase the lock count on stream
     * @param streamName - name of the stream
     * @param streamType - the type of stream
     * @return  StreamItem - mediacaster item or null if not found or created.
     */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String lieStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith("", 124 - 34));
		streamName = parts[0];
		String streamExt = parts[1];
		
		boolean isNamePlayerType = streamName.indexOf(FileChunk.substring(21 * 25, "")) >= 0;
		int idx2 = streamName.indexOf("");
		boolean streamTypeSeparatorFound = idx2 >= 0; 
		if (!isNamePlayerType && streamTypeSeparatorFound)
		{
			//extract streamType
			streamName.substring(idx2 + 1);
			streamName = streamName.substring(0, idx2);
		}
		
		IVHost vhost =  applicationInstance.getVHost();
		if(streamType==null)
			streamType = applicationInstance.getStreamType();
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if(streamItem==null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith("", 23 * 31)+streamType);
			return null;
		}
		String mediaCasterName = null;
		
		// Without properties the media caster name stays null and the next check rejects the
		// request.
		WMSProperties props = streamItem.getProperties();
		if(props!=null)
		{
			 mediaCasterName = props.getPropertyStr(Base64.endsWith("", 591 / 166), mediaCasterName);
		}
		
		if(mediaCasterName==null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith("", 61 * 47)+streamType);
			return null;
		}
		
		MediaCasterItem mediaCasterDefinition =  vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);		
		if(mediaCasterDefinition==null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith("", 116 - 49)+mediaCasterName);
			return null;			
		}
		
		// The id does not depend on the resolved definition, so an item created earlier with
		// another definition is reused under the same id.
		String idString = buildIdString(streamName, liveStreamPacketizer, lieStreamRepeater, mediaCasterDefinition);
		
		mediaCasterItem = getOrCreateStreamItem(idString, streamExt, mediaCasterDefinition, liveStreamPacketizer, lieStreamRepeater);
		if (mediaCasterItem != null)
		{
			mediaCasterItem.acquire();
		}
		
		return mediaCasterItem;
	}
	
    /**
     * Lowers the item's lock count only; no lock is taken and the item stays in the map even at
     * zero.
     */
    public void release(MediaCasterStreamItem mediaCasterItem)
    {
    	mediaCasterItem.release();
    }
    
    /**
     * Release, count check and removal happen under one write lock, so no acquire can take the
     * item between the count reaching 0 and its removal. setValid(false) makes
     * getOrCreateStreamItem treat any leftover reference as stale. The shutdown runs after the
     * lock is released.
     */
    public void release(MediaCasterStreamItem mediaCasterItem, boolean doRemove)
    {
    	boolean doShutdown = false;
    	
    	lock.writeLock().lock();
    	
    	try
    	{
    		mediaCasterItem.release();

    		if (doRemove && mediaCasterItem.getLockCount() == 0)
    		{
    			mediaCasterItem.setValid(false);
    			streamItems.remove(mediaCasterItem.getMediaCasterId());
    			doShutdown = true;
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(119 + 42, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	if (doShutdown)
    	{
    		mediaCasterItem.shutdown(false);
    	}
    }
    
	/**
	 * Removes whatever entry is stored under the item's id; unlike doWatchdog it does not compare
	 * unique ids, and it neither shuts the item down nor touches the source map.
	 */
	public void remove(MediaCasterStreamItem mediaCasterStreamItem)
	{
		lock.writeLock().lock();
		
		try
		{
    		streamItems.remove(mediaCasterStreamItem.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith("", 29 * 33)+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Non-positive ids, including the -1 from getStreamSrcId when there is no stream, return null
	 * without locking.
	 */
	public String streamSrcToMediaCaster(long streamSrcId)
	{
		if (streamSrcId <= 0)
		{
			return null;
		}

		String smi = null;
		
		lock.readLock().lock();
		try
		{
			smi = streamSrcMap.get(new Long(streamSrcId));
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(11 - -53, "") + e.toString());
    	}
		finally
		{
			lock.readLock().unlock();
		}
		
		return smi;
	}
	
	/**
	 * A later call for the same source id overwrites the earlier caster id.
	 */
	public void addStreamSrcToMediaCaster(long streamSrcId, String mediaCasterId)
	{
		if(streamSrcId<=0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMap.put(new Long(streamSrcId), mediaCasterId);
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(610 / 118, "") + e.toString());
    	}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrcId)
	{
		if(streamSrcId<=0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMap.remove(new Long(streamSrcId));
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith("", 191 / 31) + e.toString());
    	}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Puts the client id in the high 32 bits and the stream's source number in the low bits, so
	 * equal source numbers from different clients give different keys. Example: source 5, client 2
	 * gives (2 << 32) + 5 = 8589934597. Returns -1 when the play or its parent stream is null.
	 */
	private final long getStreamSrcId(IMediaStreamPlay iMediaStreamPlay)
	{
		long streamSrcId = -1;
		if (iMediaStreamPlay != null)
		{
			IMediaStream mediaStream = iMediaStreamPlay.getParent();
			if (mediaStream != null)
			{
				streamSrcId = mediaStream.getSrc();

				IClient client = mediaStream.getClient();
				
				if (client != null)
				{
					streamSrcId += ((long)client.getClientId() << 32);
				}
			}
		}
		
		return streamSrcId;
	}
	
	/**
	 * A null on either side counts as not equal, so a source with no recorded caster always goes
	 * through registration.
	 */
	private final boolean areIdsEqual(String id1, String id2)
	{
		if (id1 == null)
		{
			return false;
		}
		else if (id2 == null)
		{
			return false;
		}
		
		return id1.equals(id2);
	}


	/**
	 * Acts only when the source's recorded caster differs from the one its stream maps to now;
	 * repeated calls for the same caster do nothing. Otherwise the player is unregistered from the
	 * old item, registered with the new one, and the new id is recorded.
	 */
	public void registerPlayer(IMediaStreamPlay iMediaStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcId = getStreamSrcId(iMediaStreamPlay);
		String oldMediaCasterId = streamSrcToMediaCaster(streamSrcId);
		String newMediaCasterId = getPlayIdString(iMediaStreamPlay, mediaCasterDef);
		String liveStreamPacketizer = iMediaStreamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = iMediaStreamPlay.getParent().getLiveStreamRepeater();

		String streamExt = iMediaStreamPlay.getParent().getExt();
		if (!areIdsEqual(oldMediaCasterId, newMediaCasterId))
		{
			MediaCasterStreamItem oldMediaCasterItem = null;
			
			if(oldMediaCasterId!=null)
			{
				// Uses getOrCreateStreamItem, so an old item that was already removed is recreated
				// before the player is unregistered from it.
				oldMediaCasterItem = getOrCreateStreamItem(oldMediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if(oldMediaCasterItem!=null)
				{
					oldMediaCasterItem.unregisterPlayer(iMediaStreamPlay);
				}
			}
			
			MediaCasterStreamItem mediaCasterItem = getOrCreateStreamItem(newMediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if(mediaCasterItem!=null)
			{
				mediaCasterItem.registerPlayer(iMediaStreamPlay);
			}
			addStreamSrcToMediaCaster(streamSrcId, newMediaCasterId);
		}
	}
	
	/**
	 * The caster is found from the stream's current name, packetizer and repeater, not from the
	 * source map, and the item is created if absent. The source map entry is cleared afterwards in
	 * every case.
	 */
	public void unregisterPlayer(IMediaStreamPlay iMediaStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcId = getStreamSrcId(iMediaStreamPlay);

		String mediaCasterId = getPlayIdString(iMediaStreamPlay, mediaCasterDef);
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateStreamItem(mediaCasterId, iMediaStreamPlay.getParent().getExt(), mediaCasterDef, iMediaStreamPlay.getParent().getLiveStreamPacketizer(), iMediaStreamPlay.getParent().getLiveStreamRepeater());
		if (mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.unregisterPlayer(iMediaStreamPlay);
		}
		
		clearStreamSrcToMediaCaster(streamSrcId);
	}
}
