/*
 * Packages a live media stream into numbered segments and keeps the text of a rolling playlist for
 * them, with an optional second rendition built only from audio. Packets come in through
 * internalHandlePacket and go to a CupertinoPacketHandler; this object is that handler's default
 * chunk writer, and its startChunk, addToChunk and endChunk methods build each chunk. Each block
 * is converted by the TS packetizer, merged with the other track by timecode, and encrypted with a
 * delay of one block. It is then appended both to the open chunk and to a repeater list of
 * sequenced events. Ended chunks go into index-sorted maps that are trimmed to a maximum size, and
 * the playlist strings are rebuilt under playlistLock. chunkLock guards the maps and the repeater
 * list, and encLock guards the key info and the encryptors; init must run before any packet
 * arrives.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Besides the chunk and playlist state, exposes the repeater list (getRepeaterLastSeqence,
 * getRepeaterItems), the finished chunks by file name, and the ID3 frame sets that are written at
 * the start and end of every chunk.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{

	// supported stream modes
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;

	//constants	
	public static final int MAXCHUNKCOUNT = 10;
	/**
	 * Limits logging of ended chunks: with the default of 10, only chunks with index 1 to 10 are
	 * logged, and a configured value of 0 logs every chunk.
	 */
	public static final int MAXCHUNKLOGCOUNT = 10;
	
	/**
	 * Default number of newest chunks listed in each playlist; with 10 stored chunks and a count
	 * of 3, only the last three appear.
	 */
	public static final int PLAYLISTCHUNKCOUNT = 3;
	/**
	 * Default window for trimming the repeater list: when chunk 12 ends, entries whose chunk id is
	 * below 12 - 3 = 9 are dropped.
	 */
	public static final int REPEATERCHUNKCOUNT = 3;
	/**
	 * Default target chunk length in milliseconds. It is handed to the packet handler, seeds the
	 * playlist's maximum duration, and spreads the ID3 header and footer cost in the bitrate
	 * figures.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	
	public static final int AUDIOGROUPCOUNT = 3;
	
	/**
	 * Default wait, in milliseconds, handed to the packet handler through setWaitForCodecTime.
	 */
	public static final int WAITFORCODECTIME = 8000;
	
	// configuration variables, with default values.
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Ending a chunk logs its summary only when this is 0 or the chunk index is at most this
	 * value.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * How many of the newest stored chunks each playlist rebuild lists; the offset is clamped at 0
	 * when fewer chunks exist.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Chunk-count window used by trimVideoChunks to drop old repeater entries.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	/**
	 * Target chunk length in milliseconds. A playlist rebuild resets its running maximum duration
	 * to this value when that maximum exceeds five times the target.
	 */
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	
	/**
	 * Passed to the TS packetizer, and also used when the codecs string for the video playlist is
	 * built.
	 */
	private boolean forceH264Baseline = false;
	
	/**
	 * When true, every chunk also gets a parallel audio-only chunk with its own map, playlist,
	 * encryptor, ID3 frames and bitrate calculator.
	 */
	private boolean audioOnly = false;
	
	/**
	 * A negative value leaves the AAC profile alone; init logs a profile name only when this is 0
	 * or more.
	 */
	private int forceAACProfile = -1;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * The values from here to packetSortTime are read in init and only passed on to the packet
	 * handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	
	private boolean chunkBreakOnPTS = true;
	
	private int packetSortTime = 0;
	
	/**
	 * Used only when encryptionEnabled is false: it is the prefix of the key URL built around a
	 * key taken from the HTTP streamer context.
	 */
	private String encKeyPrefix = null;
	/**
	 * When true, key info comes from the module hook at init, and the hook is asked again at the
	 * start of every chunk.
	 */
	private boolean encryptionEnabled = false;
	
	/**
	 * When set, the encryption key is turned into repeater bytes that travel with each chunk and
	 * repeater entry; startChunkTS and startChunkAudioTS can reverse them into a key.
	 */
	private String repeaterKey = null;
	
	/**
	 * Chooses which of two URI templates each playlist entry uses.
	 */
	private boolean useTags = true;
	private boolean debugChunkSizes = false;	
	
	/**
	 * Appended to the duration on every playlist entry line; setTitleStr changes it for later
	 * rebuilds.
	 */
	private String title = "";
	
	/**
	 * Copied onto each new chunk and chooses between two header values in both playlists.
	 */
	private boolean cacheable = false;
	
	// chunk map and sequence stuff.
	private Object chunkLock = new Object();
	/**
	 * Ended chunks keyed by chunk index. The TreeMap keeps the oldest at firstKey, which trimming
	 * removes first; only whole chunks that have ended are stored here.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Ended audio-only chunks, filled only when audioOnly is set, with the same ordering and
	 * trimming as videoChunks.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	/**
	 * Incremented before each chunk is created, so the first chunk has index 1; it also seeds each
	 * new encryptor.
	 */
	private int chunkSequence = 0;
	/**
	 * Counts calls to endChunkTS, whether or not a chunk was open.
	 */
	private int endedChunkCount = 0;

    // builders for playlist files.
    String playlistStr = Base64.endsWith("", 256 / 41);
    /**
     * Codecs text for the main playlist: video and audio codecs joined, or whichever one exists,
     * or null when no chunk has either.
     */
    String codecsStr = null;
    /**
     * Resolution text derived from the first listed chunk's video codec info; null when there is
     * none.
     */
    String resolutionStr = null;
    /**
     * Text of the audio-only playlist; it is replaced whole on each rebuild and read under
     * playlistLock.
     */
    String playlistAudioStr = FileChunk.substring(1638 / 236, "");
    String codecsAudioStr = null;
	/**
	 * Guards the five playlist strings; getPlaylistLock hands it out so callers can read several
	 * of them as one consistent set.
	 */
	private Object playlistLock = new Object();
    
    /**
     * Makes the derivation of a key from repeater bytes happen at most once per packetizer. It is
     * set even when the derivation produced nothing.
     */
    private boolean repeaterKeyApplied = false;
    
    /**
     * Holds codec configuration fed in by videoCodecConfigIngest, so it keeps state across chunks
     * and survives stream resets.
     */
    private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
    /**
     * Replaced by a new instance in internalResetStream, which then calls configurePacketHandler
     * again.
     */
    private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Each repeater holder takes the current value and it is then incremented, always with an
	 * append to repeaterList. Because trimming only removes from the front, list positions stay
	 * equal to sequence minus the first entry's sequence.
	 */
	private long repeaterSequence = 0;

    /**
     * Ordered log of chunk starts, data blocks, chunk ends, codec changes and stream resets, read
     * by getRepeaterItems and trimmed by trimVideoChunks.
     */
    private List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();
    
    /**
     * Set on every startChunk; it chooses how audio and data packets are packaged and whether
     * header blocks are TS or raw ID3.
     */
    private int streamMode = -1;
    /**
     * Width and height stay -1 until startChunk sets them; sortTS interleaves audio and video by
     * timecode only when both are set.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    
    /**
     * The chunk currently being filled. It is null before the first startChunk and again after
     * endChunkTS, until the next start.
     */
    private LiveStreamPacketizerCupertinoChunk videoChunk = null;
    private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the previous ended chunk. A difference from the current chunk marks the
	 * current one as carrying new codec info in the playlist.
	 */
	private MediaCodecInfoVideo lastCodecInfoVideo = null;
	private MediaCodecInfoAudio prevCodecInfoAudio = null;
	private MediaCodecInfoAudio prevAudioChunkCodecInfo = null;

    /**
     * Guards encInfo and both encryptors. updateRepeaterBytes takes it again inside
     * refreshEncInfo, which works because Java monitors are reentrant.
     */
    private Object encLock = new Object();
    private CupertinoEncInfo encInfo = null;
    /**
     * Created per chunk in startEncryptors and closed in stopEncryptors; while it is null, blocks
     * pass through unencrypted.
     */
    private CupertinoEncryptor encryptor = null;
    /**
     * Exists only in audio-only mode and encrypts the audio rendition's blocks in the same way as
     * encryptor.
     */
    private CupertinoEncryptor audioEncryptor = null;

    /**
     * The block waiting to be encrypted and written. A block is held until the next one arrives or
     * a flush comes, so the encryptor can be told which block is last in the chunk.
     */
    private CupertinoTSHolder videoTSHolder = null;
    private CupertinoTSHolder audioTSHolder = null;
    
    /**
     * Audio (type 8) and video (type 9) holders waiting in sortTS until the other track has a
     * block to compare timecodes against.
     */
    private List<CupertinoTSHolder> videoHolderQueue = new ArrayList<CupertinoTSHolder>();
    private List<CupertinoTSHolder> audioHolderQueue = new ArrayList<CupertinoTSHolder>();
    
	/**
	 * Rolling bitrate over the last three ended chunks of each rendition, read by
	 * getCalculatedBitrate and getCalculatedAudioBitrate.
	 */
	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();
	
	/**
	 * Frames written at the start (header) and end (footer) of every chunk. The getters return
	 * these same objects, so filling them changes later chunks and the bitrate figures.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerAudioFrames = new ID3Frames();
	private ID3Frames footerAudioFrames = new ID3Frames();

    /**
     * Handed to the packet handler by configurePacketHandler; it defaults to this packetizer.
     */
    private ICupertinoChunkWriter chunkWriter = this;
   
    /**
     * Turns data packets into ID3 frames. While it is null, data packets produce no block at all.
     */
    private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

    /**
     * Largest chunk duration in milliseconds seen by playlist rebuilds. It is used for the
     * target-duration header and carries over from one rebuild to the next.
     */
    private long maxVideoDuration = -1;
    private long maxAudioDuration = -1;
       
    
    /**
     * Resolves the chunk duration target without a packetizer instance. Four property reads each
     * take the value found so far as their default, so a later read wins whenever its property is
     * set. The order is packetizer definition, then application-level packetizer properties, twice
     * over, so the application reads take precedence. If only the definition sets 6000, the result
     * is 6000; if the last application read finds 4000, the result is 4000.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName)
    {
		WMSProperties appLiveStreamPacketizerProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties liveStreamPacketizerProps = null;
		// The named packetizer may have no definition in the virtual host's list; then only the
		// application-level properties can change the default.
		LiveStreamPacketizerItem liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
    	if (liveStreamPacketizerItem != null)
    		liveStreamPacketizerProps = liveStreamPacketizerItem.getProperties();

    	int chunkDurationTarget = CHUNKDURATIONTARGET;
    	
    	if (liveStreamPacketizerProps != null)
    		chunkDurationTarget = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(4 - 25, ""), chunkDurationTarget);

    	chunkDurationTarget = appLiveStreamPacketizerProps.getPropertyInt(FileChunk.substring(32 - -34, ""), chunkDurationTarget);
    	if (liveStreamPacketizerProps != null)
    		chunkDurationTarget = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 39 * 53), chunkDurationTarget);

    	chunkDurationTarget = appLiveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 7 + 69), chunkDurationTarget);

    	return chunkDurationTarget;
    }
    
    @Override
	public void init(String packetizerName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init runs first because getProperties() is read on the next line to supply
		// every setting below.
		super.init(packetizerName, streamName, appInstance, packetizerItem);
	
		WMSProperties liveStreamPacketizerProps = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();
		
		title = liveStreamPacketizerProps.getPropertyStr(FileChunk.substring(254 / 73, ""), title);
		
		// Each setting is read under several property names from several property sets in turn;
		// every read uses the current value as its default, so the last set that defines a name
		// wins.
		useTags = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.substring(113 + 93, ""), useTags);
		useTags = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", -26 - 5), useTags);
		useTags = appProps.getPropertyBoolean(Base64.endsWith("", 692 / 216), useTags);
		useTags = appProps.getPropertyBoolean(Base64.endsWith("", 55 - 56), useTags);
		
		maxChunkCount = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", -11 - -56), maxChunkCount);
		maxChunkCount = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 1294 / 187), maxChunkCount);
		
		maxChunkLogCount = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", -11 - -26), maxChunkLogCount);
		maxChunkLogCount = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 692 / 128), maxChunkLogCount);

		playlistChunkCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(49 * 61, ""), playlistChunkCount);
		playlistChunkCount = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 100 + 38), playlistChunkCount);

		repeaterChunkCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(127 + 124, ""), repeaterChunkCount);
		repeaterChunkCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(15 - 4, ""), repeaterChunkCount);
   
		chunkDurationTarget = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 17 + 75), chunkDurationTarget);
		chunkDurationTarget = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", -20 - 30), chunkDurationTarget);

		chunkDurationTolerance = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(57 * 19, ""), chunkDurationTolerance);
		chunkDurationTolerance = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(-4 - -29, ""), chunkDurationTolerance);
		
		waitForCodecTime = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(-14 - 23, ""), waitForCodecTime);
		waitForCodecTime = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(872 / 179, ""), waitForCodecTime);
		
		maxSaveHolderSize = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 31 * 55), maxSaveHolderSize);
		maxSaveHolderSize = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(1144 / 206, ""), maxSaveHolderSize);

		maxChunkKeyCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(61 * 17, ""), maxChunkKeyCount);
		maxChunkKeyCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(52 + 17, ""), maxChunkKeyCount);

		chunkBreakOnPTS = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.substring(16 + 56, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 1202 / 177), chunkBreakOnPTS);
		
		packetSortTime = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(45 * 39, ""), packetSortTime);
		packetSortTime = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(35 * 37, ""), packetSortTime);

		forceH264Baseline = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 27 * 29), forceH264Baseline);
		forceH264Baseline = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 1030 / 207), forceH264Baseline);
		// For this flag and audioOnly, the HTTP streamer properties are read last, so they
		// override the packetizer's own properties.
		forceH264Baseline = httpStreamerProps.getPropertyBoolean(FileChunk.substring(63 * 37, ""), forceH264Baseline);
		forceH264Baseline = httpStreamerProps.getPropertyBoolean(FileChunk.substring(29 * 49, ""), forceH264Baseline);

		audioOnly = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.substring(57 - 1, ""), audioOnly);
		audioOnly = httpStreamerProps.getPropertyBoolean(FileChunk.substring(1092 / 186, ""), audioOnly);
		
		forceAACProfile = liveStreamPacketizerProps.getPropertyInt(FileChunk.substring(204 / 55, ""), forceAACProfile);
		forceAACProfile = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 198 / 44), forceAACProfile);

		debugAACTimecodes = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.substring(689 / 140, ""), debugAACTimecodes);
		debugAACTimecodes = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.substring(-12 - -17, ""), debugAACTimecodes);		

		debugMP3Timecodes = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 50 - -22), debugMP3Timecodes);
		debugMP3Timecodes = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 55 * 23), debugMP3Timecodes);		

		debugChunkSizes = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 442 / 85), debugChunkSizes);
		
		cacheable = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 37 - 10), cacheable);
		cacheable = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.substring(39 + 25, ""), cacheable);
		
		audioGroupCount = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 11 * 57), audioGroupCount);
		audioGroupCount = liveStreamPacketizerProps.getPropertyInt(Base64.endsWith("", 27 * 59), audioGroupCount);

		encKeyPrefix = liveStreamPacketizerProps.getPropertyStr(Base64.endsWith("", -28 - 25), encKeyPrefix);
		// The key prefix, encryption flag and repeater key are overridden by the application
		// properties when those define them.
		encKeyPrefix = appProps.getPropertyStr(FileChunk.substring(49 - 24, ""), encKeyPrefix);

		encryptionEnabled = liveStreamPacketizerProps.getPropertyBoolean(Base64.endsWith("", 38 - -32), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.endsWith("", 1283 / 247), encryptionEnabled);
		
		repeaterKey = liveStreamPacketizerProps.getPropertyStr(FileChunk.substring(-51 - 61, ""), repeaterKey);
		repeaterKey = appProps.getPropertyStr(FileChunk.substring(37 * 33, ""), repeaterKey);
		
		// Must come after every property read, because it copies the settings' current values into
		// the packet handler.
		configurePacketHandler();
		
		// The TS packetizer gets the H.264 baseline and AAC profile settings directly, since it
		// produces the packaged bytes.
		tsPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		
	    // log the key settings.
		String contextStr = getContextStr();
	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 53 * 33) + contextStr + FileChunk.substring(39 - -39, "") + chunkDurationTarget);
	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(9 * 33, "") + contextStr + Base64.endsWith("", 756 / 182) + chunkDurationTolerance);
	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 30 - 10) + contextStr + Base64.endsWith("", 5 * 57) + audioGroupCount);
	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 9 * 33) + contextStr + FileChunk.substring(5 - 53, "") + playlistChunkCount);

	    if (forceH264Baseline)
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(-27 - 15, "") + contextStr + FileChunk.substring(45 * 43, ""));		    	

	    if (forceAACProfile >= 0)
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(1274 / 205, "") + contextStr + Base64.endsWith("", 43 * 51) + AACUtils.profileObjectTypeToString(forceAACProfile));		    	
	    
	    // Encryption info comes from exactly one source, checked in order: the module hook when
	    // encryption is enabled, else a key from the HTTP streamer context when a key prefix is
	    // set, else the Cupertino utility lookup.
	    if (encryptionEnabled)
	    {
			CupertinoEncInfo cei = new CupertinoEncInfo(); 
			// The hook fills an empty info object, and the object is kept only if it ends up
			// valid; otherwise encInfo stays null and no chunk is encrypted until a later refresh
			// succeeds.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, packetizerName, cei, -1L, 1);
			if (cei.isValid())
			{
				synchronized(encLock)
				{
					encInfo = cei;
				}
			}
	    }
	    else if (encKeyPrefix != null)
	    {
			// A null key from the streamer context leaves encInfo unset, so the stream is not
			// encrypted.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, packetizerName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, packetizerName, encKey);
				String encUrl = encKeyPrefix;
				if (encUrl.endsWith("") == false)
					encUrl += "";
				
				// The key URL is the prefix followed by the application name, the instance name
				// and the URL-encoded packetizer name, with fixed text around them.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + ""; 
				encUrl += HTTPStreamerUtils.urlEncode(packetizerName) + Base64.endsWith("", 281 / 44);
				
				synchronized(encLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					encInfo.setInternal(true);
				}
			}
	    }
	    else
	    {
			CupertinoEncInfo cei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, packetizerName);
			if (cei != null)
			{
				synchronized(encLock)
				{
					encInfo = cei;
				}
			}
	    }
	    
		// Copies the reference under the lock, then uses the copy for the repeater update and
		// logging.
		CupertinoEncInfo cei = null;
		synchronized(encLock)
		{
			cei = encInfo;
		}
		
	    if (cei != null)
	    {
	    	// Runs only once some encryption info is present, because updateRepeaterBytes reads
	    	// the key bytes from encInfo.
	    	updateRepeaterBytes();
	    	
	    	// Only the key text from character 28 onward goes into the log.
	    	if (cei.getEncKey() != null)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(817 / 176, "") + contextStr + Base64.endsWith("", 33 * 23) + cei.getEncKey().substring( 28 ));
	    	if (cei.getEncUrl() != null)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 29 * 25) + contextStr + FileChunk.substring(1213 / 200, "") + cei.getEncUrl() );
	    }
	}
	
	/**
	 * Turns the current key bytes into repeater bytes using repeaterKey and stores them on
	 * encInfo. Nothing changes when repeaterKey is null or the conversion returns null. Callers
	 * invoke it only after encInfo has been set.
	 */
	private final void updateRepeaterBytes()
	{
		synchronized(encLock)
		{
			byte[] repeaterBytes = null;
			// get the repeater bytes.
			if (repeaterKey != null)
				repeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);

			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
		}
	}
	
	/**
	 * Closes and clears both encryptors. It is called at the end of every chunk and on stream
	 * reset, so no encryptor outlives its chunk.
	 */
	private final void stopEncryptors()
	{
		synchronized(encLock)
		{
			if (encryptor != null)
				encryptor.close();
			encryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds a new encryptor for the chunk whose index is given, with the index cast to int. It
	 * does nothing unless encInfo is present and valid. The audio encryptor is created only in
	 * audio-only mode.
	 */
	private final void startEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{

			if (encInfo == null || encInfo.isValid() == false)
				return;
			encryptor = new CupertinoEncryptor();
			encryptor.init(encInfo, (int) chunkIndex);
			
			if (audioOnly)
			{
				audioEncryptor = new CupertinoEncryptor();
				audioEncryptor.init(encInfo, (int) chunkIndex);
			}
		}
	}
	
	/**
	 * Asks the module hook, at each chunk start, whether the key should change. The hook works on
	 * clone() of the current info, or on a fresh object when there is none. encInfo is replaced,
	 * and its repeater bytes recomputed, only when the result is valid and not equal to the
	 * current info; an invalid result keeps the old key.
	 */
	private final void refreshEncInfo(long chunkIndex)
	{
		if (!encryptionEnabled)
			return;
		
		CupertinoEncInfo cei = null;
		synchronized(encLock)
		{
			if (encInfo == null)
				cei = new CupertinoEncInfo(); 
			else
				cei = encInfo.clone();
		}
		
		super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, cei, chunkIndex, 3);
		if (cei.isValid())
		{
			synchronized(encLock)
			{
				if (cei.equals(encInfo) == false)
				{
					encInfo = cei;
					updateRepeaterBytes();
				}
			}
		}
	}

	// configure the packet handler.
	private final void configurePacketHandler()
	{
		// set the defaults for the packet handler.
		packetHandler.setChunkWriter(chunkWriter);
		// Runs from init and again after every stream reset, because internalResetStream creates a
		// new handler that needs the same settings.
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

    /**
     * Returns the shared object itself, which refreshEncInfo may replace at any chunk start.
     */
    public CupertinoEncInfo getEncryptionInfo()
    {
    	synchronized(encLock)
    	{
    		return encInfo;
    	}
    }
    
    /**
     * Only forwards to the packet handler; chunking begins when the handler calls back through the
     * chunk writer.
     */
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }
    
    /**
     * Discards the packet handler and all its buffered state, configures a new one, then clears
     * this packetizer's chunk state.
     */
    public void internalResetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.endsWith("", 59 * 15) + stream.getContextStr() + "");

    	packetHandler = new CupertinoPacketHandler();
    	configurePacketHandler();
    	resetStream();
    }
    
    /**
     * Drops the open chunks, pending holders, interleave queues and codec history, and closes the
     * encryptors. The ended chunk maps are emptied and the video playlist rebuilt from the empty
     * map. Repeater entries and sequence numbers are kept, so readers of the repeater list
     * continue without a gap.
     */
    public void resetStream()
    {
		videoChunk = null;
		audioChunk = null;
		
		videoTSHolder = null;
		audioTSHolder = null;
		
		videoHolderQueue.clear();
		audioHolderQueue.clear();

		lastCodecInfoVideo = null;
		prevCodecInfoAudio = null;
		prevAudioChunkCodecInfo = null;

		stopEncryptors();
		
		// re-init the chunk state
		synchronized (chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			updateVideoPlaylist();
		}
		
		// append PLAYSTART to repeater List.
		synchronized(chunkLock)
		{
			// A marker entry is appended unless the list's last entry already has TYPE_RESET, so
			// back-to-back resets add only one marker.
			boolean appendPlayStart = true;
			
			int size = repeaterList.size();
			if (size > 0)
			{
				CupertinoRepeaterHolder crh = repeaterList.get(size-1);
				if (crh.getRepeaterType() == CupertinoRepeaterHolder.TYPE_RESET)
					appendPlayStart = false;
			}
				
			if (appendPlayStart)
			{
				// Add the notification of play start.
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterList.add(crh);
			}
		}
    }
    
    /**
     * Records activity time before handing the packet to the handler, which may call back into the
     * chunk methods.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
	   	touch(System.currentTimeMillis());
	   	packetHandler.handlePacket(stream, amfPacket);
    }
    
    /**
     * Order matters. The index is advanced and the mode and dimensions stored first, since sortTS
     * reads the dimensions. The key is then refreshed and its URL and repeater bytes copied under
     * the lock. Next the chunk objects are created and the encryptors started, so the header
     * blocks queued below go through the new encryptor. Times multiplied by 90 convert
     * milliseconds to 90 kHz ticks: 2000 ms becomes 180000.
     */
    public void startChunk(int streamMode, int width, int height, long timecode)
    {
    	chunkSequence++;
    	
    	this.streamMode = streamMode;
    	this.videoWidth = width;
    	this.videoHeight = height;
    	refreshEncInfo(chunkSequence);
    	
    	String encUrl = "";
    	byte[] encRepeaterBytes = null;
    	
    	synchronized (encLock)
    	{
    		if (encInfo != null)
    		{
    			encUrl = encInfo.getEncUrl();
    			encRepeaterBytes = encInfo.getEncRepeaterBytes();
    		}
    	}

    	startChunkTS(chunkSequence, false, streamMode, width, height, timecode, encUrl, encRepeaterBytes);
    	
		if (audioOnly)
		{
			int audioStreamMode = STREAMMODE_AAC;
			if (this.videoHeight == 2)
				audioStreamMode = STREAMMODE_MP3;
			startChunkAudioTS(chunkSequence, false, audioStreamMode, width, height, timecode, encUrl, encRepeaterBytes);
		}

    	startEncryptors(chunkSequence);
    	
    	
    	// append the PATPMT packet for everything but raw MP3 or AAC
    	if (streamMode == STREAMMODE_TS)
    	{
    		// In TS mode every chunk starts with the PAT/PMT header block. Type 18 is not 8 or 9,
    		// so sortTS passes it straight to encryption ahead of any queued audio or video.
    		byte[] block = tsPacketizer.getTSHeader(7, this.videoHeight);
    		
    		// add the pat/pmt packet
    		CupertinoTSHolder tsh = new CupertinoTSHolder(18, -1, block, 0, block.length, timecode, timecode*90);
    		sortTS(tsh, false);

    	}
    	else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
    	{
    		// Raw MP3 and AAC chunks start with an ID3 tag header stamped with the chunk's start
    		// time in 90 kHz ticks.
    		byte[] block = tsPacketizer.getAudioID3TagHeader( timecode * 90 );
    		CupertinoTSHolder tsh = new CupertinoTSHolder(18, -1, block, 0, block.length, timecode, timecode*90);
    		sortTS(tsh, false);
    	}
    
    	// append the ID3tag header
		if (!headerFrames.isEmpty())
		{
			// Header frames go into TS packets with a timestamp in TS mode; for raw audio they are
			// serialized as plain ID3 bytes.
			byte[] id3 = streamMode == STREAMMODE_TS ? tsPacketizer.dataPacketsToTS(headerFrames, timecode*90) : headerFrames.serialize(true, true, 0);
			CupertinoTSHolder tsh = new CupertinoTSHolder(18, -1, id3, 0, id3.length, timecode, timecode*90);
    		sortTS(tsh, false);
		}

    	// the audio only rendition gets its own headers.
		if (audioOnly)
		{    	
	    	// append the audio ID3 tag header.
	    	byte[] block = tsPacketizer.getAudioID3TagHeader( timecode * 90 );
    		// The audio-only rendition always receives its own ID3 tag header, plus the audio
    		// header frames when any are set.
    		CupertinoTSHolder tsh = new CupertinoTSHolder(18, -1, block, 0, block.length, timecode, timecode*90);
	    	sortAudioTS(tsh, false);
			
			// append the ID3tag header
			if (!headerAudioFrames.isEmpty())
			{
				byte[] id3 = headerAudioFrames.serialize(true, true, 0);
	    		tsh = new CupertinoTSHolder(18, -1, id3, 0, id3.length, timecode, timecode*90);
	    		sortAudioTS(tsh, false);
			}
		}
    }
    
    /**
     * Writes footer frames, then flushes both paths. Flushing empties the interleave queues and
     * pushes the last pending block through the encryptor with its final flag, so every block is
     * in the chunk before endChunkTS stores it. The encryptors are closed last, after the final
     * block has used them.
     */
    public void endChunk(long timecode)
    {
       	if (!footerFrames.isEmpty())
       	{
    		byte[] id3 = streamMode == STREAMMODE_TS ? tsPacketizer.dataPacketsToTS(footerFrames, timecode*90) : footerFrames.serialize(true, true, 0);
    		CupertinoTSHolder tsh = new CupertinoTSHolder(18, -1, id3, 0, id3.length, timecode, timecode*90);
       		sortTS(tsh, false);
       	}
    	
    	if (audioOnly)
    	{
           	if (!footerAudioFrames.isEmpty())
           	{
        		byte[] id3 = footerAudioFrames.serialize(true, true, 0);
        		CupertinoTSHolder tsh = new CupertinoTSHolder(18, -1, id3, 0, id3.length, timecode, timecode*90);
           		sortAudioTS(tsh, false);
           	}
    	}
    	
       	sortTS(null, true);
    	sortAudioTS(null, true);
		
		endChunkTS(timecode);

		if (audioOnly)
		{
			endChunkAudioTS(timecode);
		}

		stopEncryptors();
    }
    
    /**
     * The audio-only rendition has one track, so no interleaving is needed; each holder goes
     * directly into the one-block encryption delay.
     */
    public void sortAudioTS(CupertinoTSHolder tsh, boolean isFlush)
    {
    	if (tsh != null)
    		encryptAudioTS( tsh );

		if (isFlush)
			encryptAudioTS( null );
    }

    /**
     * Merges the audio and video queues by timecode. Without a flush, blocks are emitted only
     * while both queues hold something, so the smaller head is known to be the earliest. On a
     * flush, the queues are drained, and an empty side counts as Long.MAX_VALUE. Ties go to audio,
     * since video wins only when strictly earlier. With video [100, 133] and audio [90, 113], the
     * output is a90, v100, a113, and v133 waits.
     */
    public void sortTS(CupertinoTSHolder tsh, boolean isFlush)
    {
    	// interleave audio and video by timecode only when both are set
    	if (videoWidth != -1 && videoHeight != -1)
    	{
	    	if (tsh != null)
	    	{
	    		switch (tsh.getType())
	    		{
	    		case 8:
	    			audioHolderQueue.add(tsh);
	    			break;
	    		case 9:
	    			videoHolderQueue.add(tsh);
	    			break;
	    		// Any other type, such as header and data blocks, skips the queues, so it can be
	    		// written before older audio or video that is still queued.
	    		default:
	    			encryptTS( tsh );
	    			break;
	    		}
	       	}
	    	
	    	boolean checkQueue = false;
	    	if (isFlush)
	    		checkQueue = (videoHolderQueue.size() > 0 || audioHolderQueue.size() > 0);
	    	else
	    		checkQueue = (videoHolderQueue.size() > 0 && audioHolderQueue.size() > 0);
	    	
	    	while (checkQueue)
	    	{
	    		
	    		long vts = -1;
	    		long ats = -1;
	    		if (videoHolderQueue.size() > 0)
	    			vts = videoHolderQueue.get(0).getTimecode();
	    		else
	    			vts = Long.MAX_VALUE;
	    	
	    		if (audioHolderQueue.size() > 0)
	    			ats = audioHolderQueue.get(0).getTimecode();
	    		else
	    			ats = Long.MAX_VALUE;
	    		
	    		if (vts < ats)
	    		{
	    			encryptTS( videoHolderQueue.remove(0) );
	    		}
	    		else
	    		{
	    			encryptTS( audioHolderQueue.remove(0) );
	    		}
	    		
	    		if (isFlush)
	    			checkQueue = (videoHolderQueue.size() > 0 || audioHolderQueue.size() > 0);
	    		else
	    			checkQueue = (videoHolderQueue.size() > 0 && audioHolderQueue.size() > 0);
	    	}
    	}
    	else if (tsh != null)
    	{
    		// Before the dimensions are set, blocks are written in arrival order without
    		// interleaving.
    		encryptTS( tsh );
    	}
    	
    	// The null holder releases the last pending block and marks it as the final block for the
    	// encryptor.
    	if (isFlush)
    		encryptTS(null);
    }


    /**
     * Delays writing by one block. The block held from the previous call is encrypted now, with
     * the final flag set when the new argument is null (a flush). If the encryptor returns null,
     * or there is no encryptor, the block's original bytes are kept. The block is then written to
     * the chunk, and the argument becomes the new pending block.
     */
    public void encryptTS( CupertinoTSHolder tsh )
    {
		if (videoTSHolder != null)
		{
			synchronized(encLock)
			{
				if (encryptor != null)
				{
					byte[] inBuff = videoTSHolder.getBlock();
					int inOffset = videoTSHolder.getOffset();
					int inLen = videoTSHolder.getLen();
					
					byte[] newBuff = encryptor.encryptChunk(inBuff, inOffset, inLen, tsh == null );
					if (newBuff != null)
					{
						videoTSHolder.setBlock(newBuff);
						videoTSHolder.setOffset(0);
						videoTSHolder.setLen(newBuff.length);
					}
				}
			}
			addToChunkTS(videoTSHolder);
			videoTSHolder = null;
		}

		videoTSHolder = tsh;
    }

    /**
     * Same one-block delay as encryptTS, but using the audio encryptor and writing to the
     * audio-only chunk.
     */
    public void encryptAudioTS( CupertinoTSHolder tsh )
    {
		if (audioTSHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] inBuff = audioTSHolder.getBlock();
					int inOffset = audioTSHolder.getOffset();
					int inLen = audioTSHolder.getLen();
					
					byte[] newBuff = audioEncryptor.encryptChunk(inBuff, inOffset, inLen, tsh == null );
					if (newBuff != null)
					{
						audioTSHolder.setBlock(newBuff);
						audioTSHolder.setOffset(0);
						audioTSHolder.setLen(newBuff.length);
					}
				}
			}
			addToChunkAudioTS(audioTSHolder);
			audioTSHolder = null;
		}

		audioTSHolder = tsh;
    }

    /**
     * Turns one packet group into at most one block for the main chunk and one for the audio-only
     * chunk. Type 8 is audio, packaged according to the stream mode. Type 9 is video, and codec
     * config packets there only update the TS packetizer and produce no block. Types 18 and 15 are
     * data and need the data handler to produce at least one frame.
     */
    public void addToChunk(CupertinoPacketHolder packetHolder)
    {
    	CupertinoTSHolder holder = null;
    	// Local holder for the audio-only rendition, separate from the pending audioTSHolder field
    	// of the same name.
    	CupertinoTSHolder audioTSHolder = null;
	    // audio packets
  		if (packetHolder.getType() == 8)
		{
	    	byte []block = null;
	  		
	    	if (streamMode == STREAMMODE_MP3)
	    		block = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
	    	else if (streamMode == STREAMMODE_AAC)
	    		block = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
	    	else
	    		block = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
    		
    		if (block != null)
    		{
    			holder = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
    			holder.setDataLen(packetHolder.getDataLen());
    		}
    		
    		if (audioOnly)
    		{
    			block = null;
    	    	// Codec 2 is packaged as MP3 and codec 10 as AAC for the audio-only rendition; any
    	    	// other codec gives no audio-only block.
    	    	if (packetHolder.getCodec() == 2)
    	    	{
    	    		block = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
    	    	}
    	    	else if (packetHolder.getCodec() == 10)
    	    	{
    	    		block = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());	    		
    	    	}
        		if (block != null)
        		{
        			audioTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
        			audioTSHolder.setDataLen(packetHolder.getDataLen());
        		}
    		}
		}
  		else if (packetHolder.getType() == 9)
  		{
  			// Codec config packets update the TS packetizer's state for later video blocks and
  			// write nothing to the chunk.
  			if (packetHolder.isCodecConfig())
  			{
  				// ingest codec config frames
  				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
	    	}
  			else
  			{
	    		byte[] block = tsPacketizer.videoPacketToTS(packetHolder);
	    		
	    		if (block != null)
	    		{
		    		holder = new CupertinoTSHolder(9, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
	    			holder.setDataLen(packetHolder.getDataLen());
		    		// The key flag travels with the block, so the chunk can count key frames when
		    		// the block is added.
		    		holder.setKey(packetHolder.isKey());
	    		}
    		}
  		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			ID3Frames id3Frames = null;

			// get the id3 data.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler != null)
			{
				id3Frames = new ID3Frames();
				dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
				// When the handler adds no frames, the packet produces no block in either
				// rendition.
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
			
			if (id3Frames != null)
			{
				byte[] block = null;
				
				if (streamMode == STREAMMODE_MP3)
		    		block = tsPacketizer.dataPacketsToMP3(id3Frames);
				else if (streamMode == STREAMMODE_AAC)
		    		block = tsPacketizer.dataPacketsToAAC(id3Frames);
				else
		    		block = tsPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
				
	    		if (block != null)
	    		{
	    			holder = new CupertinoTSHolder(18, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
	    			holder.setDataLen(packetHolder.getDataLen());
	    		}
	    		
	    		if (audioOnly)
	    		{
	    			block = null;
	    	    	if (packetHolder.getCodec() == 2)
	    	    	{
	    	    		block = tsPacketizer.dataPacketsToMP3(id3Frames);
	    	    	}
	    	    	else if (packetHolder.getCodec() == 10)
	    	    	{
	    	    		block = tsPacketizer.dataPacketsToAAC(id3Frames);	    		
	    	    	}
	        		if (block != null)
	        		{
	        			audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
	        			audioTSHolder.setDataLen(packetHolder.getDataLen());
	        		}
	    		}
			}
		}

  		// The main block goes through timecode interleaving, while the audio-only block goes
  		// straight into its own encryption delay.
  		if (holder != null)
  			sortTS(holder, false);
  		
  		if (audioTSHolder != null)
  			sortAudioTS(audioTSHolder, false);
    }
    
    /**
     * New audio codec info is applied to both open chunks and logged as a repeater entry. It is
     * compared against the previous chunk's info when the chunk ends.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
    {
    	touch(System.currentTimeMillis());

    	if (audioChunk != null)
    		audioChunk.setCodecInfoAudio(codecInfoAudio);
    	
    	if (videoChunk != null)
    		videoChunk.setCodecInfoAudio(codecInfoAudio);
    	
    	CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence);
    	crh.setRepeaterType(CupertinoRepeaterHolder.TYPE_CODECINFOAUDIO);
    	crh.setCodecInfoAudio(codecInfoAudio);

    	repeaterSequence++;
    	
    	synchronized(chunkLock)
    	{
    		repeaterList.add(crh);
    	}
    	
    }

    /**
     * Same as setCodecInfoAudio, for video codec info.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
    {
    	touch(System.currentTimeMillis());
    	
    	if (audioChunk != null)
    		audioChunk.setCodecInfoVideo(codecInfoVideo);
    	
    	if (videoChunk != null)
    		videoChunk.setCodecInfoVideo(codecInfoVideo);

    	CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence);
    	crh.setRepeaterType(CupertinoRepeaterHolder.TYPE_CODECINFOVIDEO);
    	crh.setCodecInfoVideo(codecInfoVideo);
    	repeaterSequence++;
    	
    	synchronized(chunkLock)
    	{
    		repeaterList.add(crh);
    	}
    }
    
    /**
     * Opens the audio-only chunk and logs its start in the repeater list. The key-derivation
     * branch runs only when a caller passes newEncInfo as true; startChunk always passes false.
     * Any open audio chunk is replaced without being ended or stored.
     */
    public void startChunkAudioTS(int chunkSequence, boolean newEncInfo, int streamMode, int width, int height, long timecode, String encUrl, byte[] encRepeaterBytes)
    {
    	touch(System.currentTimeMillis());
	   	
       	// derive the encryption key from the repeater key once.
       	if (newEncInfo && repeaterKeyApplied == false)
       	{
			synchronized(encLock)
			{
		       	// The key is overwritten only when repeater bytes, a repeater key and existing
		       	// info are all present and the reverse conversion succeeds.
		       	if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
		       	{
		       		byte[] encKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
		       		if (encKey != null)
		       		{
		       			encInfo.setEncKeyBytes(encKey);
		       			encInfo.setEncKey(BufferUtils.encodeHexString(encKey));
		       			encInfo.setEncRepeaterBytes(encRepeaterBytes);
		       		}
		       	}
			}

       		repeaterKeyApplied = true;
     	}
       	
    	audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkSequence);
    	audioChunk.setStartTimecode(timecode);
    	audioChunk.setCacheable(cacheable);
    	audioChunk.setEncUrl(encUrl);
    	audioChunk.setEncRepeaterBytes(encRepeaterBytes);
    	audioChunk.setStreamMode(streamMode);
    	
    	CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence, chunkSequence, streamMode, width, height, encUrl, timecode, encRepeaterBytes);
    	crh.setRepeaterType(CupertinoRepeaterHolder.TYPE_AUDIOCHUNKSTART);
    	repeaterSequence++;
    	
    	synchronized(chunkLock)
    	{
    		repeaterList.add(crh);
    	}
    }
    
    /**
     * Same as startChunkAudioTS for the main chunk. Its repeater holder keeps the type its
     * constructor gives it, whereas the audio version sets TYPE_AUDIOCHUNKSTART.
     */
    public void startChunkTS(int chunkSequence, boolean newEncInfo, int streamMode, int width, int height, long timecode, String encUrl, byte[] encRepeaterBytes)
    {
    	touch(System.currentTimeMillis());
    	    	
       	// derive the encryption key from the repeater key once.
       	if (newEncInfo && repeaterKeyApplied == false)
       	{
			synchronized(encLock)
			{
    	       	if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
    	       	{
    	       		byte[] encKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
    	       		if (encKey != null)
    	       		{
    	       			encInfo.setEncKeyBytes(encKey);
    	       			encInfo.setEncKey(BufferUtils.encodeHexString(encKey));
    	       			encInfo.setEncRepeaterBytes(encRepeaterBytes);
    	       		}
    	       	}
			}

       		repeaterKeyApplied = true;
     	}
       	
    	videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkSequence);
    	videoChunk.setStartTimecode(timecode);
    	videoChunk.setCacheable(cacheable);
    	videoChunk.setEncUrl(encUrl);
    	videoChunk.setEncRepeaterBytes(encRepeaterBytes);
    	videoChunk.setStreamMode(streamMode);
    	
    	CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence, chunkSequence, streamMode, width, height, encUrl, timecode, encRepeaterBytes);
    	repeaterSequence++;
    	
    	synchronized(chunkLock)
    	{
    		repeaterList.add(crh);
    	}
    }

    /**
     * Finishes the audio-only chunk in three separate try blocks, so a failure while logging the
     * end or gathering statistics does not stop the chunk from being stored. The duration is the
     * end timecode minus the start: a start of 10000 and an end of 20010 give 10010 ms. audioChunk
     * is cleared at the end even when no chunk was open.
     */
    public void endChunkAudioTS(long timecode)
    {
    	touch(System.currentTimeMillis());

    	try
    	{
        	if (audioChunk != null)
        	{
        		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), timecode);
            	crh.setRepeaterType(CupertinoRepeaterHolder.TYPE_AUDIOCHUNKEND);
        		
        		repeaterSequence++;
            	synchronized(chunkLock)
            	{
            		repeaterList.add(crh);
            	}
        	}
    	}
    	catch( Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", -65 - -14) + getContextStr() + Base64.endsWith("", -7 - -35) + e.toString() );	
    	}

    	long timeDelta = 0;
    	try
    	{
        	if (audioChunk != null)
        	{
	        	timeDelta = timecode - audioChunk.getStartTimecode();
	        	// check to see if the mediaConfig has changed.
	        	boolean newCodecInfo = false;
	        	// The chunk is marked as having new codec info only when both the previous chunk's
	        	// info and this chunk's info exist and differ, so the first chunk is never marked.
	        	if (prevAudioChunkCodecInfo != null && audioChunk.getCodecInfoAudio() != null && prevAudioChunkCodecInfo.equals( audioChunk.getCodecInfoAudio() ) == false )
	        		newCodecInfo = true;
	        	prevAudioChunkCodecInfo = audioChunk.getCodecInfoAudio();
	
	    		// set the chunk parms
	        	audioChunk.setNewCodecInfo(newCodecInfo);
	    		audioChunk.setDuration(timeDelta);
	
	    		if (maxChunkLogCount == 0 || audioChunk.getChunkIndex() <= maxChunkLogCount)
	    		{
	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(702 / 145, "") + getContextStr() + Base64.endsWith("", 40 - -51) + audioChunk.getChunkIndex() + Base64.endsWith("", 920 / 191) + audioChunk.getAudioCount() + Base64.endsWith("", 1015 / 239) + timeDelta);
	    		}
	
	        	
	        	if (debugChunkSizes)
	        	{
	        		long contentLen = 0;
	        		long dataLen = audioChunk.getDataSize();
	
	        		List<LiveStreamingCupertinoBlock> audioBlocks = audioChunk.getBlockList();
	        		for(LiveStreamingCupertinoBlock block : audioBlocks)
	        			contentLen += block.getLen();
	        		// Overhead is packaged bytes beyond the source data, in hundredths of a
	        		// percent: 1,100,000 packaged over 1,000,000 data gives 1000, printed as 10.0.
	        		// A data size of 0 throws ArithmeticException, which the catch below logs.
	        		long overHead = (contentLen-dataLen) * 10000 / dataLen;
	        		double overHeadPercent = (double)overHead / 100.0;
	        		
	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 30 - -2) + getContextStr() + Base64.endsWith("", 33 * 7) + audioChunk.getChunkIndex() + FileChunk.substring(3 - 30, "") + contentLen + "" + dataLen + FileChunk.substring(51 - -62, "") + overHeadPercent + "");
	        	}
        	}
    	}
    	catch( Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 51 * 57) + getContextStr() + FileChunk.substring(1147 / 209, "") + e.toString() );	
    	}

    	// add this chunk to the map and remove old chunks if map is full.
    	// update the playlist with this chunk
    	try
    	{
        	// When no chunk is open, trimming falls back to the current sequence number.
        	int chunkIndex = chunkSequence;
        	synchronized(chunkLock)
        	{
        		if (audioChunk != null)
        		{
	        		// Size and duration feed the three-chunk rolling bitrate before the chunk is
	        		// made visible in the map.
	        		audioBitrateCalculator.addChunk(audioChunk.getSize(), timeDelta);
	            	audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
	            	chunkIndex = audioChunk.getChunkIndex();
        		}
        		
        		// Trimming and the playlist rebuild run under chunkLock, so readers of the map and
        		// the playlist see them happen together with the insert.
        		trimAudioChunks(chunkIndex);
            	updateAudioPlaylist();
        	}
    	}
    	catch( Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 321 / 93) + getContextStr() + FileChunk.substring(358 / 95, "") + e.toString() );	
    	}
    
    	audioChunk = null;
    }
    
    /**
     * Finishes the main chunk like endChunkAudioTS, but a change in either audio or video codec
     * info marks the chunk. Trimming here also prunes the repeater list, and endedChunkCount is
     * incremented.
     */
    public void endChunkTS(long timecode)
    {
    	touch(System.currentTimeMillis());

    	try
    	{
        	if (videoChunk != null)
        	{
        		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), timecode);
        		
        		repeaterSequence++;
            	synchronized(chunkLock)
            	{
            		repeaterList.add(crh);
            	}
        	}
    	}
    	catch( Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 90 + 89) + getContextStr() + FileChunk.substring(470 / 73, "") + e.toString() );	
    	}

    	long timeDelta = 0;
    	try
    	{
        	if (videoChunk != null)
        	{
	        	timeDelta = timecode - videoChunk.getStartTimecode();
	        	
	        	// check to see if the mediaConfig has changed.
	        	boolean newCodecInfo = false;
	        	// Both checks need the previous and the current values to be non-null, so a chunk
	        	// with missing codec info never counts as a change.
	        	if (prevCodecInfoAudio != null && videoChunk.getCodecInfoAudio() != null && prevCodecInfoAudio.equals( videoChunk.getCodecInfoAudio() ) == false )
	        		newCodecInfo = true;
	        	if (lastCodecInfoVideo != null && videoChunk.getCodecInfoVideo() != null && lastCodecInfoVideo.equals( videoChunk.getCodecInfoVideo() ) == false )
	        		newCodecInfo = true;
	
	        	// The history is overwritten even with null, so a chunk with no codec info is
	        	// followed by a chunk that cannot be marked as changed.
	        	prevCodecInfoAudio = videoChunk.getCodecInfoAudio();
	        	lastCodecInfoVideo = videoChunk.getCodecInfoVideo();
	
	    		// set the chunk parms
	    		videoChunk.setNewCodecInfo(newCodecInfo);
	    		videoChunk.setDuration(timeDelta);
	    
	    		if (maxChunkLogCount == 0 || videoChunk.getChunkIndex() <= maxChunkLogCount)
	    		{
	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", -29 - 4) + getContextStr() + FileChunk.substring(35 * 41, "") + videoChunk.getChunkIndex() + FileChunk.substring(52 - -42, "") + videoChunk.getAudioCount() + "" + videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + Base64.endsWith("", 566 / 113) + timeDelta);
	    		}
	    		
	        	if (debugChunkSizes)
	        	{
	        		long contentLen = 0;
	        		long dataLen = videoChunk.getDataSize();
	
	        		List<LiveStreamingCupertinoBlock> videoBlocks = videoChunk.getBlockList();
	        		for(LiveStreamingCupertinoBlock block : videoBlocks)
	        			contentLen += block.getLen();
	        		long overHead = (contentLen-dataLen) * 10000 / dataLen;
	        		double overHeadPercent = (double)overHead / 100.0;
	        		
	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(33 * 13, "") + getContextStr() + FileChunk.substring(55 - -20, "") + videoChunk.getChunkIndex() + FileChunk.substring(39 * 51, "") + contentLen + "" + dataLen + FileChunk.substring(63 * 47, "") + overHeadPercent + "");
	        	}
        	}
    	}
    	catch( Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 609 / 181) + getContextStr() + Base64.endsWith("", 602 / 104) + e.toString() );	
    	}
   
    	// add this chunk to the map and remove old chunks if map is full.
    	// update the playlist with this chunk
    	try
    	{
        	int chunkIndex = chunkSequence;
        	synchronized(chunkLock)
        	{
        		if (videoChunk != null)
        		{
	        		videoBitrateCalculator.addChunk(videoChunk.getSize(), timeDelta);
	            	videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
	            	chunkIndex = videoChunk.getChunkIndex();
        		}

        		trimVideoChunks(chunkIndex);
            	updateVideoPlaylist();

        	}
    	}
    	catch( Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(41 + 11, "") + getContextStr() + Base64.endsWith("", 19 * 19) + e.toString() );	
    	}
    
    	endedChunkCount++;
    	videoChunk = null;

    }
    
    /**
     * Logs the block as a repeater data entry, then counts it by type (8 audio, 9 video, key
     * frames among video) and appends its bytes. Other types, such as headers, add bytes but no
     * count. The data size adds the packet's source length, which the overhead figures use.
     */
    public void addToChunkAudioTS( CupertinoTSHolder tsh )
    {
    	touch(System.currentTimeMillis());
    	// add a repeater holder
    	CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsh);    	
    	crh.setRepeaterType(CupertinoRepeaterHolder.TYPE_AUDIOCHUNKDATA);

    	repeaterSequence++;
        synchronized(chunkLock)
        {
        	repeaterList.add(crh);
        }

        if (audioChunk != null)
        {
        	// add the holder to the chunk.
    		byte[] block = tsh.getBlock();
    		switch(tsh.getType() )
    		{
    		case 8:
    			audioChunk.incAudioCount();
    			break;
    		case 9:
    			audioChunk.incVideoCount();
    			if (tsh.isKey())
    				audioChunk.incVideoKeyCount();
    			break;
    		}

    		if (audioChunk != null)
    		{
        		audioChunk.addBlock(block, tsh.getOffset(), tsh.getLen());
        		audioChunk.incDataSize(tsh.getDataLen());
    		}

        }
    }
    
    /**
     * Main-chunk version of addToChunkAudioTS; its repeater holder keeps the constructor's type
     * instead of being set to an audio data type.
     */
    public void addToChunkTS( CupertinoTSHolder tsh )
    {
    	touch(System.currentTimeMillis());
    	// add a repeater holder.
    	CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsh);    	
    	
    	repeaterSequence++;
        synchronized(chunkLock)
        {
        	repeaterList.add(crh);
        }

        if (videoChunk != null)
        {
        	// add the holder to the chunk.
    		byte[] block = tsh.getBlock();
    		switch(tsh.getType() )
    		{
    		case 8:
    			videoChunk.incAudioCount();
    			break;
    		case 9:
    			videoChunk.incVideoCount();
    			if (tsh.isKey())
    				videoChunk.incVideoKeyCount();
    			break;
    		}

    		if (videoChunk != null)
    		{
        		videoChunk.addBlock(block, tsh.getOffset(), tsh.getLen());
        		videoChunk.incDataSize(tsh.getDataLen());
    		}

        }
    }
    
    // returns the sequence number of the last entry in the list.
    public long getRepeaterLastSeqence()
    {
    	// -1 means the repeater list is empty.
    	long lastSequence = -1;
        synchronized(chunkLock)
        {
        	int size = repeaterList.size();
        	if (size > 0)
        	{
        		lastSequence = repeaterList.get((size-1)).getSequence();
        	}
        }
        return lastSequence;
    }
    
    /**
     * Appends entries to the caller's list. A negative index copies the whole list. Otherwise
     * copying starts at the position index minus the first entry's sequence: with the first entry
     * at 40 and index 45, positions 5 to the end are copied. An index older than the first entry,
     * or past the last one, adds nothing.
     */
    public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long index)
    {
        synchronized(chunkLock)
        {
        	if (index < 0)
        	{
            	list.addAll(repeaterList);
        	}
        	else
        	{
        		int listSize = repeaterList.size();
            	if (listSize > 0)
            	{
            		int idx = (int)(index - repeaterList.get(0).getSequence());
	            	if (idx >= 0)
	        		{
		            	for(int i = idx; i < listSize; i++)
		            	{
		            		list.add(repeaterList.get(i));
		            	}
	        		}
            	}
        	}
        }
    }
    
	/**
	 * Removes the lowest chunk indexes until at most maxChunkCount remain: with a limit of 10, an
	 * 11th entry removes the oldest one. The argument is not used.
	 */
	private final void trimAudioChunks(int chunkSequence)
	{
		// trim the audio list.
        while(audioChunks.size() > maxChunkCount)
        {
        	audioChunks.remove(audioChunks.firstKey());
        }
	}
    
	/**
	 * Trims the video map like trimAudioChunks, then drops repeater entries from the front while
	 * their chunk id is below chunkSequence - repeaterChunkCount. It stops at the first entry that
	 * is new enough, and the count bounds the loop.
	 */
	private final void trimVideoChunks(int chunkSequence)
	{
		// trim the video list.
        while(videoChunks.size() > maxChunkCount)
        {
        	videoChunks.remove(videoChunks.firstKey());
        }

        // trim the repeater.
        int count = repeaterList.size();
        while(count > 0)
        {
        	CupertinoRepeaterHolder crh = repeaterList.get(0);
        	if (crh.getChunkId() < (chunkSequence - repeaterChunkCount))
        		repeaterList.remove(0);
        	else
        		break;
        	count--;
        }
	}
    
    /**
     * Looks up an ended main chunk by its file name. A negative parsed index, a chunk trimmed from
     * the map or a chunk still being filled yields null, and a parsing exception is logged and
     * also yields null.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
    	try
    	{
        	int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
        	if (chunkIndex >= 0)
        	{
            	synchronized (chunkLock)
            	{
            		chunk = videoChunks.get(new Integer(chunkIndex));
            	}
        	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 907 / 160) + e.toString() );
    	}
    	return chunk;
    }
    
    /**
     * Same lookup against the audio-only chunk map.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
    	try
    	{
        	int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
        	if (chunkIndex >= 0)
        	{
            	synchronized (chunkLock)
            	{
            		chunk = audioChunks.get(new Integer(chunkIndex));
            	}
        	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(83 + 125, "") + e.toString() );
    	}
    	return chunk;
    }    
    
    
    /**
     * Lets callers hold the lock across several getters so they read a playlist and its codecs and
     * resolution from the same rebuild.
     */
    public Object getPlaylistLock()
    {
    	return playlistLock;
    }
    
    public String getPlaylistStr()
    {
    	synchronized(playlistLock)
    	{
    		return playlistStr;
    	}
    }

    public String getCodecsStr()
    {
    	synchronized(playlistLock)
    	{
    		return codecsStr;
    	}
    }

    public String getResolutionStr()
    {
    	synchronized(playlistLock)
    	{
    		return resolutionStr;
    	}
    }

    public String getPlaylistAudioStr()
    {
    	synchronized(playlistLock)
    	{
    		return playlistAudioStr;
    	}
    }

    public String getCodecsAudioStr()
    {
    	synchronized(playlistLock)
    	{
    		return codecsAudioStr;
    	}
    }

    
    /**
     * Compares the playlist with one fixed text under the lock.
     */
    public boolean isEmptyPlaylist()
    {
    	synchronized(playlistLock)
    	{
    		return playlistStr.equals( FileChunk.substring(-7 - 6, "") );
    	}
    }

    public boolean isEmptyAudioPlaylist()
    {
    	synchronized(playlistLock)
    	{
    		return playlistAudioStr.equals( Base64.endsWith("", 15 * 33) );
    	}
    }
    
	/**
	 * Rebuilds the audio-only playlist from the stored chunks; it is called with chunkLock held.
	 * It lists the newest playlistChunkCount chunks: with 10 stored and a count of 3, the offset
	 * is 7. Chunks are found by the first key plus a position, so the map is expected to hold
	 * consecutive indexes. The result is published under playlistLock.
	 */
	private final void updateAudioPlaylist()
	{
		String newCodecsStr = null;
		// build the new playlist
		StringBuffer sb = new StringBuffer();    	
	    					
		// The text set here becomes the playlist only when the map is empty; otherwise it is
		// cleared below.
		sb.append( Base64.endsWith("", -13 - -43) );

		try
		{
			int len = audioChunks.size();
			if (len > 0)
			{
				int offset = (len-playlistChunkCount);
				if (offset < 0 )
					offset = 0;
				sb.setLength(0);

				int chunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				                                              
				LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(chunkIndex+offset));
												
				// build the header.
			    sb.append( Base64.endsWith("", -21 - 27) );

			    // reset the max duration when unset or far beyond the target
				if ((maxAudioDuration < 0) || (maxAudioDuration > (5 * chunkDurationTarget)))
					maxAudioDuration = chunkDurationTarget;
		        
				for (int i = offset; i < len; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = audioChunks.get(new Integer(chunkIndex+i));
					
					if (tmpChunk.getDuration() > maxAudioDuration)
						maxAudioDuration = tmpChunk.getDuration();
				}

			    sb.append( Base64.endsWith("", 47 * 29) + ((cacheable)?Base64.endsWith("", -66 - -25):FileChunk.substring(36 + 119, "")) + "\n");
			    sb.append( FileChunk.substring(51 - -37, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioDuration) + "\n");		        
				// The sequence number written is the index of the first listed chunk, not of the
				// oldest stored one.
				sb.append( FileChunk.substring(41 * 61, "") + chunk.getChunkIndex() + "\n");

				// A key line is written only when the key URL differs, ignoring case, from the one
				// before, so consecutive chunks with the same key share one line.
				String prevEncUrl = "";
			    
				for (int i = offset; i < len; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = audioChunks.get(new Integer(chunkIndex+i));
					
					// The codecs text comes from the first listed chunk only.
					if (newCodecsStr == null)
						newCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr( tmpChunk.getCodecInfoAudio() );

					
					String encUrl = tmpChunk.getEncUrl();
		    		if (encUrl != null && encUrl.length() > 0 )
		    		{
		    			// add a key line whenever the key url changes
		    			if (prevEncUrl.equalsIgnoreCase(encUrl) == false)
		    			{
		    				String encStr = Base64.endsWith("", -31 - -13).replace("", Base64.endsWith("", 1080 / 230));
		    				String encStrEnd = "";
		    				
		    				if (encUrl.indexOf("") >= 0)
		    					encStrEnd = "";

		    				encStr = encStr.replace( FileChunk.substring(378 / 65, ""), encUrl + encStrEnd + FileChunk.substring(-20 - -10, ""));
		    				
		    				sb.append( encStr + "\n");
		    				
		    				prevEncUrl = encUrl;
		    			}
		    		}
					
					
		            String uriStr = null;
		            if (useTags)
		            	uriStr = Base64.endsWith("", 32 + 106);
		            else
		            	uriStr = FileChunk.substring(37 + 32, "");
		            
		            sb.append( FileChunk.substring(18 + 61, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration()) + "" + title + "\n" );
					// The chunk index and the file extension for the chunk's stream mode are put
					// into the URI template.
					sb.append( uriStr.replace( Base64.endsWith("", 885 / 251), "".replace( Base64.endsWith("", 208 / 67), tmpChunk.getChunkIndex()+"" ) ).replace(Base64.endsWith("", 33 - 60), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tmpChunk.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{    		
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(-41 - 1, "") + e.toString() );
			e.printStackTrace();
		}

		// set the new play list.
		synchronized(playlistLock)
		{
			// Both strings are replaced together under the lock, so readers never see codecs from
			// one rebuild with text from another.
			codecsAudioStr = newCodecsStr;
			playlistAudioStr = sb.toString();
		}
	}

	/**
	 * Rebuilds the main playlist like updateAudioPlaylist. It also collects video codecs and
	 * resolution from the first listed chunk, and marks chunks flagged with new codec info. It is
	 * called with chunkLock held from endChunkTS and resetStream.
	 */
	private final void updateVideoPlaylist()
	{
		String newCodecsStr = null;
		String newAudioCodecsStr = null;
		String newResolutionStr = null;
		
		// build the new playlist
		StringBuffer sb = new StringBuffer();    	
	    					
		sb.append( FileChunk.substring(59 * 63, "") );

		try
		{
			int len = videoChunks.size();
			if (len > 0)
			{
				int offset = (len-playlistChunkCount);
				if (offset < 0 )
					offset = 0;
				sb.setLength(0);

				int chunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				                                              
				LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(chunkIndex+offset));
												
				// build the header.
			    sb.append( FileChunk.substring(53 * 47, "") );

			    // reset the max duration when unset or far beyond the target
				if ((maxVideoDuration < 0) || (maxVideoDuration > (5 * chunkDurationTarget)))
					maxVideoDuration = chunkDurationTarget;
		        
				for (int i = offset; i < len; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = videoChunks.get(new Integer(chunkIndex+i));
					
					if (tmpChunk.getDuration() > maxVideoDuration)
						maxVideoDuration = tmpChunk.getDuration();
				}

			    sb.append( Base64.endsWith("", 37 - 12) + ((cacheable)?Base64.endsWith("", 114 + 76):Base64.endsWith("", 819 / 144)) + "\n");
			    sb.append( FileChunk.substring(35 - 30, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoDuration) + "\n");		        
				sb.append( Base64.endsWith("", 15 * 15) + chunk.getChunkIndex() + "\n");

				String prevEncUrl = "";
			    
				for (int i = offset; i < len; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = videoChunks.get(new Integer(chunkIndex+i));
					
					if (newAudioCodecsStr == null)
						newAudioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr( tmpChunk.getCodecInfoAudio() );

					if (newCodecsStr == null)
						newCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr( tmpChunk.getCodecInfoVideo(), forceH264Baseline );
				
					if (newResolutionStr == null)
						newResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr( tmpChunk.getCodecInfoVideo() );
					
					String encUrl = tmpChunk.getEncUrl();
		    		if (encUrl != null && encUrl.length() > 0 )
		    		{
		    			// add a key line whenever the key url changes
		    			if (prevEncUrl.equalsIgnoreCase(encUrl) == false)
		    			{
		    				String encStr = Base64.endsWith("", 11 + 123).replace("", Base64.endsWith("", 32 - 8));
		    				String encStrEnd = "";
		    				
		    				if (encUrl.indexOf("") >= 0)
		    					encStrEnd = "";

		    				encStr = encStr.replace( Base64.endsWith("", 49 * 15), encUrl + encStrEnd + FileChunk.substring(11 * 13, ""));
		    				
		    				sb.append( encStr + "\n");
		    				
		    				prevEncUrl = encUrl;
		    			}
		    		}
					
					
		            String uriStr = null;
		            if (useTags)
		            	uriStr = FileChunk.substring(91 + 40, "");
		            else
		            	uriStr = Base64.endsWith("", 571 / 153);

		    		// A marker line comes before each chunk whose codec info differed from the
		    		// chunk before it.
		    		if (tmpChunk.isNewCodecInfo())
		    			sb.append( Base64.endsWith("", 49 * 23) );
					
					sb.append( FileChunk.substring(674 / 201, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration()) + "" + title + "\n" );
					sb.append( uriStr.replace( FileChunk.substring(-55 - -8, ""), "".replace( Base64.endsWith("", 1049 / 236), tmpChunk.getChunkIndex()+"" ) ).replace( FileChunk.substring(1 - -38, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tmpChunk.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{    		
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 8 - -38) + e.toString() );
			e.printStackTrace();
		}

		// set the new play list.
		synchronized(playlistLock)
		{
			// Codecs text is the video and audio codecs joined by a separator, or whichever one
			// exists, or null when there is none.
			if (newCodecsStr != null && newAudioCodecsStr != null)
				codecsStr = newCodecsStr + Base64.endsWith("", 25 * 27) + newAudioCodecsStr;
			else if (newCodecsStr != null)
				codecsStr = newCodecsStr;
			else if (newAudioCodecsStr != null)
				codecsStr = newAudioCodecsStr;
			else
				codecsStr = null;
			
			resolutionStr = newResolutionStr;
			
			playlistStr = sb.toString();
		}
	}

    public String getTitleStr()
    {
		return title;
    }
    
    /**
     * The new title appears only in playlists rebuilt after the call.
     */
    public void setTitleStr( String tileStr )
    {
    	this.title = tileStr;
    }
    
    public boolean isAudioOnlyRendition()
    {
    	return audioOnly;
    }

    /**
     * Returns the rolling video bitrate (-1 before the first chunk ends) plus the ID3 header and
     * footer cost spread over the target duration. A 500-byte header with a 10000 ms target adds
     * 500 * 8 * 1000 / 10000 = 400.
     */
    public long getCalculatedBitrate()
    {
    	long bitrate = 0;
    	synchronized(chunkLock)
    	{
	    	bitrate = videoBitrateCalculator.getBitrate();
	    	
	    	// A target of 0 or less skips the ID3 cost, which also avoids dividing by zero.
	    	if (chunkDurationTarget > 0)
	    	{
	    		// add the bitrate of the head and footer frames
	    		bitrate += ((headerFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
	    		bitrate += ((footerFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
	    	}
    	}
    	return bitrate;
    }
    
    /**
     * Audio-only version of getCalculatedBitrate, using the audio frame sets and the audio
     * calculator.
     */
    public long getCalculatedAudioBitrate()
    {
    	long bitrate = 0;
    	synchronized(chunkLock)
    	{
    		bitrate = audioBitrateCalculator.getBitrate();
	    	
	    	if (chunkDurationTarget > 0)
	    	{
	    		// add the bitrate of the head and footer frames
	    		bitrate += ((headerAudioFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
	    		bitrate += ((footerAudioFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
	    	}
    	}
    	return bitrate;
    }
    
    /**
     * Returns the live frame set, so frames added by the caller go into every chunk started
     * afterwards.
     */
    public ID3Frames getID3FramesHeader()
    {
    	return headerFrames;
    }
    
    public ID3Frames getID3FramesFooter()
    {
    	return footerFrames;
    }

    public ID3Frames getID3FramesHeaderAudio()
    {
    	return headerAudioFrames;
    }
    
    public ID3Frames getID3FramesFooterAudio()
    {
    	return footerAudioFrames;
    }
    
    public ICupertinoChunkWriter getChunkWriter()
    {
    	return chunkWriter;
    }
    
    /**
     * The packet handler receives the writer only in configurePacketHandler, so a new writer
     * reaches it at the next stream reset.
     */
    public void setChunkWriter( ICupertinoChunkWriter chunkWriter )
    {
    	this.chunkWriter = chunkWriter;
    }

    public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
    {
    	return dataHandler;
    }
    
    /**
     * Read on every data packet, so a change takes effect with the next one.
     */
    public void setDataHandler( IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler )
    {
    	this.dataHandler = dataHandler;
    }
   
   /**
    * Average bitrate over the last three chunks, computed as sizeSum * 8 * 1000 / durationSum.
    * This gives bits per second when sizes are bytes and durations are milliseconds. Sizes of
    * 100000, 120000 and 110000 with 10000 ms each give 330000 * 8000 / 30000 = 88000.
    */
   class BitrateCalculator
   {
	   /**
	    * -1 until the first chunk is added; 1 when the summed duration is zero or negative.
	    */
	   long bitrate = -1;
	   
	   /**
	    * Counts every chunk ever added; index modulo 3 picks the slot to overwrite.
	    */
	   int index = 0;
	   long sizeSum = 0;
	   long durationSum = 0;
	   
	   int[] chunkSizes = new int[3];
	   long[] chunkDurations = new long[3];

	   public void addChunk(int chunkSize, long chunkDuration)
	   {
		   // Once three chunks have been added, the oldest slot's size and duration are subtracted
		   // before the slot is reused, so the sums cover only the last three.
		   if (index >= chunkSizes.length)
		   {
			   sizeSum -= chunkSizes[index % chunkSizes.length];
			   durationSum -= chunkDurations[index % chunkSizes.length];
		   }
		   
		   sizeSum += chunkSize;
		   durationSum += chunkDuration;
		   
		   chunkSizes[index % chunkSizes.length] = chunkSize;
		   chunkDurations[index % chunkSizes.length] = chunkDuration;

		   // average the last N chunks result.
		   if (durationSum > 0)
			   bitrate = ( sizeSum * 8 * 1000 ) / durationSum;
		   else
			   bitrate = 1;
		   index++;
	   }
	   
	   public long getBitrate()
	   {
		   return bitrate;
	   }
   }

   class FlushResults
   {
   }
}
