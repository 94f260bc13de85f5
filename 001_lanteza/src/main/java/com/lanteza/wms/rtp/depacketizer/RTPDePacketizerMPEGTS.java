/*
 * Turns an MPEG transport stream carried in RTP payloads into audio and video packets written to
 * tracks of the RTP stream. handleRTPPacket looks past an RTP header when the payload does not
 * begin with the TS sync byte. handleRTPPacketInner then walks the payload in 188-byte packets,
 * reassembling PAT and PMT sections that pick the audio and video PIDs and create their tracks,
 * and printing SCTE-35 splice data when that is enabled. Packets on the chosen PIDs are cut at PES
 * headers: audio flows through startAudioFrame, appendAudioData and flushPendingAudio, and video
 * through startVideoFrame, appendVideoData and flushPendingVideo. All of this state lives in
 * instance fields, so one instance serves one stream fed packets in arrival order, and startup
 * must run before packets arrive because parsePMT reads the PID, program and language settings it
 * copies.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * As the IRTPTimecodeProvider handed to timecodeEventHandler in startup, an instance also answers
 * getAdjTimecode for the RTCP event handling.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Sets the static offset that is added to every parsed PTS and DTS, so it affects all
	 * instances at once; a value of 90000 shifts each parsed timestamp by 90000 ticks. The method
	 * also prints a line to standard output.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.endsWith("", 765 / 188) + debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}
	
	
	/**
	 * Result of splice_time. ptsTime holds the 33-bit time when the time-specified bit is set, and
	 * length is the number of bytes consumed (5 with a time, 1 without), which the caller adds to
	 * its position.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0;
		int length = 0;
		
		@Override
		public String toString()
		{
			return FileChunk.substring(36 + 7, "") + ptsTime;
		}
	}
	/**
	 * One descriptor read by splice_descriptor: a tag byte, a length byte, a 32-bit identifier,
	 * then length minus 4 private bytes. totalLength is the byte count consumed, which the SCTE-35
	 * loop subtracts from descriptor_loop_length.
	 */
	class SpliceDescriptor
	{
		int tag = 0;
		int length = 0;
		long identifier = 0;
		byte[] privateData =  null;
		int totalLength = 0;
		
		@Override
		public String toString()
		{
			return FileChunk.substring(49 * 35, "") + tag
					+ Base64.endsWith("", 57 * 31) + length
					+ FileChunk.substring(467 / 94, "") + identifier + Base64.endsWith("", 65 + 87)
					+ (privateData == null ? FileChunk.substring(-47 - -22, "") : DebugUtils.formatBytesShort(privateData));
		}
	}

	/**
	 * Collects a PMT section whose stream entries run past the first TS packet; instances are kept
	 * per PID in pmtHolders. continuity is the counter the next packet must carry, offset the
	 * bytes filled so far, and pmtPid the program number later passed to parsePMT.
	 */
	class PMTHolder
	{
		private byte[] buffer = null;
		private int offset = 0;
		private int continuity = -1;
		private int pmtPid = 0;
	}
	
	/**
	 * Collects a PAT section that runs past one TS packet; at most one is pending, in patHolder.
	 * continuity is the counter the next PAT packet must carry and offset the bytes filled.
	 */
	class PATHolder
	{
		private byte[] buffer = null;
		private int offset = 0;
		private int continuity = -1;
	}

	/**
	 * Holder for descriptor fields with a debug toString; a null data array is printed as a
	 * placeholder instead of its bytes.
	 */
	class H222Descriptor
	{
		public int descriptorTag, descriptorLen;
		public int systemId, pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			return Base64.endsWith("", 70 + 96) + descriptorTag + FileChunk.substring(597 / 109, "")
					+ descriptorLen + Base64.endsWith("", 15 - 22) + systemId
					+ FileChunk.substring(97 + 4, "") + Integer.toHexString(pid)
					+ FileChunk.substring(61 * 29, "") + (data == null ? FileChunk.substring(29 - -26, "")
					: "" + data.length + FileChunk.substring(-22 - 14, "") + DebugUtils.formatBytesShort(data));
		}
	}
	
	/**
	 * Bytes, a position, a length and a count for the current video frame; clear is called from
	 * both startVideoFrame and flushPendingVideo, so each frame begins with an empty one.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int count = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			count = 0;
		}
	}

	/**
	 * A slice of a byte array; the tempChunks list of these is emptied at the start and at the end
	 * of every video frame.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * A TS packet is always 188 bytes. The packet loop steps by TS_PACKETLEN and takes
	 * TS_PACKETLEN minus the header position as the payload left in a packet. TS_RTPHEADER is the
	 * fixed 12-byte RTP header that handleRTPPacket looks past when probing for the sync byte
	 * 0x47.
	 */
	public final static int TS_PACKETLEN = 188;
	public final static int TS_RTPHEADER = 12;
	public final static int TS_SYNCBYTE = 0x47;
	public final static int TS_CONTINUITYOFFSET = 3;

	/**
	 * SCTE-35 splice command types. Only splice insert is parsed by the SCTE-35 branch of the
	 * packet loop; any other type logs a warning and ends parsing of that section before the
	 * descriptors.
	 */
	public final static int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public final static int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public final static int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public final static int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public final static int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public final static int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;

	public static final int STREAMTYPE_VIDEO_H264 = 0x1B; // h264
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10; // mpeg4
	// rows of stream type, codec id
	public static final int[][] STREAMTYPES_VIDEO = new int[][] {};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F; // aac ADTS
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11; // aac LATM
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	// rows of stream type, codec id
	public static final int[][] STREAMTYPES_AUDIO = new int[][] {};

	private RTPSequence sequence = new RTPSequence();

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no time sync value; getAdjTimecode returns -1 while it holds -1.
	 */
	private long timeSyncTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = true;
	private int packetCount = 0;

	/**
	 * PID from the PAT entry whose program number is 0; packets on it are passed over by the
	 * packet loop.
	 */
	private int patPid = -1;
	/**
	 * PIDs named by the PAT for nonzero program numbers; packets on these PIDs are parsed as PMT
	 * sections. The set only grows.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();

	/**
	 * Elementary PIDs chosen by parsePMT; -1 until a PMT selects one, and until then packets on
	 * that PID fall through the loop unused.
	 */
	private int videoPid = -1;
	private int audioPid = -1;

	/**
	 * PIDs forced by the stream configuration, copied in startup; a value of 0 or more makes
	 * parsePMT accept only that PID for its kind.
	 */
	private int configVideoPid = -1;
	private int configAudioPid = -1;

	/**
	 * Configured audio language, compared in lower case with the ISO 639 descriptors of PMT
	 * entries; it is used only when no audio PID is configured.
	 */
	private String audioLanguage = null;

	/**
	 * Configured program number; a negative value lets parsePMT use every program.
	 */
	private int programId = -1;

	private boolean debugDump = false;

	private boolean dumpPending = false;

	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * lastSyncTime is the PTS of the latest video PES that carried one and currentSyncTime that of
	 * the frame being built; while they are equal, a new PES is joined to the current frame
	 * instead of starting one.
	 */
	private long currentSyncTime = -1;
	private long lastSyncTime = -1;

	/**
	 * Codec id of the selected audio stream, set once in parsePMT; flushPendingAudio and
	 * appendAudioData choose AAC or MP3 handling by it.
	 */
	private int audioCodec = -1;
	/**
	 * Declared payload bytes of the open audio PES and bytes received so far. pendingSize -1 means
	 * no PES is open, and flushPendingAudio emits only when the two are equal.
	 */
	private int pendingSize = -1;
	private int pendingFilled = 0;
	/**
	 * Stays true until the codec is not AAC or the audio track has a codec config; split-mode
	 * audio is not written before that.
	 */
	private boolean awaitingConfig = true;
	/**
	 * Timestamp of the open audio PES, the DTS when present and otherwise the PTS; the argument 33
	 * matches the bit width of the PTS and DTS values stored in it.
	 */
	private RolloverLong pesTimecodeRollover = new RolloverLong(33);

	/**
	 * The reused packet for audio output, despite the name: parsePMT sets its codec to the audio
	 * codec and flushPendingAudio writes it to audioTrack.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to drop at the start of the open audio PES on the fragment path: 7,
	 * or 9 when the frame has a CRC.
	 */
	private int skipBytes = 0;
	/**
	 * Sample rate and channel indexes of the AAC frame that produced the current codec config; -1
	 * forces a new config on the first frame.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when a new AAC codec config was stored on the audio track and still has to be written
	 * before frame data.
	 */
	private boolean codecConfigPending = false;

	/**
	 * Per-PES choice for split mode: 0 undecided, 1 when the PES holds more than one frame and is
	 * buffered whole, -1 when it holds one frame and is sent as fragments.
	 */
	private int sizeState = 0;

	/**
	 * Defaults that init can override from properties.
	 */
	private boolean splitAudioFrames = true;
	private boolean alignVideoFrames = true;
	/**
	 * Number of PES packets joined to the current video frame because they carried the same PTS,
	 * and the limit on such joins.
	 */
	private int repeatCount = 0;
	private int maxRepeatCount = 30;
	/**
	 * True once a video frame has been started, so the finished frame is flushed only when one
	 * exists.
	 */
	private boolean hasSyncTime = false;

	/**
	 * Used only when alignVideoFrames is false: the first payloads of a new frame are collected
	 * here with its PTS and DTS until two TS packets are in, then scanned for a start code.
	 */
	private byte[] pendingPesBuffer = null;
	private int pendingPesLength = 0;
	private int pendingPesPackets = 0;
	private long pendingPesTimecode = 0;
	private long pendingPesTimeoffset = 0;
	private int pendingPesSequence = 0;

	/**
	 * pendingAudioBuffer holds an audio PES copied whole, leftoverBuffer the bytes after its last
	 * written frame carried into the next PES, and maxFrameSize the largest frame seen, which caps
	 * that carry.
	 */
	private byte[] pendingAudioBuffer = null;
	private byte[] leftoverBuffer = null;
	private int maxFrameSize = -1;
	private boolean loggedFirstPacket = false;
	/**
	 * Expected next continuity counter for the audio and the video PID, each kept one ahead of the
	 * last value seen; the Ok flag drops to false on a gap and both are reset at each flush.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
	private boolean logSplice = false;
	private boolean logTimeSync = false;

	private int videoStreamType = -1;

	/**
	 * Expected video payload bytes from PES lengths and the bytes actually appended; when the
	 * expected count is positive and they differ, flushPendingVideo drops the frame.
	 */
	private int expectedFragmentLength = -1;
	private int fragmentBytes = 0;
	/**
	 * Video frames are not written at all until a codec config has been found and written once.
	 */
	private boolean needCodecConfig = true;

	/**
	 * Timestamps of the current video frame: the DTS or else the PTS, plus the PTS and DTS
	 * separately with flags saying whether each was present.
	 */
	private RolloverLong videoTimecodeRollover = new RolloverLong(33);
	private RolloverLong ptsRollover = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong dtsRollover = new RolloverLong(33);
	private boolean hasDts = false;
	/**
	 * Collects the fragments of the current video frame. It is cleared and reused for every frame,
	 * so the B-frame buffer keeps a clone.
	 */
	private RTPPacket videoPesPacket = new RTPPacket();
	private int fragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private RTPPacketFragment lastFragment = null;
	private int pendingCount = 0;
	private boolean fragmentsPending = false;
	/**
	 * loggedPids makes the per-PID log in parsePMT happen once; announcedPids does the same for
	 * each program number.
	 */
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> announcedPids = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;

	private ITranscode transcoder = null;

	private int pcrPid = -1;

	private int packetStart = -1;
	private byte[] packetBuffer = null;
	private int packetOffset = 0;

	private long lastPcrTime = -1;
	private long lastPesTime = -1;

	/**
	 * With bufferBFrames and H.264 video, one written frame is held back in pendingVideoPacket so
	 * its timecode can be corrected from the next one; lastVideoTimecode is the largest timecode
	 * written that way.
	 */
	private boolean bufferBFrames = false;
	private RTPPacket pendingVideoPacket = null;
	private long lastVideoTimecode = -1;

	private boolean handleSCTE35 = false;
	private RolloverLong pcrRollover = new RolloverLong(33);

	private byte[] scratchBuffer = null;
	private int scratchIndex = -1;
	private int scratchCount = 0;
	
	/**
	 * First PID of stream type 0x86 seen while handleSCTE35 is set; packets on it go to the
	 * SCTE-35 branch.
	 */
	private int scte35Pid = -1;

	/**
	 * Limits how often the warnings in the packet loop and video flush are logged.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * Header decoder state and a 4-byte header copy for MP3, made on first use and reused for
	 * every header check.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	
	/**
	 * Pending multi-packet PMT sections keyed by the PID they arrive on, and the single pending
	 * PAT section.
	 */
	private Map<Integer,PMTHolder> pmtHolders = new HashMap<Integer,PMTHolder>();
	private PATHolder patHolder = null;

	/**
	 * Static, so the offset set through setDebugTSOffset applies to every instance.
	 */
	public static long debugTSOffset = 0;
	
	/*
	 * Initializes the depacketizer instance and reads its properties.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 949 / 207));

		// Fixed type, codec and frame-type values for the reused audio output packet; parsePMT
		// later replaces the codec with the selected audio codec.
		videoPacket.setType(8);
		videoPacket.setCodec(10);
		videoPacket.setFrameType(15);
		videoPacket.setDebugLog(debugLog);

		// The same setup for the video frame packet, whose codec parsePMT later replaces with the
		// selected video codec.
		videoPesPacket.setType(9);
		videoPesPacket.setCodec(7);
		videoPesPacket.setDebugLog(debugLog);

		// Each option is read under two property names; the second read takes the first result as
		// its default, so the second name wins when both are set.
		splitAudioFrames = properties.getPropertyBoolean(Base64.endsWith("", 21 * 25), splitAudioFrames);
		splitAudioFrames = properties.getPropertyBoolean(Base64.endsWith("", -4 - -47), splitAudioFrames);

		alignVideoFrames = properties.getPropertyBoolean(Base64.endsWith("", 53 - 45), alignVideoFrames);
		alignVideoFrames = properties.getPropertyBoolean(Base64.endsWith("", 1676 / 240), alignVideoFrames);

		bufferBFrames = properties.getPropertyBoolean(Base64.endsWith("", 35 * 7), bufferBFrames);
		bufferBFrames = properties.getPropertyBoolean(Base64.endsWith("", 305 / 93), bufferBFrames);

		handleSCTE35 = properties.getPropertyBoolean(FileChunk.substring(87 + 74, ""), handleSCTE35);

		logSplice = properties.getPropertyBoolean(Base64.endsWith("", 311 / 74), logSplice);
		logTimeSync = properties.getPropertyBoolean(Base64.endsWith("", 305 / 78), logTimeSync);

		maxRepeatCount = properties.getPropertyInt(Base64.endsWith("", 79 - 22), maxRepeatCount);

		// Settings that differ from their defaults are logged once at info level.
		if (!splitAudioFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 11 * 61) + splitAudioFrames);
		if (!alignVideoFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(45 * 33, "") + alignVideoFrames);
		if (bufferBFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", -24 - 14) + bufferBFrames);
		if (logSplice)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-42 - -62, ""));
		if (logTimeSync)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(50 + 4, ""));
	}

	/**
	 * Linear search of the STREAMTYPES_AUDIO rows for the stream type in column 0, returning the
	 * codec id in column 1; -1 when no row matches, which parsePMT takes to mean the entry is not
	 * audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO; -1 tells parsePMT the entry is not video.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/*
	 * Used to determine whether this depacketizer handles a media track, based on the track's
	 * sample type.
	 */
	public boolean canHandle(RTPTrack track)
	{
		// A null sample type is rejected; otherwise the lower-cased type must start with one of
		// the two prefixes.
		String sampleType = track.getSampleType();
		if (sampleType != null)
		{
			if (sampleType.toLowerCase().startsWith(Base64.endsWith("", 45 * 29))
				|| sampleType.toLowerCase().startsWith(FileChunk.substring(31 * 7, "")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 until timeSyncTimecode holds a value and the RTCP handler reports time sync ready
	 * for this track; then returns that value converted to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, timeSyncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, track.getTimescale());
		}
		
		return -1;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Registers timecodeEventHandler, with this object as its timecode provider, on rtcpHandler,
	 * then copies the stream's MPEG-TS audio PID, video PID, program id and audio language, which
	 * parsePMT uses to choose elementary streams.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream stream = track.getRTPStream();

		configAudioPid = stream.getMPEGTSAudioPID();
		configVideoPid = stream.getMPEGTSVideoPID();
		programId = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads 4-byte program entries: a 16-bit program number and a 13-bit PID. Program number 0
	 * sets patPid; any other adds its PID to pmtPids, so later packets on that PID are parsed as
	 * PMT sections. For example the entry 00 01 E1 00 adds PID 0x100, since 0xE100 & 0x1FFF is
	 * 0x100. A trailing partial entry is ignored by the length / 4 count, and exceptions are
	 * logged instead of thrown.
	 */
	public void parsePAT(RTPTrack track, byte[] buffer, int offset, int length)
	{
		try
		{
			int pos = 0;
			int count = length / 4;
			for (int i = 0; i < count; i++)
			{
				int program_number = BufferUtils.byteArrayToInt(buffer, offset+pos, 2);
				pos += 2;
				int PID = BufferUtils.byteArrayToInt(buffer, offset+pos, 2) & 0x1FFF;
				pos += 2;

				if (program_number == 0x00)
					patPid = PID;
				else
					pmtPids.add(new Integer(PID));

				if (debugDump)
				{
					System.out.println(Base64.endsWith("", -13 - 55) + program_number);
					System.out.println(FileChunk.substring(10 + 35, "") + Integer.toHexString(PID));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(338 / 57, "") + e.toString());
		}
	}

	/**
	 * Walks the stream entries of one PMT section. Only a program matching programId, or any
	 * program when it is negative, selects streams. The first suitable audio and video entries
	 * create the audio and video tracks; a stream type of 0x86 sets scte35Pid when handleSCTE35 is
	 * on. Every PID and program is logged once.
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] buffer, int offset, int length)
	{
		try
		{
			int pos = 0;
			int aPid = -1;
			int vPid = -1;

			// Each entry is a stream type byte, a 13-bit elementary PID, a 10-bit ES info length
			// and that many descriptor bytes, so pos advances by 5 plus the ES info length per
			// pass; the body runs before the length test.
			do {
				int streamType = buffer[offset+pos] & 0xFF;
				pos++;
				int ePid = BufferUtils.byteArrayToInt(buffer, offset+pos, 2) & 0x1FFF;
				pos+= 2;
				int esInfoLength = BufferUtils.byteArrayToInt(buffer, offset+pos, 2) & 0x3FF;
				pos += 2;

				// Languages from this entry's ISO 639 descriptors, taken from the first 3 bytes of
				// each descriptor body and lower-cased; the set is used for matching and the
				// string only for logs.
				Set<String> audioLanguages = new HashSet<String>();
				String audioLanguageStr = "";
				if (esInfoLength>0)
				{
					int esInfoPos = 0;
					// Each descriptor is a tag byte, a length byte and its body; the walk stops
					// once the next tag and length would not fit or the descriptors are used up.
					while (esInfoPos + 2 <= esInfoLength)
					{
						int descType = buffer[offset+pos+esInfoPos] & 0xFF;
						esInfoPos++;
						int descLen = buffer[offset+pos+esInfoPos] & 0xFF;
						esInfoPos++;

						// ISO 639 language descriptor
						if (descType == 0x0A && descLen >= 3)
						{
							String audioLanguage = null;
							try {audioLanguage = new String(buffer, offset+pos+esInfoPos, 3);} catch(Exception e) {}
							if (audioLanguage != null)
							{
								audioLanguage = audioLanguage.toLowerCase();
								audioLanguages.add(audioLanguage);
								if (audioLanguageStr.length() > 0)
									audioLanguageStr+="";
								audioLanguageStr += audioLanguage;
							}
						}
						
						esInfoPos+=descLen;
						if (esInfoPos >= esInfoLength)
							break;
					}
					// pos skips the whole ES info block, whatever the descriptor walk consumed.
					pos += esInfoLength;
				}
				
				if (audioLanguageStr.length() <= 0)
					audioLanguageStr = Base64.endsWith("", 66 - 51);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 231 / 57) + Integer.toHexString(ePid) + FileChunk.substring(896 / 179, "") + Integer.toHexString(streamType) + FileChunk.substring(19 * 9, "") + audioLanguageStr);

				boolean programMatch = programId < 0 || programId == programNumber;

				// pmtPid here holds the program number, used as the key of announcedPids.
				Integer pmtPid = new Integer(programNumber);
				Integer pidObj = new Integer(ePid);

				if (!announcedPids.contains(pmtPid))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.substring(44 - -6, "") + (programMatch ? Base64.endsWith("", 7 * 41) : Base64.endsWith("", 38 + 69)) + Base64.endsWith("", 13 * 41) + Integer.toHexString(programNumber) + Base64.endsWith("", 11 + 13) + (programId >= 0 ? FileChunk.substring(29 * 35, "") + Integer.toHexString(programId) : FileChunk.substring(-25 - 54, "")) + "");
					announcedPids.add(pmtPid);
				}

				if (programMatch)
				{
					int aCodec = streamTypeToAudioCodec(streamType);
					int vCodec = streamTypeToVideoCodec(streamType);
					if (aCodec >= 0)
					{
						// Pick order for audio: a configured PID must equal this PID; otherwise a
						// configured language must appear in this entry's descriptors; otherwise
						// the first audio entry of this section is taken.
						boolean matchKey = false;
						if (configAudioPid >= 0)
						{
							matchKey = configAudioPid == ePid;
						}
						else if (audioLanguage != null)
						{
							if (audioLanguages.contains(audioLanguage.toLowerCase()))
								matchKey = true;
						}
						else if (aPid < 0)
						{
							aPid = ePid;
							matchKey = true;
						}
						
						if (matchKey)
						{
							// With a configured program and an audio PID already chosen, a
							// different matching PID replaces it; this is the only path that
							// changes audioPid once it is set.
							if (programId >= 0 && (audioPid >= 0 && audioPid != ePid))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.substring(45 - -54, "") + Integer.toHexString(programNumber) + Base64.endsWith("", 17 * 53) + Integer.toHexString(ePid) + Base64.endsWith("", -5 - 35) + (configAudioPid >= 0 ? Base64.endsWith("", 30 - -54) + Integer.toHexString(configAudioPid) : (audioLanguage != null ? Base64.endsWith("", 27 * 25) + audioLanguage : FileChunk.substring(17 * 57, ""))) + FileChunk.substring(37 + 56, "") + FLVUtils.audioCodecToString(aCodec) + "" + streamType + FileChunk.substring(373 / 66, "") + audioLanguageStr);

								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = ePid;
							}
							else
							{
								// First audio selection only: record the codec, point audioPid at
								// this PID and add a new audio track to the stream, so later PMT
								// repeats do not create more tracks.
								if (audioPid == -1)
								{
									loggedPids.add(pidObj);

									WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-25 - 50, "") + Integer.toHexString(programNumber) + Base64.endsWith("", 43 * 9) + Integer.toHexString(ePid) + Base64.endsWith("", -58 - -16) + (configAudioPid >= 0 ? FileChunk.substring(37 - 34, "") + Integer.toHexString(configAudioPid) : (audioLanguage != null ? Base64.endsWith("", 36 + 39) + audioLanguage : FileChunk.substring(36 - -7, ""))) + Base64.endsWith("", 1463 / 241) + FLVUtils.audioCodecToString(aCodec) + "" + streamType + FileChunk.substring(5 - -30, "") + audioLanguageStr);

									audioCodec = aCodec;

									track.getStream().setMPEGTSAudioPID(audioPid);
									audioPid = ePid;

									audioTrack = new RTPTrack(FileChunk.substring(-56 - -22, ""));
									track.getStream().addTrackInternal(audioTrack);
									audioTrack.setStream(track.getStream());
									audioTrack.setTrackType(8);
									setAudioCodecId(track, audioCodec);

									// The shared audio output packet takes the chosen codec.
									videoPacket.setCodec(audioCodec);
									
									// Track info from the stream track looked up by name here is
									// copied into the new track, and its codec config is extracted
									// from that info, so a declared config can exist before the
									// first frame.
									RTPTrack sdpTrack = track.getStream().getTrack(Base64.endsWith("", -36 - 37));
									if(sdpTrack!=null){
										for(String key : sdpTrack.getTrackInfoKeys()){
											String value = sdpTrack.getTrackInfo(key);
											audioTrack.addTrackInfo(key, value);
										}
										audioTrack.extractCodecConfigFromTrackInfo();
									}
								}
							}
						}

						// The selection branch above may already have added this PID, in which
						// case this general log is not repeated.
						if (!loggedPids.contains(pidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-43 - 25, "") + Integer.toHexString(programNumber) + Base64.endsWith("", 400 / 99) + Integer.toHexString(ePid) + Base64.endsWith("", 1299 / 219) + (configAudioPid >= 0 ? Base64.endsWith("", 43 * 39) + Integer.toHexString(configAudioPid) : (audioLanguage != null ? Base64.endsWith("", 1248 / 241) + audioLanguage : Base64.endsWith("", 23 + 23))) + Base64.endsWith("", 41 * 7) + FLVUtils.audioCodecToString(aCodec) + "" + streamType + FileChunk.substring(98 + 62, "") + audioLanguageStr);
							loggedPids.add(pidObj);
						}
					}
					else if (vCodec >= 0)
					{
						// Video selection follows audio without the language step: a configured
						// PID must match, otherwise the first video entry of this section is
						// taken.
						boolean matchKey = false;
						if (configVideoPid >= 0)
						{
							matchKey = configVideoPid == ePid;
						}
						else if (vPid < 0)
						{
							vPid = ePid;
							matchKey = true;
						}
						
						if (matchKey)
						{
							// With a configured program and a video PID already chosen, a
							// different matching PID replaces it.
							if (programId >= 0 && (videoPid >= 0 && videoPid != ePid))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.substring(29 * 51, "") + Integer.toHexString(programNumber) + FileChunk.substring(27 * 7, "") + Integer.toHexString(ePid) + Base64.endsWith("", 1 - -62) + (configVideoPid >= 0 ? Base64.endsWith("", 55 * 53) + Integer.toHexString(configVideoPid) : Base64.endsWith("", 33 * 49)) + FileChunk.substring(125 / 39, "") + FLVUtils.videoCodecToString(vCodec) + "" + streamType);

								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = ePid;
							}
							else
							{
								if (videoPid == -1)
								{
									WMSLoggerFactory.getLogger(null).info(FileChunk.substring(57 - 45, "") + Integer.toHexString(programNumber) + FileChunk.substring(-1 - -32, "") + Integer.toHexString(ePid) + Base64.endsWith("", -22 - 42) + (configVideoPid >= 0 ? Base64.endsWith("", 31 * 19) + Integer.toHexString(configVideoPid) : Base64.endsWith("", 25 * 55)) + FileChunk.substring(724 / 194, "") + FLVUtils.videoCodecToString(vCodec) + "" + streamType);
									loggedPids.add(pidObj);

									// videoStreamType holds the codec id from the table, and
									// flushPendingVideo switches on it to pick escaping, codec
									// config and formatting.
									videoStreamType = vCodec;
									track.getStream().setMPEGTSVideoPID(videoPid);
									videoPid = ePid;

									videoTrack = new RTPTrack(Base64.endsWith("", 9 * 31));
									track.getStream().addTrackInternal(videoTrack);
									videoTrack.setStream(track.getStream());
									videoTrack.setTrackType(9);
									setVideoCodecId(track, videoStreamType);

									videoPesPacket.setCodec(videoStreamType);

									// Track info from the stream track looked up by name here is
									// copied into the new video track, whose codec config is then
									// extracted from it.
									RTPTrack sdpTrack = track.getStream().getTrack(FileChunk.substring(41 + 22, ""));
									if(sdpTrack!=null){
										for(String key : sdpTrack.getTrackInfoKeys()){
											String value = sdpTrack.getTrackInfo(key);
											videoTrack.addTrackInfo(key, value);
										}
										videoTrack.extractCodecConfigFromTrackInfo();
									}
								}
							}
						}
						if (!loggedPids.contains(pidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(68 - 38, "") + Integer.toHexString(programNumber) + Base64.endsWith("", 23 * 13) + Integer.toHexString(ePid) + Base64.endsWith("", 27 * 43) + (configVideoPid >= 0 ? Base64.endsWith("", -22 - -45) + Integer.toHexString(configVideoPid) : FileChunk.substring(58 - -38, "")) + Base64.endsWith("", 119 + 62) + FLVUtils.videoCodecToString(vCodec) + "" + streamType);
						
							loggedPids.add(pidObj);
						}
					}
					else if (handleSCTE35 && streamType == 0x86)
					{
						if (!loggedPids.contains(pidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-35 - 62, "") + Integer.toHexString(programNumber) + Base64.endsWith("", -6 - -14) + Integer.toHexString(ePid) + FileChunk.substring(-58 - -16, "") + streamType);

							loggedPids.add(pidObj);
						}
						
						if (scte35Pid == -1)
							scte35Pid = ePid;
					}
					else
					{
						// Entries of any other stream type are only logged, once per PID.
						if (!loggedPids.contains(pidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(654 / 146, "") + Integer.toHexString(programNumber) + Base64.endsWith("", 43 * 15) + Integer.toHexString(ePid) + FileChunk.substring(-16 - -46, "") + streamType);
						
							loggedPids.add(pidObj);
						}
					}
				}
			} while (pos < length);
		}
		catch(Exception e)
		{
			// A parse error, such as a section shorter than its lengths claim, ends the walk with
			// this log; entries handled before it keep their effect.
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(78 - 62, "") + e.toString());
		}
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		// A payload that does not start with 0x47 but has it 12 bytes in, and is long enough for a
		// 12-byte header plus one TS packet, is treated as RTP-framed: padding is removed and the
		// header with any extensions skipped. Every other payload is parsed as TS packets from
		// offset as given.
		if (buffer[offset] != TS_SYNCBYTE && length >= (TS_PACKETLEN+TS_RTPHEADER) && (buffer[offset+TS_RTPHEADER]==TS_SYNCBYTE) )
		{
			length = removeRTPPadding(buffer, offset, length);
			int rtpHeaderLength = skipRTPExtensions(buffer, offset, length, TS_RTPHEADER);
			offset+=rtpHeaderLength;
			length-=rtpHeaderLength;
			if (!loggedFirstPacket)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", -38 + 95));
				loggedFirstPacket = true;
			}
		}

		handleRTPPacketInner(address, track, buffer, offset, length);

	}

	
	/**
	 * Reads a splice_time field at offset. With the high bit set, the time is the lowest bit of
	 * the first byte followed by four bytes, 33 bits in all; for example 81 00 00 00 00 gives 2^32
	 * = 4294967296 with length 5. Otherwise one byte is consumed and ptsTime stays 0.
	 */
	protected SpliceTime splice_time(byte[] buffer, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();
		int b = 0;
		if ((buffer[offset+b]&0x80)==0x80)
		{
			spliceTime.ptsTime = buffer[offset+b] & 0x01;
			b++;
			spliceTime.ptsTime <<= 8; spliceTime.ptsTime += (buffer[offset+b] & 0xFF);
			b++;
			spliceTime.ptsTime <<= 8; spliceTime.ptsTime += (buffer[offset+b] & 0xFF);
			b++;
			spliceTime.ptsTime <<= 8; spliceTime.ptsTime += (buffer[offset+b] & 0xFF);
			b++;
			spliceTime.ptsTime <<= 8; spliceTime.ptsTime += (buffer[offset+b] & 0xFF);
			b++;
		}
		else
		{
			b++;
		}
		spliceTime.length = b;
		return spliceTime;
	}
	
	/**
	 * Reads the tag, the length and a 4-byte identifier, then length minus 4 bytes of private
	 * data. totalLength is 6 plus the private byte count, that is length + 2 whenever length is at
	 * least 4: length 10 carries 6 private bytes and gives totalLength 12. A copy that would run
	 * past the buffer leaves privateData as zeros but still advances by the declared size.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
	{
		SpliceDescriptor sd = new SpliceDescriptor();
		int b = 0;
		sd.tag = (buffer[offset+b] & 0xFF);
		b++;
		sd.length = (buffer[offset+b] & 0xFF);
		b++;
		sd.identifier = (buffer[offset+b] & 0xFF);
		b++;
		sd.identifier <<= 8; sd.identifier += (buffer[offset+b] & 0xFF);
		b++;
		sd.identifier <<= 8; sd.identifier += (buffer[offset+b] & 0xFF);
		b++;
		sd.identifier <<= 8; sd.identifier += (buffer[offset+b] & 0xFF);
		b++;
		
		if (sd.length > 4)
		{
			sd.privateData = new byte[sd.length-4];
			try{System.arraycopy(buffer, offset+b, sd.privateData, 0, sd.length-4);}catch(Exception e){}
			b += sd.length-4;
		}
		
		sd.totalLength = b;
		
		return sd;
	}

	/**
	 * Parses one payload as consecutive 188-byte TS packets. For each it reads the 4-byte header,
	 * passes over the adaptation field, then routes the payload by PID to PAT, PMT, SCTE-35 or the
	 * selected audio and video handling. pos counts from the start of the current packet and opos
	 * is that packet's distance from offset, so TS_PACKETLEN - pos is the payload left in the
	 * packet.
	 */
	protected void handleRTPPacketInner(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		int opos = 0;
		do
		{
			int pos = 0;
			int pidPos = pos;

			// Records where the current packet lies in the caller's buffer.
			packetStart = opos+pos;
			packetBuffer = buffer;
			packetOffset = offset;

			byte syncByte = buffer[offset+opos+pos];
			pos++;

			// A packet without the sync byte is skipped whole; the loop still advances 188 bytes,
			// so no resynchronisation is attempted.
			if (syncByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(231 / 61, "") + Integer.toHexString((0xFF & syncByte)));
			}
			else
			{
				boolean transportError = (buffer[offset+opos+pos] & 0x80) == 0x80;
				boolean payloadUnitStartIndicator = (buffer[offset+opos+pos] & 0x40) == 0x40;
				boolean transportPriority = (buffer[offset+opos+pos] & 0x20) == 0x20;
				int pid = (buffer[offset+opos+pos] & 0x1F);
				pos++;

				// 13-bit PID from the low 5 bits of the second byte and all of the third: header
				// bytes 41 00 give PID 0x100 with the payload unit start bit (0x40) set.
				pid = (pid << 8) + (buffer[offset+opos+pos] & 0xFF);
				Integer pidObj = new Integer(pid);
				pos++;

				int transportScramblingControl = (buffer[offset+opos+pos]>>6) & 0x03;
				int adaptationFieldControl = (buffer[offset+opos+pos]>>4) & 0x03;
				// The 4-bit continuity counter that the PAT and PMT holders and the append methods
				// compare against their expected values.
				int continuityCount = (buffer[offset+opos+pos] & 0x0F);
				pos++;

				if (debugDump)
				{
					System.out.println(FileChunk.substring(122 - 92, "") + Integer.toHexString(pid));
					System.out.println(Base64.endsWith("", -66 - -25) + Integer.toHexString(syncByte));
					System.out.println(FileChunk.substring(44 - -37, "") + transportError);
					System.out.println(Base64.endsWith("", 964 / 183) + payloadUnitStartIndicator);
					System.out.println(Base64.endsWith("", 13 * 5) + transportPriority);
					System.out.println(FileChunk.substring(57 * 39, "") + transportScramblingControl);
					System.out.println(Base64.endsWith("", 33 * 17) + adaptationFieldControl);
					System.out.println(Base64.endsWith("", 103 + 118) + continuityCount);
				}

				int adaptationFieldDataLength = 0;
				int ltwFlag = 0;
				int piecewiseRateFlag = 0;
				int seamlessSpliceFlag = 0;
				int videoSeekPointFlag = 0;
				int pesSequenceId = 0;
				int legalTimeWindowOffset = 0;
				int spliceType = 0;
				long piecewiseRate = 0;
				long dtsNextAccessUnit = 0;
				long pcrTime = 0;
				long opcrTime = 0;

				// Adaptation field control 0 is reserved; such a packet is logged, and since
				// neither branch below runs, nothing in it is used.
				if (adaptationFieldControl == 0 && loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(7 + 7, ""));

				// Bit 0x02 marks an adaptation field: a length byte, then that many bytes, which
				// are jumped over at the end whatever was parsed.
				if ((adaptationFieldControl&0x02)==0x02)
				{
					int adaptationFieldLength = buffer[offset+opos+pos] & 0xFF;
					pos++;

					if (adaptationFieldLength > 0)
					{
						int adaptationFieldStart = pos;

						if (debugDump)
							System.out.println(Base64.endsWith("", 9 * 45) + adaptationFieldLength + FileChunk.substring(367 / 60, "") + DebugUtils.formatBytes(buffer, offset+opos+pos, adaptationFieldLength));

						int adaptationFieldFlags = buffer[offset+opos+pos] & 0xFF;
						boolean ADflagDiscontinuityIndicator = (buffer[offset+opos+pos]&0x80)==0x80;
						boolean ADflagRandomAccessIndicator = (buffer[offset+opos+pos]&0x40)==0x40;
						boolean ADflagElementaryStreamPriority = (buffer[offset+opos+pos]&0x20)==0x20;
						boolean pcrFlag = (buffer[offset+opos+pos]&0x10)==0x10;
						boolean opcrFlag = (buffer[offset+opos+pos]&0x08)==0x08;
						boolean splicingPointFlag = (buffer[offset+opos+pos]&0x04)==0x04;
						boolean transportPrivateDataFlag= (buffer[offset+opos+pos]&0x02)==0x02;
						boolean adaptationFieldExtensionFlag = (buffer[offset+opos+pos]&0x01)==0x01;
						long pcr_base = 0;
						long pcr_extension =  0;
						long opcr_base = 0;
						long opcr_extension = 0;
						pos++;

						if (debugDump)
						{
							System.out.println(Base64.endsWith("", 302 / 90) + adaptationFieldLength);
							System.out.println(FileChunk.substring(696 / 200, "") + Integer.toHexString(adaptationFieldFlags));
							System.out.println(FileChunk.substring(1452 / 231, "") + ADflagDiscontinuityIndicator);
							System.out.println(FileChunk.substring(539 / 94, "") + ADflagRandomAccessIndicator);
							System.out.println(Base64.endsWith("", 425 / 111) + ADflagElementaryStreamPriority);
							System.out.println(FileChunk.substring(53 * 7, "") + pcrFlag);
							System.out.println(Base64.endsWith("", 85 - 73) + opcrFlag);
							System.out.println(Base64.endsWith("", 229 / 61) + splicingPointFlag);
							System.out.println(Base64.endsWith("", 25 * 9) + transportPrivateDataFlag);
							System.out.println(FileChunk.substring(-10 - 7, "") + adaptationFieldExtensionFlag);
						}
						
						// PCR: a 33-bit base in the top bits of five bytes, hence the shift by 7,
						// and a 9-bit extension in the low bits of the last two of its six bytes;
						// the two pos steps total those six bytes.
						if (pcrFlag)
						{
							int bytePos = offset+opos+pos;

							// For field bytes 00 00 00 01 80 the 40-bit value 0x180 shifted right
							// by 7 gives a base of 3.
							pcr_base = BufferUtils.byteArrayToLong(buffer, offset+opos+pos, 5) >> 7;
							pos += 4;

							pcr_extension = BufferUtils.byteArrayToLong(buffer, offset+opos+pos, 2) & 0x01FF;
							pos += 2;
						}
						if (opcrFlag)
						{
							opcr_base = BufferUtils.byteArrayToLong(buffer, offset+opos+pos, 5) >> 7;
							pos += 4;
							opcr_extension = BufferUtils.byteArrayToLong(buffer, offset+opos+pos, 2) & 0x01FF;
							pos += 2;
						}

						if (debugDump)
						{
							System.out.println(Base64.endsWith("", 29 * 45) + pcr_base);
							System.out.println(FileChunk.substring(46 + 76, "") + pcr_extension);
							System.out.println(Base64.endsWith("", 77 + 39) + opcr_base);
							System.out.println(FileChunk.substring(28 - 18, "") + opcr_extension);
						}

						int splice_countdown = 0;
						if (splicingPointFlag)
						{
							splice_countdown = buffer[offset+opos+pos] & 0xFF;
							pos++;
						}

						if (debugDump)
						{
							System.out.println(FileChunk.substring(-49 - -28, "") + splice_countdown);
						}
						
						byte[] transportPrivateData = null;
						// Transport private data is a length byte and that many bytes; the copy
						// only feeds the debug dump.
						if (transportPrivateDataFlag)
						{
							int transportPrivateDataSize = buffer[offset+opos+pos] & 0xFF;
							pos++;
							transportPrivateData = new byte[transportPrivateDataSize];
							try{System.arraycopy(buffer, offset+opos+pos, transportPrivateData, 0, transportPrivateDataSize);}catch(Exception e){}
							pos+=transportPrivateDataSize;
						}

						if (debugDump && transportPrivateData != null)
						{
							System.out.println(FileChunk.substring(46 - -4, "") + transportPrivateData.length + FileChunk.substring(-49 - -30, "") + DebugUtils.formatBytesShort(transportPrivateData));
						}
						
						// Only the extension length is read; the jump below passes over its
						// content.
						if (adaptationFieldExtensionFlag)
						{
							int adaptationFieldExtensionLength = buffer[offset+opos+pos] & 0xFF;
							pos++;
							int aFieldEnd = pos+adaptationFieldExtensionLength;
						}

						// Setting pos from the declared length puts it at the payload start even
						// when the field holds parts not parsed above, such as stuffing bytes.
						pos = adaptationFieldStart+adaptationFieldLength;
					}
				}

				// Bit 0x01 marks a payload; what happens to it depends on the PID.
				if ( (adaptationFieldControl&0x01)==0x01)
				{
					if (pid == 0x00)				// if 0x00, then its the PAT PID
					{

						if (debugDump)
							System.out.println(FileChunk.substring(328 / 54, ""));
						
						// A continuation packet is used only while a PAT section is pending and
						// the packet's continuity counter is the expected one; any other
						// continuation drops the pending section.
						if (!payloadUnitStartIndicator)
						{
							if (patHolder != null)
							{
								int remainingBytes = TS_PACKETLEN - pos;
								if (remainingBytes > 0 && patHolder.continuity == continuityCount )
								{
									// At most what the section still needs is copied, so bytes
									// after the section end in the last packet are left out.
									if (patHolder.offset+remainingBytes > patHolder.buffer.length)
									{
										remainingBytes = patHolder.buffer.length - patHolder.offset;
									}
									
									try{System.arraycopy(buffer, offset+opos+pos, patHolder.buffer, patHolder.offset, remainingBytes);}catch(Exception e){}
									patHolder.offset += remainingBytes;
									// The expected next counter wraps, so 15 is followed by 0.
									patHolder.continuity = (continuityCount+1)%16;
									
									if (patHolder.offset >= patHolder.buffer.length)
									{
										parsePAT(track, patHolder.buffer, 0, patHolder.buffer.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// The pointer field counts bytes before the section starts; they are
							// skipped.
							int pointerField = buffer[offset+opos+pos] & 0xFF;
							pos++;
							
							pos += pointerField;
							
							
							int table_id = buffer[offset+opos+pos] & 0xFF;
							pos++;
							
							boolean section_syntax_indicator = (buffer[offset+opos+pos] & 0x80)==0x80;  //always 1
                            // 12-bit section length from the low 4 bits of one byte and all of the
                            // next.
                            int sectionLength = (buffer[offset+opos+pos] & 0x0F);
                            pos++;
                            sectionLength = (sectionLength << 8) + (buffer[offset+opos+pos] & 0xFF);
                            pos++;
                            
							int transport_stream_id = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 2);
							pos += 2;
							
                            int version_number = (buffer[offset+opos+pos]>>1) & 0x1F;
                            boolean current_next_indicator = (buffer[offset+opos+pos] & 0x01) == 0x01;
                            pos++;
							
                            int section_number = buffer[offset+opos+pos] & 0xFF;
                            pos++;
                            
                            int last_section_number = buffer[offset+opos+pos] & 0xFF;
                            pos++;
                            
                            if (debugDump)
                            {
                                System.out.println(Base64.endsWith("", 1409 / 242) + table_id);
                                System.out.println(Base64.endsWith("", 51 - 50) + section_syntax_indicator);
                                System.out.println(FileChunk.substring(554 / 107, "") + sectionLength);
                                System.out.println(FileChunk.substring(55 - -57, "") + transport_stream_id);
                                System.out.println(Base64.endsWith("", 76 + 64) + version_number);
                                System.out.println(Base64.endsWith("", 31 * 61) + current_next_indicator);
                            	System.out.println(FileChunk.substring(57 * 59, "") + section_number);
                            	System.out.println(FileChunk.substring(91 + 48, "") + last_section_number);
                            }
							
                            // section length covers 5 header bytes and the 4 byte CRC
                            int remainingBytes = TS_PACKETLEN - pos;
                            // For a PAT with one program the section length is 13, so sectionSize
                            // is 4, exactly one entry. A size of 0 or below, one of 5120 or more,
                            // or no payload left in the packet drops any pending section instead.
                            int sectionSize = sectionLength-9;
                            if (remainingBytes > 0 && sectionSize > 0 && sectionSize < 5120)
                            {
                            	// A section longer than the rest of this packet starts a PATHolder
                            	// with the bytes present; parsePAT runs when the continuation
                            	// packets complete it.
                            	if (sectionSize > remainingBytes)
                            	{
                            		patHolder = new PATHolder();
                            		patHolder.buffer = new byte[sectionSize];
                            		try{System.arraycopy(buffer, offset+opos+pos, patHolder.buffer, patHolder.offset, remainingBytes);}catch(Exception e){}
                            		patHolder.offset += remainingBytes;
                            		patHolder.continuity = (continuityCount+1)%16;
                            	}
                            	else
                            	{
									parsePAT(track, buffer, offset+opos+pos, sectionLength-9);
									patHolder = null;
                            	}
                            }
                            else
                            {
                            	patHolder = null;
                            }
							
						}

					}
					else if (pmtPids.contains(pidObj))
					{
						if (debugDump)
							System.out.println(FileChunk.substring(11 * 5, ""));
						
						// A continuation is used only when a holder exists for this PID and the
						// counter matches. remove is set when the section completes and is parsed,
						// when the counter does not match, or when nothing is pending.
						if (!payloadUnitStartIndicator)
						{
							PMTHolder pmtHolder = pmtHolders.get(pidObj);
							boolean remove = false;
							if (pmtHolder != null)
							{
								int remainingBytes = TS_PACKETLEN - pos;
								if (remainingBytes > 0 && pmtHolder.continuity == continuityCount )
								{
									// Only the bytes the section still needs are copied, so
									// anything after the section end in the last packet is left
									// out.
									if (pmtHolder.offset+remainingBytes > pmtHolder.buffer.length)
									{
										remainingBytes = pmtHolder.buffer.length - pmtHolder.offset;
									}
									
									try{System.arraycopy(buffer, offset+opos+pos, pmtHolder.buffer, pmtHolder.offset, remainingBytes);}catch(Exception e){}
									pmtHolder.offset += remainingBytes;
									pmtHolder.continuity = (continuityCount+1)%16;
									
									if (pmtHolder.offset >= pmtHolder.buffer.length)
									{
										parsePMT(track, pmtHolder.pmtPid, pmtHolder.buffer, 0, pmtHolder.buffer.length);
										remove = true;
									}
								}
								else
								{
									remove = true;
								}
							}
							else
							{
								remove = true;
							}
							
							if (remove)
							{
								pmtHolders.remove(pidObj);
							}
						}
						else
						{
							
							int pointerField = buffer[offset+opos+pos] & 0xFF;
							pos++;
							
							pos += pointerField;
							
							int table_id = buffer[offset+opos+pos] & 0xFF;
							pos++;
							
							boolean section_syntax_indicator = (buffer[offset+opos+pos] & 0x80)==0x80;  //always 1
                            int sectionLength = (buffer[offset+opos+pos] & 0x0F);
                            pos++;
                            // The mask keeps 10 bits of the section length.
                            sectionLength = ((sectionLength << 8) + (buffer[offset+opos+pos] & 0xFF)) & 0x03FF;
                            pos++;
                            int section_start = pos;

                            
							// This local programId is the program number read from the section and
							// hides the field of the same name for the rest of the block; it is
							// what the holder and parsePMT receive, and the programId field is not
							// changed here.
							int programId = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 2);
							pos += 2;

                            int version_number = (buffer[offset+opos+pos]>>1) & 0x1F;
                            boolean current_next_indicator = (buffer[offset+opos+pos] & 0x01) == 0x01;
                            pos++;
							
                            int section_number = buffer[offset+opos+pos] & 0xFF;
                            pos++;
                            
                            int last_section_number = buffer[offset+opos+pos] & 0xFF;
                            pos++;
                            
                            int PCR_PID = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 2) & 0x1FFF;
                            pos += 2;
                            
                            int program_info_length = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 2) & 0x03FF;
                            pos += 2;
                            
							if (debugDump)
							{
								System.out.println(FileChunk.substring(-17 - -10, "") + table_id);
								System.out.println(FileChunk.substring(11 * 49, "") + section_syntax_indicator);
								System.out.println(FileChunk.substring(61 * 9, "") + sectionLength);
								System.out.println(FileChunk.substring(40 - 16, "") + programId);
								System.out.println(Base64.endsWith("", 23 * 59) + current_next_indicator);
								System.out.println(FileChunk.substring(57 * 53, "") + section_number);
								System.out.println(Base64.endsWith("", 878 / 250) + last_section_number);
								System.out.println(FileChunk.substring(43 * 61, "") + Integer.toHexString(PCR_PID));
								System.out.println(Base64.endsWith("", -46 - 60) + program_info_length);
							}
							
							// header_length is 9: program number 2, version 1, section number 1,
							// last section number 1, PCR PID 2 and program info length 2.
							int header_length = pos - section_start;
							int descriptorsSkipped = 0;
							if (program_info_length > 0)
								pos += program_info_length;
							// data_length is the stream entry bytes: the section length less those
							// 9 bytes, the program descriptors and the 4-byte CRC. A section
							// length of 23 with no program descriptors gives 10, two 5-byte
							// entries without ES info.
							int data_length = sectionLength - header_length - program_info_length - 4;
							
							int remainingBytes = TS_PACKETLEN - pos;
							
                            boolean processed = false;
                            if (remainingBytes > 0 && data_length > 0 && data_length < 5120)
                            {
                            	// Entries that do not fit in this packet go to a PMTHolder stored
                            	// under the PID of this packet, while its pmtPid keeps the program
                            	// number for parsePMT.
                            	if (data_length > remainingBytes)
                            	{
	                            	PMTHolder pmtHolder = new PMTHolder();
	                            	pmtHolder.buffer = new byte[data_length];
	                            	pmtHolder.offset = 0;
	                            	pmtHolder.continuity = (continuityCount + 1) % 16;
	                            	pmtHolder.pmtPid = programId;
	                        		try{System.arraycopy(buffer, offset+opos+pos, pmtHolder.buffer, pmtHolder.offset, remainingBytes);}catch(Exception e){}
	                            	pmtHolder.offset += remainingBytes;

	                            	pmtHolders.put(pidObj, pmtHolder);
                            	}
                            	else
                            	{
	                            	parsePMT(track, programId, buffer, offset+opos+pos, data_length);
	                            	processed = true;
                            	}
                            }
                            else
                            {
                            	processed = true;
                            }
                            	
                            // A section parsed here, or one whose lengths rule it out, clears any
                            // holder pending for this PID.
                            if (processed)
                            {
                            	pmtHolders.remove(pidObj);
                            }
						}
					}

					else if (patPid != -1 && pid == patPid)
					{
						// Packets on patPid are not parsed; only the debug dump notes them.
						if (debugDump)
							System.out.println(Base64.endsWith("", 43 - 44));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// Reads a SCTE-35 splice_info_section from the payload of this packet
						// alone and prints its fields to standard output; no state of the
						// depacketizer is changed.
						System.out.println(DebugUtils.formatBytes(buffer, offset+opos+pos, TS_PACKETLEN-pos));

						int pointer = buffer[offset+opos+pos] & 0xFF;
						pos++;
						
						pos += pointer;

						int table_id = buffer[offset+opos+pos] & 0xFF;
						pos++;
						System.out.println(Base64.endsWith("", 47 * 51) + Integer.toHexString((0xFF&table_id)));
						
						boolean section_syntax_indicator = (buffer[offset+opos+pos] & 0x80) == 0x80;
						boolean private_indicator = (buffer[offset+opos+pos] & 0x40) == 0x40;
						int section_length = (buffer[offset+opos+pos] & 0x0F) << 8;
						pos++;
						section_length += (buffer[offset+opos+pos] & 0xFF);
						pos++;
						
						System.out.println(Base64.endsWith("", 129 / 41) + section_syntax_indicator);
						System.out.println(FileChunk.substring(519 / 170, "") + private_indicator);
						System.out.println(FileChunk.substring(346 / 62, "") + section_length);

						int protocol_version = (buffer[offset+opos+pos] & 0xFF);
						pos++;						
						System.out.println(Base64.endsWith("", 25 * 59) + protocol_version);
						
						// The encrypted flag, the algorithm and the top bit of pts_adjustment
						// share this byte, so pos is not advanced before pts_adjustment reads its
						// low bit.
						boolean encrypted_packet = (buffer[offset+opos+pos] & 0x80)==0x80;
						int encryption_algorithm = (buffer[offset+opos+pos] >> 1) & 0x3F;
						System.out.println(FileChunk.substring(46 + 56, "") + encrypted_packet);
						System.out.println(Base64.endsWith("", 62 - 42) + encryption_algorithm);
						
						// 33-bit pts_adjustment: one bit plus four bytes, assembled as in
						// splice_time.
						long pts_adjustment  = buffer[offset+opos+pos] & 0x01;
						pos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+opos+pos] & 0xFF );
						pos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+opos+pos] & 0xFF );
						pos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+opos+pos] & 0xFF );
						pos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+opos+pos] & 0xFF );
						pos++;
						System.out.println(Base64.endsWith("", 663 / 99) + pts_adjustment);

						int cwIndex = (buffer[offset+opos+pos] & 0xFF );
						pos++;
						System.out.println(FileChunk.substring(-65 - 26, "") + cwIndex);
												
						// skip the tier byte
						pos++;
						
						// The tier field is 12 bits, so after the skipped byte the low 4 bits of
						// this byte begin the 12-bit splice_command_length: a byte with low nibble
						// 1 followed by 0x40 gives 0x140, that is 320.
						int splice_command_length = (buffer[offset+opos+pos] & 0x0F);
						pos++;
						splice_command_length = (splice_command_length << 8) + (buffer[offset+opos+pos] & 0xFF );
						pos++;
						System.out.println(FileChunk.substring(27 + 85, "") + splice_command_length);
						
						int commandType = (buffer[offset+opos+pos] & 0xFF);
						pos++;
						System.out.println(Base64.endsWith("", 49 - 50) + commandType);
						
						boolean commandSupported = true;
						if (commandType == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							// splice_insert starts with a 32-bit event id.
							long spliceEventId = (buffer[offset+opos+pos] & 0xFF );
							pos++;
							spliceEventId = (spliceEventId << 8) + (buffer[offset+opos+pos] & 0xFF );
							pos++;
							spliceEventId = (spliceEventId << 8) + (buffer[offset+opos+pos] & 0xFF );
							pos++;
							spliceEventId = (spliceEventId << 8) + (buffer[offset+opos+pos] & 0xFF );
							pos++;
							System.out.println(FileChunk.substring(86 + 44, "") + spliceEventId);

							
							int splice_event_cancel_indicator = (buffer[offset+opos+pos]>>7) & 0x01;
							pos++;
							System.out.println(Base64.endsWith("", 547 / 96) + splice_event_cancel_indicator);

							// When the event is not cancelled a flags byte follows; a program-wide
							// splice time is present only for a program splice that is not
							// immediate.
							if (splice_event_cancel_indicator == 0)
							{
								boolean out_of_network_indicator = (buffer[offset+opos+pos] & 0x80)==0x80;
								boolean program_splice_flag = (buffer[offset+opos+pos] & 0x40)==0x40;
								boolean duration_flag = (buffer[offset+opos+pos] & 0x20)==0x20;
								boolean splice_immediate_flag = (buffer[offset+opos+pos] & 0x10)==0x10;
								pos++;
								System.out.println(Base64.endsWith("", 8 - -3) + out_of_network_indicator);
								System.out.println(Base64.endsWith("", 88 + 124) + program_splice_flag);
								System.out.println(Base64.endsWith("", 39 - 36) + duration_flag);
								System.out.println(Base64.endsWith("", 25 * 17) + splice_immediate_flag);

								if (program_splice_flag && !splice_immediate_flag)
								{
									SpliceTime spliceTime = splice_time(buffer, offset+opos+pos);
									pos += spliceTime.length;
									System.out.println(Base64.endsWith("", 104 + 84) + spliceTime.ptsTime);
								}
								
								if (!program_splice_flag)
								{
									// Component mode: a count byte, then for each component a tag
									// byte and, unless the splice is immediate, a splice_time.
									int component_count = (buffer[offset+opos+pos] & 0xFF);
									pos++;
									System.out.println(FileChunk.substring(699 / 216, "") + component_count);
									for (int componentIndex = 0; componentIndex < component_count; componentIndex++)
									{
										int component_tag = (buffer[offset+opos+pos] & 0xFF);
										pos++;
										System.out.println(Base64.endsWith("", 72 + 85) + componentIndex + FileChunk.substring(29 * 49, "") + component_tag);
										if (!splice_immediate_flag)
										{
											SpliceTime spliceTime = splice_time(buffer, offset+opos+pos);
											pos += spliceTime.length;
											System.out.println(FileChunk.substring(15 * 55, "") + spliceTime.ptsTime);
										}
									}
								}

								if (duration_flag)
								{
									// break_duration: the auto-return flag in the top bit and a
									// 33-bit duration starting at the low bit of the same byte.
									boolean autoReturn = (buffer[offset+opos+pos] & 0x80)==0x80;
									System.out.println(FileChunk.substring(226 / 65, "") + autoReturn);
									
									long breakDuration = (buffer[offset+opos+pos] & 0x01 );
									pos++;
									breakDuration = (breakDuration << 8) + (buffer[offset+opos+pos] & 0xFF );
									pos++;
									breakDuration = (breakDuration << 8) + (buffer[offset+opos+pos] & 0xFF );
									pos++;
									breakDuration = (breakDuration << 8) + (buffer[offset+opos+pos] & 0xFF );
									pos++;
									breakDuration = (breakDuration << 8) + (buffer[offset+opos+pos] & 0xFF );
									pos++;
									System.out.println(FileChunk.substring(411 / 72, "") + breakDuration);
								}

								int unique_program_id = (buffer[offset+opos+pos] & 0xFF );
								pos++;
								unique_program_id = (unique_program_id << 8) + (buffer[offset+opos+pos] & 0xFF );
								pos++;
								System.out.println(FileChunk.substring(29 * 3, "") + unique_program_id);

								int avail_num = (buffer[offset+opos+pos] & 0xFF );
								System.out.println(FileChunk.substring(61 + 85, "") + avail_num);
								
								int avails_expected = (buffer[offset+opos+pos] & 0xFF );
								System.out.println(Base64.endsWith("", 35 * 3) + avails_expected);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 82 + 110) + commandType);
							commandSupported = false;
						}
						
						if (commandSupported)
						{
							// descriptor_loop_length is 16 bits; descriptors are read while at
							// least 6 bytes remain, the size of one with no private data.
							int descriptor_loop_length = (buffer[offset+opos+pos] & 0xFF );
							pos++;
							descriptor_loop_length = (descriptor_loop_length << 8) + (buffer[offset+opos+pos] & 0xFF );
							pos++;
							
				            System.out.println(FileChunk.substring(1015 / 164, "") + descriptor_loop_length);
				            
				            int descriptorCount = 0;
				            while (descriptor_loop_length >= 6)
				            {
				            	SpliceDescriptor desc = splice_descriptor(buffer, offset+opos+pos);
				            	System.out.println(FileChunk.substring(14 - 4, "") + descriptorCount + Base64.endsWith("", 288 / 54) + desc.toString());
				            	pos += desc.totalLength;
				            	descriptor_loop_length -= desc.totalLength;
				            	descriptorCount++;
				            }
						}
					}
					else if ( (audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid) )
					{
						// Payload bytes left in this TS packet after the header and adaptation
						// field.
						int remainingBytes = TS_PACKETLEN - pos;

						if (debugDump)
						{
							if (pid == audioPid)
								System.out.println(Base64.endsWith("", -56 - -49));
							else if (pid == videoPid)
								System.out.println(Base64.endsWith("", 59 + 11));
							else if (pid == scte35Pid)
								System.out.println(Base64.endsWith("", 50 - -41));
							else
								System.out.println(Base64.endsWith("", 15 * 55));
						}

						// These stay -1 for packets that do not start a PES, and -1 for a time
						// means it was absent.
						int actualPesLength = -1;
						long ptsTime = -1;
						long dtsTime = -1;

						if (payloadUnitStartIndicator)
						{
							// data before the PES start code belongs to the previous frame
							int naluSkipped = 0;
							int naluStart = pos;
							while (pos < TS_PACKETLEN - 3 && !(buffer[offset+opos+pos] == 0 && buffer[offset+opos+pos + 1] == 0 && buffer[offset+opos+pos + 2] == 1))
							{
								pos++;
								naluSkipped++;
							}

							// Those bytes go to the audio or video PES still open, before the new
							// PES flushes it.
							if (naluSkipped > 0)
							{
								if (pid == audioPid)
									appendAudioData(track, continuityCount, buffer, offset+opos+naluStart, naluSkipped);
								else if (pid == videoPid)
									appendVideoData(track, continuityCount, buffer, offset+opos+naluStart, naluSkipped);
							}

							// The 3-byte prefix and the stream id only reach the debug dump.
							int startCode = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 3);
							pos += 3;

							int streamId = (buffer[offset+opos+pos] & 0xFF);
							pos++;

							int pesPacketLength = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 2);
							pos += 2;

							int pesStart = pos;
							int scramblingControl = (buffer[offset+opos+pos]>>4) & 0x03;
							boolean pesPriority = (buffer[offset+opos+pos] & 0x08)==0x08;
							boolean dataAlignment = (buffer[offset+opos+pos] & 0x04)==0x04;
							boolean copyright = (buffer[offset+opos+pos] & 0x02)==0x02;
							boolean original = (buffer[offset+opos+pos] & 0x01)==0x01;
							pos++;

							int pesFlags = buffer[offset+opos+pos] & 0xFF;
							int ptsDtsFlags = (buffer[offset+opos+pos]>>6) & 0x03;
							boolean escrFlag = (buffer[offset+opos+pos] & 0x20)==0x20;
							boolean esRateFlag = (buffer[offset+opos+pos] & 0x10)==0x10;
							boolean isDSMTrick = (buffer[offset+opos+pos] & 0x08)==0x08;
							boolean isAdditionalCopyInfo = (buffer[offset+opos+pos] & 0x04)==0x04;
							boolean isCRC = (buffer[offset+opos+pos] & 0x02)==0x02;
							boolean isExtension = (buffer[offset+opos+pos] & 0x01)==0x01;
							pos++;

							int pesHeaderDataLength = (buffer[offset+opos+pos] & 0xFF);
							pos++;
							
							int pesHeaderDataStart = pos;

							// The PES packet length counts the bytes after the length field: two
							// flag bytes, the header length byte and the header data come before
							// the payload, hence the + 3. A length of 2000 with 10 header bytes
							// leaves 1987 payload bytes, and a length of 0 clamps to 0 here.
							actualPesLength = pesPacketLength - (pesHeaderDataLength + 3);
							if (actualPesLength < 0)
								actualPesLength = 0;
							
							if (debugDump)
							{
								System.out.println(FileChunk.substring(73 + 94, "") + Integer.toHexString(pesFlags));
								System.out.println(FileChunk.substring(61 * 29, "") + startCode);
								System.out.println(Base64.endsWith("", 33 * 41) + Integer.toHexString(streamId));
								System.out.println(FileChunk.substring(1098 / 157, "") + actualPesLength);
								System.out.println(FileChunk.substring(57 - 50, "") + scramblingControl);
								System.out.println(Base64.endsWith("", 855 / 176) + pesPriority);
								System.out.println(FileChunk.substring(715 / 139, "") + dataAlignment);
								System.out.println(FileChunk.substring(11 + 63, "") + copyright);
								System.out.println(Base64.endsWith("", 369 / 56) + original);
								System.out.println(Base64.endsWith("", 890 / 146) + ptsDtsFlags);
								System.out.println(Base64.endsWith("", 107 - 81) + escrFlag);
								System.out.println(FileChunk.substring(278 / 55, "") + esRateFlag);
								System.out.println(Base64.endsWith("", 33 - -14) + isDSMTrick);
								System.out.println(FileChunk.substring(1080 / 156, "") + isAdditionalCopyInfo);
								System.out.println(Base64.endsWith("", 10 - -64) + isCRC);
								System.out.println(FileChunk.substring(615 / 108, "") + isExtension);
								System.out.println(Base64.endsWith("", 765 / 228) + pesHeaderDataLength);
								if (pesHeaderDataLength > 0)
								{
									byte[] pesHeaderData = new byte[pesHeaderDataLength];
									try{System.arraycopy(buffer, offset+opos+pos, pesHeaderData, 0, pesHeaderData.length);}catch(Exception e){}
									System.out.println(Base64.endsWith("", 11 * 25) + DebugUtils.formatBytes(pesHeaderData));
								}
							}

							// A PTS is present when the high bit of the two-bit flag is set, and a
							// DTS only together with it (flag value 3). Each spans 5 bytes as 3,
							// 8, 7, 8 and 7 bits around marker bits, which the shifts and masks
							// drop: bytes 21 00 05 BF 21 give 90000.
							if ((ptsDtsFlags&0x02)==0x02)
							{
								int ptsPos = offset+opos+pos;
								long pesTime = 0;
								pesTime += (buffer[offset+opos+pos] >> 1) & 0x07;
								pos++;
								pesTime = (pesTime << 8) + (buffer[offset+opos+pos] & 0xFF);
								pos++;
								pesTime = (pesTime << 7) + ((buffer[offset+opos+pos] >> 1) & 0x7F);
								pos++;
								pesTime = (pesTime << 8) + (buffer[offset+opos+pos] & 0xFF);
								pos++;
								pesTime = (pesTime << 7) + ((buffer[offset+opos+pos] >> 1) & 0x7F);
								pos++;
								// debugTSOffset is added to both parsed times.
								ptsTime = pesTime + debugTSOffset;
								
								int dtsPos = offset+opos+pos;
								if ((ptsDtsFlags&0x01)==0x01)
								{
									pesTime = 0;
									pesTime += (buffer[offset+opos+pos] >> 1) & 0x07;
									pos++;
									pesTime = (pesTime << 8) + (buffer[offset+opos+pos] & 0xFF);
									pos++;
									pesTime = (pesTime << 7) + ((buffer[offset+opos+pos] >> 1) & 0x7F);
									pos++;
									pesTime = (pesTime << 8) + (buffer[offset+opos+pos] & 0xFF);
									pos++;
									pesTime = (pesTime << 7) + ((buffer[offset+opos+pos] >> 1) & 0x7F);
									pos++;
									dtsTime = pesTime + debugTSOffset;
								}
							}

							if (debugDump)
								System.out.println(Base64.endsWith("", 57 - 3) + Integer.toHexString(pid) + FileChunk.substring(5 * 63, "") + ptsDtsFlags + Base64.endsWith("", 104 + 87) + ptsTime + Base64.endsWith("", 7 - -10) + dtsTime);

							// ESCR = elementary stream clock reference
							int ESCRBase = 0;
							int ESCRExtension = 0;
							// The ESCR and the ES rate are parsed so pos moves past them; their
							// values reach nothing but the debug dump.
							if (escrFlag)
							{
								byte[] escr = new byte[6];
								try{System.arraycopy(buffer, offset+opos+pos, escr, 0, escr.length);}catch(Exception e){}
								pos+=escr.length;
								
								BitReader be = new BitReader(escr);
								be.skip(2);
								ESCRBase = (ESCRBase + be.getInt(3)) << 15;
								be.skip(1);
								ESCRBase = (ESCRBase + be.getInt(15)) << 15;
								be.skip(1);
								ESCRBase = ESCRBase + be.getInt(15);
								be.skip(1);
								int escrExtensionValue = ESCRExtension + be.getInt(9);
							}

							if (debugDump)
							{
								System.out.println(Base64.endsWith("", 55 * 47) + ESCRBase);
							}
							
							int esRate = 0;
							if (esRateFlag)
							{
								int esRateBits = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 3);
								pos += 3;
								esRate = (esRateBits >> 1) & 0x3FFFFF;
							}
							if (debugDump)
							{
								System.out.println(FileChunk.substring(1378 / 230, "") + esRate);
							}
							
							// DSM trick mode and additional copy info are one byte each and are
							// skipped.
							if (isDSMTrick)
							{
								pos++;
							}
							
							if (isAdditionalCopyInfo)
							{
								pos++;
							}

							int crc = 0;
							if (isCRC)
							{
								crc = BufferUtils.byteArrayToInt(buffer, offset+opos+pos, 2);
								pos += 2;
							}
							if (debugDump)
							{
								System.out.println(FileChunk.substring(577 / 167, "") + crc);
							}
							
							//parse extensions
							boolean f_pescramble = false;
							boolean f_has_private = false;
							boolean f_has_pack = false;
							boolean f_has_seq = false;
							boolean f_has_pstdb = false;
							byte[] e_privateData = null;
							byte[] e_pack = null;
							int e_countSeq = 0;
							int e_seqFlags = 0;
							int e_pstdbBytes = 0;
							byte[] e_pstdb = null;
						   
							// The extension flags and their fields are read only to advance pos;
							// the check below makes the header length byte decide where the
							// payload begins in any case.
							if (isExtension)
							{
								f_pescramble = (buffer[offset+opos+pos] & 0x80)==0x80;
								f_has_private = (buffer[offset+opos+pos] & 0x40)==0x40;
								f_has_pack = (buffer[offset+opos+pos] & 0x20)==0x20;
								f_has_seq = (buffer[offset+opos+pos] & 0x10)==0x10;
								f_has_pstdb = (buffer[offset+opos+pos] & 0x01)==0x01;
								pos++;
								if (f_pescramble)
								{
									e_privateData = new byte[16];
									try{System.arraycopy(buffer, offset+opos+pos, e_privateData, 0, e_privateData.length);}catch(Exception e){}
									pos+=e_privateData.length;
								}
								if (f_has_private)
								{
									int e_pack_size = (buffer[offset+opos+pos] & 0xFF);
									pos++;
									e_pack = new byte[e_pack_size];
									if (e_pack_size > 0)
									{
										try{System.arraycopy(buffer, offset+opos+pos, e_pack, 0, e_pack.length);}catch(Exception e){}
										pos+=e_pack.length;
									}
								}
								if (f_has_pack)
								{
									e_countSeq = (buffer[offset+opos+pos]& 0x7F);
									pos++;
									e_seqFlags = (buffer[offset+opos+pos]& 0x3F);
									pos++;
								}
								if (f_has_seq)
								{
									int e_pstdbSize = (buffer[offset+opos+pos] & 0x1F);
									if ((buffer[offset+opos+pos] & 0x20)==0x20)
										e_pstdbBytes = e_pstdbSize << 10;
									else
										e_pstdbBytes = e_pstdbSize << 7;
									pos++;
								}
								if (f_has_pstdb)
								{
									int extPstdbLength = (buffer[offset+opos+pos] & 0x7F);
									pos++;
									e_pstdb = new byte[extPstdbLength];
									if (extPstdbLength > 0)
									{
										try{System.arraycopy(buffer, offset+opos+pos, e_pstdb, 0, e_pstdb.length);}catch(Exception e){}
										pos+=e_pstdb.length;
									}
								}
							}
							
							if (debugDump)
							{
								System.out.println(Base64.endsWith("", 706 / 113) + f_pescramble);
								System.out.println(FileChunk.substring(520 / 77, "") + ((e_privateData == null) ? Base64.endsWith("", 96 - 58) : ("" + e_privateData.length + Base64.endsWith("", 5 * 23) + DebugUtils.formatBytesShort(e_privateData))));
								System.out.println(FileChunk.substring(117 - 45, "") + f_has_private);									
								System.out.println(FileChunk.substring(48 - -58, "") + ((e_pack == null) ? Base64.endsWith("", 45 * 39) : ("" + e_pack.length + Base64.endsWith("", 12 - 53) + DebugUtils.formatBytesShort(e_pack))));									
								System.out.println(FileChunk.substring(-26 - -31, "") + f_has_pack);									
								System.out.println(FileChunk.substring(9 - -56, "") + e_countSeq);
								System.out.println(FileChunk.substring(-25 - -62, "") + e_seqFlags);									
								System.out.println(FileChunk.substring(39 * 47, "") + f_has_seq);
								System.out.println(FileChunk.substring(115 / 31, "") + e_pstdbBytes);									
								System.out.println(Base64.endsWith("", 29 * 21) + f_has_pstdb);									
								System.out.println(FileChunk.substring(31 * 17, "") + ((e_pstdb == null) ? Base64.endsWith("", 644 / 122) : ("" + e_pstdb.length + FileChunk.substring(-39 - -7, "") + DebugUtils.formatBytesShort(e_pstdb))));									
							}
							
							// pesHeaderDataLength decides: when fewer bytes were parsed the rest,
							// such as stuffing, is skipped, and when more were parsed a warning is
							// logged and pos is pulled back.
							if (pos - pesHeaderDataStart != pesHeaderDataLength)
							{
								if (pos - pesHeaderDataStart > pesHeaderDataLength && loggingThrottle.doLog())
								{
									WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(27 + 106, "") + (pos - pesHeaderDataStart) + "" + pesHeaderDataLength);
								}
								pos =  pesHeaderDataStart + pesHeaderDataLength;
							}
						}

						// A new PES first flushes the previous audio PES, which emits only if it
						// arrived complete, then opens the next with its length and time; the
						// payload of every packet on the audio PID is appended after that.
						if (pid == audioPid)
						{
							if (payloadUnitStartIndicator)
							{
								flushPendingAudio(track);
								startAudioFrame(track, actualPesLength, ptsTime, dtsTime);
							}
							appendAudioData(track, continuityCount, buffer, offset+opos+pos, TS_PACKETLEN - pos);
						}

						else if (pid == videoPid)
						{							
							// A PES without a PTS leaves lastSyncTime unchanged, so the test below
							// joins it to the current frame.
							if (ptsTime >= 0)
								lastSyncTime = ptsTime;
							
							if (alignVideoFrames)
							{
								if (payloadUnitStartIndicator)
								{
									// Same PTS as the current frame: the PES continues it and its
									// length is added to the expected count. With the default
									// maxRepeatCount of 30, 31 PES packets can join one frame and
									// the 33rd in a row with that PTS starts a new one.
									if (repeatCount <= maxRepeatCount && currentSyncTime == lastSyncTime)
									{
										if (hasSyncTime)
										{
											extendVideoLength(track, actualPesLength);
										}
										repeatCount++;
									}
									else
									{
										// Otherwise the finished frame is flushed, if one was
										// started, and a new frame begins with this PES's length
										// and times.
										if (hasSyncTime)
										{
											flushPendingVideo(track);
										}
	
										startVideoFrame(track, actualPesLength, ptsTime, dtsTime);
										hasSyncTime = true;
										currentSyncTime = lastSyncTime;
										repeatCount = 0;
									}
								}
	
								appendVideoData(track, continuityCount, buffer, offset+opos+pos, TS_PACKETLEN - pos);
							}
							else
							{
								// A new frame is being collected: payloads are buffered until two
								// TS packets are in, then searched for the first start code.
								if (pendingPesBuffer != null)
								{
									try{System.arraycopy(buffer, offset+opos+pos, pendingPesBuffer, pendingPesLength, TS_PACKETLEN - pos);}catch(Exception e){}
									pendingPesLength += TS_PACKETLEN - pos;
									pendingPesPackets++;
	
									if (pendingPesPackets >= 2)
									{
										int index = 0;
										while (index < (pendingPesLength - 2))
										{
											if ( pendingPesBuffer[index + 0] != 0 || pendingPesBuffer[index + 1] != 0 || pendingPesBuffer[index + 2] != 1)
											{
												index++;
												continue;
											}
	
											// A zero before 00 00 01 makes a 4-byte start code,
											// which stays with the new frame.
											if (index > 0 && pendingPesBuffer[index - 1] == 0)
												index--;
	
											// Bytes before the start code still belong to the
											// previous frame.
											if (index > 0 && hasSyncTime)
											{
												appendVideoData(track, -1, pendingPesBuffer, 0, index);
											}
	
	                                        if (hasSyncTime)
	                                        {
	                                        	flushPendingVideo(track);
	                                        }
	                                        
	                                        // Expected length 0 turns off the byte-count check in
	                                        // flushPendingVideo for this frame; its times are the
	                                        // PTS and DTS saved when collection began.
	                                        startVideoFrame(track, 0, pendingPesTimecode, pendingPesTimeoffset);
	                                        hasSyncTime = true;
	                                        appendVideoData(track, -1, pendingPesBuffer, index, pendingPesLength - index);
											break;
										}
										
										// Collection ends after the scan, and later packets go
										// straight to the current frame.
										pendingPesBuffer = null;
										pendingPesPackets = 0;
										pendingPesLength = 0;
									}
								}
								else
								{
									if (payloadUnitStartIndicator)
									{
										// The same PTS repeat rule as the aligned path, but joined
										// PES packets add no expected length.
										if (repeatCount <= maxRepeatCount && currentSyncTime == lastSyncTime)
										{										
											if ( hasSyncTime)
												extendVideoLength(track, 0);
											repeatCount++;
										}
	                                    else
	                                    {
	                                    	// Collection starts: the PES times are saved for
	                                    	// startVideoFrame and the payload is copied into a
	                                    	// 1024-byte buffer, which holds two payloads of at
	                                    	// most 184 bytes with room to spare.
	                                    	pendingPesSequence = actualPesLength;
	                                        pendingPesTimecode = ptsTime;
	                                        pendingPesTimeoffset = dtsTime;
	                                        pendingPesBuffer = new byte[1024];
	                                        pendingPesPackets = 0;
	                                        pendingPesLength = 0;
	                                        
	                                        try{System.arraycopy(buffer, offset+opos+pos, pendingPesBuffer, pendingPesLength, TS_PACKETLEN - pos);}catch(Exception e){}
	                                        pendingPesLength += TS_PACKETLEN - pos;
	                                        pendingPesPackets++;
	                                        currentSyncTime = lastSyncTime;
	                                        repeatCount = 0;
	                                    }
									}
									
									// With no collection in progress, the payload goes straight to
									// the current frame.
									if (pendingPesBuffer == null)
									{
										appendVideoData(track, -1, buffer, offset+opos+pos, TS_PACKETLEN - pos);
									}
								} 	
							}
						}
					}
				}
			}

			// A 1316-byte payload holds 7 packets and returns after the seventh; a 1330-byte
			// payload leaves 14 trailing bytes, which are logged and dropped.
			opos+=TS_PACKETLEN;
			
			if (opos == length)
				return;
			
			if (opos + TS_PACKETLEN <= length)
				continue;

			if (loggingThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", -15 - 43) + (opos + TS_PACKETLEN) + "" + length);

			break;
		} while(true);
	}

	/**
	 * Emits the audio PES collected since startAudioFrame, but only when its received bytes equal
	 * its declared length; otherwise the PES is discarded. Without frame splitting the copied PES
	 * is cut into ADTS or MP3 frames, each written with its own time; with splitting, a PES
	 * buffered whole is cut the same way or the fragments gathered by appendAudioData go out as
	 * one frame. Exceptions are swallowed, and per-PES state is reset at the end in every case.
	 */
	private final void flushPendingAudio(RTPTrack track)
	{
		try
		{
			if (pendingSize > 0 && pendingFilled == pendingSize)
			{
				int timescale = track.getTimescale();

				// Ticks become milliseconds: 900000 ticks at a timescale of 90000 give 10000 ms.
				long pesTimecodeMS = Math.round(pesTimecodeRollover.get() * 1000.0d / timescale);

				if (!splitAudioFrames && pendingAudioBuffer != null)
				{
					// appendAudioData reserved room for the bytes left from the previous PES at
					// the front of this buffer; they are copied in before the scan.
					if (leftoverBuffer != null)
					{
						try{System.arraycopy(leftoverBuffer, 0, pendingAudioBuffer, 0, leftoverBuffer.length);}catch(Exception e){}
						leftoverBuffer = null;
					}

					// end of the last complete frame that was written
					int consumed = 0;
					// frameTime starts at the PES timestamp and advances by each written frame's
					// duration.
					long frameTime = pesTimecodeRollover.get();

					if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
					{
						// A frame is written only when another ADTS sync (0xFFF) follows it, so
						// the last frame of the buffer is not written here and becomes part of the
						// leftover bytes.
						int index = 0;
						int frameCount = 0;
						while (true)
						{
							int frameIncr = 0;
							AACFrame aacFrame = AACUtils.decodeFrame(pendingAudioBuffer, index);
							// A position where no header decodes, or where the size is not
							// positive, is passed one byte at a time.
							if (aacFrame == null)
							{
								index++;
								continue;
							}

							int aacFrameSize = aacFrame.getSize();

							if (aacFrameSize <= 0)
							{
								index++;
								continue;
							}

							int nextHeaderIndex = index + aacFrameSize;

							if (nextHeaderIndex + 2 >= pendingAudioBuffer.length)
								break;

							if ((pendingAudioBuffer[nextHeaderIndex+0] & 0xFF) == 0xFF && (pendingAudioBuffer[nextHeaderIndex+1] & 0xF0) == 0xF0)
							{
								// A new codec config is built and stored whenever the frame's rate
								// or channel index differ from the last ones, and the stream's
								// metadata is flagged to be sent again.
								boolean codecMatch = false;
								if (lastRateIndex >= 0)
									codecMatch = AACUtils.compareFrameParams(pendingAudioBuffer, index, lastRateIndex, lastChannelIndex);
								else
									codecMatch = false;

								// The ADTS header is 7 bytes, 9 with a CRC; offsetStart adds the 2
								// CRC bytes so only raw frame data is written.
								int offsetStart = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								if (!codecMatch)
								{
									lastRateIndex = aacFrame.getRateIndex();
									lastChannelIndex = aacFrame.getChannelIndex();
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);

									audioTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								pesTimecodeMS = Math.round(frameTime * 1000.0d / timescale);

								if (codecConfigPending)
								{
									if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();

										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -43 - -55) + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, pesTimecodeMS, codecConfig);
									}
									codecConfigPending = false;
								}

								videoPacket.clearFragments();
								videoPacket.setTimecode(pesTimecodeMS);

								RTPPacketFragment f = new RTPPacketFragment(pendingAudioBuffer, index + (7 + offsetStart), aacFrameSize - (7 + offsetStart));

								videoPacket.addFragment(f);
								videoPacket.write(audioTrack, pesTimecodeMS);

								int sampling = aacFrame.getSampleRate();

								// The frame time advances by the sample count in timescale ticks:
								// 1024 samples at 48000 Hz with a timescale of 90000 add 1920.
								if (sampling > 0)
									frameTime += (long) (aacFrame.getSampleCount() * timescale / sampling);
								else
									frameTime += (long) aacFrame.getSampleCount();

								index += aacFrameSize;

								consumed = index;

								maxFrameSize = Math.max(maxFrameSize, aacFrameSize);

								frameCount++;
							}
							else
							{
								index++;
							}

							if (index >= pendingAudioBuffer.length - 7)
								break;
						}
					}

					else if (audioCodec == FLVUtils.CODEC_AUDIO_MP3)
					{
						// calculateFrameSize is used as the size without the 4 header bytes, so
						// each frame spans mp3FrameSize + 4 bytes.
						int index = 0;
						int frameCount = 0;

						while ((index + 4) < pendingAudioBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try{System.arraycopy(pendingAudioBuffer, index, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception e){}

							int headerLong = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);

							if (headerLong == 0)
							{
								index++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(headerLong, 0, mp3Header);

							int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);

							if (mp3FrameSize <= 0)
							{
								index++;
								continue;
							}

							// A frame not entirely in the buffer ends the scan once a frame has
							// been written; before that the scan slides on by one byte.
							if (index + mp3FrameSize + 4 > pendingAudioBuffer.length)
							{
								if (frameCount > 0)
									break;
								index++;
								continue;
							}

							pesTimecodeMS = Math.round(frameTime * 1000.0d / timescale);

							videoPacket.clearFragments();
							videoPacket.setTimecode(pesTimecodeMS);
							RTPPacketFragment f = new RTPPacketFragment(pendingAudioBuffer, index, mp3FrameSize + 4);
							videoPacket.addFragment(f);

							videoPacket.write(audioTrack, pesTimecodeMS);

							int sampling = MP3BufferedDecoder.frequency(mp3Header);
							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);

							// 1152 samples at 44100 Hz with a timescale of 90000 add 2351 ticks,
							// the integer division dropping the fraction.
							if (sampling > 0)
								frameTime += (long) (samplesPerFrame * timescale / sampling);
							else
								frameTime += (long) samplesPerFrame;

							index += mp3FrameSize + 4;

							consumed = index;

							maxFrameSize = Math.max(maxFrameSize, mp3FrameSize);
							frameCount++;
						}
					}

					// The bytes after the last written frame are kept for the next PES when they
					// are at most three times the largest frame seen, or when no frame size is
					// known yet; a larger remainder is dropped.
					int bytesLeft = pendingAudioBuffer.length - consumed;

					if (bytesLeft > 0 && (maxFrameSize <= 0 || bytesLeft <= 3 * maxFrameSize))
					{
						leftoverBuffer = new byte[bytesLeft];
						try{System.arraycopy(pendingAudioBuffer, consumed, leftoverBuffer, 0, leftoverBuffer.length);}catch(Exception e){}
					}

					pendingAudioBuffer = null;
				}
				// In split mode audio waits until the codec is not AAC or the audio track has a
				// codec config.
				if (awaitingConfig && (audioCodec!=FLVUtils.CODEC_AUDIO_AAC || audioTrack.isCodecConfig()) )
				{
					awaitingConfig = false;
				}

				// A config noted by appendAudioData is written before the frame data that uses it.
				if (codecConfigPending)
				{
					if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 3 * 35) + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, pesTimecodeMS, codecConfig);
					}
					codecConfigPending = false;
				}

				if (!awaitingConfig && splitAudioFrames)
				{
					// pendingAudioBuffer exists here only when appendAudioData found the PES
					// larger than one frame (sizeState 1); the PES is then cut into frames
					// starting at its own time.
					if (pendingAudioBuffer != null)
					{
						long frameTime = pesTimecodeRollover.get();

						int index = 0;
						int frameLength = pendingFilled;
						if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
						{
							// Each step consumes a 7-byte header and the rest of its frame; a
							// header that does not decode, or a frame longer than what remains,
							// ends the loop.
							while (frameLength > 7)
							{
								long pesTimecodeMS2 = Math.round(frameTime * 1000.0d / timescale);
								AACFrame aacFrame = AACUtils.decodeFrame(pendingAudioBuffer, index);

								if (aacFrame == null)
									break;

								frameLength -= 7;
								index += 7;

								int aacFrameSize = aacFrame.getSize();
								if (aacFrameSize > 7 && frameLength >= (aacFrameSize - 7))
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 74 - 62) + pesTimecodeMS2);

									int offsetStart = aacFrame.isErrorBitsAbsent() ? 0 : 2;
									videoPacket.clearFragments();
									videoPacket.setTimecode(pesTimecodeMS2);

									// index has already passed the 7 header bytes, and offsetStart
									// skips the 2 CRC bytes when present.
									RTPPacketFragment f = new RTPPacketFragment(pendingAudioBuffer, index + offsetStart, aacFrameSize - 7 - offsetStart);
									videoPacket.addFragment(f);
									videoPacket.write(audioTrack, pesTimecodeMS2);

									frameLength -= aacFrameSize - 7;
									index += aacFrameSize - 7;

									if (frameLength <= 0)
										break;

									int sampling = aacFrame.getSampleRate();

									if (sampling > 0)
										frameTime += (long) (aacFrame.getSampleCount() * timescale / sampling);
									else
										frameTime += (long) aacFrame.getSampleCount();
								}
								else
								{
									break;
								}
							}
						}
						else if (audioCodec == FLVUtils.CODEC_AUDIO_MP3)
						{
							// Unlike the unsplit scan, any failure to find a whole valid frame at
							// the current position ends this loop.
							while (true)
							{
								if ((index + 4) >= pendingAudioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try{System.arraycopy(pendingAudioBuffer, index, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception e){}

								int headerLong = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (headerLong == 0)
									break;

								MP3BufferedDecoder.decodeHeader(headerLong, 0, mp3Header);

								int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);

								if (mp3FrameSize <= 0)
									break;

								if ((index + mp3FrameSize + 4) > pendingAudioBuffer.length)
									break;

								long pesTimecodeMS2 = Math.round(frameTime * 1000.0d / timescale);
								videoPacket.clearFragments();
								videoPacket.setTimecode(pesTimecodeMS2);

								RTPPacketFragment f = new RTPPacketFragment(pendingAudioBuffer, index, mp3FrameSize + 4);
								videoPacket.addFragment(f);

								videoPacket.write(audioTrack, pesTimecodeMS2);

								int sampling = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampling > 0)
									frameTime += (long) (samplesPerFrame * timescale / sampling);
								else
									frameTime += (long) samplesPerFrame;

								frameLength -= mp3FrameSize + 4;
								index += mp3FrameSize + 4;
								if (frameLength <= 0)
									break;
							}
						}
					}
					else
					{
						// Single-frame PES: the fragments added by appendAudioData, with the
						// header already skipped, are written with the PES time.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 95 + 114) + pesTimecodeMS);
						videoPacket.setTimecode(pesTimecodeMS);
						videoPacket.write(audioTrack, pesTimecodeMS);
					}
				}
			}

		}
		catch (Exception e)
		{

		}

		// Reset runs even after an exception, so the next PES starts clean, and continuity
		// tracking restarts with it.
		pendingSize = -1;
		pendingFilled = 0;
		videoPacket.clearFragments();
		sizeState = 0;
		pendingAudioBuffer = null;
		continuityCounter = -1;
		continuityOk = true;
	}

	/**
	 * Writes the video frame collected since startVideoFrame. The frame is dropped when a positive
	 * expected length differs from the bytes received, or when logSplice is set and a continuity
	 * gap was seen. Otherwise times are turned into milliseconds, H.264 data is rewritten with NAL
	 * lengths, a codec config is sought until one has been written, and the frame is written at
	 * once or, for H.264 with bufferBFrames, held back one frame. Per-frame state is reset
	 * afterwards even if writing throws.
	 */
	private final void flushPendingVideo(RTPTrack track)
	{
		try
		{
			if ( (expectedFragmentLength > 0 && fragmentBytes != expectedFragmentLength) || (logSplice && !videoContinuityOk) )
			{
				if (logTimeSync)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(-15 - 21, "")
						+ fragmentBytes + "" + expectedFragmentLength + "" + videoContinuityOk + Base64.endsWith("", 19 * 15) + videoTimecodeRollover.get());
			}
			else
			{
				int timescale = track.getTimescale();

				long pesTimecodeMS = Math.round(videoTimecodeRollover.get() * 1000.0d / timescale);
				long pesTimeoffsetMS = 0;
				// With both times the timecode is the DTS and the offset is PTS minus DTS: PTS
				// 183003 and DTS 180000 at a timescale of 90000 give 2000 ms and an offset of 33
				// ms. With only one time, the offset stays 0.
				if (hasPts && hasDts)
				{
					long pts = Math.round(ptsRollover.get() * 1000.0d / timescale);
					long dts = Math.round(dtsRollover.get() * 1000.0d / timescale);
					pesTimecodeMS = dts;
					pesTimeoffsetMS = pts - dts;
				}

				if (videoStreamType == FLVUtils.CODEC_VIDEO_H264)
				{
					// escapeStartCodes runs before the codec config search, so
					// getH264CodecConfigInfo works on the length-prefixed data.
					escapeStartCodes(videoPesPacket);
				}

				// A config already on the video track, such as one taken from copied track info,
				// is used first for H.264; otherwise it is built from SPS and PPS found in this
				// frame.
				if (needCodecConfig)
				{
					byte[] codecConfig = null;
					
					switch(videoStreamType)
					{
					case FLVUtils.CODEC_VIDEO_H264:
						codecConfig = videoTrack.getCodecConfig();
						if(codecConfig==null)
						{
							RTPPacketCodecConfigInfo info = videoPesPacket.getH264CodecConfigInfo(videoTrack);
							if (info != null)
							{
								byte[] profiles = track.getProfileLevelIdBytes();							
								codecConfig = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profiles);
								if(debugLog){
									WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(29 - 8, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
						}
						break;
					// Codec values 10 and 11 take their config from MPEG4Utils and MPEG2Utils.
					case 10:
						codecConfig = MPEG4Utils.extractCodecBytes(videoPesPacket); 
						break;						
					case 11:
						codecConfig = MPEG2Utils.extractCodecBytes(videoPesPacket); 
						break;						
					default:
						break;
					}
					 
					// Once a config is written, needCodecConfig stays false for the rest of the
					// stream.
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoStreamType, pesTimecodeMS, codecConfig);
						needCodecConfig = false;
					}
				}

				if (!needCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 61 + 71) + pesTimecodeMS);

					videoPesPacket.setTimecode(pesTimecodeMS);
					videoPesPacket.setTimeoffset(pesTimeoffsetMS);
										
					// Non-H.264 video, or H.264 without B-frame buffering, is written straight
					// away.
					if (videoStreamType != FLVUtils.CODEC_VIDEO_H264 || bufferBFrames == false)
					{
						boolean formatted = true;
						videoPesPacket.setTimecodeMillis(pesTimecodeMS);
						List<RTPPacket> mpeg2Packets = null;

						switch(videoStreamType)
						{
						case 10:
							formatted = MPEG4Utils.formatPacket(videoPesPacket, null); 
							break;
						case 11:
							// MPEG2Utils may split the frame into several packets; an empty list
							// means nothing is written.
							mpeg2Packets = MPEG2Utils.formatPacket(videoPesPacket, pesTimecodeMS);
							formatted = mpeg2Packets.size()>0; 
							break;
						default:
							break;
						}
						
						if(formatted)
						{
							if (mpeg2Packets !=null)
							{
								for (RTPPacket packet : mpeg2Packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPesPacket.setFixH264WrappingProblems(false);
								videoPesPacket.write(videoTrack, videoPesPacket.getTimecodeMillis());
							}
						}
					}
					else
					{
						// One packet is held back. If the new frame's timecode is earlier than the
						// held one, the held packet moves to the midpoint between the new timecode
						// and the last written one, with an offset that keeps its old timecode as
						// composition time: last 1000, held 1080 and new 1040 give timecode 1020
						// and offset 60.
						if (pendingVideoPacket != null)
						{
							long timecode = pendingVideoPacket.getTimecode();
							if (pesTimecodeMS < timecode)
							{
								long adjustedTimecode = (pesTimecodeMS + lastVideoTimecode) / 2;
								long adjustedTimeoffset = timecode - adjustedTimecode;

								pendingVideoPacket.setTimecode(adjustedTimecode);
								pendingVideoPacket.setTimeoffset(adjustedTimeoffset);
							}
							
							// lastVideoTimecode only grows.
							lastVideoTimecode = Math.max(lastVideoTimecode, pendingVideoPacket.getTimecode());
							pendingVideoPacket.write(videoTrack, pendingVideoPacket.getTimecode());

						}
						// A clone is held because videoPesPacket is cleared and refilled for the
						// next frame.
						pendingVideoPacket = videoPesPacket.clone();
					}
				}
			}

		}
		catch(Exception e)
		{
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 43 * 19) + track.getTrackId() + FileChunk.substring(15 + 11, "") + e.toString());

				e.printStackTrace();
			}
		}

		// Per-frame video state is cleared whether the frame was written, dropped or failed.
		expectedFragmentLength = -1;
		fragmentBytes = 0;
		fragmentCount = 0;
		videoPesPacket.clearFragments();
		pendingFragment.clear();
		lastFragment = null;
		fragmentsPending = false;
		pendingCount = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * Opens an audio PES. pendingSize is the payload length from the PES header, and AAC starts
	 * with 7 header bytes to skip. The timestamp is the DTS when present, otherwise the PTS. Since
	 * appendAudioData takes no data beyond pendingSize, a PES whose length gives 0 payload bytes
	 * leaves nothing to collect.
	 */
	private final void startAudioFrame(RTPTrack track, int expectedLength, long ptsTime, long dtsTime)
	{
		pendingSize = expectedLength;
		pendingFilled = 0;
		skipBytes = audioCodec == FLVUtils.CODEC_AUDIO_AAC ? 7 : 0;

		videoPacket.clearFragments();
		pesTimecodeRollover.set(dtsTime >= 0 ? dtsTime : ptsTime);
		sizeState = 0;
		pendingAudioBuffer = null;
	}

	/**
	 * Adds the payload length of a PES joined to the current frame; a length of 0 adds nothing.
	 */
	private final void extendVideoLength(RTPTrack track, int expectedFragmentLength)
	{
		this.expectedFragmentLength += expectedFragmentLength;
	}

	/**
	 * Begins a video frame: sets the expected byte count, clears collected fragments and stores
	 * the timestamps. When neither PTS nor DTS is given, videoTimecodeRollover keeps the previous
	 * frame's value and both flags are false, so flushPendingVideo uses that earlier time with
	 * offset 0.
	 */
	private final void startVideoFrame(RTPTrack track, int expectedFragmentLength, long ptsTime, long dtsTime)
	{
		this.expectedFragmentLength = expectedFragmentLength;
		fragmentBytes = 0;

		videoPesPacket.clearFragments();
		fragmentCount = 0;

		if (dtsTime >= 0 || ptsTime >= 0)
			videoTimecodeRollover.set(dtsTime >= 0 ? dtsTime : ptsTime);

		hasPts = false;
		if (ptsTime >= 0)
		{
			ptsRollover.set(ptsTime);
			hasPts = true;
		}

		hasDts = false;
		if (dtsTime >= 0)
		{
			dtsRollover.set(dtsTime);
			hasDts = true;
		}

		pendingFragment.clear();
		lastFragment = null;
		fragmentsPending = false;
		pendingCount = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Adds one TS payload slice to the open audio PES. In split mode the first slice decides
	 * whether the PES holds one frame or several, updates the AAC codec config and sets how many
	 * header bytes to skip. Slices are then either copied into pendingAudioBuffer or kept as
	 * fragments, and reaching pendingSize flushes the PES at once.
	 */
	private final void appendAudioData(RTPTrack track, int continuityCount, byte[] buffer, int offset, int length)
	{
		// continuityCounter holds the expected next value: after a counter of 14 it is 15, and
		// when 15 arrives it becomes 16, which matches a following 0 since 16 % 16 is 0. A
		// negative count skips the check.
		if (continuityCount >= 0)
		{
			if (continuityCounter >= 0)
			{
				if ((continuityCounter % 0x10) != continuityCount)
				{
					continuityOk = false;
				}
				continuityCounter++;
			}
			else
			{
				continuityCounter = continuityCount + 1;
				continuityOk = true;
			}
		}
		
		// The whole slice is tested, so one that would overrun the declared length is dropped
		// entirely rather than cut.
		if (audioTrack == null || pendingSize < 0 || pendingFilled + length > pendingSize)
		{
			return;
		}

		int currentLength = length;
		int currentOffset = offset;
		
		if (splitAudioFrames)
		{
			if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
			{				
				boolean codecMatch = false;
				AACFrame frame = null;

				// Only the slice at the start of the PES carries the frame header.
				if (pendingFilled == 0 && currentLength >= 7)
				{
					frame = AACUtils.decodeFrame(buffer, currentOffset);					

					if (lastRateIndex >= 0)
						codecMatch = AACUtils.compareFrameParams(buffer, currentOffset, lastRateIndex, lastChannelIndex);
					else
						codecMatch = false;
					
					skipBytes = 7;
					if (frame != null)
					{
						skipBytes += frame.isErrorBitsAbsent() ? 0 : 2;
					}
				}
				
				// sizeState is decided once per PES, from the first frame: a 1200-byte PES whose
				// first frame is 400 bytes gives 1, so the PES is buffered whole; a PES no longer
				// than its frame gives -1.
				if (sizeState == 0)
				{					
					if (frame != null)
						sizeState = pendingSize > frame.getSize() ? 1 : -1;
				}

				if (!codecMatch)
				{
					if (frame != null)
					{
						lastRateIndex = frame.getRateIndex();
						lastChannelIndex = frame.getChannelIndex();
						byte[] codecConfig = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);	
						audioTrack.setCodecConfig(codecConfig);					
						track.getStream().resetSentMetadataFlag();
						codecConfigPending = true;
					}
				}
			}
			else if (audioCodec == FLVUtils.CODEC_AUDIO_MP3)
			{				
				// For MP3 the frame length compared is mp3FrameSize + 4, the size with its header.
				if (pendingFilled == 0 && currentLength >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}

					try{System.arraycopy(buffer, currentOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception e){}

					int headerLong = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (headerLong != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerLong, 0, mp3Header);
						
						int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						sizeState = pendingSize > (mp3FrameSize+4) ? 1 : -1;
					}
				}
			}
		}

		// Copy path: the slice lands after any leftover bytes from the previous PES, whose room is
		// reserved when the buffer is made.
		if (!splitAudioFrames || sizeState > 0)
		{
			int leftoverLength = leftoverBuffer != null ? leftoverBuffer.length : 0;
			
			if (pendingAudioBuffer == null)
				pendingAudioBuffer = new byte[pendingSize + leftoverLength];

			try{System.arraycopy(buffer, offset, pendingAudioBuffer, leftoverLength + pendingFilled, length);}catch(Exception e){}
		}
		else
		{
			// Fragment path: header bytes are dropped first and may span slices; with 9 to skip
			// and a 5-byte slice, 4 remain for the next one.
			if (skipBytes > 0)
			{
				if (skipBytes <= currentLength)
				{
					currentLength -= skipBytes;
					currentOffset += skipBytes;
					skipBytes = 0;
				}
				else
				{
					skipBytes -= currentLength;
					currentOffset += currentLength;
					currentLength = 0;
				}
			}
			if (currentLength > 0)
			{
				RTPPacketFragment f = new RTPPacketFragment(buffer, currentOffset, currentLength);
				videoPacket.addFragment(f);
			}
		}

		// pendingFilled counts the whole slice including skipped header bytes, because pendingSize
		// is the full PES payload length.
		pendingFilled += length;

		if (pendingFilled == pendingSize)
		{
			flushPendingAudio(track);
		}
	}

	private final void appendVideoData(RTPTrack track, int continuityCount, byte[] buffer, int offset, int length)
	{
		// Video slices are always passed with hasStartCode false.
		appendVideoFragment(track, continuityCount, buffer, offset, length, false);
	}

	/*
	 * Replaces the Annex B start codes of the packet with 4 byte NAL unit lengths, widening
	 * 3 byte start codes where needed.
	 */
	private final void escapeStartCodes(RTPPacket videoPacket)
	{
		// pos is the total length of earlier fragments, so pos + i is a position within the whole
		// frame.
		int pos = 0;
		int lastStartPos = -1;
		int lastStartIndex = -1;
		int lastStartChunk = -1;
		byte[] lastStartBuffer = null;
		
		for (RTPPacketFragment fragment : videoPacket.getFragments())
		{
            byte[] chunk = fragment.getBuffer();
            int chunkOffset = fragment.getOffset();
            int chunkLen = fragment.getLen();
			
			boolean newBuffer = false;
			// Stepping by 3 suffices: any 00 00 01 puts a byte of 0 or 1 in every window of 3, and
			// the inner loop looks back up to two bytes from such a byte to find where the code
			// starts.
			for (int i = 0; i < chunkLen; i += 3)
			{
				if ((chunk[chunkOffset+i] & 0xFF) <= 1)
				{
					boolean foundStart = false;
					boolean shifted = false;
					int count = 0;
					int start = i;
					
					while ((chunk[chunkOffset+i] & 0xFF) <= 1)
					{
						if (i < chunkLen - 2 && chunk[chunkOffset+i+0] == 0 && chunk[chunkOffset+i+1] == 0 &&  chunk[chunkOffset+i+2] == 1)
						{
							foundStart = true;
							break;
						}
						
						count++;
						if (count > 2 || i <= 0)
							break;
						
						i--;
					}
					 
					// No code here: i is restored so the outer stepping resumes where it was.
					if (!foundStart)
					{
						i = start;
					}
					else
					{
						// A zero before the code makes a 4-byte start code, which already has room
						// for a length.
						if (i > 0 && chunk[chunkOffset+i-1] == 0)
						{
							i--;
							shifted = true;
						}
						
						// The previous start code's 4 bytes are overwritten with the length of the
						// NAL unit between it and this one: starts at frame positions 0 and 20
						// give 20 - 0 - 4 = 16.
						if (lastStartPos >= 0)
							BufferUtils.intToByteArray(pos+i-(lastStartPos+lastStartIndex)-4, lastStartBuffer, lastStartChunk+lastStartIndex, 4);
						
						// A 3-byte code gets a zero inserted before it in a copy one byte longer,
						// so every start code takes 4 bytes; positions recorded afterwards refer
						// to that copy.
						if (!shifted)
						{
							byte[] buf = new byte[chunkLen+1];
							int bufOffset = 0;
							if (i > 0)
							{
								try{System.arraycopy(chunk, chunkOffset, buf, bufOffset, i);}catch(Exception e){}
								bufOffset+=i;
							}
							buf[bufOffset] = 0; 
							bufOffset++;
							try{System.arraycopy(chunk, chunkOffset+i, buf, bufOffset, chunkLen-i);}catch(Exception e){}
							bufOffset+=chunkLen-i;
							chunk = buf;
							chunkOffset = 0;
							chunkLen = buf.length;
							newBuffer = true;
						}
	
						lastStartPos = pos;
						lastStartIndex = i;
						lastStartChunk = chunkOffset;
						lastStartBuffer = chunk;
						
						// Together with the loop step, scanning resumes 5 bytes after the code's
						// first byte.
						i+=2;
					}
				}
			}
			
			// The fragment is pointed at the widened copy.
			if (newBuffer)
			{
				fragment.setBuffer(chunk);
				fragment.setOffset(chunkOffset);
				fragment.setLen(chunkLen);
			}
			
			pos += chunkLen;
		}
		
		// The last NAL unit runs to the end of the frame.
		if (lastStartPos >= 0)
			BufferUtils.intToByteArray(pos-(lastStartPos+lastStartIndex)-4, lastStartBuffer, lastStartChunk+lastStartIndex, 4);
		// The packet size becomes the total after any inserted bytes.
		videoPacket.setSize(pos);
	}
	
	/**
	 * Adds one TS payload slice to the current video frame and tracks the video continuity counter
	 * as appendAudioData does for audio. When the last fragment ends in a byte of 0 or 1, the
	 * slice is merged with it into one new copied fragment; otherwise it is added as a separate
	 * fragment. fragmentBytes counts each slice for the length check in flushPendingVideo.
	 */
	private final void appendVideoFragment(RTPTrack track, int continuityCount, byte[] fragment, int fragmentOffset, int pesAccessUnitLength, boolean hasStartCode)
	{
		if (continuityCount >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if ((videoContinuityCounter % 0x10) != continuityCount)
				{
					videoContinuityOk = false;
				}
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuityCount + 1;
				videoContinuityOk = true;
			}
		}
		
		RTPPacketFragment lastFragment = videoPesPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] chunk = lastFragment.getBuffer();
			int chunkLen = lastFragment.getLen();
			int chunkOffset = lastFragment.getOffset();

			// a trailing 0 or 1 byte may belong to a start code split across packets, so join the data
			if (chunkLen > 0 && (chunk[chunkOffset+chunkLen-1] & 0xFF) <= 1)
			{
				// This merging is what lets escapeStartCodes find a start code that straddles two
				// TS packets inside a single fragment.
				byte[] buf = new byte[chunkLen + pesAccessUnitLength];
				int bufOffset = 0;
				try{System.arraycopy(chunk, chunkOffset, buf, bufOffset, chunkLen);}catch(Exception e){}
				bufOffset += chunkLen;
				try{System.arraycopy(fragment, fragmentOffset, buf, bufOffset, pesAccessUnitLength);}catch(Exception e){}
				bufOffset += pesAccessUnitLength;
				lastFragment.setBuffer(buf);
				lastFragment.setOffset(0);
				lastFragment.setLen(bufOffset);
				fragmentBytes += pesAccessUnitLength;
				videoPesPacket.incSize(pesAccessUnitLength);
				return;
			}
		}
		
		videoPesPacket.addFragment(new RTPPacketFragment(fragment, fragmentOffset, pesAccessUnitLength));
		fragmentBytes += pesAccessUnitLength;
	}
}
