/*
 * Builds a streaming manifest for one named stream from per-bitrate audio and video entries, and
 * serves fragment data from those entries. init stores the session and context, reads the manifest
 * version from properties and decides whether encryption applies. Subclasses register entries with
 * addVideoEntry and addAudioEntry. indexFile then opens the entries, drops those that turned out
 * not to be video, keeps only the primary audio entry and re-keys everything by bitrate.
 * getPlaylistStr and getFragment both read the entry maps and primary keys that indexFile rebuilt,
 * so they see its keys only once it has run.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{

	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Keyed by bitrate string; indexFile replaces both maps with new ones keyed by measured
	 * bitrate or playlist title.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

	/**
	 * Keys in the order addVideoEntry received them, repeats included; indexFile uses it to choose
	 * the primary video and to order re-keying, since HashMap keys have no order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";

	/**
	 * Defaults 2 and 1; init may override them from properties. The major value picks between two
	 * layouts in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * All three stay null unless init found complete key info; callers treat null encryptors as no
	 * encryption.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;

    protected long playStart = 0;
	protected long playDuration = -1;
    
    protected long indexVideoStartTimecode = -1;

	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}
    
    /**
     * Returns a new one-element list holding streamName, which is null before init.
     */
    public List<String> getStreamNames() 
    {
    	List<String> streamNames = new ArrayList<String>();
    	streamNames.add(streamName);
    	return streamNames;
    }

	
	/**
	 * Must run before indexFile, since indexEntry passes the session, instance and version numbers
	 * stored here to each entry.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession,IHTTPStreamerApplicationContext appContext,String streamExt,String streamName,long playStart,long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		// Values from the context properties are read first and instance properties second, each
		// using the current value as its default. A value set in both places therefore ends with
		// the instance one, and with neither set the 2 and 1 defaults stay.
		smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(Base64.endsWith("", 655 / 120), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(Base64.endsWith("", 63 * 33), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(Base64.endsWith("", 1275 / 249), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(FileChunk.substring(786 / 172, ""), smoothStreamingMediaMinorVersion);
		
		// Built before setPlayReadyKeyInfo is called, because its log line includes this text.
		contextStr = appInstance.getApplication().getName()+"" + appInstance.getName()+"" + streamName;

		// With no stored key info an empty PlayReadyKeyInfo is made, so the module callback below
		// always receives an object it can fill in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		// The session must be an HTTPStreamerSessionSmoothStreamer, or this cast throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);

		// Key info that is still incomplete after the callback is dropped, which leaves encryption
		// off for this index.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		setPlayReadyKeyInfo(playReadyKeyInfo);
	}

	/**
	 * Creates separate audio and video encryptors, each initialised from the same key info, so
	 * each track type keeps its own encryptor state. With null, no encryptors are created.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(36 - -23, "")+contextStr+FileChunk.substring(55 - -42, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.substring(459 / 87, "")+playReadyKeyInfo.getKeyIdAsString());
		}		
	}

	/**
	 * Adding a bitrate already present replaces its map entry but adds a second copy to
	 * videoOrder. The first bitrate ever added becomes the primary video.
	 */
	protected void addVideoEntry(String bitrate,HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(bitrate,entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(bitrate);
		if (primaryVideo == null)
			primaryVideo = bitrate;
	}

	/**
	 * Audio keeps no order list; the first bitrate added becomes primary, and indexFile later
	 * keeps only that entry.
	 */
	protected void addAudioEntry(String bitrate,HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(bitrate,entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrate;
	}
	
	/**
	 * Opens and re-keys the registered entries; with no audio and no video entries it returns
	 * without changes.
	 */
	public void indexFile()
	{
		
		int audioCount = audioEntries.size();
		int videoCount = videoEntries.size();
		if (audioCount == 0 && videoCount == 0)
			return;
		
		// The primary audio entry is looked up before anything is rebuilt, because the audio map
		// is replaced further down.
		HTTPStreamerSmoothStreamerIndexEntry indexAudio = null;
		if (primaryAudio != null)
			indexAudio = audioEntries.get(primaryAudio);
		
		// Every video entry is opened. One whose isVideo flag is false after opening is removed,
		// which is why entries are collected first and removed after the loop rather than during
		// it.
		List<String> videoRemove = new ArrayList<String>();
		for(String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				videoRemove.add(key);
		}
		
		if (videoRemove.size() > 0)
		{
			for(String key: videoRemove)
				videoEntries.remove(key);
			primaryVideo = null;
			// The primary video becomes the first key in videoOrder that survived removal, or null
			// if none did.
			for(String popKey : videoOrder)
			{
				if (videoEntries.containsKey(popKey))
				{
					primaryVideo = popKey;
					break;
				}
			}
		}

		// appContext must be an HTTPStreamerApplicationContextSmoothStreamer. When its flag is
		// set, a known entry or playlist bitrate replaces the measured one as the key.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		// Only the primary audio entry is kept. If it does not report audio after opening, or its
		// bitrate is not positive, the audio map ends up empty and primaryAudio stays null. With
		// no primary entry the map is left as it was.
		if (indexAudio != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> indexAudios = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
	
			indexEntry(indexAudio);
			
			if (indexAudio.isAudio())
			{
				int abr = indexAudio.getMediaInfoAudio().getAudioBitrate();
				if (abr > 0)
				{
					// Example: measured bitrate 128000 and entry bitrate 96000 give key "96000"
					// when the flag is set and "128000" when it is not. The playlist bitrate is
					// used only when the entry bitrate is not positive.
					String url = abr + "";
					String title = null;
					if (indexAudio.getEntryBitrateAudio() > 0)
						title = indexAudio.getEntryBitrateAudio() + "";
					else if (indexAudio.getPlaylistBitrate() != null)
						title = indexAudio.getPlaylistBitrate();
	
					if (smoothStreamingUseSMILBitrates && title != null)
						url = title;
	
					indexAudios.put(url, indexAudio);
					if (primaryAudio == null)
						primaryAudio = url;
				}
			}
			
			audioEntries = indexAudios;
		}		

		// Walks videoOrder so the primary video is the first surviving entry in registration
		// order. Keys that were removed, or are repeated, give null lookups or overwrite the same
		// map slot.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> indexVideos = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;

		for(String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			
			if (videoEntry == null)
				continue;
			
			// Entries whose measured bitrate is not positive are left out of the manifest and of
			// fragment lookup.
			int vbr = videoEntry.getMediaInfoVideo().getVideoBitrate();
			if (vbr <= 0)
				continue;
			
			String url = vbr+"";
			String title = null;
			if (videoEntry.getEntryBitrateVideo() > 0)
				title = videoEntry.getEntryBitrateVideo() + "";
			else if (videoEntry.getPlaylistBitrate() != null)
				title = videoEntry.getPlaylistBitrate();

			if (smoothStreamingUseSMILBitrates && title != null)
				url = title;
			
			// Two entries that end with the same key leave only the later one in the map, while
			// primaryVideo still holds that shared key.
			indexVideos.put(url, videoEntry);
			if (primaryVideo == null)
				primaryVideo = url;
		}
		
		videoEntries = indexVideos;

		// Indexes are assigned only after both maps have been rebuilt, so they number the final
		// keys.
		assignEntryIndexes();
	}
	
	/**
	 * Numbers the entries 0, 1, 2… in HashMap key order, separately for video and audio.
	 * getPlaylistStr walks the same unchanged maps in the same order, so the video index it writes
	 * matches the index set here.
	 */
	private final void assignEntryIndexes()
	{
		int i;
		
		i=0;
		for(String key : videoEntries.keySet())
		{
			videoEntries.get(key).setIndex(i);
			i++;
		}
		i=0;
		for(String key : audioEntries.keySet())
		{
			audioEntries.get(key).setIndex(i);
			i++;
		}
	}

	/**
	 * Opens the entry with this index's session, instance and manifest version; the returned open
	 * state is the entry's own isOpen result.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession,appInstance,smoothStreamingMediaMajorVersion,smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * Builds a new HashSet each call, so an entry present in both maps appears only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entrySet = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entrySet.addAll(videoEntries.values());
		entrySet.addAll(audioEntries.values());
		return entrySet;
	}
	
	/**
	 * Closes each entry on its own so that an exception from one still lets the rest close.
	 * Clearing the local set leaves both maps unchanged.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entrySet = getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry : entrySet)
		{
			try
			{
				entry.close();
			}
			catch(Exception e)
			{
				
			}
		}
		
		entrySet.clear();
	}
	
	public void open()
	{
	}

	/**
	 * Writes the manifest in this order: header, audio stream, video stream, then protection data.
	 * Each stream is written only when its map is non-empty, and it relies on the primary keys
	 * naming entries in their maps.
	 */
	public String getPlaylistStr()
	{
		StringBuffer out = new StringBuffer();

		out.append(FileChunk.substring(61 * 13, ""));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		SmoothStreamingMediaInfoVideo videoMediaInfo = null;
		SmoothStreamingMediaInfoAudio audioMediaInfo = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		// The stated duration is the larger of the primary video and primary audio durations, and
		// 0 if both maps are empty.
		long duration = 0;
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			if (videoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo=videoEntry.getPlayReadyMediaInfo();
			videoMediaInfo = videoEntry.getMediaInfoVideo();
			long videoDuration = videoMediaInfo.getVideoTrackDuration();
			
			// With a play start or duration set, the duration spans the kept fragments. Example:
			// first fragment at 20000, last fragment endTimecode -1 and track duration 100000 give
			// 100000 - 20000 = 80000.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> frags = videoEntry.getVideoFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = frags.get(0);
					SmoothStreamerIndexBaseFrag endFrag = frags.get(frags.size()-1);
					long endTimecode = endFrag.endTimecode < 0 ? videoDuration : endFrag.endTimecode;

					videoDuration = endTimecode - startFrag.timecode;
				}
			}
			
			if (videoDuration > duration)
				duration = videoDuration;
		}
		
		if (audioEntries.size() > 0)
		{
			// If the audio entry also has encryption media info, it replaces the one taken from
			// video, so audio wins when both have it.
			audioEntry = audioEntries.get(primaryAudio);
			if (audioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo=audioEntry.getPlayReadyMediaInfo();
			audioMediaInfo = audioEntry.getMediaInfoAudio();
			
			long audioDuration = audioMediaInfo.getAudioTrackDuration();

			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> frags = audioEntry.getAudioFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = frags.get(0);
					SmoothStreamerIndexBaseFrag endFrag = frags.get(frags.size()-1);
					long endTimecode = endFrag.endTimecode < 0 ? audioDuration : endFrag.endTimecode;
					
					audioDuration = endTimecode - startFrag.timecode;
				}
			}
			
			if (audioDuration > duration)
				duration = audioDuration;
		}

		out.append(Base64.endsWith("", 327 / 95)+smoothStreamingMediaMajorVersion+Base64.endsWith("", -60 - -56)+smoothStreamingMediaMinorVersion+FileChunk.substring(90 + 90, "") + duration + Base64.endsWith("", 23 * 55) + "\n");

		if (audioEntry != null)
		{
			// Builds an attribute text from the audio play start and play duration, each added
			// only when positive. With neither, a fixed alternative text is used.
			String start = "";
			long pstart = audioEntry.getPlayStart();
			long pduration = audioEntry.getPlayDuration();
			if (pstart > 0)
			{
				if (start.length() > 0)
					start += FileChunk.substring(51 * 57, "");
				start += FileChunk.substring(1126 / 174, "") + pstart; 
			}
			if (pduration > 0)
			{
				if (start.length() > 0)
					start += FileChunk.substring(977 / 176, "");
				start += Base64.endsWith("", 48 + 21) + pduration; 
			}
			if (start.length() > 0)
				start = Base64.endsWith("", 19 * 63) + start; 
			else
				start = FileChunk.substring(-20 - -45, "");

			// Major version 2 or above writes the quality-level count and per-level detail
			// attributes. Lower versions write a shorter layout.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				out.append(FileChunk.substring(99 - 11, "") + audioEntry.getAudioFrags().size() + FileChunk.substring(84 - 68, "") + audioEntries.size() + Base64.endsWith("", 11 * 9) + FileChunk.substring(13 * 31, "") + FileChunk.substring(494 / 144, "") + start + FileChunk.substring(-66 - -25, "") + "\n");
			}
			else
			{
				out.append(FileChunk.substring(63 - 13, "") + audioEntry.getAudioFrags().size() + Base64.endsWith("", 55 * 45) + Base64.endsWith("", 5 - 16) + Base64.endsWith("", 15 * 9) + start + FileChunk.substring(41 * 55, "") + "\n");						
			}

			// Writes one audio quality level per key. After indexFile this is at most the single
			// primary entry, and its key is what getFragment matches.
			for(String key : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio keyMediaInfo = audioEntries.get(key).getMediaInfoAudio();
				String audioIdx = key;
				String audioBitrateData = "";
				// When the entry has wave-format bytes, they are added as a hex string after a
				// prefix chosen by the major version.
				if (keyMediaInfo.getAudioWaveFormatEx() != null)
				{
					String audioBitratePrefix = "";
					if (smoothStreamingMediaMajorVersion >= 2)
						audioBitratePrefix = Base64.endsWith("", 51 * 5);
					else
						audioBitratePrefix = Base64.endsWith("", 21 * 61);
					audioBitrateData = " " + audioBitratePrefix + FileChunk.substring(79 - 76, "") + BufferUtils.encodeHexString(keyMediaInfo.getAudioWaveFormatEx()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = keyMediaInfo.getAudioFourCC();
					out.append(Base64.endsWith("", 257 / 39)+audioIdx+Base64.endsWith("", 80 - 59)+fourCC+FileChunk.substring(70 + 121, "")+keyMediaInfo.getAudioSamplingRate()+FileChunk.substring(66 + 101, "")+keyMediaInfo.getAudioChannels()+FileChunk.substring(13 * 61, "")+keyMediaInfo.getAudioBitsPerSample()+Base64.endsWith("", 49 - -38)+ keyMediaInfo.getAudioPacketSize() + FileChunk.substring(256 / 66, "") + keyMediaInfo.getAudioTag() + "" + audioBitrateData + Base64.endsWith("", -42 - 47) + "\n");
				}
				else
				{
					out.append(FileChunk.substring(89 - 57, "")+audioIdx+""+audioBitrateData+ FileChunk.substring(1450 / 250, "") + "\n");
				}
			}

			// Fragment durations come from the primary audio entry only, and they are written in
			// list order.
			List<SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			int afrags = audioFrags.size(); 
			if (afrags > 0)
			{
				long timecode = audioFrags.get(0).timecode;
				for(int i=0;i < afrags;i++)
				{
					long duration2 = 0;
					// Each fragment's duration is the next fragment's timecode minus its own. The
					// last one uses its endTimecode when positive, or else the track duration, and
					// is clamped at 0. Example: timecodes 0, 20000 and 40000 with track duration
					// 50000 and no end give 20000, 20000 and 10000.
					if (i >= afrags-1)
					{
						SmoothStreamerIndexBaseFrag afrag = audioFrags.get(i);  
						if (afrag.endTimecode > 0)
							duration2 = afrag.endTimecode-timecode;
						else
							duration2 = audioMediaInfo.getAudioTrackDuration() - timecode; 
						if (duration2 < 0)
							duration2 = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag afrag = audioFrags.get(i+1);
						duration2 = afrag.timecode - timecode;
						timecode = afrag.timecode;
					}
					out.append(FileChunk.substring(291 / 91, "")+duration2+Base64.endsWith("", -8 - -33) + "\n");
				}
			}

			out.append(FileChunk.substring(854 / 219, ""));
		}

		if (videoEntry != null)
		{
			// The stream-level size is taken from the entry with the largest width times height.
			// On a tie, the first entry in map order is kept.
			int videoWidth = 0;
			int videoHeight = 0;
			int displayWidth = 0;
			int displayHeight = 0;
			int hres = 0;
			for(String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo keyMediaInfo = videoEntries.get(key).getMediaInfoVideo();
				int res = keyMediaInfo.getVideoWidth() * keyMediaInfo.getVideoHeight();
				if (res > hres)
				{
					hres = res;
					videoWidth = keyMediaInfo.getVideoWidth();
					videoHeight = keyMediaInfo.getVideoHeight();
					displayWidth = keyMediaInfo.getDisplayWidth();
					displayHeight = keyMediaInfo.getDisplayHeight();
				}
			}

			// Same start and duration text as for audio, taken from the primary video entry.
			String start = "";
			long pstart = videoEntry.getPlayStart();
			long pduration = videoEntry.getPlayDuration();
			if (pstart > 0)
			{
				if (start.length() > 0)
					start += Base64.endsWith("", 35 + 34);
				start += Base64.endsWith("", 84 - 25) + pstart; 
			}
			if (pduration > 0)
			{
				if (start.length() > 0)
					start += FileChunk.substring(337 / 92, "");
				start += FileChunk.substring(-45 - -5, "") + pduration; 
			}
			if (start.length() > 0)
				start = FileChunk.substring(-8 - -4, "") + start; 
			else
				start = Base64.endsWith("", -19 - 36);

			if (smoothStreamingMediaMajorVersion >= 2)
			{
				out.append(FileChunk.substring(61 * 15, "") + videoEntry.getVideoFrags().size() + Base64.endsWith("", -8 - -64) + videoEntries.size() + Base64.endsWith("", 17 * 61) + videoWidth + FileChunk.substring(64 + 126, "") + videoHeight + Base64.endsWith("", 818 / 235) + displayWidth + FileChunk.substring(49 * 23, "") + displayHeight + FileChunk.substring(57 * 33, "") + Base64.endsWith("", 504 / 128) + Base64.endsWith("", 410 / 93) + start + FileChunk.substring(37 + 112, "") + "\n");
			}
			else
			{
				out.append(FileChunk.substring(-7 - -13, "") + videoMediaInfo.getVideoFourCC() + Base64.endsWith("", 93 + 56)+videoEntry.getVideoFrags().size() + FileChunk.substring(54 - 17, "") + FileChunk.substring(9 + 42, "") + FileChunk.substring(-23 - 49, "") + start + FileChunk.substring(-59 - 36, "") + "\n");						
			}			
			
			// This counter matches the indexes assignEntryIndexes set, because both walk the same
			// map in the same order.
			int videoidx = 0;
			for(String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo keyMediaInfo = videoEntries.get(key).getMediaInfoVideo();
				String videoIdx = key;
				String videoTag = "";
				// Codec private data, when present, is written as a hex string after a fixed
				// prefix.
				if (keyMediaInfo.getVideoCodecPrivateData() != null)
					videoTag = Base64.endsWith("", 4 - 15) +  BufferUtils.encodeHexString(keyMediaInfo.getVideoCodecPrivateData()) + "";

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					out.append(FileChunk.substring(218 / 36, "")+videoidx+FileChunk.substring(121 + 108, "")+videoIdx+Base64.endsWith("", 49 * 7)+keyMediaInfo.getVideoFourCC()+Base64.endsWith("", 337 / 89)+keyMediaInfo.getVideoWidth()+Base64.endsWith("", -14 - -22)+keyMediaInfo.getVideoHeight()+""+ videoTag + FileChunk.substring(449 / 81, "") + "\n");
				}
				else
				{
					// the primary entry's FourCC is written for every quality level here
					out.append(FileChunk.substring(21 * 55, "")+videoIdx+Base64.endsWith("", 10 - -6)+videoMediaInfo.getVideoFourCC()+FileChunk.substring(-52 - 62, "")+keyMediaInfo.getVideoWidth()+FileChunk.substring(59 * 63, "")+keyMediaInfo.getVideoHeight()+""+videoTag+FileChunk.substring(250 / 56, "") + "\n");						
				}
				videoidx++;
			}
			
			
			// Video fragment durations follow the same rule as audio, using the primary video
			// entry and the video track duration. Example: a single fragment at 1000 with
			// endTimecode 5000 gets 4000.
			List<SmoothStreamerIndexBaseFrag> videoTimes = videoEntry.getVideoFrags();
			int vfrags = videoTimes.size(); 
			if (vfrags > 0)
			{
				long v_timecode = videoTimes.get(0).timecode;
				for(int i=0;i < vfrags;i++)
				{
					long duration2 = 0;
					if (i >= vfrags-1)
					{
						SmoothStreamerIndexBaseFrag videoFrag = videoTimes.get(i);  
						if (videoFrag.endTimecode > 0)
							duration2 = videoFrag.endTimecode-v_timecode;
						else
							duration2 = videoMediaInfo.getVideoTrackDuration() - v_timecode; 
						if (duration2 < 0)
							duration2 = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag videoFrag = videoTimes.get(i+1);
						duration2 = videoFrag.timecode - v_timecode;
						v_timecode = videoFrag.timecode;
					}
					out.append(Base64.endsWith("", 63 * 13)+duration2+FileChunk.substring(24 + 94, "") + "\n");
				}
			}
			out.append(FileChunk.substring(43 - 23, ""));
		}
		
		// Encryption media info from an entry takes precedence. Its system id and Base64-encoded
		// extra data are written when present, and a missing value leaves that part empty.
		if (playReadyMediaInfo != null)
		{
			String kidval = "";
			String keyid = playReadyMediaInfo.getSystemIdAsString();
			if (keyid != null)	
				kidval = Base64.endsWith("", 66 - 7) + keyid + "";

			String valueStr = "";
			byte[] value = playReadyMediaInfo.getExtraData();
			if (value != null)
				valueStr = Base64.encodeBytes(value, 8);
			
			out.append(FileChunk.substring(1010 / 188, ""));
			out.append(Base64.endsWith("", 19 * 43)+kidval + "" + valueStr+Base64.endsWith("", 288 / 67)+"\n");
			out.append(FileChunk.substring(95 - 47, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			// Otherwise the key info from init provides the protection header bytes,
			// Base64-encoded. If neither source is present, no protection section is written.
			String pheaderval = "";
			byte[] pheader = playReadyKeyInfo.getProtectionHeaderBytes();
			if (pheader != null)
				pheaderval = Base64.encodeBytes(pheader, 8);
			
			out.append(Base64.endsWith("", 43 * 63));
			out.append(Base64.endsWith("", -45 - 17)+pheaderval+FileChunk.substring(22 + 87, "")+"\n");
			out.append(FileChunk.substring(13 * 59, ""));
		}

		out.append(FileChunk.substring(269 / 57, ""));
		
		return out.toString();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex#getTitleStr()
	 */
	public String getTitleStr()
	{
		return titleStr;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex#setTitleStr(java.lang.String)
	 */
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * trackType 8 looks in the audio map and 9 in the video map, and any other type returns null.
	 * trackID is turned into its decimal string, so only keys that are an int's decimal form can
	 * be reached. An unknown key returns null.
	 */
	public RTPPacketFragmentList getFragment(int trackType,int trackID,long timecode,boolean reverse)
	{
		RTPPacketFragmentList ret = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		if (trackType == 8)
		{
			entry = audioEntries.get(trackID+"");
			if (entry != null)
				ret =entry.getAudioFragment(timecode, reverse);
		} 
		else if (trackType == 9)
		{
			entry = videoEntries.get(trackID+"");
			if (entry != null)
				ret =entry.getVideoFragment(timecode,reverse);
		}

		return ret;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * @return the indexVideoStartTimecode
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	/**
	 * @param indexVideoStartTimecode the indexVideoStartTimecode to set
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}
