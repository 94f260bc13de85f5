/*
 * Turns a live media stream into numbered chunks and keeps the playlist text and bootstrap boxes
 * that describe them. Each incoming packet goes through internalHandlePacket to a
 * SanJosePacketHandler that has this object registered as its chunk writer. The writer methods
 * open a chunk, order audio and video blocks by timecode, delay each block by one step so an
 * optional encryptor can be told which block is last, and append the blocks to the open chunk.
 * Every event is also recorded as a repeater holder with a consecutive sequence number. Closing a
 * chunk files it in chunkMap, prunes old chunks and holders, and rebuilds the playlist strings and
 * bootstrap boxes under one lock that readers also take.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Relies on the base class for init, touch, getProperties and getContextStr, and implements
 * ISanJoseChunkWriter through the methods grouped between the writer markers below.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter {
	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on chunkMap size; pruneOldChunks enforces it after each chunk closes by removing
	 * the lowest chunk index first.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once chunkMap holds at least this many chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * The per-chunk summary is logged only for chunk indices up to this value; zero logs every
	 * chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Sets how many chunks a bootstrap box lists: the newest abstChunkLookback chunks for the
	 * start box, and one more for the full box.
	 */
	private int abstChunkLookback = 4;
	/**
	 * Repeater holders whose chunk id is more than this many below the chunk just closed are
	 * dropped from the front of the list.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * This field and those through packetSortTime are only handed to the packet handler by
	 * applyPacketHandlerSettings, apart from init logging the duration target and tolerance.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	
	/**
	 * When set, init derives the encryption info from a key held by the HTTP streamer context;
	 * when null, LiveStreamPacketizerSanJoseUtils supplies it.
	 */
	private String encryptionSeed = null;
	/**
	 * Converts the encryption key into the bytes carried in repeater holders and back again in
	 * startChunkTS.
	 */
	private String repeaterKey = null;
	
	private boolean streamEnabled = true;
	/**
	 * Enables the size and overhead log line written in endChunkTS.
	 */
	private boolean logChunkStats = false;
	private String titleStr = null;
	/**
	 * Copied onto every chunk as it is created in startChunkTS.
	 */
	private boolean cacheable = false;
	
	/**
	 * Single monitor for chunkMap, the playlist strings, the bootstrap data and repeaterHolders;
	 * getLock hands it out so getMultibitratePlaylistF4M can read another packetizer's chunk map.
	 */
	private Object lock = new Object();
	
	// guarded by lock
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented once per startChunk and used as that chunk's index, so the first chunk is 1 and
	 * indices follow without gaps; resetStream does not rewind it.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Both are replaced whole by refreshAbstData rather than edited, so a reader holding an old
	 * byte array keeps a consistent box.
	 */
	private ABSTData fullAbstData = new ABSTData();
	private ABSTData startAbstData = new ABSTData();
	/**
	 * Stays -1 until the first refresh that finds at least one chunk; after that it equals
	 * abstSequence.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the repeater-key conversion in startChunkTS run at most once per packetizer.
	 */
	private boolean keyApplied = false;
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Every append to repeaterHolders takes this value and then increments it, and holders leave
	 * only from the front, so the list holds consecutive sequence numbers; getRepeaterItemsSanJose
	 * depends on that to turn a sequence into a list position.
	 */
	private long repeaterSequence = 0; 
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	private int streamMode = -1;
	private int audioCodec = -1;
	private int videoCodec = -1;
    /**
     * The chunk being filled; it is null before the first startChunkTS and after each endChunkTS,
     * and it is touched without the lock.
     */
    private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * The block held back one step by encryptTS until the next block or a flush shows whether it
	 * is the chunk's last.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio and video blocks wait here in sortTS until both queues have something, so they can be
	 * merged by timecode.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;
	/**
	 * Incremented on every refresh that finds chunks and written into both bootstrap boxes as
	 * their version.
	 */
	private int abstSequence = 0;
	
	/**
	 * Largest repeater list size seen right after pruning; reported by getDebugRepeaterItemsSize.
	 */
	private int peakRepeaterSize = 0;
	/**
	 * Set once from the oldest chunk in the map when that chunk has a positive data size and
	 * duration; while it stays at zero the playlist uses a fixed default.
	 */
	private int estimatedBitrate  = 0;
	
	
	
	/**
	 * One built bootstrap box, with the first and last chunk index written into its fragment
	 * entries; both indices stay -1 when no entries were written.
	 */
	class ABSTData
	{
		byte[] boxBytes = null;
		long firstChunkIndex = -1L;
		long lastChunkIndex = -1L;
	}
	
	class FlushResults
	{
	}
	
	/**
	 * Reads the settings, pushes them into the packet handler, and sets up encryption info. This
	 * must finish before any packet arrives, because startChunk reads encInfo and the handler's
	 * settings.
	 */
	@Override
	public void init(String streamName, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem playlistItem)
	{
		super.init(streamName, title, appInstance, playlistItem);

		// Stream-level properties come first; for streamEnabled, the encryption seed and the
		// repeater key, application-level properties are read afterwards and win when present.
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		this.streamName = streamName;
		// The title falls back to the stream name when no property supplies one.
		titleStr = props.getPropertyStr(FileChunk.substring(1165 / 212, ""), titleStr);
		if (titleStr == null)
			titleStr = streamName;
		
		// Each setting is looked up under two keys in turn; a key that is absent leaves the value
		// from the earlier lookup, so the second key wins only when it is set.
		streamEnabled = props.getPropertyBoolean(FileChunk.substring(29 * 49, ""), streamEnabled);
		streamEnabled = props.getPropertyBoolean(Base64.endsWith("", 600 / 142), streamEnabled);
		streamEnabled = appProps.getPropertyBoolean(FileChunk.substring(846 / 211, ""), streamEnabled);
		streamEnabled = appProps.getPropertyBoolean(Base64.endsWith("", 35 * 41), streamEnabled);
		
		maxChunkCount = props.getPropertyInt(FileChunk.substring(37 + 53, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.substring(61 - 50, ""), maxChunkCount);

		playlistMinChunks = props.getPropertyInt(FileChunk.substring(1261 / 227, ""), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(FileChunk.substring(57 * 27, ""), playlistMinChunks);

		logChunkLimit = props.getPropertyInt(FileChunk.substring(51 - 18, ""), logChunkLimit);
		logChunkLimit = props.getPropertyInt(Base64.endsWith("", 52 - -52), logChunkLimit);

		abstChunkLookback = props.getPropertyInt(Base64.endsWith("", 684 / 126), abstChunkLookback);
		abstChunkLookback = props.getPropertyInt(Base64.endsWith("", -2 - 41), abstChunkLookback);

		repeaterChunkWindow = props.getPropertyInt(FileChunk.substring(12 + 1, ""), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.substring(593 / 186, ""), repeaterChunkWindow);

		chunkDurationTarget = props.getPropertyInt(FileChunk.substring(-58 - 9, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.endsWith("", 61 + 69), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(FileChunk.substring(11 * 41, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.endsWith("", 125 / 41), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.endsWith("", 43 * 11), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.endsWith("", 1250 / 206), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(Base64.endsWith("", 42 - -7), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.substring(4 + 71, ""), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(FileChunk.substring(25 * 39, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.endsWith("", 41 - -19), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.substring(211 / 59, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.endsWith("", 19 * 13), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(Base64.endsWith("", 19 * 17), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.substring(-44 - -15, ""), packetSortTime);

		debugLogging = props.getPropertyBoolean(FileChunk.substring(57 * 3, ""), debugLogging);
		debugLogging = props.getPropertyBoolean(FileChunk.substring(586 / 153, ""), debugLogging);
		
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.substring(51 - 18, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.endsWith("", 45 - -60), debugAACTimecodes);
		
		logChunkStats = props.getPropertyBoolean(Base64.endsWith("", 23 - -5), logChunkStats);
		
		cacheable = props.getPropertyBoolean(Base64.endsWith("", 25 * 39), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.substring(906 / 205, ""), cacheable);

		encryptionSeed = props.getPropertyStr(FileChunk.substring(17 * 61, ""), encryptionSeed);
		encryptionSeed = appProps.getPropertyStr(Base64.endsWith("", -64 - -62), encryptionSeed);

		repeaterKey = props.getPropertyStr(Base64.endsWith("", 1271 / 240), repeaterKey);
		repeaterKey = appProps.getPropertyStr(FileChunk.substring(1270 / 208, ""), repeaterKey);

		// Must follow the property reads, because it copies the resulting values into the handler.
		applyPacketHandlerSettings();
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 33 * 17) + contextStr + FileChunk.substring(7 * 13, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(-37 - -52, "") + contextStr + Base64.endsWith("", 79 - 56) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(-37 - 42, "") + contextStr + FileChunk.substring(527 / 80, "") + abstChunkLookback);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(53 * 25, "") + contextStr + FileChunk.substring(57 * 15, ""));
		
		// With a seed, the key comes from the streamer context and mod listeners are told about
		// it; without a key there, encInfo stays null and chunks are not encrypted.
		if (encryptionSeed != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String s = encryptionSeed;
				if (!s.endsWith(""))
					s+="";
				s+=appInstance.getApplication().getName()+"";
				s+=appInstance.getName()+"";
				s+=streamName+Base64.endsWith("", 29 * 15);
				// The encryption info holds the key as a hex string, the raw key bytes, and a
				// string assembled from the seed, application name, instance name and stream name.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, s);
				encInfo.setInternal(true);
			}
		}
		else
		{
			// Without a seed, the encryption info (possibly null) is looked up per application and
			// stream.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);

		}
		
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			// Repeater bytes are derived only when both encryption info and a repeater key exist;
			// a null result leaves encInfo's repeater bytes as they were.
			if (repeaterKey != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(),repeaterKey);				

			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			
			// Logs the hex key only from character 28 onward.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 13 * 25) + contextStr + FileChunk.substring(1131 / 204, "") + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 3 * 33) + contextStr + Base64.endsWith("", 191 / 32) + encInfo.getEncUrl());
		}
	
	}

	/**
	 * Also called after internalResetStream swaps in a fresh handler, which would otherwise run
	 * with its own defaults and no chunk writer.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// Only the handler holds per-stream start state; this class keeps nothing for it.
		packetHandler.startStream(stream);		
	}

	/**
	 * Throws away the old handler together with whatever it had buffered, configures a new one the
	 * same way init did, then clears this packetizer's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", 867 / 180) + stream.getContextStr() + "");

		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}
	
	/**
	 * Drops the open chunk, queued and pending blocks, the encryptor and all stored chunks, but
	 * keeps repeaterHolders and the sequence and chunk counters, so readers can follow the stream
	 * across the reset.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioQueue.clear();
		videoQueue.clear();
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(lock)
		{
			// refreshAbstData does nothing when the map is empty, so the previous playlist strings
			// and bootstrap boxes remain until the next chunk closes.
			chunkMap.clear();
			refreshAbstData();
		}
		
		// A reset marker is appended only when the last holder is not already of the same type, so
		// back-to-back resets add one marker; the sequence advances only when the marker is
		// actually added, which keeps sequences consecutive.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean doAdd = true;
			int size = repeaterHolders.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder tRH = repeaterHolders.get(size - 1);
				if (tRH.getRepeaterType() == repeaterHolder.getRepeaterType())
					doAdd = false;
			}
			
			if (doAdd)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity time before handing the packet to the handler, which drives the writer
		// methods below.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	
	// ISanJoseChunkWriter
	public void setMetaData(SanJosePacketHolder holder)
	{
		// Converts the packet into a block; a null block means the metadata is dropped without
		// being recorded.
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(),holder.getCodec(),block,0,block.length,holder.getTimecode());
			setMetaData(tsHolder);
		}
	}
	
	/**
	 * Attaches the metadata to the open chunk, if any, and always appends a metadata repeater
	 * holder with chunk id 0.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(tsHolder);
		
		// With chunk id 0, this holder meets the pruning test once the closing index passes
		// repeaterChunkWindow, but it is removed only when it reaches the front of the list,
		// because pruning stops at the first holder it keeps.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATERTYPE_METADATA);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}				
	}
	
	
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Codec info goes to the open chunk only; a chunk started later gets it only if this is
		// called again while that chunk is open.
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATERTYPE_CODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}				
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATERTYPE_CODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}				
	}
	
	/**
	 * Prints holder type names to standard output, collapsing runs of the same type into one line;
	 * it reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.endsWith("", 35 - 1));
		int lastRepeaterType = -1;
		
		for(SanJoseRepeaterHolder repeaterHolder : repeaterHolders)
		{
			if (repeaterHolder.getRepeaterType() == lastRepeaterType)
				continue;
			
			lastRepeaterType = repeaterHolder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	/**
	 * Records the codecs that sortTS uses to decide whether to interleave, creates the per-chunk
	 * encryptor, opens the chunk, and then queues an 8-byte header block as the chunk's first
	 * block.
	 */
	public void startChunk(int streamMode, int audioCodec, int videoCodec, long timecode)
	{
		chunkCounter++;
		
		this.streamMode = streamMode;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
			encryptor = LiveStreamPacketizerSanJoseUtils.createEncryptor(encInfo, chunkCounter);	// before the chunk starts: if it fails, no chunk starts
		}
		
		// Passes doIncLive as false, so the one-time repeater-key conversion in startChunkTS is
		// skipped on this path.
		startChunkTS(chunkCounter, false, streamMode, audioCodec, videoCodec, timecode, encUrl, encRepeaterBytes);
		
		// Bytes 0 to 3 stay zero for endChunk to fill with the chunk size; bytes 4 to 7 come from
		// a string's encoding.
		byte[] zeroBytes = new byte[8];
		System.arraycopy(FileChunk.substring(1181 / 208, "").getBytes(), 0, zeroBytes, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, zeroBytes, 0, zeroBytes.length, timecode);

		// Type 18 takes the default branch in sortTS, so the header goes straight to encryptTS.
		// The previous endChunk left nothing queued or pending, so it is the first block this
		// chunk receives.
		sortTS(tsHolder, false);
	}
	
	/**
	 * Flushes first so every queued block and the held-back block are in the chunk before its size
	 * is measured and before the chunk is closed.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock fileBlock = currentChunk.getBlockList().get(0);
			// Writes the chunk's total size as a 4-byte value into the first bytes of its first
			// block, the header queued by startChunk.
			BufferUtils.longToByteArray(currentChunk.getSize(), fileBlock.getBuffer(), fileBlock.getOffset(), 4);
		}
		
		endChunkTS(timecode);

		// The encryptor belongs to one chunk; startChunk creates the next one.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * Routes a block toward the chunk. With a codec still unknown (-1), blocks pass straight
	 * through in arrival order. Otherwise audio (type 8) and video (type 9) are queued and
	 * released earliest timecode first, and other types pass straight through.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean doFlush)
	{
		if (audioCodec == -1 || videoCodec == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioQueue.add(tsHolder);
						break;
					case 9:
						videoQueue.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			// interleave queued audio and video by timecode
			boolean isActive = true;
			// Without a flush, merging runs only while both queues have blocks, because an empty
			// queue could still receive an earlier block. A flush drains everything.
			if (doFlush)
				isActive = (audioQueue.size() > 0 || videoQueue.size() > 0);	
			else if (audioQueue.size() > 0 && videoQueue.size() > 0)
				isActive = true;
			else
				isActive = false;
			
			while(isActive)
			{
				long audioTime = audioQueue.size() > 0 ? audioQueue.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTime = videoQueue.size() > 0 ? videoQueue.get(0).getTimecode() : Long.MAX_VALUE;
				
				// On equal timecodes audio goes first. Example: audio head 1000 and video head
				// 1000 release the audio block; audio 1040 against video 1033 then releases video.
				if (videoTime < audioTime)
					encryptTS(videoQueue.remove(0));
				else
					encryptTS(audioQueue.remove(0));
	
				
				if (doFlush)
					isActive = (audioQueue.size() > 0 || videoQueue.size() > 0);
				else
					isActive = (audioQueue.size() > 0 && videoQueue.size() > 0);
			}
		}
		
		// A null block pushes out the held-back block and marks it as the chunk's last to the
		// encryptor.
		if (doFlush)
			encryptTS(null);	
	}	
	
	/**
	 * Keeps a one-block delay: a new block releases the previous one. The previous block is
	 * encrypted with the last-block flag set only when the new block is null, so only the flush in
	 * sortTS ends an encrypted run.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				
				byte[] encBlock = encryptor.encryptChunk(block,offset,len,tsHolder == null);
				// A null result from the encryptor leaves the block unencrypted as it was.
				if (encBlock != null)
				{
					pendingTSHolder.setBlock(encBlock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBlock.length);
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = tsHolder;
	}
	
	/**
	 * Audio and video codec-config packets are not added to the chunk here; all other packets are
	 * converted to blocks, and any that convert to null are dropped.
	 */
	public void addToChunk(SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(),holder.getCodec(),block,0,block.length,holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(),holder.getCodec(),block,0,block.length,holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(),holder.getCodec(),block,0,block.length,holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	// end ISanJoseChunkWriter
	
	public void startChunkTS(int chunkIndex, boolean doIncLive, int streamMode, int audioCodec, int videoCodec, long timecode, String encUrl, byte[] encRepeaterBytes)
	{

		// The repeater key is turned back into the encryption key at most once, and only when
		// doIncLive is set and repeater bytes, a repeater key and encryption info all exist.
		touch(System.currentTimeMillis());
		if (doIncLive && !keyApplied)
		{
			if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			
			keyApplied = true;
		}
		
		// A fresh chunk starts empty, so metadata and codec info must be set again while it is
		// open for it to carry them.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		// The chunk-start holder carries everything a repeater needs to open the same chunk:
		// index, mode, codecs, key URL, start timecode and repeater key bytes.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, audioCodec, videoCodec, encUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		
	}
	
	/**
	 * Closes the open chunk: records an end holder, sets the duration, logs, then under the lock
	 * files the chunk, prunes and rebuilds the published data. Each stage has its own catch, so a
	 * failure in one still lets the later ones run.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(repeaterHolder);
				}			
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(-6 + 95, "") + getContextStr() + Base64.endsWith("", 27 * 23) + ex.toString());
			}
		}
		
		long duration = 0L;
		if (currentChunk != null)
		{
			try
			{
				// Duration is the closing timecode minus the chunk's start, e.g. start 20000 and
				// end 30010 give 10010.
				duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				
				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(51 + 47, "") + getContextStr() + Base64.endsWith("", 60 - 51) + currentChunk.getChunkIndex() + Base64.endsWith("", 1626 / 237) + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + FileChunk.substring(243 / 62, "") + duration);
				
				if (logChunkStats)
				{
					long size = 0L;
					long dSize = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						size +=(long) block.getLen();
					
					// Overhead is the byte growth over the payload size in percent with two
					// decimals. Example: blocks total 1100 and payload 1000 give 100*10000/1000 =
					// 1000 in integer arithmetic, then 10.0.
					double overhead = (size - dSize) * 10000L / dSize;
					overhead/=100L;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(108 - 7, "") + getContextStr() + FileChunk.substring(610 / 144, "") + currentChunk.getChunkIndex() + Base64.endsWith("", -50 - 60) + size + "" + dSize + FileChunk.substring(21 - 52, "") + overhead + "");
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 49 * 19) + getContextStr() + Base64.endsWith("", -30 - -13) + ex.toString());
			}
		}
		
		try
		{
			// Without an open chunk, pruning still runs, using the counter as the current index.
			int chunkIndex = chunkCounter;
			
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}

				// Pruning and rebuilding happen in the same locked block as the insert, so readers
				// never see the new chunk without matching playlist and bootstrap data.
				pruneOldChunks(chunkIndex);
				refreshAbstData();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(996 / 163, "") + getContextStr() + FileChunk.substring(534 / 140, "") + ex.toString());
		}
				
		currentChunk = null;
	}
	
	
	/**
	 * Appends a released block: first as a repeater holder tagged with the open chunk's index,
	 * then into the chunk with counts for audio, video and video key frames.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());		

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		
		
		if (currentChunk != null)
		{
			byte[] blockBytes = tsHolder.getBlock();
			
			switch (tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
			currentChunk.addBlock(blockBytes, tsHolder.getOffset(), tsHolder.getLen());
			// The data size counts the packet payload length, not the block length, which is what
			// the overhead log compares against.
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	
	/**
	 * Returns -1 when no holder exists.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1L;
		
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			
			if (size > 0)
			{
				SanJoseRepeaterHolder holder = repeaterHolders.get(size - 1);
				lastSequence = holder.getSequence();
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * Appends holders from the given sequence onward. A negative sequence returns all of them; a
	 * sequence already pruned or beyond the newest returns nothing. Example: first held sequence
	 * 100 and request 103 give position 3.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long sequence)
	{
		synchronized(this.lock)
		{
			if (sequence < 0L)
			{
				list.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();

				if (size > 0)
				{
					SanJoseRepeaterHolder holder = repeaterHolders.get(0);
					int pos = (int)(sequence - holder.getSequence());

					if (pos >= 0)
					{
						for(int idx = pos; idx < size; ++idx)
							list.add(repeaterHolders.get(idx));
					}

				}
			}
		}

	}
	
	/**
	 * Caller holds the lock. Chunks go oldest first until at most maxChunkCount remain; holders go
	 * from the front while their chunk id is below the current index minus the window.
	 */
	private final void pruneOldChunks(int currentChunkIndex)
	{
		while(chunkMap.size() > maxChunkCount)
			chunkMap.remove(chunkMap.firstKey());

		int size = repeaterHolders.size();
		// Example: closing chunk 20 with window 4 removes leading holders with chunk id below 16
		// and stops at the first one at 16 or above.
		while(size > 0)
		{
			SanJoseRepeaterHolder holder = repeaterHolders.get(0);
			if (holder.getChunkId() < (currentChunkIndex - repeaterChunkWindow))
			{
				repeaterHolders.remove(0);
				size--;
			}		
			else
				break;
		}
		
		if (repeaterHolders.size() > peakRepeaterSize)
			peakRepeaterSize = repeaterHolders.size();
	}

	/**
	 * Returns null when the name does not map to a non-negative index, when that chunk was pruned
	 * or never stored, or when parsing throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String fileName)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(fileName);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(-22 - 63, "") + ex.toString());
		}
		return chunk;
	}
	
	/**
	 * On an empty map the first lookup throws, the error is logged, and both bounds are returned
	 * as 0.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				range[0] = chunkMap.firstKey().longValue();
				range[1] = chunkMap.lastKey().longValue();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 24 - -46) + ex.toString());
		}
		return range;
	}
	
	/**
	 * Negative indices return null; larger values are cast to int before lookup.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(-15 - -54, "") + ex.toString());
		}
		return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		synchronized(lock)
		{
			if (chunkMap.size() >= playlistMinChunks)
				return true;
		}
		return false;
	}
	
	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			return playlistStr;
		}
	}
	
	public String getPlaylistFragmentStr()
	{
		synchronized(lock)
		{
			return playlistFragmentStr;
		}
	}
	
	/**
	 * Returns the shared array of the current full box; it is null when no box has been built yet.
	 */
	public byte[] getABSTFullData()
	{
		synchronized(lock)
		{
			return fullAbstData.boxBytes;
		}
	}
	
	public byte[] getABSTStartData()
	{
		synchronized(lock)
		{
			return startAbstData.boxBytes;
		}
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return abstBootstrapVersion;
		}
	}
	
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Caller holds the lock. With an empty map nothing changes; otherwise the bitrate estimate is
	 * tried, the playlist strings are rebuilt, the version is bumped and both boxes are rebuilt
	 * with that version.
	 */
	private final void refreshAbstData()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (estimatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (dataSize > 0 && duration > 0)
						estimatedBitrate = (int)((dataSize * 8L * 1000L) / duration);
				}
				buildPlaylistStrings();

				this.abstSequence++;
				this.abstBootstrapVersion = this.abstSequence;

				fullAbstData = buildAbstData(true, this.abstSequence);
				startAbstData = buildAbstData(false, this.abstSequence);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 84 + 22) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public static String xmlCleanStr(String s)
	{
		return s;
	}
	
	/**
	 * Builds one manifest for several packetizers. It first picks the largest display width, with
	 * its height, among packetizers whose newest chunk has video codec info, then appends each
	 * listed packetizer's fragment string with its bitrate substituted in.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex streamerIndex, List<String> arrayOfMPs, Map<String, LiveStreamPacketizerSanJose> liveStreamPackagers)
	{
		StringBuffer buff = new StringBuffer();
		
		try
		{
			int bestWidth = 0;
			int bestHeight = 0;
	
			List<Long> arrayOfBitrates = streamerIndex.getBitrates();
				
			Set<String> keys = liveStreamPackagers.keySet();
			for(String key : keys)
			{
				LiveStreamPacketizerSanJose packetizer = liveStreamPackagers.get(key);
				String playlistStr = null;
				String playlistFragmentStr = null;
				
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo videoCodecInfo = null;
				
				synchronized(packetizer.getLock())
				{
					// Reads the other packetizer's map directly, so it takes that packetizer's
					// lock rather than this one.
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> map = packetizer.chunkMap;
					chunk = map.get(map.lastKey());
					if (chunk == null)
						continue;
					
					videoCodecInfo = chunk.getCodecInfoVideo();
					if (videoCodecInfo == null)
						continue;
					
				}
				
				int playlistWidth = 0;
				int playlistHeight = 0;
				
				int w = videoCodecInfo.getDisplayWidth();
				int h = videoCodecInfo.getDisplayHeight();				
				// Only a strictly wider stream replaces the best size, so on a width tie the first
				// one in key-set order is kept.
				if (w > bestWidth)
				{
					bestWidth = w;
					bestHeight = h;
				}
			}
			
			buff.append(Base64.endsWith("", 31 + 113));
			buff.append(FileChunk.substring(272 / 88, ""));
			if (titleStr != null)
				buff.append(Base64.endsWith("", 57 * 43) + xmlCleanStr(titleStr) + Base64.endsWith("", 28 + 70) + "\n");
			if (bestWidth > 0 && bestHeight >0)
			{
				buff.append(FileChunk.substring(44 + 47, "") + bestWidth + Base64.endsWith("", 109 / 36) + "\n");
				buff.append(FileChunk.substring(79 + 89, "") + bestHeight + Base64.endsWith("", 19 * 13) + "\n");
			}
			buff.append(FileChunk.substring(620 / 94, ""));
			buff.append(FileChunk.substring(1232 / 238, ""));
			buff.append(FileChunk.substring(126 - 26, ""));
			
			Iterator<String> it = arrayOfMPs.iterator();
			int idx = 0;
			while(it.hasNext())
			{
				String addStreamPackagerId = it.next();
				LiveStreamPacketizerSanJose addStreamPackager = liveStreamPackagers.get(addStreamPackagerId);
				// Bitrates are matched to packetizer ids by position in their lists.
				long bitrate = arrayOfBitrates.get(idx);
				long kBitrate = bitrate / 1024L;
				// A bitrate under 1024 would give zero kilobits, so it is raised to 1; 2,048,000
				// gives 2000.
				if (kBitrate <= 0)
					kBitrate = 1;
				String bitrateStr=bitrate+"";
				String kBitrateStr=kBitrate+"";
				
				// Marker strings in the fragment are replaced by the bitrate and by the kilobit
				// value.
				buff.append(addStreamPackager.getPlaylistFragmentStr().replace(Base64.endsWith("", 27 * 29), bitrateStr).replace(FileChunk.substring(24 + 74, ""), kBitrateStr).replace(FileChunk.substring(41 * 13, ""), bitrateStr));
				idx++;
			}
			
			buff.append(FileChunk.substring(19 * 13, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(49 * 9, "") + ex.toString());
			ex.printStackTrace();
		}
		return buff.toString();
	}
	
	/**
	 * Caller holds the lock because the map is read directly. Builds the single-stream playlist
	 * and the fragment for multi-bitrate manifests from the oldest chunk's metadata, the newest
	 * chunk's video size and the bitrate estimate.
	 */
	private final void buildPlaylistStrings()
	{
		byte[] metaByte = null;
		int metaLen = 0;
		int metaOffset = 0;
		String prefix = null;
				
		StringBuffer playlistBuff = new StringBuffer();
		StringBuffer playlistFragmentBuff = new StringBuffer();
		
		int displayWidth = 0;
		int displayHeight = 0;
		
		try
		{
			SanJoseTSHolder tsHolder = getMetaDataChunk();
			if (tsHolder != null)
			{
				metaByte = tsHolder.getBlock();
				// The metadata payload starts 11 bytes into the block and excludes 15 bytes in
				// total, the 11 leading bytes plus 4 at the end; it is then Base64 encoded.
				metaOffset = tsHolder.getOffset() + 1 + 10;
				metaLen = tsHolder.getLen() - (15 + 0);
				
				int offset = 0;
				if (metaByte[metaOffset + offset] == 0)
					offset++;				
			}
			
			LiveStreamPacketizerSanJoseChunk  chunk = null;
			chunk = chunkMap.get(chunkMap.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfo = chunk.getCodecInfoVideo();
				if (codecInfo != null)
				{
					displayWidth = codecInfo.getDisplayWidth();
					displayHeight = codecInfo.getDisplayHeight();
				}	
			}
			
			String metaStr = null;
			if (metaByte != null)
				metaStr = Base64.encodeBytes(metaByte, metaOffset, metaLen, 8);
			
			prefix = FileChunk.substring(-18 - -20, "");
			
			playlistBuff.append(FileChunk.substring(119 + 60, ""));
			playlistBuff.append(FileChunk.substring(7 * 55, ""));
			if (streamName != null)
				playlistBuff.append(FileChunk.substring(26 - -19, "") + xmlCleanStr(streamName) + FileChunk.substring(747 / 149, "") + "\n");
			if (displayWidth > 0 && displayHeight > 0)
			{
				playlistBuff.append(FileChunk.substring(46 + 11, "") + displayWidth + FileChunk.substring(-86 + 127, "") + "\n");
				playlistBuff.append(FileChunk.substring(15 * 29, "") + displayHeight + Base64.endsWith("", 51 * 11) + "\n");
			}
			
			playlistBuff.append(Base64.endsWith("", 118 - 85));
			playlistBuff.append(FileChunk.substring(226 / 59, ""));
			playlistBuff.append(FileChunk.substring(-22 - -54, ""));
			
			// 125000 is used whenever no estimate exists, so the playlist always carries a
			// bitrate.
			int bitrate = 125000;
			if (estimatedBitrate > 0)
				bitrate = estimatedBitrate;
					

			String sizeStr = "";
			if (displayWidth > 0 && displayHeight > 0)
				sizeStr = FileChunk.substring(1527 / 247, "") + displayWidth + FileChunk.substring(83 + 15, "") + displayHeight + Base64.endsWith("", -32 - 7);
			
			String eBitrateStr = "";
			// The estimate is shown in units of 1024 bits, e.g. 1,000,000 gives 976.
			if (estimatedBitrate > 0)
				eBitrateStr = FileChunk.substring(104 + 31, "") + estimatedBitrate / 1024 + Base64.endsWith("", 9 * 59);
			
			playlistBuff.append(FileChunk.substring(119 + 17, "") + sizeStr + eBitrateStr + FileChunk.substring(267 / 42, "") + FileChunk.substring(63 * 23, "").replace("", bitrate+"") + FileChunk.substring(-12 - -49, "") + "\n");
			if (metaStr != null)
				playlistBuff.append(Base64.endsWith("", 25 + 64) + metaStr + Base64.endsWith("", 46 - 48) + "\n");
			
			playlistBuff.append(FileChunk.substring(71 + 110, ""));
			playlistBuff.append(FileChunk.substring(95 + 2, "") + prefix + FileChunk.substring(514 / 99, "") + FileChunk.substring(1050 / 232, "").replace("", bitrate+"") + FileChunk.substring(18 + 11, "") + "\n");
			playlistBuff.append(FileChunk.substring(9 * 41, ""));
			
			
			playlistFragmentBuff.append(Base64.endsWith("", -44 - -51) + prefix + Base64.endsWith("", 97 - 53) + Base64.endsWith("", 43 * 59).replace("", "") + FileChunk.substring(356 / 75, "") + "\n");
			
			playlistFragmentBuff.append(Base64.endsWith("", 741 / 163) + sizeStr + FileChunk.substring(425 / 72, "") + Base64.endsWith("", 7 - 25) + Base64.endsWith("", 15 * 3) + FileChunk.substring(15 * 61, "").replace("", "") + FileChunk.substring(3 * 55, "") + "\n");
			if (metaStr != null)
				playlistFragmentBuff.append(Base64.endsWith("", 17 * 27) + metaStr + Base64.endsWith("", 39 * 5) + "\n");
			
			playlistFragmentBuff.append(Base64.endsWith("", 113 + 113));			

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(40 - 37, "") + ex.toString());
			ex.printStackTrace();
		}
		
		// Both strings are swapped in together so a reader never pairs a new playlist with an old
		// fragment.
		synchronized(lock)
		{
			playlistStr = playlistBuff.toString();
			playlistFragmentStr = playlistFragmentBuff.toString();
		}
	}
	
	/**
	 * Caller holds the lock. The box size is computed in advance, then the box is written with
	 * placeholders for its own size and for two nested tables, each patched once its content is
	 * written. A failure logs and yields whatever the buffer held; no buffer yields null.
	 */
	private final ABSTData buildAbstData(boolean incCurrentChunk, int abstSequence)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer byteBuffer = null;
		
		int nQualityEntries = 1;
		long firstChunkIndex = -1L;
		long lastChunkIndex = -1L;
		
		try
		{
			int nTS = chunkMap.size();
			if (nTS > 0)
			{
				String boostrapInfoVersionStr = titleStr;
				String baseURLStr = Base64.endsWith("", 5 * 59);
				String serverBaseURLStr = "";
				String moviewIdentifierStr = ""; 
				String drmDataStr = "";
				String metaDataStr = "";					
				
				// Example with 10 chunks and lookback 4: the full box starts at position 5 and
				// lists 5 chunks, the start box starts at 6 and lists 4. Small maps clamp the
				// start to 0.
				int bootstrapStart = incCurrentChunk ? nTS - (abstChunkLookback + 1) : nTS - abstChunkLookback;
				if (bootstrapStart < 0)
					bootstrapStart = 0;
				
				// Entries are looked up as the first key plus an offset, so the map's keys are
				// expected to run without gaps.
				LiveStreamPacketizerSanJoseChunk startChunk = chunkMap.get(chunkMap.firstKey());
				
				int currentSegmentCount = nTS - bootstrapStart;
				int firstChunkId = startChunk.getChunkIndex();
				
				// The fixed fields, strings and tables written below are summed here so the buffer
				// is allocated once.
				int totalLen = 0;
								
				
				totalLen+=8;	
				totalLen+=4;
				totalLen+=4;
				totalLen++;	
				
				totalLen+=4;	
				totalLen+=8;	
				totalLen+=8;	
				totalLen+=SanJoseUtilities.getABSTStringLength(boostrapInfoVersionStr);
				totalLen++;	
				totalLen++;	
				totalLen++;	
				totalLen+=SanJoseUtilities.getABSTStringLength(baseURLStr);
				totalLen+=SanJoseUtilities.getABSTStringLength(serverBaseURLStr);
				totalLen+=SanJoseUtilities.getABSTStringLength(moviewIdentifierStr);
				totalLen++;	
				totalLen+=8;	
				
				totalLen+=4;			
				totalLen++;	
				totalLen+=SanJoseUtilities.getABSTStringLength(drmDataStr);	
				totalLen+=4;	
				// Each quality entry takes 8 bytes, and each fragment entry below takes 16: a
				// 4-byte index, an 8-byte start time and a 4-byte duration.
				totalLen+=(nQualityEntries << 3);	
				totalLen++;	
				totalLen+=8;	
		
				totalLen+=4;		
				totalLen+=4;		
				totalLen++;		
				totalLen+=SanJoseUtilities.getABSTStringLength(metaDataStr);	
				totalLen+=4;		
						
				totalLen+= currentSegmentCount << 4;
				
				byteBuffer = new SanJoseRandomAccessBuffer(totalLen);
				
				byte[] b4 = new byte[4];
				byte[] b8 = new byte[8];
				
				// Four zero bytes hold the place of the box size, which writeAtomSize fills in
				// from this start position at the end.
				long boxStart = byteBuffer.getFilePointer();
				byteBuffer.write(b4);
				byteBuffer.write(FileChunk.substring(593 / 166, "").getBytes());
				
				BufferUtils.longToByteArray(1, b4, 0, 1);
				byteBuffer.write(b4, 0, 1);			
				
				BufferUtils.longToByteArray(0, b4, 0, 3);
				byteBuffer.write(b4, 0, 3);			
				
				BufferUtils.intToByteArray(abstSequence, b4, 0, 4);
				byteBuffer.write(b4);				
				
				int bootstrapFlags = 0;
				boolean isLive = true;
				boolean isProfile = true;
				// Starting from 0, the shift adds nothing; live sets 0x20 and profile sets 0x01,
				// giving 0x21 here.
				bootstrapFlags = (bootstrapFlags << 6) + (isLive ? 0x1 << 5 : 0) + (isProfile ? 0x1 : 0);
				BufferUtils.intToByteArray(bootstrapFlags, b4, 0, 1);
				byteBuffer.write(b4, 0, 1);			
				
				
				BufferUtils.longToByteArray(1000, b8, 0, 4);
				byteBuffer.write(b8, 0, 4);								
				
				// The current media time is the start timecode of the first listed chunk, or 5000
				// if that chunk is missing.
				long currenMediaTime = 5000L;
				LiveStreamPacketizerSanJoseChunk currentChunk = chunkMap.get(new Integer(firstChunkId + bootstrapStart));
				if (currentChunk != null)
					currenMediaTime = currentChunk.getStartTimecode();
				BufferUtils.longToByteArray(currenMediaTime, b8, 0, 8);
				byteBuffer.write(b8);					
				
				BufferUtils.longToByteArray(0, b8, 0, 8);
				byteBuffer.write(b8);					
				
				byteBuffer.write(boostrapInfoVersionStr.getBytes());
				byteBuffer.write(0);
				
				byteBuffer.write(1);
				byteBuffer.write(0);
				byteBuffer.write(1);
				
				byteBuffer.write(baseURLStr.getBytes());
				byteBuffer.write(0);	
				
				byteBuffer.write(serverBaseURLStr.getBytes());
				byteBuffer.write(0);	
				
				byteBuffer.write(moviewIdentifierStr.getBytes());
				byteBuffer.write(0);	
							
				byteBuffer.write(nQualityEntries);							
				
				long lastTime = 0;
				
				// The nested segment table gets its own size placeholder, patched once its quality
				// entries are written.
				long segmentTableStart = byteBuffer.getFilePointer();	
				byteBuffer.write(b4);
				byteBuffer.write(FileChunk.substring(89 + 16, "").getBytes());
				
				BufferUtils.longToByteArray(1, b4, 0, 1);
				byteBuffer.write(b4, 0, 1);		
				
				BufferUtils.longToByteArray(isProfile ? 0x1 : 0, b4, 0, 3);
				byteBuffer.write(b4, 0, 3);	
				
				byteBuffer.write(1);
				byteBuffer.write(drmDataStr.getBytes());
				byteBuffer.write(0);
				
				BufferUtils.longToByteArray(nQualityEntries, b4, 0, 4);
				byteBuffer.write(b4);					
				
				// Each quality entry writes an offset counting up from 1 followed by -1 truncated
				// to four bytes.
				int qualityEntryOffset = 1;
				for(int idx = 0; idx < nQualityEntries; ++idx)
				{
					BufferUtils.longToByteArray(qualityEntryOffset, b4, 0, 4);
					byteBuffer.write(b4);	
					BufferUtils.longToByteArray(-1L, b4, 0, 4);
					byteBuffer.write(b4);	
					qualityEntryOffset++;
				}
				byteBuffer.writeAtomSize(segmentTableStart);
				
				
				byteBuffer.write(1);
				
				// The nested fragment table likewise starts with a size placeholder and uses a
				// timescale of 1000.
				long fragmentTableStart = byteBuffer.getFilePointer();	
				byteBuffer.write(b4);
				byteBuffer.write(FileChunk.substring(28 - 55, "").getBytes());
				
				BufferUtils.longToByteArray(1, b4, 0, 1);
				byteBuffer.write(b4, 0, 1);
				
				BufferUtils.longToByteArray(isProfile ? 0x1 : 0, b4, 0, 3);
				byteBuffer.write(b4, 0, 3);	
				
				BufferUtils.longToByteArray(1000, b4, 0, 4);
				byteBuffer.write(b4);	
				
				byteBuffer.write(1);
				byteBuffer.write(metaDataStr.getBytes());
				byteBuffer.write(0);
				
				BufferUtils.longToByteArray(currentSegmentCount, b4, 0, 4);
				byteBuffer.write(b4);
				
				// Writes one entry per listed chunk and records the first and last index written,
				// which the returned ABSTData carries.
				for(int idx = bootstrapStart; idx < nTS; ++idx)
				{
					LiveStreamPacketizerSanJoseChunk chunk = null;
					
					long chunkId = firstChunkId+ idx;
					if (firstChunkIndex < 0)
						firstChunkIndex = (int)chunkId;
					lastChunkIndex = (int)chunkId;
					
					chunk = chunkMap.get(new Integer(firstChunkId + idx));
					long chunkDuration = chunk.getDuration() ;
					long chunkTime = chunk.getStartTimecode();
					
					
					BufferUtils.longToByteArray(chunkId, b4, 0, 4);
					byteBuffer.write(b4);
					
					BufferUtils.longToByteArray(chunkTime, b8, 0, 8);
					byteBuffer.write(b8);		
					
					BufferUtils.longToByteArray(chunkDuration, b4, 0, 4);
					byteBuffer.write(b4);
					
					lastTime = chunkTime + chunkDuration;
					
					chunkId++;
				}			
				// Inner tables are patched before the outer box so every size covers completed
				// content.
				byteBuffer.writeAtomSize(fragmentTableStart);
					
				byteBuffer.writeAtomSize(boxStart);	
										
				byteBuffer.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 81 - 25) + ex.toString());
			ex.printStackTrace();
		}
		
		if (byteBuffer != null)
		{
			abstData = new ABSTData();
			abstData.boxBytes = byteBuffer.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}		
		
		return abstData;
	}
	
	/**
	 * Returns the metadata block attached to the oldest retained chunk, or null if that chunk has
	 * none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder tsHolder = null;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder metaDataHolder = chunk.getMetaDataHolder();
					if (metaDataHolder != null)
						tsHolder = metaDataHolder;
				}
			}
		}
		return tsHolder;
	}
	
	/**
	 * Returns the video profile from the oldest retained chunk's codec info, or 0 when there is
	 * none.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
					if (videoCodecInfo != null)
						profileIDC = videoCodecInfo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}
	
	/**
	 * Returns the peak list size recorded after pruning, not the current size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return peakRepeaterSize;
	}
	
	
	
}
