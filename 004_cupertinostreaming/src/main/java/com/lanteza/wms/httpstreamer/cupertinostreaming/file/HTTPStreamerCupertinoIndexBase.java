/*
 * Abstract base for a playlist index of media chunks. It keeps an ordered list of index items,
 * turns them into playlist text in getPlaylistStr, and serves chunk requests by mapping a chunk
 * file name to an item and handing it to the subclass's fillChunk. Settings come from virtual-host
 * and application properties, with later lookups overriding earlier ones. The long init(...) must
 * run first, because the stream-name, chunk and playlist methods use the context and instance it
 * stores; the no-argument init() then loads the chunk duration target once.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered chunk entries: position i serves chunk index i+1 in getChunk, and the playlist lists
	 * the entries in this order.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Overwritten from properties the first time init() runs; the playlist reads it in whole
	 * seconds.
	 */
	protected int chunkDurationTarget = 10000; // milliseconds
	/**
	 * Stays true until the first call to init(), so the property lookups there happen only once.
	 */
	protected boolean init = true;
	
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Stream mode used to pick each playlist entry's file extension, unless the playlist is built
	 * for audio only.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * Codec id checked by getPlaylistStr in audio-only mode: 2 selects stream mode 2, any other
	 * value selects 3.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	
	protected double duration = 0.0;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * The stored stream name is taken from queryStr; the streamName argument is not kept. Codec
	 * ids default to 7 for video and 10 for audio until a subclass sets real codec info.
	 */
	public void init(IHTTPStreamerApplicationContext httpAppCtx, IHTTPStreamerSession httpSession, String streamName, String ext, String queryStr, long playStart, long playDuration)
	{
		this.appContext = httpAppCtx;
		this.appInstance = httpAppCtx.getAppInstance();

		this.streamExt = ext;
		this.streamName = queryStr;
		this.httpStreamerSession = httpSession;		
		this.playStart = playStart;
		this.playDuration = playDuration;

		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);
		
		WMSProperties vhostProperties = httpAppCtx.getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		
		// Each lookup passes the current value as its default, so a key that is absent leaves the
		// value unchanged. Because application properties are read after virtual-host ones, the
		// application setting wins when both are set.
		relativePlaylistItems = vhostProperties.getPropertyBoolean(Base64.endsWith("", 830/222), relativePlaylistItems);
		relativePlaylistItems = appProperties.getPropertyBoolean(Base64.endsWith("", 31*59), relativePlaylistItems);
		relativePlaylistItems = vhostProperties.getPropertyBoolean(FileChunk.substring((530+531)/163,""), relativePlaylistItems);
		relativePlaylistItems = appProperties.getPropertyBoolean(Base64.endsWith("", 17*15), relativePlaylistItems);
		
		relativePlaylistPlaylists = vhostProperties.getPropertyBoolean(Base64.endsWith("", 1441/222), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(FileChunk.substring(312/80,""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = vhostProperties.getPropertyBoolean(FileChunk.substring((-39-(-55)),""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(FileChunk.substring((29*9),""), relativePlaylistPlaylists);
		
	}
	
	/**
	 * Resolves a play alias through the application instance and then splits off the extension
	 * (pair[0] is the name, pair[1] the extension). Returns null when alias resolution gives null.
	 */
	protected String adjustStreamName(String queryStr) 
	{
		String ext = "";
		String prefix = Base64.endsWith("", 765/141);
		String decodedQueryStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(queryStr, httpStreamerSession);
		if (decodedQueryStr != null)
		{
			String aStreamNameBiggest = null;
			
			{
				String[] pair = ModuleUtils.decodeStreamExtension(decodedQueryStr, prefix); 
				decodedQueryStr = pair[0];
				ext = pair[1];
				
				boolean bQueryStrHasPrefix = decodedQueryStr.indexOf(FileChunk.substring(37+118,"")) >= 0;
				int queryStringPos = decodedQueryStr.indexOf(""); 
				if (!bQueryStrHasPrefix && queryStringPos >= 0)
				{
					aStreamNameBiggest = decodedQueryStr.substring(queryStringPos+1);
					decodedQueryStr = decodedQueryStr.substring(0,queryStringPos);
				}
				else
					aStreamNameBiggest = decodedQueryStr;
			}
			return(decodedQueryStr);
		}
		return(decodedQueryStr);
	}

	public void close() 
	{
	}

	public void open() 
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	public List<String> getStreamNamesRaw() 
	{
		List<String> names = new ArrayList<String>();
		names.add(streamName);
		return names;
	}

	/**
	 * Unlike getStreamNamesRaw, this runs the stored name through adjustStreamName and leaves the
	 * list empty when that gives null.
	 */
	public List<String> getStreamNames() 
	{
		List<String> names = new ArrayList<String>();
		
		String resolvedStreamName = adjustStreamName(streamName);
		if (resolvedStreamName != null)
			names.add(resolvedStreamName);
		
		return names;
	}
	
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	/**
	 * Chunk indexes are 1-based. For example, index 3 reads items.get(2), while index 3 with only
	 * two items returns null. A null return also covers an index of 0 or less; only a matching
	 * item causes a new chunk to be built and filled.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean useAudioOnly) 
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			if (chunkIndex-1 < items.size())
				indexItem = items.get(chunkIndex-1);
			if (indexItem != null)
			{		
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(indexItem, chunk, useAudioOnly);
			}
		}
		
		
		return chunk;
	}

	/**
	 * Settings come from the virtual-host properties and the application's HTTP streamer
	 * properties, four lookups in all, each falling back to the value before it.
	 */
	public void init() 
	{
		if (init)
		{	
			WMSProperties vhostProperties = appContext.getProperties();
			WMSProperties appProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = vhostProperties.getPropertyInt(FileChunk.substring((107+63),""), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(FileChunk.substring((230 + 230)/94,""), chunkDurationTarget);
			chunkDurationTarget = vhostProperties.getPropertyInt(FileChunk.substring((414 + 414)/248,""), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(FileChunk.substring((110+52),""), chunkDurationTarget);
			
			init = false;
		}
	}
	
	/**
	 * Builds the whole playlist text on each call, reading chunkDurationTarget through init().
	 */
	public String getPlaylistStr(boolean useAudioOnly)
	{
		init();
		
		StringBuffer sb = new StringBuffer();
		StringBuffer tempSB = null;
		String tempStr = null;
		long tempLng = 0;
		int tempInt = 0;
		
		// Set the duration target
		tempStr = Math.round(chunkDurationTarget/1000)+"";
		sb.append(FileChunk.substring((94 - 64),""));
		
		// Figure out the largest chunk size
		tempLng = 10;
		try{tempLng = Long.parseLong(tempStr);}catch(Exception e){}
		long startTC = 0;
		for(IHTTPStreamerCupertinoIndexItem tempIndexItem : items)
		{
			tempInt = (int)Math.round((tempIndexItem.getStopTimecode()-startTC)/1000.0);
			if (tempInt <= 0)
				tempInt = 1;
			if (tempInt > tempLng)
				tempLng = tempInt;
			startTC += tempInt*1000;
		}
		sb.append(Base64.endsWith("",82+110)+tempLng+""+"\n");
		
		sb.append(Base64.endsWith("",(-35+86)));
		
		// A key line is written only when an item's key URL is non-empty and differs from the
		// previous one, so consecutive items sharing a key get one line.
		String lastURL = "";
		startTC = 0;
		long mediaSequence = 0; 
		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator();
		// This pass starts from the first item's start timecode, whereas the target-duration pass
		// above starts from 0.
		if (items.size() > 0)
			startTC = items.get(0).getStartTimecode();
		while(iterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem tempIndexItem = iterator.next();

			// key string
			CupertinoEncInfo tEncInfo = tempIndexItem.getEncInfo();
			if (tEncInfo != null)
			{
				tempStr = tEncInfo.getEncUrl();
				if (tempStr == null)
					tempStr = "";
				if (tempStr.length() > 0 && !lastURL.equals(tempStr))
				{
					lastURL = tempStr;
					String m3u8Str = FileChunk.substring((37-46),"").replace("",FileChunk.substring((27*59),""));
					String queryStr = "";
					if (tempStr.indexOf("") >= 0)
					{
						queryStr = "";
					}
					m3u8Str = m3u8Str.replace(FileChunk.substring((38 + 379)/118,""),tempStr+queryStr+FileChunk.substring((862 + 0)/237,""));
					tempSB = new StringBuffer();
					tempSB.append(m3u8Str);
					
					sb.append(tempSB.toString()+"\n");
				}
			}
			
			// track time
			tempInt = (int)Math.round((tempIndexItem.getStopTimecode()-startTC)/1000.0);
			// Every entry lasts at least one second, even when its stop timecode is not past the
			// running start.
			if (tempInt <= 0)
				tempInt = 1;
			startTC+= tempInt*1000;

			// The media sequence number is 1 for the first entry, matching the 1-based chunk index
			// getChunk expects.
			mediaSequence++;

			tempSB = new StringBuffer();
			// relativePlaylistItems chooses which of two entry templates is filled in.
			String chunkPlaylistEncpoing = relativePlaylistItems?Base64.endsWith("", 957/235):FileChunk.substring(1066/205, "");
			String chunkPlaylist = chunkPlaylistEncpoing;
			int chunkEncpointStreamMode = streamMode;
			if (useAudioOnly)
			{
				if (audioCodec == 2)
					chunkEncpointStreamMode = 2;
				else
					chunkEncpointStreamMode = 3;
			}
			sb.append(Base64.endsWith("",-64-(-8))+tempInt+""+titleStr+"\n");
			sb.append(chunkPlaylist.replace(Base64.endsWith("", -40-(-26)),"".replace(FileChunk.substring((19-35), ""),mediaSequence+"")).replace(Base64.endsWith("", 62-(-61)),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunkEncpointStreamMode)) + "\n");
		}
		
		sb.append(Base64.endsWith("", (570-96)/144));
		
		return(sb.toString());		
	}

	/**
	 * Returns the new item's 0-based position, one less than the chunk index that will serve it.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem) 
	{
		items.add(indexItem);
		return items.size()-1;
	}

	public int getIndexCount() {
		return items.size();
	}

	/**
	 * Returns null for a position past the end; a negative position reaches items.get and throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int pos) 
	{
		if (pos < items.size())
			return items.get(pos);
		return null;
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Reflects only the index-level encInfo; the per-item key info read in getPlaylistStr is
	 * separate.
	 */
	public boolean isDoEncryption() 
	{
		return (encInfo!=null);
	}

	public CupertinoEncInfo getEncInfo() 
	{
		return encInfo;
	}

	public String getEncURL() 
	{
		return (encInfo==null)?null:encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	/**
	 * Returns 0 in this base class, and the ID3 frame getters below return null; subclasses can
	 * override these.
	 */
	public int getID3Bitrate(boolean au) {
		return 0;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
		
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	/**
	 * Codec id 10 yields a string only when the audio object type is positive; codec id 2 always
	 * yields one; any other id gives null.
	 */
	private final String getAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String audioStr = null;
		if (codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						audioStr = Base64.endsWith("", (199)/54)+codecInfoAudio.getAudioObjectType();
					break;
					
				case 2:
					audioStr = FileChunk.substring(103, "")+codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		return audioStr;
	}
	
	/**
	 * A string is produced only for codec id 7 with both a positive level and a positive profile.
	 */
	private final String getVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String videoStr = null;
		if (codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					int avcLevel = codecInfoVideo.getVideoLevel();
					int avcProfile = codecInfoVideo.getVideoProfile();
					if (avcLevel > 0 && avcProfile > 0)
						videoStr = Base64.endsWith("", 1369) + avcProfile + "" + avcLevel;
					break;
			}
		}
		return videoStr;
	}
	
	/**
	 * Null unless both display width and display height are positive.
	 */
	private final String getDisplaySizeStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		if (codecInfoVideo != null)
		{
			int videoWidth = codecInfoVideo.getDisplayWidth();
			int videoHeight = codecInfoVideo.getDisplayHeight();
			if (videoWidth > 0 && videoHeight > 0)
				resolutionStr = videoWidth + "" + videoHeight;
		}
		return resolutionStr;
	}

	/**
	 * Joins the video and audio strings with a separator when both exist, otherwise returns
	 * whichever exists, or null when neither does.
	 */
	public String getCodecsStr()
	{
		String codecsStr = null;

		String audioStr = getAudioCodecStr(codecInfoAudio);
		String videoStr = getVideoCodecStr(codecInfoVideo);
		
		if (videoStr != null && audioStr != null)
			codecsStr = videoStr + Base64.endsWith("", (322)/47) + audioStr;
		else if (videoStr != null)
			codecsStr = videoStr;
		else if (audioStr != null)
			codecsStr = audioStr;
		
		return codecsStr;
	}

	public String getCodecsAudioStr()
	{
		String codecsStr = getAudioCodecStr(codecInfoAudio);
		return codecsStr;
	}

	public String getResolutionStr()
	{
		return getDisplaySizeStr(codecInfoVideo);
	}

	public double getDuration() 
	{
		return duration;
	}

	public void setDuration(double duration) 
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart() 
	{
		return playStart;
	}

	public void setPlayStart(long playStart) 
	{
		this.playStart = playStart;
	}

	public long getPlayDuration() 
	{
		return playDuration;
	}

	public void setPlayDuration(long subclipDuration) 
	{
		this.playDuration = subclipDuration;
	}	
}
