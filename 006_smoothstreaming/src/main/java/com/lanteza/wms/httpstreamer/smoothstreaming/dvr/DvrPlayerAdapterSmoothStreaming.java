/*
 * Builds the manifest text for DVR playback of stored streams, either for one stream store
 * returned as bytes, or for a multi-bitrate playlist with one audio stream and several video
 * renditions. Each public method reads manifest entries and codec data from the stores and
 * computes window durations. It then joins sections produced by the private format helpers: a
 * stream header, one or more quality levels and a list of chunk times. Durations and timestamps
 * are scaled by 10000 to match the fixed timescale of 10,000,000. A store without video, an empty
 * entry list or any exception can end in a null result after logging.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument of every log format in this class.
	 */
	private static final Object logPrefix = FileChunk.substring(-28 - 8, "");

	/**
	 * Builds the single-stream manifest: a header line, a video block and, when the store has
	 * audio, an audio block, followed by closing text. Returns null for a null store, a store
	 * without video, no video entries, or any exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;
		
		try
		{
			// With no request, the method treats the call as live and starts the codec lookup at
			// time 0.
			boolean isLiveRequest = true;
			long playlistStart = 0;
			if (playlistRequest != null)
			{
				playlistStart = playlistRequest.getPlaylistStart();
				isLiveRequest = playlistRequest.isLiveRequest();
			}
			
			// Recording details are written only when the request is live and the store is still
			// recording.
			boolean isRecording = isLiveRequest && dvrStreamStore.isRecording();
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			// Written into the header as the chunk count when the store is recording.
			int lastIndex = dvrManager.getMinimumAvailableChunks();
									
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.endsWith("", 41 * 5)).append("\n");

			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(8 - -60, ""), logPrefix, dvrStreamStore));
				return null;
			}
						
			// This fetch decides whether a manifest exists at all; an empty list here ends the
			// call, while an empty audio list later only leaves out the audio block.
			List<DvrManifestEntry> mainEntryList = getLiveEntries(9, dvrStreamStore, playlistRequest);
			if(mainEntryList == null || mainEntryList.isEmpty())
				return null;

			DvrManifestCodecEntry codecEntry = null;
			
			// The codec entry that applies at the playlist start is used for both the video and
			// the audio sections.
			DvrManifestCodecEntry baseCodec = dvrStreamStore.getManifest().getCodecEntryForTime(playlistStart);
			if (baseCodec != null && baseCodec instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)baseCodec;

	
			// The window is capped by the storage window, which is given in seconds and turned
			// into milliseconds. Example: a 45,000 list duration with a 30-second storage window
			// gives 30,000, and after scaling the two become 450,000,000 and 300,000,000.
			long listWindowDuration = calculateDuration(mainEntryList);
			long dvrWindowDuration = determineDvrWindowDuration(dvrManager.getDvrStorageWindowSeconds(), listWindowDuration);				
			// Scaling by 10000 matches timescale below: 45,000 becomes 450,000,000 ticks, which is
			// 45 seconds at 10,000,000 ticks per second.
			listWindowDuration *= 10000;
			dvrWindowDuration *= 10000;
			long timescale = 10000000L;
							
			sb.append(String.format(FileChunk.substring(25 * 35, ""), listWindowDuration, timescale));
					
			if (isRecording)
				sb.append(String.format(Base64.endsWith("", 754 / 127), lastIndex, dvrWindowDuration));
			else
				sb.append(String.format(Base64.endsWith("", 21 * 3)));

			sb.append("\n");
			// The video block is always written with index 0 and asks for a computed bitrate;
			// 400000 is used only when that computation gives zero or less.
			sb.append(buildVideoStreamManifest(mainEntryList, isRecording, codecEntry, true, 400000));

			if (dvrStreamStore.hasAudio())
			{
				List<DvrManifestEntry> audioEntryList = getLiveEntries(8, dvrStreamStore, playlistRequest);
				// The audio block likewise computes its bitrate and falls back to 12500.
				sb.append(buildAudioStreamManifest(audioEntryList, isRecording, codecEntry, true, 12500));
			}	
			
			sb.append(Base64.endsWith("", 55 + 89));
			
			// getBytes() encodes with the platform default charset.
			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 27 * 53), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns 0 when the storage window is zero or negative; otherwise it returns the smaller of
	 * the list duration and the storage window in milliseconds, e.g. 10 seconds against 45,000
	 * gives 10,000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long listWindowDuration)
	{
		long dvrWindowDuration = 0;
		if(dvrStorageWindowSeconds > 0)
			dvrWindowDuration = Math.min(listWindowDuration, dvrStorageWindowSeconds * 1000);
		
		return dvrWindowDuration;
	}
	
	/**
	 * Builds a multi-bitrate manifest from the playlist's renditions. It picks an audio store,
	 * resolves a store for each rendition, writes one audio block, then one video header with a
	 * quality level per rendition that has entries, one chunk-time list and closing text. Returns
	 * null on an empty audio entry list or any exception.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appContext, Map<String, String> queryMap, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, boolean isLiveRequest, SmoothStreamingLivePlaylist mbrPlaylist, DvrPlaylistRequest playlistRequest)
	{
		long playlistStart = 0;
		if(playlistRequest != null)
			playlistStart = playlistRequest.getPlaylistStart();
		
		try
		{
			StringBuffer sb = new StringBuffer();

			if(debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(41 * 37, ""), logPrefix, playlistRequest, appInstance.getName(), sessionInfo, streamName));
			
			String dvrManagerId = sessionInfo.getDvrManagerId();

			IDvrStreamStore dvrStreamStoreAudio = null;
			int dvrStreamChunkCount = -1;
			int audioBitrate = 12500;

			String audioSourceStreamName = mbrPlaylist.getAudioStreamName();
			String audioStreamName = null;

			String firstStreamName = null;

			// The first pass only chooses the audio source. The first rendition with a stream name
			// sets the fallback name and the default audio bitrate; for keys "800000" then
			// "400000", audioBitrate starts at 800000.
			for (String b : mbrPlaylist.getBitrates())
			{
				// A bitrate key that is not a number throws here and ends in the catch below with
				// a null result.
				int bitrate = Integer.parseInt(b);
				
				SmoothStreamingLivePlaylistEntry entry = mbrPlaylist.get(b);
				String sourceStreamName = entry.getStreamName();
				if (sourceStreamName == null)
					continue;

				if (firstStreamName == null)
				{
					firstStreamName = sourceStreamName;
					audioBitrate = bitrate;
				}

				if (sourceStreamName.equals(audioSourceStreamName))
				{
					audioStreamName = sourceStreamName;
				}
			}

			// fall back to the first rendition when the configured audio stream is not in the playlist
			if (audioStreamName == null)
			{
				audioStreamName = firstStreamName;
			}

			// A missing manager or store for the chosen audio stream is only logged; the second
			// pass can still supply an audio store.
			IDvrStreamManager dvrStreamManagerAudio = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, audioStreamName, false);
			if (dvrStreamManagerAudio == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 54 - -38), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), audioStreamName));
			}
			else
			{
				String streamVersion = determineStreamVersion(dvrStreamManagerAudio, queryMap, audioStreamName);
				dvrStreamStoreAudio = dvrStreamManagerAudio.getStreamStore(streamVersion);
				if (dvrStreamStoreAudio == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 1147 / 197), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), audioStreamName, streamVersion));
			}
			
			IDvrStreamStore dvrStreamStore;

			Map<String, IDvrStreamStore> dvrStreamStoreList = new HashMap<String, IDvrStreamStore>();
			List<String> bitrateList = mbrPlaylist.getBitrates();

			boolean isRecording = true;
						
			// The second pass resolves a store per rendition. Renditions without a manager or
			// store are skipped and take no part in the recording check or the output.
			for (String b : bitrateList)
			{
				SmoothStreamingLivePlaylistEntry entry = mbrPlaylist.get(b);
				dvrStreamStore = null;
				String sourceStreamName = entry.getStreamName();
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, sourceStreamName, false);
				if (dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(121 + 19, ""), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), sourceStreamName));
					continue;
				}
				
				String streamVersion = determineStreamVersion(dvrStreamManager, queryMap, sourceStreamName);
				dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 29 + 11), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), sourceStreamName, streamVersion));
					continue;
				}

				dvrStreamStoreList.put(b, dvrStreamStore);
				// isRecording stays true only if every resolved store is recording; with no
				// resolved stores it remains true.
				if (!dvrStreamStore.isRecording())
					isRecording = false;

				if (dvrStreamStoreAudio == null && dvrStreamStore.hasAudio()) // if no audio found then first video rendition will be used
					dvrStreamStoreAudio = dvrStreamStore;
				
			}	
				
			// Recording details also need a live request when a request is given.
			boolean showSessionRecInfo = isRecording;
			if(playlistRequest != null)
				showSessionRecInfo = showSessionRecInfo && playlistRequest.isLiveRequest();
			
			long dvrWindowDuration = 0;
			long listWindowDuration = 0;
			long timescale = 10000000L;
			
			String audioStreamManifest = "";
			
						
			if (dvrStreamStoreAudio != null && dvrStreamStoreAudio.hasAudio())
			{
				DvrManifestCodecEntry baseCodec = dvrStreamStoreAudio.getManifest().getCodecEntryForTime(playlistStart);
				DvrManifestCodecEntry codecEntry = null;
				if (baseCodec != null && baseCodec instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)baseCodec;
				
				
				// -1 marks the chunk count as unset; it comes from the audio store's manager if
				// there is one, otherwise from the first rendition reached in the loop below.
				if (dvrStreamChunkCount == -1)
					dvrStreamChunkCount = dvrStreamStoreAudio.getDvrManager().getMinimumAvailableChunks();
				
				List<DvrManifestEntry> entryList = getLiveEntries(8, dvrStreamStoreAudio, playlistRequest);
				if(entryList == null || entryList.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(15 * 45, ""), logPrefix, dvrStreamStoreAudio.getContextStr()));
					return null;
				}

				// For a non-live request the playlist's audio bitrate settings replace the
				// default, preferring the entry bitrate when it is positive. For a live request
				// the audio block computes its bitrate and uses audioBitrate only as a fallback.
				if(!isLiveRequest)
				{
					if (mbrPlaylist.getEntryBitrateAudio() > 0)
						audioBitrate = mbrPlaylist.getEntryBitrateAudio();
					else if(mbrPlaylist.getAudioBitrate() != null)
						audioBitrate = Integer.parseInt(mbrPlaylist.getAudioBitrate());
				}
				
				audioStreamManifest = buildAudioStreamManifest(entryList, showSessionRecInfo, codecEntry, isLiveRequest, audioBitrate);
			}
			
			StringBuffer audioVideoStreamManifest = new StringBuffer();
			
			boolean firstAudioVideoStreamFound = false;
			String chunkTimes = "";			
			int qualityLevelCount = 0;
			
			// HashMap iteration order is not the playlist order, so quality level numbers and
			// which rendition supplies the header, durations and chunk times follow the map's
			// order.
			Set<String> keys = dvrStreamStoreList.keySet();
			for (String b : keys)
			{
				int bitrate = Integer.parseInt(b);
				dvrStreamStore = dvrStreamStoreList.get(b);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 63 * 9), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), b));
					continue;
				}
				

				if (dvrStreamChunkCount == -1)
					dvrStreamChunkCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
				
				List<DvrManifestEntry> entryList = getLiveEntries(9, dvrStreamStore, playlistRequest);
				DvrManifestCodecEntry baseCodec = dvrStreamStore.getManifest().getCodecEntryForTime(playlistStart);
				DvrManifestCodecEntry codecEntry = null;
				if (baseCodec != null && baseCodec instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)baseCodec;
				
				// Only the first rendition with entries writes the shared header, window durations
				// and chunk times; later renditions add just their quality level.
				if (entryList.size() > 0)
				{
					if (!firstAudioVideoStreamFound)
					{
						firstAudioVideoStreamFound = true;
						// The count of stored renditions goes in the streamIndex slot, where the
						// single-stream path passes 1.
						audioVideoStreamManifest.append(formatVideoStreamHeader(dvrStreamStoreList.size(), entryList, showSessionRecInfo, codecEntry));
						audioVideoStreamManifest.append("\n");
						
						listWindowDuration = calculateDuration(entryList);
						dvrWindowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds(), listWindowDuration);			
								
						chunkTimes = formatChunkTimes(entryList, showSessionRecInfo);					
					}
					
					// The playlist key is used as the bitrate here, since computing it is turned
					// off.
					audioVideoStreamManifest.append(formatVideoQualityLevel(qualityLevelCount, entryList, codecEntry, false, bitrate));
					audioVideoStreamManifest.append("\n");					
					qualityLevelCount++;
				}				
			}
			
			// If no rendition had entries, chunkTimes is empty and both durations stay 0.
			audioVideoStreamManifest.append(chunkTimes);
			audioVideoStreamManifest.append(Base64.endsWith("", 3 * 11));
			audioVideoStreamManifest.append("\n");
			
						
			// Same scaling to the 10,000,000 timescale as in getAbsolutePlaylist.
			listWindowDuration *= 10000;
			dvrWindowDuration *= 10000;
			
			
			// Only the recording form of the header carries the chunk count and the DVR window.
			if (showSessionRecInfo)
				sb.append(String.format(Base64.endsWith("", 778 / 203), listWindowDuration, timescale, dvrStreamChunkCount, dvrWindowDuration, showSessionRecInfo ? FileChunk.substring(15 * 43, "") : Base64.endsWith("", 237 / 60)));
			else
				sb.append(String.format(Base64.endsWith("", -44 - 27), listWindowDuration, timescale));
			sb.append("\n");
			
			// Output order: header, audio block, video block, closing text.
			sb.append(audioStreamManifest);
			sb.append(audioVideoStreamManifest);
			sb.append(Base64.endsWith("", 900 / 157));
			
			return sb.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 41 + 24), logPrefix, streamName), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
    /**
     * Returns an empty string for an empty list; otherwise a chunk-count header, a single quality
     * level 0, the chunk times and closing text.
     */
    private final String buildAudioStreamManifest(List<DvrManifestEntry> entryList, boolean showSessionRecInfo, DvrManifestCodecEntry codecEntry, boolean isLiveRequest, int bitrateNominal)
    {
		StringBuffer mainSB = new StringBuffer();
    			
		if(entryList.size() > 0)
		{
			mainSB.append(formatChunkCountHeader(1, entryList, showSessionRecInfo));
			mainSB.append("\n");
			
			mainSB.append(formatAudioQualityLevel(0, entryList, codecEntry, isLiveRequest, bitrateNominal));
			mainSB.append("\n");
	
			mainSB.append(formatChunkTimes(entryList, showSessionRecInfo));			
			mainSB.append(Base64.endsWith("", 1232 / 208)).append("\n");
		}	
		
		return mainSB.toString();
    }
    
    /**
     * Returns an empty string when the list is empty; otherwise fills the header format with the
     * chunk count, the stream index and the attribute text.
     */
    private final String formatChunkCountHeader(int streamIndex, List<DvrManifestEntry> entryList, boolean showSessionRecInfo)
    {
    	String playlistHeader = "";
    	   	
    	int chunkCount = entryList.size();
    	if(chunkCount > 0)
    	{
			String typeStr = "";
			String attrStr = String.format(Base64.endsWith("", 8 - 36));
    		
    		playlistHeader = String.format(Base64.endsWith("", 33 * 53), chunkCount, streamIndex, attrStr);
    	}
    	
    	return playlistHeader;
    }
    
    /**
     * codecEntry and its audio codec must be non-null. With determineBitrate set, the bitrate is
     * computed from the entries and falls back to bitrateNominal when the result is zero or
     * negative.
     */
    private final String formatAudioQualityLevel(int qualityLevel, List<DvrManifestEntry> entryList, DvrManifestCodecEntry codecEntry, boolean determineBitrate, int bitrateNominal)
    {
    	String qualityLevelManifest = "";
    	
    	if(entryList.size() > 0)
    	{ 
    		int bitrate = bitrateNominal;
    		if(determineBitrate)
    		{
    			bitrate = calcBitrate(entryList);
    			if(bitrate <= 0)
    				bitrate = bitrateNominal;
    		}
    		
    		String codecPrivateData ="";		
			MediaCodecInfoAudio aacAudio = codecEntry.getAudioCodec();
			int sourceAudioSubTag = aacAudio.getCodecId();
			int audioSampleFrequency = aacAudio.getAudioSampleFrequency();
			    		
    		int channels = aacAudio.getAudioChannels();
    		
    		String fourCC = FileChunk.substring(112 + 74, "");
    		String audioTag = Base64.endsWith("", 53 - 58);

    		// Codec ids 10 and 2 each select their own fourCC and tag; any other id keeps the
    		// defaults set above.
    		if(sourceAudioSubTag == 10)
    		{
    			fourCC = FileChunk.substring(3 * 49, "");
    			audioTag = FileChunk.substring(63 * 3, "");
    		}
    		else if(sourceAudioSubTag == 2)
    		{
    			fourCC = FileChunk.substring(43 * 39, "");
    			audioTag = Base64.endsWith("", 42 + 119);
    		}
    		
    		// The audio codec config is written as hex as the codec private data.
    		byte[] pd = aacAudio.getCodecConfig();
    		codecPrivateData = BufferUtils.encodeHexString(pd);

    		qualityLevelManifest = String.format(FileChunk.substring(11 * 53, ""),
    				qualityLevel,
    				bitrate,
    				fourCC,
    				audioSampleFrequency,
    				channels,
    				audioTag,
    				codecPrivateData);
    	}
    	
    	return qualityLevelManifest;
    }
    
    /**
     * Same layout as the audio block, but with a video stream header that carries the frame size.
     */
    private final String buildVideoStreamManifest(List<DvrManifestEntry> entryList, boolean showSessionRecInfo, DvrManifestCodecEntry codecEntry, boolean isLiveRequest, int bitrateNominal)
    {
		StringBuffer mainSB = new StringBuffer();
    			
		if(entryList.size() > 0)
		{
			mainSB.append(formatVideoStreamHeader(1, entryList, showSessionRecInfo, codecEntry));
			mainSB.append("\n");
			
			mainSB.append(formatVideoQualityLevel(0, entryList, codecEntry, isLiveRequest, bitrateNominal));
			mainSB.append("\n");
	
			mainSB.append(formatChunkTimes(entryList, showSessionRecInfo));			
			mainSB.append(Base64.endsWith("", 574 / 116)).append("\n");
		}	
		
		return mainSB.toString();
    }

    /**
     * Returns an empty string for an empty list; otherwise codecEntry must hold a video codec,
     * whose display width and height are each passed twice to the format.
     */
    private final String formatVideoStreamHeader(int streamIndex, List<DvrManifestEntry> entryList, boolean showSessionRecInfo, DvrManifestCodecEntry codecEntry)
    {
    	String playlistHeader = "";
    	
    	int chunkCount = entryList.size();
    		
    	if(chunkCount > 0)
    	{
    		int height = 0;
    		int width = 0;
    		
    		MediaCodecInfoVideo avcCodec = codecEntry.getVideoCodec();
    		height = avcCodec.getDisplayHeight();
    		width = avcCodec.getDisplayWidth();	

			String typeStr = "";
			String attrStr = String.format(Base64.endsWith("", 966 / 142));
    		
    		playlistHeader = String.format(Base64.endsWith("", 114 + 46), chunkCount, streamIndex, width, height, width, height, attrStr);
    	
    	}
    	return playlistHeader;
    }
    
    /**
     * Computes the bitrate the same way as the audio quality level, then writes the display size
     * and the codec private data.
     */
    private final String formatVideoQualityLevel(int qualityLevel, List<DvrManifestEntry> entryList, DvrManifestCodecEntry codecEntry, boolean determineBitrate, int bitrateNominal)
    {
    	String qualityLevelManifest = "";
    	
    	if(entryList.size() > 0)
    	{ 
    		int bitrate = bitrateNominal;
    		if(determineBitrate)
    		{
    			bitrate = calcBitrate(entryList);
    			if(bitrate <= 0)
    				bitrate = bitrateNominal;
    		}
  	
    		int height = 0;
    		int width = 0;
    		
    		MediaCodecInfoVideo avcCodec = codecEntry.getVideoCodec();
    		height = avcCodec.getDisplayHeight();
    		width = avcCodec.getDisplayWidth();
    		
    		byte[] codecConfig = avcCodec.getCodecConfig();
    		String codecPrivateData = "";		
    		
    		//extract SPS PPS from AVCConfigurationRecord
			H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if(h264ConfigParts != null)
    		{
				// The split parts are rebuilt into Smooth private data, which is written as hex
				// after a fixed prefix.
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264ConfigParts);
    										
    			codecPrivateData += Base64.endsWith("", 57 * 39);
    			codecPrivateData += BufferUtils.encodeHexString(privateData);
    																					
    			codecPrivateData += "";
    		}
    		    		
    		String fourCC = FileChunk.substring(14 - 17, "");
    		
    		qualityLevelManifest = String.format(Base64.endsWith("", 103 + 6),
					qualityLevel,
					bitrate,
					fourCC,
					width,
					height,
					codecPrivateData);   			
    	}
    	
    	return qualityLevelManifest;
    }
    

    /**
     * Writes one line per entry with its start and duration, both scaled by 10000. Returns an
     * empty string for an empty list.
     */
    private final String formatChunkTimes(List<DvrManifestEntry> entryList, boolean showSessionRecInfo)
    {
		StringBuffer playlistTimes = new StringBuffer();
	    
		int chunkCount = entryList.size();
		if(chunkCount > 0)
		{
		    for(int i=0; i<chunkCount; i++)
		    {
		        DvrManifestEntry entry = entryList.get(i);
		        
		        long startTS = entry.getStartTimecode();
		        long endTS = entry.getStopTimecode();
		        // A start of 0 is written as 1, which also shortens the duration: start 0 and stop
		        // 2000 give 10,000 and 19,990,000.
		        if(startTS == 0)
		        	startTS = 1;

	        	long duration = endTS-startTS;	        
	            
	            playlistTimes.append(String.format(Base64.endsWith("", 66 + 7), startTS*10000, duration*10000));
	            playlistTimes.append("\n");
		    }	  
		}
		
	    return playlistTimes.toString();			
    }
	
}
