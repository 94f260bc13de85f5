/*
 * Gives DVR player adapters shared logic for picking a stream store, clamping playback start times
 * to the storage window, checking whether a playlist has entries, fetching live or recorded
 * manifest entries and estimating bitrate. Several methods choose a packet type from the store's
 * tracks, 9 for video and 8 for audio, and query the store's manifest with it. Playlist requests
 * are built by a delegate, which a class named in the application's DVR properties can replace.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter{
	
    private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;  
    private static final Object managerWarningText = FileChunk.substring(35 * 31, "");
   
	protected boolean debug = false;
	
	/**
	 * Determine the stream name to use for playlist requests.
	 * @param manager -  The stream manager
	 * @param requestParameters -Map containing request parameter values.
	 * @param dvrEntryName - Name of the media entry
	 * @return the stream name.
	 */
	public String determineStreamVersion(IDvrStreamManager manager,Map<String,String> requestParameters,String dvrEntryName) {
		IDvrStreamStore store = null;
		String streamVersion = null;
		if (manager == null)
			return streamVersion;
		// Only a name that parses to a version of 0 or more is looked up directly; otherwise, or
		// if that lookup fails, the default streaming store and then the highest versioned store
		// are tried, giving null when none exists.
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(dvrEntryName);
		if( version > -1){
			store = manager.getStreamStore(dvrEntryName);
		}
		if (store == null){
			store = manager.getDefaultStreamingStore();
		}
		if (store == null) {
			store = manager.getHighestVersionedStore();
		}
		if (store != null)
			streamVersion = store.getStreamName();
		return streamVersion;
	}
	
	protected long determineDvrStartTime(long startTime,IDvrStreamStore store){
		if (store == null)
			return startTime;
		// Video (9) is preferred; audio (8) is used only for an audio-only store, and a store with
		// neither track still uses 9.
		int pType = 9;
		if( !store.hasVideo() && store.hasAudio())
			pType = 8;
		return determineDvrStartTime(pType,startTime,store);
	}

	protected long determineDvrEndTime(long endTime,IDvrStreamStore store){
		if (store == null)
			return endTime;
		int pType = 9;
		if( !store.hasVideo() && store.hasAudio())
			pType = 8;
		return store.getClosestStartTime(pType,endTime);
	}

	
	/**
	 * With a positive window, the start is raised to no earlier than the purge controller's
	 * current time minus the window, floored at 0, then snapped by getClosestStartTime. Example:
	 * current time 600000 and a 120 second window give 480000, so a request at 100000 becomes
	 * 480000 before snapping.
	 */
	protected long determineDvrStartTime(int pType,long startTime,IDvrStreamStore store){
		if (store == null)
			return startTime;
		int storageWindowSeconds = store.getDvrManager().getDvrStorageWindowSeconds();
		if (storageWindowSeconds > 0) {
			long endTimeMillis = store.getPurgeController().getCurrentTime();
			long startTimeMillis = endTimeMillis - (storageWindowSeconds * 1000);
			if (startTimeMillis < 0)
				startTimeMillis = 0;
			if (startTime < startTimeMillis){
				startTime = startTimeMillis;
			}
		}
		return store.getClosestStartTime( pType,startTime);		
	}

	public boolean isPlaylistReady(IDvrStreamStore store,DvrPlaylistRequest playlistRequest) {
		if (store == null)
			return false;
		IDvrStreamManager mgr = store.getDvrManager();
		if (mgr == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(724 / 106, "") , managerWarningText,store));
			return false;
		}
		IDvrManifest manifest = store.getManifest();
		if(manifest == null)
			return false;
		// is the playlist ready yet?
		int num = 0;
		long start = playlistRequest.getPlaylistStart();
		long end = playlistRequest.getPlaylistEnd();
		// Unlike the start-time helpers this picks audio unless the store has video, so a store
		// with neither track is checked as audio.
		int pType = 8; 
		if( store.hasVideo())
			pType = 9;
		// A live request counts live entries from start; otherwise recorded entries between start
		// and end are counted, and any count above zero means ready.
		if (playlistRequest.isLiveRequest()) {
			num = manifest.getNumberLiveEntries(pType, start);
		}
		else
			num = manifest.getNumberRecordedEntries(pType, start, end);

		if (num > 0)
			return true;
		return false;
	}

	/**
	 * Measures from the first entry's start to the last entry's stop, so a null list or one with
	 * fewer than two entries yields 0.
	 */
	protected long calculateDuration(List<DvrManifestEntry> playlist){
		long duration = 0;
		if(playlist != null){
			int sz = playlist.size();
			if(sz> 1) {
				DvrManifestEntry de1 = playlist.get(0);
				DvrManifestEntry de2 = playlist.get(sz-1);
				duration = de2.getStopTimecode() - de1.getStartTimecode();
			}
		}
		return duration;
	}
	
	public int calcBitrate(IDvrStreamStore store, int pType,long startTime){
		List<DvrManifestEntry> playlist = store.getManifest().getRecordedEntriesWithLimit(pType, startTime, 5);
		return calcBitrate(playlist);
	}
	
	/**
	 * Only chunk entries contribute: total bytes times 8 times 1000 over total duration, so 250000
	 * bytes over 2000 gives 1000000. Returns 0 when the summed duration is not positive.
	 */
	public int calcBitrate(List<DvrManifestEntry> playlist) {
		int bitrate = 0;
		if(playlist != null && !playlist.isEmpty()){
			long totalDuration = 0;
			long totalLength = 0;
			for(DvrManifestEntry de:playlist){
				if(de instanceof DvrManifestChunkEntry){
					DvrManifestChunkEntry dce = (DvrManifestChunkEntry)de;
					totalLength += dce.getDvrArtifact().size;
					totalDuration += dce.getDuration();
				}
			}
			if(totalDuration > 0 )
				bitrate = (int)(totalLength *8 * 1000 / totalDuration);			 
		}
		return bitrate;
	}

	
	/**
	 * Uses video entries when the store has video, otherwise audio, and returns null when it has
	 * neither.
	 */
	protected List<DvrManifestEntry> getLiveEntries(IDvrStreamStore store,DvrPlaylistRequest playlistRequest){
		if (store == null)
			return null;
		List<DvrManifestEntry> liveEntries = null;
		if( store.hasVideo()){
			liveEntries = getLiveEntries( 9,store,playlistRequest);
		}
		else if( store.hasAudio()){
			liveEntries = getLiveEntries( 8,store,playlistRequest);
		}
		return liveEntries;
	}
	
	protected List<DvrManifestEntry> getLiveEntries(int pType,IDvrStreamStore store,DvrPlaylistRequest playlistRequest){
		if (store == null)
			return null;
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> liveEntries = null;
		long startTime = 0;
		// A null request returns live entries from time 0 without expanding the start.
		if(playlistRequest == null){
			liveEntries = manifest.getLiveEntries(pType, startTime);
			return liveEntries;
		}
		boolean isLiveRequest = playlistRequest.isLiveRequest();
		boolean isRecording = store.isRecording();
		// A request counts as live only while the store is still recording; a live request against
		// a finished recording falls through to recorded entries.
		if (isLiveRequest && isRecording)
			isLiveRequest = true;
		else
			isLiveRequest = false;
		startTime = manifest.expandStartTime(pType, playlistRequest.getPlaylistStart());
		if (isLiveRequest) {
			liveEntries = manifest.getLiveEntries(pType, startTime);
		} else {
			if(playlistRequest.hasSpecifiedEnd()){
				long endTime = manifest.expandEndTime(pType, playlistRequest.getPlaylistEnd());
				liveEntries = manifest.getRecordedEntries(pType, startTime,endTime);
			}
			else
				liveEntries = manifest.getRecordedEntries(pType, startTime);
		}
		return liveEntries;
	}

	/**
	 * Always returns a non-null property set, using an empty one when the context, application
	 * instance or its DVR properties are missing.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpContext){
		WMSProperties dvrProps = new WMSProperties();
		if(httpContext == null)
			return dvrProps;
		IApplicationInstance appInstance = httpContext.getAppInstance();
		if(appInstance == null)
			return dvrProps;
		dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null)
			dvrProps = new WMSProperties();
		return dvrProps;
	}
	
	
	/**
	 * A non-empty property value names a delegate class for the factory; if the factory returns
	 * null, the empty default request is returned, which has no end and so counts as live.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore store,Map<String,String> parameterMap){
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		String dvrDelegateClass = getDvrProperties(httpContext).getPropertyStr(FileChunk.substring(10 + 9, ""), "");
		if(!StringUtils.isEmpty(dvrDelegateClass))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrDelegateClass);
		if(delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(httpContext, store, parameterMap);
		return playlistRequest;
	}	

	/**
	 * Same delegate selection as the single-store overload, but the delegate receives the whole
	 * store list.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext,List<IDvrStreamStore> storeList,Map<String,String> parameterMap){
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		String dvrDelegateClass = getDvrProperties(httpContext).getPropertyStr(Base64.endsWith("", 55 - -34), "");
		if(!StringUtils.isEmpty(dvrDelegateClass))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrDelegateClass);
		if(delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(httpContext, storeList, parameterMap);
		return playlistRequest;
	}	

	
	/**
	 * @return the dvrDebugLog
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param dvrDebugLog the dvrDebugLog to set
	 */
	public void setDebug(boolean dvrDebugLog) {
		this.debug = dvrDebugLog;
	}	
}
