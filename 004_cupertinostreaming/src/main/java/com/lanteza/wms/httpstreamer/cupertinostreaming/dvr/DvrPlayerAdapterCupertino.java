/*
 * Turns DVR manifest entries into playlist text, and converts a stored video chunk and/or audio
 * chunk into one HLS media segment object. The playlist path runs from getAbsolutePlaylist through
 * getTargetDuration and buildChunkEntries. It emits a header, a key line whenever a segment's
 * encryption URL changes, and one duration line plus one URI line per entry. The conversion path
 * parses both chunks into packets, merges them by timecode, groups audio, and repackages each
 * holder through the shared TS packetizer. Every result then passes through enqueueTSHolder, which
 * keeps one holder pending in an instance field so the encryptor, reset at the start of each
 * conversion, learns which block is last on the closing flush call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/*
 * Class which implements the 'playlist->DVR Chunk->HLS TS segments' engine.
 * 
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	/**
	 * Used as the logger key for every log call in this class, including the static-context code
	 * paths.
	 */
	private static final Class<DvrPlayerAdapterCupertino> selfClass = DvrPlayerAdapterCupertino.class;
	private static final Object logPrefix = Base64.endsWith("", -3-6);
	/**
	 * One packetizer lives as long as the adapter, so video codec configuration ingested in one
	 * conversion stays inside this object for later calls.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Set by convertDvrChunks only when the entry's encryption slot 1 holds a CupertinoEncInfo;
	 * null means holders are written to the chunk unchanged.
	 */
	private CupertinoEncryptor encryptor = null;
	/**
	 * One-holder lookahead used by enqueueTSHolder: the newest holder waits here until the next
	 * call or the closing flush writes it.
	 */
	private CupertinoTSHolder pendingHolder = null;
				
	/**
	 * Builds a playlist for the live entries of a Dvr store.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistReq)
	{
		// Debug logging happens before the null check, so the context string is guarded separately
		// here.
		if (super.debug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.substring(-23-18, ""), logPrefix, dvrStore != null ? dvrStore.getContextStr() : null, playlistReq));
    	
        // A null store is answered with a warning and null before the try block, which is what
        // lets the catch below call dvrStore.getContextStr() without a null check.
        if (dvrStore==null)
        {
        	WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(36+10, ""), logPrefix, dvrStore));
            return null;
        }
    	
    	try
    	{
    		// Entries come from the base class's live selection; a null or empty selection yields
    		// no playlist rather than an empty one.
    		List<DvrManifestEntry> entries = getLiveEntries(dvrStore, playlistReq);
    		if (entries==null || entries.isEmpty())
    			return null;
    		
    		return getAbsolutePlaylist(httpStreamerCtx, dvrStore, entries, playlistReq);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.endsWith("", 1094/203), logPrefix, dvrStore.getContextStr()), e);
    		e.printStackTrace();
    	}
    	return null;
	}
	
	/**
	 * Builds a playlist for a list of Dvr manifest entries.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistReq)
	{
		try
		{
	        // Guards direct callers of this overload; the other overload already filters empty
	        // lists.
	        if (entries==null || entries.isEmpty())
	        {
	        	WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.selfClass).warn(String.format(Base64.endsWith("", 1529/250), logPrefix));
	            return null;
	        }
	        
	        // A playlist is treated as live only if the request asks for live and the store is
	        // still recording; with no store, the request flag alone decides.
	        boolean isLive = playlistReq.isLiveRequest();
	        if (dvrStore != null)
	        	isLive = (isLive && dvrStore.isRecording());
	        
	        // Media sequence starts at the first entry's index
	        int firstIndex = 0;
	        // The media sequence value is taken from the first entry's own index, so playlists
	        // that start mid-recording keep consistent numbering; a null first entry falls back to
	        // 0.
	        DvrManifestEntry firstEntry = entries.get(0);
	        if (firstEntry != null)
	        	firstIndex = firstEntry.getIndex();
	               
	        // Recompute the target duration 
	        int duration = getTargetDuration(entries);
	        
			// Build the header
	        StringBuffer playlist = new StringBuffer();
	        // Header lines are appended in a fixed order, with the computed duration and
	        // firstIndex concatenated after their prefixes and each ending in a newline.
	        playlist.append(FileChunk.substring(1439/242, ""));
			playlist.append(Base64.endsWith("", 49*39));
			playlist.append(FileChunk.substring(25*31, "")+duration+"\n");
			playlist.append(Base64.endsWith("", 31*25)+firstIndex+"\n");
			// One extra header line is added only when the playlist is not live.
			if (!isLive)
				playlist.append(Base64.endsWith("", 5*41));
			
	        // Add segment entries
			playlist.append(buildChunkEntries(entries));
			
			if (super.debug)
	    		WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.selfClass).info(Base64.endsWith("", 37 - -48)+playlist);
			
	    	// String.getBytes() without an argument encodes with the platform default charset.
	    	return playlist.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.selfClass).error(String.format(Base64.endsWith("", 47*53), logPrefix), e);
			e.printStackTrace();
		}
    	return null;
	}
		
	/**
	 * Computes the 'effective target duration' based on the maximum chunk duration found.
	 */
	private final int getTargetDuration(List<DvrManifestEntry> entries)
	{
		// The default of 2 applies only to an empty list; both callers in this file pass non-empty
		// lists.
		int targetDuration = 2;
		if (!entries.isEmpty())
		{
			long maxChunkLen = 0;
			for (DvrManifestEntry entry : entries)
			{
				long dt = entry.getDuration();
				if (dt > maxChunkLen)
					maxChunkLen = dt;
			}
			// Adding 0.5 before Math.round gives floor(seconds)+1. For example, 4200 ms gives 4.7,
			// which rounds to 5, and exactly 4000 ms gives 4.5, which also rounds to 5. A maximum
			// of 0 ms gives 1.
			targetDuration = (int)Math.round((maxChunkLen / 1000D)+.5);				// round up
		}
		
		return targetDuration;
	}
	
	/**
	 * Converts the specified PacketHolder to the output format (i.e. HLS TS) and ingests it into the specified Chunk object
	 */
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder holder, int streamMode)
	{
		CupertinoTSHolder tsHolder = null;
		// Type 8 holders carry a group of audio packets built in convertDvrChunks, and the stream
		// mode picks the output packaging for the whole group.
		if (holder.getType() == 8)		// audio
		{
			byte[] buffer = null;
			// Repackage audio to MP3, AAC or TS
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
				buffer = packetizer.audioPacketsToMP3(holder.getHolders());
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
				buffer = packetizer.audioPacketsToAAC(holder.getHolders());
			else
				buffer = packetizer.audioPacketsToTS(holder.getHolders());
	
			// A null buffer leaves tsHolder null; enqueueTSHolder then returns without touching
			// the pending holder, so the group produces no output.
			if (buffer != null)
			{
				tsHolder = new CupertinoTSHolder(8, holder.getCodec(), buffer, 0, buffer.length, holder.getTimecode(), holder.getTimecode90());
				// The data length is copied from the source holder, so the chunk's data size
				// counts input payload bytes, not packaged output bytes.
				tsHolder.setDataLen(holder.getDataLen());
			}
			
			enqueueTSHolder(chunk, tsHolder, false);
		}
		else if (holder.getType() == 9)		// video
		{
			// Codec configuration packets only update the packetizer's state and produce no output
			// holder.
			if (holder.isCodecConfig())
				packetizer.videoCodecConfigIngest(holder.getPacket());
			else
			{
				byte[] buffer = packetizer.videoPacketToTS(holder);
				if (buffer!=null)
				{
					tsHolder = new CupertinoTSHolder(9, holder.getCodec(), buffer, 0, buffer.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					// The key flag travels with the TS holder so addHolderToChunk can count
					// keyframes.
					tsHolder.setKey(holder.isKey());
				}
				
				enqueueTSHolder(chunk, tsHolder, false);
			}
		}
		else if (holder.getType() == 18)		// data
		{
			
		}
	}
	
	/**
	 * Builds the segment entries of the playlist for the selected chunks.
	 */
	private final String buildChunkEntries(List<DvrManifestEntry> chunks)
	{
		StringBuffer playlist = new StringBuffer();
		
		// Tracks the last emitted encryption URL so a key line is written only when it changes.
		// For example, URLs A, A, B across three chunks produce key lines before chunks 0 and 2
		// only.
		String lastEncUrl = "";
		int numChunks = chunks.size();
		if (numChunks > 0)
		{
			for (int i=0;i<numChunks;i++)
			{
				DvrManifestEntry chunk = chunks.get(i);
				// The segment duration comes from the entry's start and stop timecodes, not from
				// getDuration as in getTargetDuration.
				long duration = chunk.getStopTimecode() - chunk.getStartTimecode();
				
				String encUrl = null;
				if (chunk instanceof DvrManifestChunkEntry)
				{
					DvrEncryptionInfoHolder infoHolder = ((DvrManifestChunkEntry)chunk).getEncryptions();
					if (infoHolder!=null && !infoHolder.isEmpty())
					{
						// Only encryption slot 1 is consulted, and only a CupertinoEncInfo there
						// yields a URL.
						IDvrEncryptionInfo info = infoHolder.getEncryption(1);
						if (info!=null && info instanceof CupertinoEncInfo)
							encUrl = ((CupertinoEncInfo)info).getEncUrl();
					}
				}
				
				// Add encinfo from segment
				if (encUrl!=null && encUrl.length()>0 && !lastEncUrl.equalsIgnoreCase(encUrl))
				{
					String encAttribute = FileChunk.substring(962/173, "").replace("", FileChunk.substring(27*23, ""));
					String qString = "";
					if (encUrl.indexOf("") >= 0)
						qString = "";
					encAttribute = encAttribute.replace(FileChunk.substring(9*3, ""), encUrl+qString+FileChunk.substring(76+72, ""));
					playlist.append(encAttribute+"\n");
					
					lastEncUrl = encUrl;
				}
	
				// Each entry adds a duration line, with milliseconds converted by the utility,
				// followed by a URI line formatted from the entry's index.
				playlist.append(FileChunk.substring(54+118, "")).append(LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration)).append("").append("\n");
				playlist.append(String.format(Base64.endsWith("", 19*15), chunk.getIndex(), Base64.endsWith("", -21-63))).append("\n");
			}
		}
		
		return playlist.toString();
	}
	
    /**
     * Converts a specified dvr chunk into a list of Packetholder objects which are converted into TS segments, then the segments are grouped and collected into a
     * single Chunk object.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamManager streamManager, DvrManifestEntry videoChunkEntry, DvrChunk videoChunk, DvrManifestEntry audioChunkEntry, DvrChunk audioChunk)
    {
    	try
    	{
	    	// A stream counts as present only when both its manifest entry and its chunk data are
	    	// supplied.
	    	boolean hasVideo = (videoChunkEntry!=null && videoChunk != null);
	    	boolean hasAudio = (audioChunkEntry!=null && audioChunk != null);
	    	if (!hasVideo && !hasAudio)
	    	{
	    		WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith("", -25 - -5), logPrefix));
	    		return null;
	    	}
	    	
	    	// Audio packets are grouped three per holder unless the stream manager's properties
	    	// override the count.
	    	int numAudioToGroup = 3;
	   		if (streamManager != null)
	    		numAudioToGroup = streamManager.getProperties().getPropertyInt(Base64.endsWith("", 1229/217), numAudioToGroup);
	    	
	    	int streamMode = -1;
	    	long audioStartTimecode = 0;
	       	long audioStopTimecode = 0;
	    	int index = 0;
	    	// Segment timing and index come from the video entry when there is one, otherwise from
	    	// the audio entry; the audio-named variables hold video timing in the first case.
	    	if (hasVideo)
	    	{
	        	audioStartTimecode = videoChunkEntry.getStartTimecode();
	    		audioStopTimecode = videoChunkEntry.getStopTimecode();
	    		index = videoChunkEntry.getIndex();
	    	}
	    	else
	    	{
	    		audioStartTimecode = audioChunkEntry.getStartTimecode();
	    		audioStopTimecode = audioChunkEntry.getStopTimecode();
	       		index = audioChunkEntry.getIndex();
	    	}
	
	    	MediaCodecInfoAudio outAudioCodecInfo = null;
	    	MediaCodecInfoVideo outVideoCodecInfo = null;
	       	
	       	int audioCodec = -1;
	    	int videoCodec = -1;
	    	int audioSamplesPerFrame = -1;
	    	int audioSampleRate = -1;
	    	
	    	if (hasAudio)
	    	{
	    		// Codec ids 10 (AAC) and 7 (H.264) are assumed when the chunk carries no media
	    		// info. Sample rate and frame size then stay -1 and are recovered from the first
	    		// packet further down.
	    		audioCodec = 10;		// DEFAULT: AAC
	    		outAudioCodecInfo = audioChunk.getMediaInfoAudio();
	    		if (outAudioCodecInfo != null)
	    		{
	    			audioCodec = outAudioCodecInfo.getCodecId();
		    		audioSampleRate = outAudioCodecInfo.getAudioSampleFrequency();
		    		audioSamplesPerFrame = outAudioCodecInfo.getAudioSamplesPerFrame();
	    		}
	    	}
	
	    	if (hasVideo)
	    	{
	    		videoCodec = 7;		// DEFAULT: H.264
	    		outVideoCodecInfo = videoChunk.getMediaInfoVideo();
	    		if (outVideoCodecInfo != null)
	    			videoCodec = outVideoCodecInfo.getCodecId();
	    	}
	
	    	// 1: video, 2: audio only with MP3, 3: audio only with AAC
	    	if (hasVideo)
	    		streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	    	else
	    	{
	    		if (audioCodec == 2)
	    			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
	    		else
	    			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
	    	}
	    	
	    	long startTimecode90 = audioStartTimecode * 90L;
	
	    	// Check and extract encryption information
	    	encryptor = null;
	    	String encUrl = null;
	    	byte[] encRepeaterBytes = null;
	    	DvrEncryptionInfoHolder encInfoHolder = null;
	    	// The video entry's encryption info wins when both entries carry it.
	    	if (hasVideo && videoChunkEntry instanceof DvrManifestChunkEntry)
	    		encInfoHolder = ((DvrManifestChunkEntry)videoChunkEntry).getEncryptions();
	    	else if (hasAudio && audioChunkEntry instanceof DvrManifestChunkEntry)
	    		encInfoHolder = ((DvrManifestChunkEntry)audioChunkEntry).getEncryptions();
	    	
	    	if (encInfoHolder!=null && !encInfoHolder.isEmpty())
	    	{
	    		IDvrEncryptionInfo info = encInfoHolder.getEncryption(1);
	    		if (info!=null && info instanceof CupertinoEncInfo)
	    		{
	    			encryptor = new CupertinoEncryptor();
	    			// The encryptor is initialised with the segment index alongside the encryption
	    			// info.
	    			encryptor.init((CupertinoEncInfo)info, index);
	    			
	    			encUrl = ((CupertinoEncInfo)info).getEncUrl();
	    			encRepeaterBytes = ((CupertinoEncInfo)info).getEncRepeaterBytes();
	    		}
	    	}
	    	
	    	// Create chunk object
	    	LiveStreamPacketizerCupertinoChunk cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(index);
	    	cupertinoChunk.setStartTimecode(audioStartTimecode);
	    	// Segments built here are marked not cacheable.
	    	cupertinoChunk.setCacheable(false);
	    	cupertinoChunk.setEncUrl(encUrl);
	    	cupertinoChunk.setEncRepeaterBytes(encRepeaterBytes);
	    	
	    	cupertinoChunk.setStreamMode(streamMode);
	    	cupertinoChunk.setDuration(audioStopTimecode-audioStartTimecode);
	    	
	    	// Add the codec configuration records
	    	if (hasAudio)
	    		cupertinoChunk.setCodecInfoAudio(outAudioCodecInfo);
	    	if (hasVideo)
	    		cupertinoChunk.setCodecInfoVideo(outVideoCodecInfo);
	    	
		    // The leading header becomes the first holder (type 18), so it precedes all media. It
		    // sits pending until the next enqueue call writes it, encrypted if needed.
		    byte[] buffer = getLeadingHeader(streamMode, videoCodec, audioCodec, audioStartTimecode);
		    if (buffer!=null)
		    {
		    	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, buffer, 0, buffer.length, audioStartTimecode, audioStartTimecode*90L);
		    	// Write it into the MediaSegment buffer
		    	enqueueTSHolder(cupertinoChunk, tsHolder, false);
		    }
	
	    	DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
	
	    	// Parse out the video packets from the chunks if present
	    	List<AMFPacket> videoPackets = null;
	    	if (hasVideo)
	    		videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk);
	
	    	// Parse out the audio packets from the chunks if present
	    	long timecodeOffset90 = 0;
	    	List<AMFPacket> audioPackets = null;
	    	if (hasAudio)
	    	{
	    		// Raw audio packets 
	    		audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk);
	    		
	    		// Use the 90kHz offset from the uuid header unless it is too large
	    		UUIDDvrHeaderData headerData = parser.extractHeaderInfo(audioChunk);
	    		// The offset is the 90 kHz start minus the millisecond start times 90. For
	    		// example, packetStart 1000 and packetStart90 90050 give 50. Anything beyond ±180
	    		// ticks (2 ms) is discarded as 0.
	    		if (headerData != null)
	    		{
	    			timecodeOffset90 = headerData.packetStart90 - (headerData.packetStart * 90L);
	    			if (Math.abs(timecodeOffset90) > 180)
	    				timecodeOffset90 = 0;
	    		}
	    	}
	    	
	    	if (hasAudio && audioPackets!=null)
		    {
	    		// Missing sample rate or frame size is derived from the first raw audio packet's
	    		// header via extractAudioInfoFromPacket.
	    		if (audioSampleRate==-1 || audioSamplesPerFrame==-1)
	    		{
	    			MediaCodecInfoAudio codecInfoAudio = extractAudioInfoFromPacket(audioCodec, audioPackets.get(0));
			    	if (codecInfoAudio != null)
			    	{
			    		audioSampleRate = codecInfoAudio.getAudioSampleFrequency();
			    		audioSamplesPerFrame = codecInfoAudio.getAudioSamplesPerFrame();
	    			}
	    		}
		    }
	    	
	    	// Creates a sorted list of packets based on timecode
	    	List<AMFPacket> sortedPackets = new ArrayList<AMFPacket>();
	    	
	    	// Extract packets from the chunk and add them to the sorted list of packets
	    	if (audioPackets!=null && !audioPackets.isEmpty())
	    	{
	    		// Drop the first packet for MP3 audio
	    		if (audioCodec==2)
	    			audioPackets.remove(0);
	    		sortedPackets.addAll(audioPackets);
	    	}
	    	if (videoPackets!=null && !videoPackets.isEmpty())
	    		sortedPackets.addAll(videoPackets);
	    	
	    	// Collections.sort is stable, so packets with equal timecodes keep their insertion
	    	// order, with audio ahead of video.
	    	Collections.sort(sortedPackets, new PacketTimeComparator());
	    	
	    	// Build the list of packetholder objects by wrapping each packet into an appropriate packetholder of the suitable sub-class
	    	CupertinoPacketHolder nextPacketHolder = null;
	    	long prevSampleCount = 0;
	    	int prevSampleRate = -1;
	    	
	    	int audioHolderCnt = 0;
	    	for (AMFPacket packet : sortedPackets)
			{
				int packetType = packet.getType();
	            CupertinoPacketHolder packetHolder = packetToHolder(packet);
	            
	            packet.setAbsTimecode(packetHolder.getTimecode());
	            // Audio packets are grouped only when both sample rate and frame size are
	            // positive; otherwise they match neither branch and are not written.
	            if (packetType==8 && audioSampleRate>0 && audioSamplesPerFrame>0)
	            {
	            	long timecode = packetHolder.getTimecode();
	            	long timecode90 = (timecode * 90L) + timecodeOffset90;
	            	// For AAC and MP3, timestamps are rebuilt from a running sample count whenever
	            	// the packet timecode agrees within 1 ms. For example, at 44100 Hz with 1024
	            	// samples per frame and a previous count of 0, the prediction is
	            	// round(1024000/44100)=23. A packet at 23 ms then gets
	            	// round(1024*90000/44100)=2090 instead of 2070.
	            	if (audioCodec==10 || audioCodec==2)
	            	{
	            		// Values are valid, so lets fix the timestamps
	            		if (prevSampleRate!=-1 && prevSampleRate==audioSampleRate)
	            		{
	            			long sampleCount = prevSampleCount+audioSamplesPerFrame;
	            			long timecodeTest = Math.round((1000D * sampleCount) / prevSampleRate);
	            			if (((int)Math.abs(timecodeTest - timecode)) <= 1)
	            			{
		            			timecode90 = Math.round((double)(sampleCount*90000L)/prevSampleRate);
		            			prevSampleCount = sampleCount;
	            			}
	            			else
	            			{
	            				// On a gap larger than 1 ms, the count is resynchronised from this
	            				// packet's 90 kHz time, and the packet keeps its unsmoothed
	            				// timestamp.
	            				prevSampleCount = Math.round((timecode90)*prevSampleRate/90000D);
	            			}
	            		}
	            		else
	            		{
	            			prevSampleRate = audioSampleRate;
	            			// The first audio packet seeds the count. For example, 1000 ms with
	            			// zero offset is 90000 ticks, which at 44100 Hz is 44100 samples.
	            			prevSampleCount = Math.round((timecode90)*prevSampleRate/90000D);
	            		}
	            	}
	            	packetHolder.setTimecode90(timecode90);
		            if (nextPacketHolder==null)
		            {
		            	// A new group takes its timecodes from its first packet and the
		            	// chunk-level audio codec info.
		            	nextPacketHolder = new CupertinoPacketHolder();
		            	nextPacketHolder.setType(8);
		    	    	nextPacketHolder.setCodecInfo(outAudioCodecInfo);	
		            	nextPacketHolder.setTimecode(timecode);
		            	nextPacketHolder.setTimecode90(timecode90);	
		            }
		            
		            nextPacketHolder.addHolder(packetHolder);
		            // A group is packaged as soon as it reaches numAudioToGroup holders. With the
		            // default of 3, every third audio packet triggers ingestion.
		            if (nextPacketHolder.getHolders().size() == numAudioToGroup)
		            {
		            	ingestPacketHolder(cupertinoChunk, nextPacketHolder, streamMode);
		            	nextPacketHolder = null;
		            	audioHolderCnt++;
		            }
	            }
	            else if (packetType==9)
	            {
	            	// Video packets are not grouped; each is ingested on its own with the chunk's
	            	// video codec info.
	            	packetHolder.setCodecInfo(outVideoCodecInfo);
	            	ingestPacketHolder(cupertinoChunk, packetHolder, streamMode);
	            }
			}
	    			    	
	    	// Write any remaining packets in the packetholder array directly to the output		
	    	if (nextPacketHolder != null)
	    	{
	        	ingestPacketHolder(cupertinoChunk, nextPacketHolder, streamMode);
	        	audioHolderCnt++;
	    	}
	    	
	    	// Overwrites the per-holder audio count kept by addHolderToChunk with the number of
	    	// audio groups. The flush below can still add one if the held-back holder is audio.
	    	cupertinoChunk.setAudioCount(audioHolderCnt);
	    	
	    	// Flush the held-back holder
	    	enqueueTSHolder(cupertinoChunk, null, true);
	    	
	    	if (super.debug)
	    		WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.substring(40-23, ""), logPrefix, cupertinoChunk.getCodecInfoAudio(), cupertinoChunk.getCodecInfoVideo(), cupertinoChunk.getAudioCount(), cupertinoChunk.getVideoCount(), cupertinoChunk.getBlockCount(), cupertinoChunk.getDataSize()));
	    	
	    	// Return the media segment
	    	return cupertinoChunk;
    	}
    	catch (Exception e)
    	{
    		// Any failure during conversion is logged and returns null instead of a partial chunk.
    		WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.substring(23*61, ""), logPrefix, streamManager != null ? streamManager.getContextStr() : null), e);
    		e.printStackTrace();
    	}
    	return null;
    }


    /**
     * Derives codec info from one packet's header bytes and returns null for other codecs or when
     * the header cannot be parsed.
     */
    public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecId, AMFPacket packet)
    {
       	int sourceSampleRate = 0;
       	int sourceSamplesPerFrame = 0;
       	int sourceChannels = 0;
       	MediaCodecInfoAudio codecInfoAudio = null;
		byte[] buffer = null;
		
    	if (codecId == 10)		// AAC
    	{
			AACFrame aacFrame = null;
			// AAC packets need at least 4 bytes. The codec config is decoded from offset 2, after
			// the FLV audio tag byte and the AAC packet type byte.
			if (packet.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			if (aacFrame != null)
			{
	    		// Everything after the two FLV bytes is stored as the codec configuration record.
	    		buffer = new byte[packet.getSize() - 2];
	    		System.arraycopy(packet.getData(), 2, buffer, 0, buffer.length);

				sourceSampleRate = aacFrame.getSampleRate();
				sourceChannels = aacFrame.getChannels();
				sourceSamplesPerFrame = aacFrame.getSampleCount();     				
				
				codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(10);
				codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				codecInfoAudio.setAudioSamplesPerFrame(sourceSamplesPerFrame);
				codecInfoAudio.setAudioSampleFrequency(sourceSampleRate);
				codecInfoAudio.setAudioChannels(sourceChannels);
				codecInfoAudio.setCodecConfig(buffer);
			}
    	}
    	else if (codecId == 2)		// MP3
    	{
    		// MP3 needs a flag byte plus a 4-byte frame header. Those 4 bytes are copied out and
    		// handed to the decoder's sync routine.
    		if (packet.getSize() >= 5)
        	{
        		buffer = new byte[4];
        		MP3HeaderData mp3HeaderData = new MP3HeaderData();
        		System.arraycopy(packet.getData(), 1, buffer, 0, 4);
        		int head = MP3BufferedDecoder.syncHeader((byte)0, buffer, mp3HeaderData);
        		// A zero result from syncHeader means no valid frame header was found, so the
        		// method returns null.
        		if (head != 0)
        		{
        			MP3BufferedDecoder.decodeHeader(head, 0, mp3HeaderData);
        			// mode: 0:stereo 1:joint stereo 2:dual channel 3:mono
        			int channels = 2;
        			// Only mode 3 (mono) gives one channel; every other mode keeps two.
        			switch (mp3HeaderData.h_mode)
        			{
        				case 0:
        					channels = 2;
        					break;
        				case 1:
        					channels = 2;
        					break;
        				case 2:
        					channels = 2;
        					break;
        				case 3:
        					channels = 1;
        					break;
        			}
        			
    				codecInfoAudio = new MediaCodecInfoAudio();
    				codecInfoAudio.setCodecId(2);
    				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
    				codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
    				codecInfoAudio.setAudioChannels(channels);
    				codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));						
        		}
        	}
    	}
    	return codecInfoAudio;
    }
    	
    public CupertinoPacketHolder packetToHolder(AMFPacket packet)
    {
		// Holder timecodes are the packet's absolute milliseconds, with the 90 kHz value derived
		// as milliseconds times 90.
		long packetTimecode = packet.getAbsTimecode();
		boolean isConfigPacket = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
    	int packetType = packet.getType();
    	int packetCodec = 0;
    	if (packetType == 8)
    		packetCodec = FLVUtils.getAudioCodec(packet);
    	else if (packetType == 9)
    		packetCodec = FLVUtils.getVideoCodec(packet);
    	
    	CupertinoPacketHolder nextPacketHolder = new CupertinoPacketHolder(packet, packetType, packetCodec, isConfigPacket, packetTimecode, packetTimecode*90L);    	
    	// The keyframe flag is set only for video holders.
    	if (packetType == 9)
    		nextPacketHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
    	return nextPacketHolder;
    }
      
	/**
	 * Returns the leading header
	 */
	private final byte[] getLeadingHeader(int streamMode, int videoCodec, int audioCodec, long startTimecode)
	{
		byte[] outbuf = null;
		
		// TS mode gets a stream header built from both codec ids. Audio-only modes get an ID3
		// header stamped with the 90 kHz start, and any other mode gets null, so no header is
		// enqueued.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			outbuf = packetizer.getTSHeader(videoCodec, audioCodec);			// video codec, audio codec
		}
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
		{
			outbuf = packetizer.getAudioID3TagHeader((long)(startTimecode*90L));
		}

		return outbuf;
	}
	
	/**
	 * Adds the specified ts holder to the output chunk. This ensures that encryption is applied while the ts data is accumulating.
	 * @param finalPacket  True if this current request is the final one
	 */
	private final void enqueueTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder newHolder, boolean finalPacket)
	{
		// A call without a holder mid-segment keeps the pending holder held back, so the last one is encrypted as final
		if (newHolder == null && !finalPacket)
			return;

		// If the pending holder (held-over) is populated, write it to the chunk before overwriting it
		if (pendingHolder != null)
		{
			// Encrypt if a context is present
			if (encryptor != null)
			{
				// The pending holder may point into a larger array, so its offset and length are
				// passed along rather than the whole block.
				byte[] data = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int length = pendingHolder.getLen();
				
				// finalPacket is true only on the closing flush, so only the last holder written
				// in a conversion is encrypted as the final block.
				byte[] outData = encryptor.encryptChunk(data, offset, length, finalPacket);		// last block on the final call
				// When encryptChunk returns null the holder keeps its original block, offset and
				// length.
				if (outData != null)
				{
					pendingHolder.setBlock(outData);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(outData.length);
				}
			}
			
			// Written before pendingHolder is replaced, so holders reach the chunk in the order
			// they were enqueued.
			addHolderToChunk(chunk, pendingHolder);
			pendingHolder = null;
		}
			
		// Hold back the current holder; it is written (and encrypted) on the next call
		pendingHolder = newHolder;
	}

	/**
	 * Extracts and stores a specified TS holder in the specified chunk
	 * @param chunk  Target chunk
	 * @param tsHolder  Holder to add
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder)
	{
		// With a null chunk nothing is recorded, but the caller still clears the pending holder.
		if (chunk == null)
			return;
		
		byte[] tsBuffer = tsHolder.getBlock();
		
		// Audio and video holders update their counters; header holders (type 18) are counted
		// nowhere, though their bytes are still added.
		switch (tsHolder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (tsHolder.isKey()) chunk.incVideoKeyCount();
				break;
			default:
				// Do nothing
				break;
		}
		
		chunk.addBlock(tsBuffer, tsHolder.getOffset(), tsHolder.getLen());
		// Data size grows by the holder's source data length, not by the block length just added.
		chunk.incDataSize(tsHolder.getDataLen());
	}
	
    /**
     * Sort class to list AMFPackets in chronological order.
     */
    private final class PacketTimeComparator implements Comparator<AMFPacket>
    {
		public int compare(AMFPacket o1, AMFPacket o2)
		{
			// The sign of the long difference is returned directly rather than cast to int, so
			// large timecode gaps cannot overflow into the wrong order.
			long diff = (o1.getAbsTimecode() - o2.getAbsTimecode());
			if (diff<0)
				return -1;
			
			if (diff>0)
				return 1;
			
			return 0;
		}
    }

}
