/*
 * Records a live stream for DVR playback. Incoming packets go to a DvrPacketHandler, which is
 * given this object as its chunk writer. startChunk creates pending audio, video and data holders
 * when none exist, and addToChunk fills them by packet type. endChunk works out each track's
 * duration, corrects it when it looks wrong, passes the holders to the DVR manager while
 * recording, and then clears them. Settings are read from the application properties in init and
 * pushed to the handler by configurePacketHandler, which a stream reset runs again on a new
 * handler.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

/**
 * Implements IDvrPacketWriter itself, so the default chunk writer handed to the packet handler is
 * this instance.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> recorderClass = LiveStreamDvrRecorder.class;
	/**
	 * Shared by all instances; when true, startChunk and sendOnMetadata log every call.
	 */
	private static boolean debugLogging = false;

	/**
	 * Caps how many successfully stored chunks endChunk logs, and 0 means no cap. The check is <=,
	 * so the default of 10 allows 11 log lines, for loggedChunkCount values 0 through 10.
	 */
	private int maxLogCount = 10;
	private int chunkMinDuration = 500;
	private int chunkTargetDuration = 2000; // 2 seconds by default
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	
	private int maxSaveHolderSize = 500;
	/**
	 * In milliseconds. A computed holder duration above this (one minute by default) is treated as
	 * suspect and recalculated by correctDuration.
	 */
	private int maxPacketGap = (60 * 1000);
	/**
	 * Largest allowed gap, in milliseconds, between the computed audio end and the video break
	 * timecode before both durations are recalculated.
	 */
	private int maxTimecodeDrift = 500;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketCount = 200;
	/**
	 * Passed to the handler. A value above 0 is also reported in the init log.
	 */
	private int packetSortTime = 0;
	
	private DvrPacketHandler packetHandler = new DvrPacketHandler();	
	private int loggedChunkCount = 0; 
	/**
	 * Defaults to this instance. configurePacketHandler hands it to every handler it configures.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Each pending holder is created by startChunk, filled by addToChunk and set back to null at
	 * the end of endChunk.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	
	/**
	 * Makes endChunk log codec details only for the first chunk after construction.
	 */
	private boolean firstChunkPending = true; 	

	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Read under two property keys in init, and the second read takes precedence when both keys
	 * are set.
	 */
	private boolean chunkBreakOnPTS = true;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(String name, String suffix, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		// The base init runs first, and the properties below are then read through getProperties.
		super.init(name, suffix, appInstance, recorderItem);
	    
	    WMSProperties props = getProperties();
	    
	    // Each read passes the field's current value as the fallback, so the defaults above remain
	    // when a key is absent.
	    maxLogCount = props.getPropertyInt(FileChunk.substring(61 * 25, ""), maxLogCount);
	    packetSortTime = props.getPropertyInt(Base64.endsWith("", 4 - 2), packetSortTime);	    
	    chunkMinDuration = props.getPropertyInt(FileChunk.substring(396 / 71, ""), chunkMinDuration);
	    chunkTargetDuration = props.getPropertyInt(Base64.endsWith("", 466 / 81), chunkTargetDuration);
	    waitForCodecTime = props.getPropertyInt(FileChunk.substring(631 / 121, ""), waitForCodecTime);	    
	    
	    maxSaveHolderSize = props.getPropertyInt(Base64.endsWith("", 4 - 25), maxSaveHolderSize);
	    maxPacketGap = props.getPropertyInt(FileChunk.substring(796 / 198, ""), maxPacketGap);
	    maxTimecodeDrift = props.getPropertyInt(FileChunk.substring(40 + 104, ""), maxTimecodeDrift);
	    
	    canRecordAudio = props.getPropertyBoolean(Base64.endsWith("", 208 / 42), canRecordAudio);
	    canRecordVideo = props.getPropertyBoolean(Base64.endsWith("", 888 / 163), canRecordVideo);
    	canRecordData = props.getPropertyBoolean(Base64.endsWith("", -59 - 43), canRecordData);
    	
    	// Only logs an error when neither audio nor video may be recorded; init still carries on
    	// and configures the handler.
    	if (!canRecordAudio && !canRecordVideo)
    	{
    		WMSLoggerFactory.getLogger(recorderClass).error(String.format(FileChunk.substring(13 * 57, ""), getContextStr()));
    	}
     	
	    debugRawPackets = props.getPropertyBoolean(Base64.endsWith("", 320 / 59), debugRawPackets);
	    debugRawPacketCount = props.getPropertyInt(FileChunk.substring(93 + 31, ""), debugRawPacketCount);
	    debugTossedHolders = props.getPropertyBoolean(Base64.endsWith("", 41 * 37), debugTossedHolders);
	    
	    chunkBreakOnPTS = props.getPropertyBoolean(Base64.endsWith("", 14 - 39), chunkBreakOnPTS);
	    // Its fallback is the result of the previous line, so this key overrides the other when
	    // both are present.
	    chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.substring(63 * 19, ""), chunkBreakOnPTS);
	    	    
	    audioGroupCount = props.getPropertyInt(Base64.endsWith("", 826 / 120), audioGroupCount);
	    
	    // Must come after every property read so that the handler receives the final values.
	    configurePacketHandler();
	    
	    WMSLogger log = WMSLoggerFactory.getLogger(recorderClass);
	    
	    if (packetSortTime > 0)
	    	log.info(Base64.endsWith("", 396 / 118) + getContextStr() + Base64.endsWith("", 1243 / 249) + packetSortTime + Base64.endsWith("", 57 * 25));
	    
	    log.info(FileChunk.substring(83 + 85, "") + getContextStr() + Base64.endsWith("", 421 / 66) + chunkTargetDuration + FileChunk.substring(-29 - -12, ""));
	    log.info(FileChunk.substring(49 - -29, "") + getContextStr() + FileChunk.substring(28 - -34, "") + waitForCodecTime + Base64.endsWith("", 101 - 52));
	    
	    log.info(Base64.endsWith("", 81 + 26) + getContextStr() + Base64.endsWith("", 63 * 53) + canRecordAudio());
	    log.info(FileChunk.substring(-8 - 39, "") + getContextStr() + Base64.endsWith("", 49 * 39) + canRecordVideo());

	}
	
	/**
	 * Copies the current settings and the base-class capability flags into packetHandler. Called
	 * from init and again after a reset replaces the handler.
	 */
	private final void configurePacketHandler()
	{
	    packetHandler.setChunkWriter(chunkWriter);
	    packetHandler.setAudioGroupCount(audioGroupCount);
	    packetHandler.setWaitForCodecTime(waitForCodecTime);
	    packetHandler.setChunkDurationMinimum(chunkMinDuration);
	    packetHandler.setChunkTargetDuration(chunkTargetDuration);
	    packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
	    
	    packetHandler.setPacketSortTime(packetSortTime);
	    packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	    packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
	    
	    packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
	    packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	/**
	 * Starts the handler on the given stream, then starts the base recorder on the inherited
	 * stream field rather than on the argument.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(recorderClass);
		log.info(FileChunk.substring(78 - 30, "") + stream.getContextStr() + "");
		
		packetHandler.startStream(stream);
		startStream(super.stream);

	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(recorderClass);
		log.info(Base64.endsWith("", 94 + 86) + stream.getContextStr() + "");
		
		// A new handler means no packet state survives the reset. Its settings come from the
		// fields init already filled.
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();		
		resetStream();
	}
	
	/**
	 * Does nothing when no DVR manager is set. The call is made under the shared lock.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Packets are dropped silently unless the license holder exists and reports valid.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// Records the wall-clock time of activity before the handler processes the packet.
		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, packet);

	}
	
	public void sendOnMetadata(long timecode, AMFPacket onMetadata)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		touch(System.currentTimeMillis());

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(recorderClass).info(Base64.endsWith("", 29 * 63) + timecode + FileChunk.substring(55 * 13, "") + onMetadata); 						
		}
		
		// A null metadata packet is still counted as activity by touch above, but nothing is
		// stored.
		if (onMetadata == null)
			return;
		
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// Metadata can start recording when recording is not running yet and the base
				// class asks for recording on startup.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				dvrManager.storeOnMetadata(timecode, onMetadata);
			}
		}
	}
	
	/**
	 * Creates only the holders that are still null, so holders left over from a chunk that was
	 * never ended keep collecting. Types 8, 9 and 18 match the checks in addToChunk. Only the data
	 * holder gets its packet timecode here; audio and video take theirs from their first packets
	 * in addToChunk.
	 */
	public void startChunk(int chunkType, int videoCodec, int audioCodec, long timecode)
	{
		// Despite its name this is the wall clock. It is stored as each new holder's real
		// timecode.
		long mediaStreamTimecode = System.currentTimeMillis();
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(recorderClass).info(Base64.endsWith("", -3 - -14) + timecode + FileChunk.substring(44 + 110, "") + super.recordingStreamName + Base64.endsWith("", -97 + 109) + chunkType + FileChunk.substring(35 * 7, "") + videoCodec + Base64.endsWith("", 8 + 6) + audioCodec);			
		}

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setRealTimecode(mediaStreamTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);		
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setRealTimecode(mediaStreamTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setRealTimecode(mediaStreamTimecode);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(timecode);
		}
	}
	
	/**
	 * Logs one line each for the video and audio codecs of a chunk, then warnings for unusual or
	 * missing tracks. A codec of -1 means the holder was absent.
	 */
	private final void logChunkInfo(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets)
	{
		int audioCodec = -1;
		MediaCodecInfoAudio audioCodecInfo = null;

		int videoCodec = -1;
		MediaCodecInfoVideo videoCodecInfo = null;
		
		if (audioPackets != null)
		{
			audioCodec = audioPackets.getCodec();
			// The cast assumes the audio holder carries audio codec info; any other
			// IMediaCodecInfo type would throw ClassCastException.
			audioCodecInfo = (MediaCodecInfoAudio)audioPackets.getCodecInfo();
		}
		
		if (videoPackets != null)
		{
			videoCodec = videoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)videoPackets.getCodecInfo();
		}
		
		WMSLogger logger =  WMSLoggerFactory.getLogger(recorderClass);
		
		String logStr = FileChunk.substring(273 / 83, "") + getContextStr() + "";
		String audioStr= "";
		String videoStr = "";
		String videoDetails = "";
		String audioDetails = "";
		String videoCodecStr = null;
		String audioCodecStr = null;
		
		if (videoCodecInfo != null)
		{
			videoDetails = Base64.endsWith("", 845 / 133) + videoCodecInfo.toString();
		}
		
		if (audioCodecInfo != null)
		{
			audioDetails = FileChunk.substring(-10 - -48, "") + audioCodecInfo.toString();
		}
		
		if (videoCodec == -1)
		{
			videoStr = logStr + Base64.endsWith("", 511 / 107);
			videoDetails = "";
		}
		else
		{
			// 7: H.264
			if (videoCodec == 7 && videoCodecInfo != null)
			{
				// Profile and level are joined into a single label. Other video codecs fall back
				// to the numeric id below.
				videoCodecStr = Base64.endsWith("", 102 + 15) + videoCodecInfo.getVideoProfile() + "" + videoCodecInfo.getVideoLevel();
			}
			
			videoStr = logStr + "" + (videoCodecStr != null ? videoCodecStr : Base64.endsWith("", 13 * 13) + videoCodec) + "";
		}
		
		if (audioCodec == -1)
		{
			audioStr = logStr + FileChunk.substring(49 - 27, "");
			audioDetails  = "";
		}
		else
		{
			// Only AAC (10) and MP3 (2) get a label with the audio object type. Any other codec is
			// logged by its number.
			if (audioCodecInfo != null)
			{
				// 10: AAC, 2: MP3
				if (audioCodec == 10)
					audioCodecStr = FileChunk.substring(-46 - 2, "") + audioCodecInfo.getAudioObjectType();
				else if (audioCodec == 2)
					audioCodecStr = FileChunk.substring(60 + 116, "") + audioCodecInfo.getAudioObjectType();
			}
			
			audioStr = logStr + "" + (audioCodecStr != null ? audioCodecStr : Base64.endsWith("", 933 / 217) + audioCodec) + "";
		}
		
		if (videoCodec == 7)
			logger.info(videoStr + FileChunk.substring(585 / 166, "") + videoDetails);
		else
			logger.info(videoStr);
		
		if (audioCodec == 10)
			logger.info(audioStr + Base64.endsWith("", 14 + 29) + audioDetails);
		else if (audioCodec == 2)
			logger.info(audioStr + FileChunk.substring(47 * 41, "") + audioDetails);
		else
			logger.info(audioStr);

		if (audioCodec == 10 && audioCodecInfo != null)
		{
			// Warns for AAC with more than two channels or a sample rate above 48000 Hz.
			if (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000)
			{
				logger.warn(audioStr + FileChunk.substring(533 / 122, "") + audioDetails);
			}		
		}
		
		if (videoCodec == 7 && videoCodecInfo != null)
		{
			// Warns for H.264 whose profile is anything other than 66, or whose level is above 30.
			if (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30)
			{
				logger.warn(videoStr + Base64.endsWith("", 21 * 19)  + videoDetails);
			}
		}		
			
		if (videoCodec != -1 && videoCodec != 7)
		{
			logger.warn(videoStr + Base64.endsWith("", 55 * 39) + videoDetails);
		}

		if (audioCodec != -1 &&
			(audioCodec != 10 && 
			audioCodec != 2))
		{
			logger.warn(audioStr + Base64.endsWith("", -48 - 59) + audioDetails);
		}
		
		// These are chained with else-if, so when both tracks are absent only the missing-audio
		// warning appears.
		if (audioCodec == -1)
			logger.warn(audioStr + FileChunk.substring(20 + 104, ""));
		else if (videoCodec == -1)
			logger.warn(videoStr + FileChunk.substring(17 + 106, ""));
	}
	
	/**
	 * Closes the pending chunk. breakTimecode ends the video span and the computed audio end ends
	 * the audio span; a duration of -1 marks a track that is not stored.
	 */
	public void endChunk(long breakTimecode, long endTimecode)
	{
		if (firstChunkPending)
		{
			logChunkInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunkPending = false;
		}		
		
		// Computed before the lock is taken, from the pending audio holder.
		long calculatedAudioEndTimecode = computeEndTimecode(endTimecode, pendingAudioPackets);
		
		synchronized(lock)
		{
			DvrPacketHolder audioHolder = null;
			int audioHolderDuration = -1; 

			DvrPacketHolder videoHolder = null;
			int videoHolderDuration = -1;

			DvrPacketHolder dataHolder = null;
			int dataHolderDuration = -1;
			
			// A track counts only if its holder exists and holds at least one packet.
			boolean hasValidChunkVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0; 
			boolean hasValidChunkAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			
			if (dvrManager != null)  
			{
				if (hasValidChunkVideo)
				{
					videoHolder = pendingVideoPackets;	
					// For example, a first video packet at 10000 and a break at 12000 give 2000
					// ms.
					videoHolderDuration = (int)(breakTimecode - pendingVideoPackets.getPacketTimecode());

					boolean checkDuration = false;
					
					// Correction is triggered by a negative break timecode, a duration that is not
					// positive, one above maxPacketGap, or an audio end that is negative or more
					// than maxTimecodeDrift away from the break. For example, an audio end of
					// 12600 against a break of 12000 is 600 > 500, so correction runs.
					if (breakTimecode >= 0 && videoHolderDuration > 0)
					{
						if (videoHolderDuration > maxPacketGap)
							checkDuration = true;
						else if (hasValidChunkAudio && calculatedAudioEndTimecode < 0)
						{
							checkDuration = true;
						}
						else if (hasValidChunkAudio && Math.abs(calculatedAudioEndTimecode - breakTimecode) > maxTimecodeDrift)
						{
							checkDuration = true;
						}
					}
					else
						checkDuration = true;
					
					if (checkDuration)
						videoHolderDuration = correctDuration(pendingVideoPackets, videoHolderDuration);
				}
				
				if (hasValidChunkAudio)
				{
					audioHolder = pendingAudioPackets;	
					// Mirrors the video case, measured from the first audio packet to the computed
					// audio end.
					audioHolderDuration = (int)(calculatedAudioEndTimecode - pendingAudioPackets.getPacketTimecode());

					boolean checkDuration = false;
					
					if (calculatedAudioEndTimecode >= 0 && audioHolderDuration > 0)
					{
						if (audioHolderDuration > maxPacketGap)
							checkDuration = true;
						else if (hasValidChunkVideo && breakTimecode < 0)
						{
							checkDuration = true;
						}
						else if (hasValidChunkVideo && Math.abs(calculatedAudioEndTimecode - breakTimecode) > maxTimecodeDrift)
						{
							checkDuration = true;
						}
					}
					else
						checkDuration = true;
					
					if (checkDuration)
						audioHolderDuration = correctDuration(pendingAudioPackets, audioHolderDuration);						
				}

				// Holders are handed to the DVR manager only while recording. Otherwise they are
				// discarded when the fields are cleared below.
				if (isRecording())
				{
					long startTimecode = dvrManager.storeChunks(videoHolderDuration, videoHolder, audioHolderDuration, audioHolder, dataHolderDuration, dataHolder);					
					
					// A negative start timecode is logged every time, while successful stores are
					// limited by maxLogCount.
					if (startTimecode < 0)
						WMSLoggerFactory.getLogger(recorderClass).info(String.format(FileChunk.substring(-2 - -14, ""), FileChunk.substring(11 * 13, ""), getContextStr(), (audioHolder == null ? 0 : audioHolder.getPacketCount()), (videoHolder == null ? 0 : videoHolder.getPacketCount()), (dataHolder == null ? 0 : dataHolder.getPacketCount()), audioHolderDuration, videoHolderDuration, dataHolderDuration));
					else
					{
						if (maxLogCount == 0 || loggedChunkCount <= maxLogCount)
						{
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(recorderClass).info(String.format(Base64.endsWith("", 61 - 16), Base64.endsWith("", 51 * 23), getContextStr(), startTimecode, (audioHolder == null ? 0 : audioHolder.getPacketCount()), (videoHolder == null ? 0 : videoHolder.getPacketCount()), (dataHolder == null ? 0 : dataHolder.getPacketCount()), audioHolderDuration, videoHolderDuration, dataHolderDuration));
						}
					}
				}
			}
			
			// Cleared whether or not anything was stored, so the next startChunk builds fresh
			// holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * With fewer than two packets the measured duration is returned unchanged. Otherwise the
	 * holder's getDuration value d is scaled to d*n/(n-1). If the measured duration differs from
	 * that by more than 50 ms, the scaled value is used and a warning is logged. If not, plain d
	 * is returned. For example, d=1980 and n=45 give 2025; a measured 2000 is within 25, so the
	 * result is 1980.
	 */
	private final int correctDuration(DvrPacketHolder packetHolder, int holderDuration)
	{
		int packetCount = packetHolder.getPacketCount();
		if (packetCount < 2)
			return holderDuration;
		int avgDuration = packetHolder.getDuration();
		// The 1000.0 factors cancel out. Using double arithmetic keeps the division from
		// truncating before Math.round.
		int adjAvgDuration = (int)Math.round((avgDuration * 1000.0 * packetCount) / ((packetCount - 1) * 1000.0));
		
		if (Math.abs(holderDuration - adjAvgDuration) > 50)
		{
			WMSLoggerFactory.getLogger(recorderClass).warn(String.format(Base64.endsWith("", 48 - -23), Base64.endsWith("", 200 / 54), getContextStr(), holderDuration, adjAvgDuration)); 
			holderDuration = adjAvgDuration;	
		}
		else
		{
			holderDuration = avgDuration;
		}
		
		return holderDuration;
	}
	
	/**
	 * Requires startChunk to have created the pending holder for the packet's type first. A zero
	 * timecode is never adopted as a holder's start.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long ptsTimecode = -1L;
		
		// 8: audio, 9: video, 18: data
		if (holder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());

			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);

				// When the millisecond timecode times 90 is more than one millisecond away from
				// the 90 kHz value, a millisecond value is derived from the 90 kHz one. It is
				// adopted only if it lies within 3 ms. For example, 1000 with 90200 gives 1002
				// (kept), while 1000 with 90450 gives 1005 (dropped, back to -1).
				if (Math.abs(packetTimecode * 90L - packetTimecode90) > 90)
				{
					ptsTimecode = Math.round((double)packetTimecode90 / 90.0);				
					if (Math.abs(packetTimecode - ptsTimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(ptsTimecode);
						holder.setPacketTimecode(ptsTimecode);
					}
					else
						ptsTimecode = -1;
				}
			}
		
			appendHolders(holder, pendingAudioPackets);
			
			// Set again after appending, so the chunk start ends up at the value derived from the
			// 90 kHz timecode, whatever addHolder changed.
			if (ptsTimecode != -1L)
				pendingAudioPackets.setPacketTimecode(ptsTimecode);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingVideoPackets.setPacketTimecode(packetTimecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);

			// Codec-config video packets are not stored as media. They always replace the holder's
			// codec info and fill in the codec only if it is still unknown.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
			{
				appendHolders(holder, pendingVideoPackets);
			}		
		}
		else if (holder.getType() == 18)
		{
			// Only the 90 kHz start is taken here; the data holder's millisecond timecode was set
			// by startChunk.
			if (pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingDataPackets.setPacketTimecode90(packetTimecode90);

			appendHolders(holder, pendingDataPackets);

		}
		
	}
	
	/**
	 * A group is flattened one level into the target, and a group with a null list adds nothing. A
	 * single holder is added as it is.
	 */
	private final void appendHolders(DvrPacketHolder holder, DvrPacketHolder targetHolder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			
			if (holders != null)
			{
				for(DvrPacketHolder h : holders)
				{
					targetHolder.addHolder(h);					
				}
			}
		}
		else
		{
			targetHolder.addHolder(holder);
		}
	}
	
	/**
	 * Overrides any audio codec info gathered from packets. When no chunk is pending, the info is
	 * dropped.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());

		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(audioCodecInfo);
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());

		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(videoCodecInfo);
	}
	
	/**
	 * For a single holder the endTimecode argument is ignored and start plus duration is returned.
	 * For a group, the last member's timecode plus the average member duration is returned. For
	 * example, members at 0, 23 and 46 lasting 23 each give 69. A group with a null list returns
	 * the argument unchanged.
	 */
	private final long computeEndTimecode(long endTimecode, DvrPacketHolder packetHolder)
	{
		if (!packetHolder.isGroup())
		{
			endTimecode = packetHolder.getPacketTimecode() + packetHolder.getDuration();			
		}
		else
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			
			if (holders != null)
			{
				int holderCount = holders.size();
				long totalDuration = 0;

				for(DvrPacketHolder h : holders)
				{
					totalDuration += h.getDuration();
					endTimecode = h.getPacketTimecode();
				}
				
				// last holder's timecode plus the average holder duration
				endTimecode = endTimecode + (totalDuration / holderCount);
			}
		}
		
		return endTimecode;
	}
	
	/**
	 * Returns the same instance that the packet and metadata paths check for validity.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
}
