/*
 * Turns a live stream's packets into Smooth Streaming audio and video fragments, keeps them in two
 * time-indexed fragment stores, and rebuilds the client manifest text after each change. Packets
 * are passed, with the current time, to a packet handler that holds a reference to this object.
 * The per-track methods work as a sequence: start, add media packets, end, then set header. The
 * header step removes the pending fragment, commits it to its store, trims old fragments and
 * regenerates the manifest. Every step also appends a holder to an audio or video repeater list,
 * numbered by one shared counter under reapeaterItemsLock, while manifest strings are published
 * under ismcXMLLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	public static final int MILLISTOSILVERLIGHT = 10000; // 100-nanosecond units per millisecond

	/**
	 * Committed fragment stores keyed by start timecode; within this class 9 tags video and 8 tags
	 * audio, the same codes used on repeater holders.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments that have been started but not yet committed, keyed by start time. A second start
	 * with the same time replaces the earlier entry, but the fragment id counter still advances.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	// ismc xml downloaded by the client
	protected String xmlISMC = FileChunk.substring(45 - 24, "");
	/**
	 * Pieces of the last built manifest, kept separately so callers can assemble their own
	 * variant. They are written only inside updateISMCXML while holding ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards every published manifest field; the getters and the data tracks synchronize on the
	 * same object, so a reader never sees a half-updated set.
	 */
	protected Object ismcXMLLock = new Object();
	
	/**
	 * Replaced by a fresh instance on stream reset, so any per-stream parsing state starts over.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	// properties
	protected int readAheadSize = 2;
	/**
	 * Defaults below apply until init reads the matching properties; durations are in milliseconds
	 * and are multiplied by MILLISTOSILVERLIGHT where compared with timecodes.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;

	/**
	 * Audio fragment durations in milliseconds, read in init.
	 */
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	
	/**
	 * Per-track fragment ids, starting at 0 and incremented on each start call; also used to limit
	 * logging to the first fragments.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	
	/**
	 * 0 means every committed fragment is logged; otherwise only fragments whose id is at most
	 * this value are logged.
	 */
	protected int maxChunkLogCount = 10;
	
	protected int packetSortTime = 0;

	
	// repeater vars
	protected Object reapeaterItemsLock = new Object();
	/**
	 * One counter shared by both repeater lists, so sequence numbers order audio and video events
	 * together.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	/**
	 * Data tracks share the manifest lock, so their changes and manifest publishing exclude each
	 * other.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	/**
	 * Null means no protection section in the manifest and no encryptors; set only through
	 * setPlayReadKeyInfo.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
 	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
 	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
 	
 	protected String contextStr = "";

	/**
	 * Exposes ismcXMLLock so callers can read several manifest parts as one consistent set.
	 */
	public Object getManifestLock() {
		return ismcXMLLock;
	}
	
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		
		// Both repeater lists share reapeaterItemsLock, the same lock that guards repeaterSeq, so
		// an add and its sequence bump happen atomically.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}	

	@Override
	public void init(String name, String recordingName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizer)
	{
		super.init(name, recordingName, appInstance, packetizer);
		
		// Prefix used in log lines and handed to both fragment stores.
		contextStr = appInstance.getContextStr()+""+name;
		
		WMSProperties props = this.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();

		// load properties
		readAheadSize = props.getPropertyInt(FileChunk.substring(-64 - -21, ""), readAheadSize); 
		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.substring(7 + 15, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.endsWith("", 666 / 113), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.endsWith("", 228 / 59), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.endsWith("", 29 + 3), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.endsWith("", 49 + 119), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.substring(-36 - 20, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.substring(18 - 56, ""), smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.endsWith("", 56 - -22), smoothPlayReadyH264ClearSize); 
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.endsWith("", 1141 / 193), smoothFragmentTargetAudioDuration); 
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.substring(9 * 45, ""), smoothFragmentMaximumAudioDuration); 
		
		// Read twice with the first result as the default for the second, so the second property
		// wins when both are set.
		maxChunkLogCount = props.getPropertyInt(Base64.endsWith("", 25 - 38), maxChunkLogCount); 
		maxChunkLogCount = props.getPropertyInt(FileChunk.substring(13 + 54, ""), maxChunkLogCount); 
		

		// Same two-step read as maxChunkLogCount: the second property overrides the first.
		packetSortTime = props.getPropertyInt(Base64.endsWith("", 41 + 6), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.endsWith("", 24 + 8), packetSortTime);


		// The fragment stores get their settings only here, so they must be set after the
		// properties above are loaded.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.substring(85 + 39, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.substring(15 * 47, ""), smoothStreamingMediaMinorVersion);
		// Application-instance properties are read last, so they override the packetizer's own
		// values for the manifest version.
		smoothStreamingMediaMajorVersion =	appInstanceProperties.getPropertyInt(Base64.endsWith("", 60 - -32), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion =	appInstanceProperties.getPropertyInt(Base64.endsWith("", 19 * 11), smoothStreamingMediaMinorVersion);

		// An empty key info is created when none is found, so the mod hook can fill it in; if the
		// result is still incomplete it is dropped and the stream is left unprotected.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, name);
		if (keyInfo == null)
		 	keyInfo = new PlayReadyKeyInfo();
		 appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, name, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;
		if (keyInfo != null)
		{
			this.setPlayReadKeyInfo(keyInfo);
		}
		 
		// Runs last so the handler sees the loaded properties and key info.
		packetHandler.init(this);
	}

	
	/**
	 * Swaps the key info and both encryptors under reapeaterItemsLock so repeater work never sees
	 * a key without its encryptors. Audio and video each get their own encryptor built from the
	 * same key info, so their state stays separate; passing null clears both.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
				
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
			
			
		}
		// Logged outside the lock, and only when a key was set.
		if (keyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 156 / 35)+contextStr+FileChunk.substring(2 - -38, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+FileChunk.substring(162 / 49, "")+keyInfo.getKeyIdAsString());
		}
		
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * A new handler is created before the stores are cleared, so packets arriving afterwards start
	 * with fresh handler state. Each clear call also pushes a reset holder to its repeater list.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(-1 - -30, "")+stream.getContextStr()+"");
		
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		
		clearFragmentAudio();

		clearFragmentVideo();
		
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket) 
	{
		// One timestamp feeds both the activity touch and the handler, so both see the same time.
		long outTime = System.currentTimeMillis();

		touch(outTime);
		
		packetHandler.handlePacket(outTime, stream, amfPacket);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long startSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, startSeq);
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Returns the shared counter, which grows by one for every holder added to either list; -1 is
	 * only the initial value before the lock is taken.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1L;
		synchronized(reapeaterItemsLock)
		{
			lastSeq = repeaterSeq;
		}
		return lastSeq;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long startSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, startSeq);
	}


	/**
	 * Adds the holder and bumps repeaterSeq under one lock. Trimming is requested only by
	 * end-of-fragment calls, and it keeps at least smoothRepeaterMinFragmentCount entries and
	 * about smoothRepeaterTargetDuration, relative to the latest common start timecode.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trim)
			{
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestCommonStartTimecode());
			}
		}
	}

	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trim)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestCommonStartTimecode());
			}
		}
	}

	/**
	 * Builds the stored fragment with the stop time equal to start plus duration, so the duration
	 * set by the end call must already be in place. The header bytes come first, then each frame's
	 * pieces in arrival order. The fragment is added under its start timecode, old fragments are
	 * trimmed, and the whole manifest is rebuilt, so each commit costs one full manifest build.
	 */
	private final void commitPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long latestCommonStartTimecode)
	{
		SmoothStreamingFragment f = new SmoothStreamingFragment();
		f.setStartTimecode(pendingFragment.startTime);
		f.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		f.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		f.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		f.setDuration(pendingFragment.duration);
		
		RTPPacketFragmentList fList = f.getFragmentList();
		fList.addPacketFragment(fragmentHeader.getHeaderData());

		for (SmoothStreamingMediaPacket frame : pendingFragment.frames)
		{
			fList.addPacketFragments(frame.getFragmentList());
		}

		fragments.addFragment(f.getStartTimecode(), f);
		
		fragments.trim(latestCommonStartTimecode);
		
		updateISMCXML();
	}
	
	/**
	 * Drops pending and committed audio, rebuilds the manifest, then records a type-5 holder so
	 * repeater readers see the reset in sequence order. The holder does not trim the list.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		
		addAudioRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Opens a pending fragment and records a type-1 holder with the new id. The start time is the
	 * key that later add, end and header calls must pass again exactly.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		
		pendingAudioFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		
		addAudioRepeaterHolder(repeaterHolder, false);
	}
	
	/**
	 * A null packet is ignored silently. A start time with no pending fragment, such as after a
	 * header has already committed it, only logs a warning.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);

				addAudioRepeaterHolder(repeaterHolder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(28 + 66, "")+this.getContextStr()+FileChunk.substring(25 + 91, "")+startTime);
			}
		}
	}

	
	/**
	 * Zero or negative start timecodes count as absent. Example: audio 5000 and video 4000 gives
	 * 4000; audio 5000 with an empty video store gives 5000; both absent gives -1.
	 */
	private final long getLatestCommonStartTimecode()
	{
		long startTimeAudio = this.audioFragments.getLastStartTimecode();
		long startTimeVideo = this.videoFragments.getLastStartTimecode();
		
		if (startTimeAudio > 0 && startTimeVideo > 0)
			return Math.min(startTimeAudio, startTimeVideo);

		if (startTimeAudio > 0)
			return startTimeAudio;

		if (startTimeVideo > 0)
			return startTimeVideo;
		
		return  -1;
	}

	/**
	 * Removes the pending entry, so later end or add calls with this start time only warn. The
	 * common start timecode is computed before this fragment is added to its store.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			commitPendingFragment(audioFragments, pendingFragment, fragmentHeader, getLatestCommonStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);
			
			addAudioRepeaterHolder(repeaterHolder, false);

			// pendingFragment.duration is in 100-nanosecond units, so dividing by 10000 logs
			// milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(1 - -13, "")+this.getContextStr()+Base64.endsWith("", 94 + 68)+pendingFragment.fragmentId+FileChunk.substring(32 + 111, "")+pendingFragment.frames.size()+Base64.endsWith("", 41 * 29)+(pendingFragment.duration/10000));
			}
		}
	}

	/**
	 * Sums the gaps between frame timecodes plus the gap from the last frame to stopTime. A
	 * negative gap reuses the last non-negative gap. Example: frames 0, 400, 300 and stop 700 give
	 * 400 + 400 (reused) + 400 = 1200. With no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTime)
	{
		long ts = -1L;
		long tsDiff = 0L;
		long duration = 0L;
		
		for (SmoothStreamingMediaPacket frame : pendingFragment.frames)
		{
			long time = frame.getTimecode();

			if (ts >= 0)
			{
				long sampleDuration = time - ts;
				// negative step: reuse the previous sample duration
				if (sampleDuration < 0)
					sampleDuration = tsDiff; 
				else
					tsDiff = sampleDuration;
					
				duration += sampleDuration;
			}
			ts = time;
		}
		
		if (ts >= 0)
		{
			long sampleDuration = stopTime - ts;
			// negative step: reuse the previous sample duration
			if (sampleDuration < 0)
				sampleDuration = tsDiff; 
			
			duration += sampleDuration;
		}
		
		return duration;
	}
	
	
	/**
	 * Uses get rather than remove, so the fragment stays pending until its header arrives. A
	 * negative stop minus start, for example after timecodes wrap or jump back, falls back to
	 * summing frame gaps. This is the only holder added with trimming enabled.
	 */
	public void endFragmentAudio(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTime - startTime;
			
	      if (pendingFragment.duration < 0)
	      {
	      	pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
	      }
			

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(stopTime);
			
			addAudioRepeaterHolder(repeaterHolder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith("", 667 / 218)+this.getContextStr()+FileChunk.substring(804 / 235, "")+startTime);
		}
	}

	
	/**
	 * Video counterpart of clearFragmentAudio: it clears both maps, rebuilds the manifest, and
	 * pushes a type-5 holder without trimming.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		
		addVideoRepeaterHolder(repeaterHolder, false);
	}
	
	/**
	 * Same as startFragmentAudio but with the video id counter and type 9.
	 */
	public void startFragmentVideo(long startTime)
	{
 		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
 		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		
 		pendingVideoFragments.put(new Long(startTime), pendingFragment);

 		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
 		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		
		addVideoRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Same lookup rules as the audio version: a null packet is ignored and an unknown start time
	 * only logs a warning.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
		
				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);
		
				addVideoRepeaterHolder(repeaterHolder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith("", 1254 / 209)+this.getContextStr()+Base64.endsWith("", -55 - 22)+startTime);
			}
		}
	}

	/**
	 * Commits and removes the pending video fragment, then records a type-3 holder carrying the
	 * header and media info.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			commitPendingFragment(videoFragments, pendingFragment, fragmentHeader, getLatestCommonStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);
			
			addVideoRepeaterHolder(repeaterHolder, false);

			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", 1444 / 225)+this.getContextStr()+Base64.endsWith("", 127 - 16)+pendingFragment.fragmentId+Base64.endsWith("", 17 * 11)+pendingFragment.frames.size()+Base64.endsWith("", -21 - 31)+(pendingFragment.duration/10000));
			}
		}
	}



	/**
	 * Same duration rules as endFragmentAudio; the fragment stays pending until
	 * setFragmentVideoHeader commits it.
	 */
	public void endFragmentVideo(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTime - startTime;
			
	      if (pendingFragment.duration < 0)
	      {
	      	pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
	      }
			

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(stopTime);
			
			addVideoRepeaterHolder(repeaterHolder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith("", -63 - -15)+this.getContextStr()+Base64.endsWith("", 110 - 24)+startTime);
		}
	}

	/**
	 * Computes a time window for the sample lists, builds each manifest section into local
	 * buffers, and only then publishes everything under ismcXMLLock. If both stores are empty, or
	 * an exception is thrown, the previously published strings stay as they were.
	 */
	public void updateISMCXML()
	{
		try
		{
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			StringBuffer data = new StringBuffer();
			StringBuffer protection = new StringBuffer();
			
			int vCount = videoFragments.size();
			int aCount = audioFragments.size();
			int dCount = dataTracks.getDataTrackCount();
			
			if (vCount <= 0 && aCount <= 0)
			{
				return;
			}
			
			// The third element of each array raises the desired window length below, so the
			// window is never shorter than that value.
			long[] lengthInfoAudio = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
			long[] lengthInfoVideo = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
			
			// Milliseconds to 100-nanosecond units, for example 24000 ms gives 240,000,000.
			long desiredLengthTime = smoothManifestTargetDuration * (long)MILLISTOSILVERLIGHT;
			
			if (lengthInfoAudio != null)
			{
				desiredLengthTime = Math.max(desiredLengthTime, lengthInfoAudio[2]);
			}
			if (lengthInfoVideo != null)
			{
				desiredLengthTime = Math.max(desiredLengthTime, lengthInfoVideo[2]);
			}
	
			long startTime = -1;
			long stopTime = -1;
			
			// The window normally ends at the common stop of both tracks. Example: desired
			// 240,000,000, audio 0 to 300,000,000 and video 10,000,000 to 290,000,000 overlap
			// 10,000,000 to 290,000,000 (280,000,000 long), so the window is 50,000,000 to
			// 290,000,000.
			if (lengthInfoAudio != null && lengthInfoVideo != null)
			{
				long startTimeInt = Math.max(lengthInfoAudio[0], lengthInfoVideo[0]);
				long stopTimeInt = Math.min(lengthInfoAudio[1], lengthInfoVideo[1]);
				long lengthTimeInt = stopTimeInt - startTimeInt;
				
				if (lengthTimeInt >= desiredLengthTime)
				{
					stopTime = stopTimeInt;
					startTime = stopTime - desiredLengthTime;
					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + desiredLengthTime;
					}
				}
				else if (lengthTimeInt > 0)
				{
					startTime = startTimeInt;
					stopTime = startTime + desiredLengthTime;
					
					if (stopTime > Math.max(lengthInfoAudio[1], lengthInfoVideo[1]))
					{
						stopTime = Math.max(lengthInfoAudio[1], lengthInfoVideo[1]);
						startTime = stopTime - desiredLengthTime;
						if (startTime < 0)
						{
							startTime = 0;
							stopTime = startTime + desiredLengthTime;
						}
					}
				}
				else
				{
					stopTime = Math.max(lengthInfoAudio[1], lengthInfoVideo[1]);
					startTime = stopTime - desiredLengthTime;
					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + desiredLengthTime;
					}
				}
			}
			else if (lengthInfoAudio != null)
			{
				stopTime = lengthInfoAudio[1];
				startTime = stopTime - desiredLengthTime;
				if (startTime < 0)
				{
					startTime = 0;
					stopTime = startTime + desiredLengthTime;
				}
			}
			else if (lengthInfoVideo != null)
			{
				stopTime = lengthInfoVideo[1];
				startTime = stopTime - desiredLengthTime;
				if (startTime < 0)
				{
					startTime = 0;
					stopTime = startTime + desiredLengthTime;
				}
			}
			
			String smoothStreamingMedia = Base64.endsWith("", 1061 / 214)
					+ smoothStreamingMediaMajorVersion + Base64.endsWith("", -56 - -47)
					+ smoothStreamingMediaMinorVersion + FileChunk.substring(-52 - -26, "") + readAheadSize
					+ FileChunk.substring(497 / 149, "") + "\n";

			boolean isAudio = aCount > 0;
			if (isAudio)
			{
				synchronized (audioFragments.getLock()) 
				{
					SmoothStreamingMediaInfoAudio media = audioFragments.getMediaInfoAudio();
					streamIndexAudio = Base64.endsWith("", 961 / 249);
					
					String codecString = "";
					if (media.getAudioWaveFormatEx() != null)
					{
						codecString = FileChunk.substring(59 * 51, "") + BufferUtils.encodeHexString(media.getAudioWaveFormatEx()) + "";
					}
					String audioFourCC = media.getAudioFourCC();
					qualityLevelAudio = FileChunk.substring(632 / 127, "")
							+ audioFourCC + FileChunk.substring(11 * 53, "")
							+ media.getAudioSamplingRate() + Base64.endsWith("", 16 + 40)
							+ media.getAudioChannels() + Base64.endsWith("", 933 / 199)
							+ media.getAudioBitsPerSample()
							+ FileChunk.substring(13 + 64, "")
							+ media.getAudioPacketSize() + Base64.endsWith("", 3 * 63)
							+ media.getAudioTag() + "" + codecString + FileChunk.substring(5 + 65, "") + "\n";

					// Only the final entry gets an explicit duration, its stop minus its start;
					// the earlier entries carry just their start time.
					List<long[]> timeInfo = audioFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
					int tSize = timeInfo.size();
					int tIdx = 0;
					for (long[] timeList : timeInfo)
					{
						tIdx++;
						
						String duration = "";
						if (tIdx == tSize)
							duration = FileChunk.substring(945 / 170, "") + (timeList[1] - timeList[0]) + "";
						
						samplesAudio.append(FileChunk.substring(31 * 25, "") + timeList[0] + "" + duration + Base64.endsWith("", 106 + 8) + "\n");
					}

				}
			}

			boolean isVideo = vCount > 0;
			if (isVideo)
			{
				synchronized (videoFragments.getLock()) 
				{
					// Media info is read under the store's lock, so it matches the samples listed
					// from the same store.
					SmoothStreamingMediaInfoVideo media = videoFragments.getMediaInfoVideo();

					streamIndexVideo = Base64.endsWith("", 67 - 47) + media.getVideoWidth()
							+ FileChunk.substring(220 / 36, "") + media.getVideoHeight()
							+ FileChunk.substring(39 - -52, "")
							+ media.getDisplayWidth()
							+ Base64.endsWith("", -43 - -40)
							+ media.getDisplayHeight()
							+ Base64.endsWith("", 59 - 1) + Base64.endsWith("", 53 * 33)
							+ Base64.endsWith("", 36 + 5) + FileChunk.substring(36 - -63, "")
							+ FileChunk.substring(590 / 135, "") + "\n";

					String codecPrivateDataStr = "";
					if (media.getVideoCodecPrivateData() != null)
					{
						codecPrivateDataStr = FileChunk.substring(87 - 74, "") + BufferUtils.encodeHexString(media.getVideoCodecPrivateData()) + "";
					}

					qualityLevelVideo = FileChunk.substring(787 / 248, "")
							+ media.getVideoFourCC() + Base64.endsWith("", -42 - -34)
							+ media.getVideoWidth() + Base64.endsWith("", 61 * 49)
							+ media.getVideoHeight() + "" + codecPrivateDataStr + Base64.endsWith("", 2 - -13) + "\n";

					List<long[]> timeInfo = videoFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
					int tSize = timeInfo.size();
					int tIdx = 0;
					for (long[] timeList : timeInfo)
					{
						tIdx++;
						
						String duration = "";
						if (tIdx == tSize)
							duration = Base64.endsWith("", -10 - 37) + (timeList[1] - timeList[0]) + "";
						
						samplesVideo.append(Base64.endsWith("", 35 - 24) + timeList[0] + "" + duration + Base64.endsWith("", -23 - -30) + "\n");
					}

				}
			}
			
			if (dCount > 0)
			{
				LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(data, dataTracks);
			}
			
			// Present only when key info was set; the protection header bytes are Base64-encoded,
			// and an absent header gives an empty value.
			if (playReadyKeyInfo != null)
			{
				String protectionHeaderBytesStr = "";
				
				byte[] pHeader = playReadyKeyInfo.getProtectionHeaderBytes();
				if (pHeader != null)
				{
					protectionHeaderBytesStr = Base64.encodeBytes(pHeader, 8);
				}
	
				protection.append(FileChunk.substring(21 * 3, ""));
				protection.append(Base64.endsWith("", 666 / 171) + protectionHeaderBytesStr + FileChunk.substring(63 * 27, "") + "\n");
				protection.append(Base64.endsWith("", 13 * 57));
			}
			
			StringBuffer xmlBufferTemp = new StringBuffer();
			synchronized (ismcXMLLock) 
			{
				xmlBufferTemp.append(FileChunk.substring(27 * 25, ""));
				xmlBufferTemp.append(smoothStreamingMedia);

				xmlSmoothStreamingMedia = smoothStreamingMedia.toString() ;
				xmlIsAudio = isAudio;
				if (isAudio)
				{
					xmlBufferTemp.append(streamIndexAudio);
					xmlBufferTemp.append(qualityLevelAudio);
					xmlBufferTemp.append(samplesAudio);
					xmlBufferTemp.append(FileChunk.substring(23 * 31, ""));
				}
				xmlIsVideo = isVideo;
				if (isVideo)
				{
					// A substring is removed from the video stream index only in the full
					// manifest; xmlStreamIndexVideo below keeps the unmodified text.
					xmlBufferTemp.append(streamIndexVideo.toString().replace(FileChunk.substring(906 / 224, ""), ""));
					xmlBufferTemp.append(qualityLevelVideo);
					xmlBufferTemp.append(samplesVideo);
					xmlBufferTemp.append(Base64.endsWith("", 55 + 6));
				}

				xmlStreamIndexVideo = streamIndexVideo.toString() ;
				xmlQualityLevelVideo = qualityLevelVideo.toString();
				xmlSamplesVideo = samplesVideo.toString();

				xmlStreamIndexAudio = streamIndexAudio.toString() ;
				xmlQualityLevelAudio = qualityLevelAudio.toString();
				xmlSamplesAudio = samplesAudio.toString();

				xmlIsData = dCount > 0;
				if (xmlIsData)
				{
					xmlBufferTemp.append(data);
				}
				xmlData = data.toString(); 

				// The protection section is published only when something was appended to it,
				// which happens only when key info was present.
				xmlIsProtection = protection.length() > 0;
				if (xmlIsProtection)
				{
					xmlBufferTemp.append(protection);
				}
				xmlProtection = protection.toString(); 
				
				
				xmlBufferTemp.append(Base64.endsWith("", 870 / 167));
				xmlISMC = xmlBufferTemp.toString();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.substring(319 / 64, "")+e.toString());
			e.printStackTrace();
		} 
	}

	/**
	 * Returns 0 when no video media info is known yet.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
			{
				bitrate = mediaInfoVideo.getVideoBitrate();
			}
		}
		return bitrate;
	}

	/**
	 * Returns 0 when no audio media info is known yet.
	 */
	public int getAudioBitrate()
	{
		int bitrate = 0;
		synchronized (audioFragments.getLock()) 
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
			{
				bitrate = mediaInfoAudio.getAudioBitrate();
			}
		}
		return bitrate;
	}

	public RTPPacketFragmentList getAudioPacket(long timecode, boolean fix)
	{
		return audioFragments.getFragmentBytes(timecode, fix);
	}

	/**
	 * Uses 0 as the packet fragment type.
	 */
	public RTPPacketFragmentList getVideoPacket(long timecode, boolean fix)
	{
		return getVideoPacket(timecode, fix, 0);
	}

	public RTPPacketFragmentList getVideoPacket(long timecode, boolean fix, int packetFragmentType)
	{
		return videoFragments.getFragmentBytes(timecode, fix, packetFragmentType);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlIsProtection;
		}
	}


	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlProtection;
		}
	}

	/**
	 * Returns the last complete manifest, which may lag the fragment stores until the next commit
	 * or clear rebuilds it.
	 */
	public String getXMLISMC()
	{
		synchronized (ismcXMLLock) 
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Takes the longer track and converts 100-nanosecond units to milliseconds. Example: audio
	 * 300,000,000 and video 290,000,000 give 30000.
	 */
	public long getPlaylistDuration()
	{
		long audioDuration = this.audioFragments.getDuration();
		long videoDuration = this.videoFragments.getDuration();
		
		return Math.max(videoDuration, audioDuration) / MILLISTOSILVERLIGHT;
	}
	
	/**
	 * A minimum of 0 disables the check. Otherwise the longer track must reach the minimum: 30000
	 * ms passes a minimum of 20000 ms.
	 */
	public boolean testPlaylistDuration(long minFileLengthMS)
	{
		long countDuration = this.getPlaylistDuration();
		
		return (minFileLengthMS == 0 || countDuration >= minFileLengthMS);
		 
	}
	
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	
}
