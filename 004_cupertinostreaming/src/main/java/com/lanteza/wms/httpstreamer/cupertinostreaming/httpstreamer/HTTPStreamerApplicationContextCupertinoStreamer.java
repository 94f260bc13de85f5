/*
 * Holds per-application settings for this streamer, read from the application properties in init,
 * and a registry of VOD action listeners. init copies integer, boolean and string properties over
 * the field defaults; calculatePlaylistBitrates is then derived from the two use-calculated flags.
 * Every notify method follows one pattern: take a copy of the listener set under its lock, return
 * at once if there is none, then call each listener outside the lock. Each call sits in its own
 * try, so an exception from one listener is logged and the rest still run. Listener registration
 * can happen at any time, even while notifications are being delivered.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * false by default; it changes only through the property read in init or its setter.
	 */
	private boolean autoCreateMultibitratePlaylist = false;

	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;

	/**
	 * Derived in init from the two use-calculated flags; afterwards only its own setter changes
	 * it.
	 */
	private boolean calculatePlaylistBitrates = true;

	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	
	private boolean relativePlaylistPlaylists = true;
	
	/**
	 * Fallback bitrates, replaced by properties of the same role when those are set.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * Zero unless a property or setter gives another value.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	
	/**
	 * Defaults to 110 unless a property overrides it.
	 */
	private int bitrateAdjustmentFactor = 110;
	
	/**
	 * null unless a property supplies a value.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.endsWith("", 960/227);
	
	/**
	 * Being a HashSet, a listener that is equal to one already added is stored once; every access
	 * locks on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpstreamerItem)
	{
		// The parent init runs first, and the properties are read only after it has run.
		super.init(appInstance,httpstreamerItem);
		
		WMSProperties appProp = getProperties();
		
		// Each getPropertyInt and getPropertyBoolean call passes the current field as the
		// fallback, so a missing property leaves the default in place.
		defaultVideoBitrate = appProp.getPropertyInt(Base64.endsWith("", 17*17), defaultVideoBitrate);
		
		maxCalulatedVideoBitrate = appProp.getPropertyInt(Base64.endsWith("", -58-(-8)), maxCalulatedVideoBitrate);
		defaultAudioBitrate = appProp.getPropertyInt(FileChunk.substring(14+64, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = appProp.getPropertyInt(FileChunk.substring(36-30, ""), maxCalulatedAudioBitrate);

		bitrateAdjustmentFactor = appProp.getPropertyInt(Base64.endsWith("", -63-58), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = appProp.getPropertyBoolean(FileChunk.substring(120-21, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = appProp.getPropertyBoolean(FileChunk.substring(882/184, ""), useCalculatedVideoBitrate);
		
		useCalculatedAudioBitrate = appProp.getPropertyBoolean(FileChunk.substring(1257/235, ""), useCalculatedAudioBitrate);

 		relativePlaylistPlaylists = appProp.getPropertyBoolean(FileChunk.substring(736/222, ""), relativePlaylistPlaylists);
 		
		calculateCodecs = appProp.getPropertyBoolean(FileChunk.substring(51*3, ""), calculateCodecs);
		calculateResolution = appProp.getPropertyBoolean(Base64.endsWith("", 7+35), calculateResolution);
		
		// The host domain and protocol are read as strings, again with the current values as
		// fallbacks.
		playlistHostDomain = appProp.getPropertyStr(FileChunk.substring(-8-14, ""), playlistHostDomain);
		playlistHostProtocol = appProp.getPropertyStr(Base64.endsWith("", -21-(-24)), playlistHostProtocol);

		// Computed once here: if either use-calculated flag is true, this is true. Later calls to
		// those setters do not recompute it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
	}
	
	/**
	 * Adding a listener equal to one already held has no effect.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized (this.vodActionNotifiers)
		{
			this.vodActionNotifiers.add(listener);
		}
	}

	/**
	 * Returns true only if the listener was in the set and has been removed.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		boolean ret = false;
		synchronized (this.vodActionNotifiers)
		{
			ret = this.vodActionNotifiers.remove(listener);
		}
		
		return ret;
	}
	
	/**
	 * Returns null rather than an empty list when nobody is registered, so callers can return
	 * without iterating. The copy lets listeners register or remove themselves during a callback
	 * without disturbing the iteration, and no callback runs while the lock is held.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> ret = null;
		synchronized (this.vodActionNotifiers)
		{
			if (this.vodActionNotifiers.size() > 0)
				ret = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(this.vodActionNotifiers);
		}
		
		return ret;
	}
	
	/**
	 * Passes onCreate to each registered listener with the index, context, session, destination
	 * path, URL id and path.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String vodDestinationPath, String urlId, String urlPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			// Only Exception is caught; it is logged as an error with its text and the loop moves
			// to the next listener.
			try
			{
				item.onCreate(index, httpContext, httpSession, vodDestinationPath, urlId, urlPath);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", 13-(-34))+e.toString()); 
			}
		}			
	}

	/**
	 * Passes onInit to each listener with the same arguments as the create notification.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String vodDestinationPath, String urlId, String urlPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			try
			{
				item.onInit(index, httpContext, httpSession, vodDestinationPath, urlId, urlPath);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.substring(33*49, "")+e.toString()); 
			}
		}			
	}

	/**
	 * Passes onOpen to each listener, with a separate log message for failures.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String vodDestinationPath, String urlId, String urlPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			try
			{
				item.onOpen(index, httpContext, httpSession, vodDestinationPath, urlId, urlPath);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.substring(-15-(-45), "")+e.toString()); 
			}
		}			
	}

	/**
	 * Passes onIndex to each listener, and a failing listener does not stop the others.
	 */
	public void  notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String vodDestinationPath, String urlId, String urlPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			try
			{
				item.onIndex(index, httpContext, httpSession, vodDestinationPath, urlId, urlPath);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", 21-42)+e.toString()); 
			}
		}			
	}

	/**
	 * Sent when filling a chunk begins; isAppend is passed through unchanged.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAppend)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			try
			{
				item.onFillChunkStart(index, indexItem, chunk, isAppend);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.substring(-31-20, "")+e.toString()); 
			}
		}			
	}
	
	/**
	 * Sent when filling a chunk ends, with the same arguments as the start notification.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAppend)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			try
			{
				item.onFillChunkEnd(index, indexItem, chunk, isAppend);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", 47*53)+e.toString()); 
			}
		}			
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 get the data
	 * packet, metadata and ID3 frames; other listeners are skipped with no log entry.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAppend, AMFPacket metaData, ID3Frames id3Frame)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			try
			{
				if (item instanceof IHTTPStreamerCupertinoVODActionNotify2)
					((IHTTPStreamerCupertinoVODActionNotify2)item).onFillChunkDataPacket(index, indexItem, chunk, isAppend, metaData, id3Frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.substring(386/56, "")+e.toString()); 
			}
		}			
	}

	/**
	 * Sends onDestroy with only the index; errors are logged in the same way as the other
	 * notifications.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> nList = snapshotVODActionListeners();
		if (nList == null)
			return;
		
		Iterator<IHTTPStreamerCupertinoVODActionNotify> it = nList.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoVODActionNotify item = it.next();
			try
			{
				item.onDestroy(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", 416/124)+e.toString()); 
			}
		}			
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		// Does not update calculatePlaylistBitrates; that value is derived only in init or set
		// directly.
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		// As with the video flag, this leaves calculatePlaylistBitrates unchanged.
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value that init derived, independent of the two use-calculated flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate() 
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate) 
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate() 
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate) 
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		// The new factor is stored as given, with no range check.
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		// null is accepted and stored.
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() 
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) 
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol() 
	{
		return playlistHostProtocol;
	}

	/**
	 * Any string is stored as given, including null.
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol) 
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}	
	
}
