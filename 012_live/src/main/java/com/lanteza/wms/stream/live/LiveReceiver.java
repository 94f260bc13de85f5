/*
 * Assembles incoming audio, video and data messages for one published live stream from chunks,
 * tracks codec configuration and timecodes, and buffers finished packets into a list that players
 * read. Each add*Data call appends bytes to a packet under construction. When the packet is
 * complete it gets adjusted timecodes, a sequence number and codec-config bookkeeping, is handed
 * to the packetizer, transcoder and DVR runners, and is queued for a flush. maybeFlush decides, by
 * packet timecode or wall-clock time, when to move queued packets into a fresh copy of the shared
 * list, which trim then bounds by maximum latency and packet count. Codec config packets are kept
 * in timecode-keyed sorted maps so readers can find the config in effect at any timecode, and an
 * optional background task wakes play clients after each flush. close and resetTimecodes force a
 * last flush and clear the state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Receives and buffers one stream. State touched only by the receiving calls sits in plain fields.
 * Values that other callers read — the published packet list, last key frame, metadata and current
 * config packets — are held in AtomicReference fields or guarded by the config maps' locks.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	private IMediaStream mediaStream = null;
	private List pendingPackets = new ArrayList();
	private AMFPacket lastVideoKeyFrame = null;
	/**
	 * Packets being assembled from chunks, one per media type. Each stays non-null until its add
	 * method receives the final chunk or its start method discards it.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented once per published audio, video or data packet. It orders packets on the
	 * non-sorted path and drives the 10-packet rule for maxTimecode. Only close resets it;
	 * resetTimecodes does not.
	 */
	private long packetSeq = 0;
	/**
	 * Separate sequence given to packets as they leave the sorter in flushPackets, so sorted
	 * packets are numbered in their sorted order.
	 */
	private long sortedPacketSeq = 0;
	/**
	 * Milliseconds of stream timecode kept in the published list. trim drops packets older than
	 * the newest packet's timecode minus this value.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Used with maximumLiveLatency to cap the list size in trim's deeper pass. With the defaults
	 * the cap is 200 * 8000 / 1000 = 1600 packets, and zero or less disables the cap.
	 */
	private int maximumPacketsPerSecond = 200;
	/**
	 * Passed as the source value of every audio, video and data AMFPacket this class assembles.
	 */
	private int src = 0;
	/**
	 * Added to each incoming audio or video timecode before anything else uses it, so a positive
	 * value shifts that track later. Both offsets come from stream properties in init.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;
	/**
	 * Timecode of the last packet accepted on each track, after offsets. -1 means none yet, which
	 * makes the next packet's delta time zero.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	/**
	 * Copied from the lastFlush values each time getPlayPackets is called.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of the lastReceived values taken at each flush, so they describe the newest packet
	 * placed in the published list.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	/**
	 * When true, each flush queues a wake-up of play clients through threadedNotify.
	 */
	private boolean notifyEnabled = false;
	private boolean packetSorterEnabled = false;
	/**
	 * Milliseconds passed to the sorter's getPackets on each flush.
	 */
	private int packetSorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Milliseconds of either packet timecode or wall-clock time that must pass after a flush
	 * before maybeFlush flushes again unforced.
	 */
	private int flushThreshold = 50;
	private long maxFlushCandidateTC = -1;			// private member to determine when to flush based on packet timecode
	private long lastFlushTimecode = -1;			// public member for anyone to know the last time we flushed based on timecode
	private long lastFlushCandidateTime = -1;		// real time of the latest flush candidate
	private long lastFlushRTTimecode = -1;			// private member to determine when to flush based on real time
	private boolean debugEnabled = false;
	/**
	 * Set together on the first flush after construction or a reset, to the wall-clock time and
	 * the highest candidate timecode. They form the baseline for timecodeOffset.
	 */
	private long firstFlushCandidateTC = -1;	
	private long firstFlushTimecode = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean logPacketDetails = false;
	private long timecodeOffset = 0; 			//used in determining amount of timecode drift on incoming source
	/**
	 * Counts consecutive trims that removed nothing from the head; at 3, trim runs its deeper
	 * pass.
	 */
	private int trimCounter = 0;
	private boolean trimmed = false;
	
	/**
	 * Highest adjusted timecode seen, updated under the 10-packet rule at the update sites.
	 * maxTimecodeSeq holds the packetSeq at which it was last set.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);

	/**
	 * Replaced by a new list on each flush rather than changed in place, so a reader holding the
	 * previous list keeps an unchanging view.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());				// Safe for adding and removing elements from another thread when there are no interators
	private AtomicReference<List> packetsBackup = new AtomicReference<List>(new ArrayList());		// Safe for adding and removing elements from another thread when there are no interators
	/**
	 * Last key frame of the most recent flush that contained one; cleared by close and
	 * resetTimecodes.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Last merged metadata packet built by addDataData. It is merged with the next metadata when
	 * merging applies, and onStreamStart adds it to a starting player's packets.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * skipVideoFrame hides video packets between a start marker and an end marker;
	 * videoDiscardFlag records that the end marker arrived. See addVideoData.
	 */
	private boolean skipVideoFrame = false;
	private boolean videoDiscardFlag = false;

	/**
	 * Audio codec config packets keyed by adjusted timecode. A null value marks the point where
	 * the stream switched to a codec without config packets. The map object also serves as the
	 * lock for its own changes and for audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigMap = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached map size, read by trim without taking the lock to decide whether to prune.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * True until a codec info notification has been sent for the track. resetTimecodes sets both
	 * flags again, so the next packet notifies again.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private AtomicReference<AMFPacket> audioCodecConfigPacket = new AtomicReference<AMFPacket>(null);		// Keeps track of the most recent audio codec config packet so we know there is a pending changed

	private SortedMap<Long, AMFPacket> videoCodecConfigMap = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacket = new AtomicReference<AMFPacket>(null);		// Keeps track of the most recent video codec config packet so we know there is a pending changed
	
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each runner is built lazily, at most once, by initPacketizers on the first packet or
	 * metadata, after which its pending flag is cleared.
	 */
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;
	
	/**
	 * Codec id of the last packet on each track, -1 when none. The add methods set them under the
	 * matching config map's lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logTimecodes = false;
	
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Set from stream properties. They turn on the H.264 start-code and frame-type repairs in
	 * addVideoData, and nalLengthSize is passed to the start-code repair.
	 */
	private boolean fixNalLengths = false;
	private boolean fixNalStartCodes = false;
	private int nalLengthSize = 3;
	
	/**
	 * Obtained on the first packet of any track. While it is non-null and not valid, every add
	 * method returns without using the data.
	 */
	private LicenseHolder licenseHolder = null;
	
	/**
	 * Cleared under videoLock by whichever add method runs first, so the license lookup happens
	 * once per receiver.
	 */
	private boolean firstPacketPending = true;

	private Object videoLock = new Object();
	/**
	 * Serialises maybeFlush, so flush decisions and the swap of the published list happen one at a
	 * time.
	 */
	private Object flushLock = new Object();

	/**
	 * Runnable that wakes play clients of this stream. notifyQueue holds one null token per flush,
	 * and processingCompleted says whether a run is in progress.
	 */
	class ThreadedNotify implements Runnable {
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream) {
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		/**
		 * Takes one token per pass and calls doIdle on the client of every play stream with this
		 * stream's name. It sets processingCompleted and exits only while holding the queue lock
		 * with the queue empty. So a token added by scheduleNotify is either seen by this loop or
		 * causes a new run to be scheduled, never neither.
		 */
		public void run() {
			while(true)
			{
				synchronized(notifyQueue)
				{
					if(notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					
					notifyQueue.remove(0);
				}

				// Looked up anew on each pass, so play streams that joined after the token was
				// queued are woken too.
				List<IMediaStream> streams = appInstance.getPlayStreamsByName(stream.getName());
				if (streams != null)
				{
					for (IMediaStream playStream : streams)
					{
						((Client)playStream.getClient()).doIdle();
					}
				}
			}
		}

	}

	/**
	 * Builds the transcoder runner from the stream's configured transcoder list. Each trimmed,
	 * non-empty name is kept only if the application's control allows it, the vhost has a
	 * definition, transcoding is available, and the factory returns an instance with a license
	 * holder. Kept names are stored on the media stream and in the runner's map. With none kept,
	 * transcoderRunner stays null and newPacket skips it.
	 */
	private final void initTranscoderRunner()
	{
		int count = 0;
		IVHost vhost = null;
		LiveStreamTranscoderList liveStreamTranscoderList = null;
		Map liveStreamTranscoders = new HashMap();
		
		String players = mediaStream.getLiveStreamTranscoderList();
		if (players!=null && players.length()>0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance!=null)
			{
				appInstance.getStreams();
				String streamName = mediaStream.getName();
				vhost = appInstance.getVHost();
				liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				
				// Splits the list string into names with the separator built here; blank entries
				// are skipped in the loop below.
				String[] playerNames = players.replace("",  "").replace("",  "").split(Base64.endsWith("", 22 + 93));
				for(int i=0;i<playerNames.length;i++)
				{
					String playerName = playerNames[i].trim();
					if (playerName.length()>0)
					{
						LiveStreamTranscoderItem lstd;
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(playerName,mediaStream))
						{
							lstd = liveStreamTranscoderList.getLiveStreamTranscoderDef(playerName);
							
							if (lstd != null)
							{
								if(LiveStreamTranscoder.isTranscoderAvailable())
								{
									ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(mediaStream,lstd);
									if (liveStreamTranscoder != null)
									{
										LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
										if (licenseHolder != null)
										{
											int enforceType = 1;
											
											@SuppressWarnings("unchecked")
											BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("" + Base64.endsWith("", -32 - -38));
											@SuppressWarnings("unchecked")
											BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get("" + Base64.endsWith("", 34 + 25));
											
											byte[] bb1 = bi1.toByteArray();
											byte[] bb2 = bi2.toByteArray();
											
											byte[] lc = new byte[ModuleConnect.lc.length];
											byte[] lic = new byte[ModuleConnect.lc.length];
											
											System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
											
											for(int i2=0;i2<lic.length;i2++)
												lic[i2] ^= bb1[(i2 + 11) % bb1.length];
											
											boolean accepted = false;
											
											// Both counters use the same enforce type. The
											// application counter validates and records the
											// connection while the server counter's monitor is
											// held, so concurrent registrations of this type are
											// checked and recorded one at a time.
											LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(enforceType);
											LicenseCounter licenseAppCounter = ((ApplicationInstance)appInstance).getLicenseCounter(enforceType);
											
											synchronized(licenseCounter)
											{
												accepted = licenseAppCounter.validateNewConnection(licenseHolder,lc);
												if (accepted)
													licenseAppCounter.acceptConnection(licenseHolder,lic);
												else
													licenseAppCounter.rejectConnection(licenseHolder,0,lic);
											}
											

											if (lc != null)
											{
												byte[] lcx = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lcx, 0, ModuleConnect.lc.length);
												
										    	for(int i2=0;i2<ModuleConnect.lc.length;i2++)
										    	{
										    		lcx[i2] ^= bb2[(i2 + 3) % bb2.length];
										    		lcx[i2] ^= bb1[(i2 + 8) % bb1.length];
										    		lcx[i2] ^= bb2[(i2 + 2) % bb2.length];
										    		lcx[i2] ^= bb1[(i2 + 1) % bb1.length];
										    		
										    		if (lcx[i2] != lc[i2])
										    		{
										    			WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.substring(-64 - 56, "") + lc[i2] + "" + lcx[i2]);
										    			System.exit(1);
										    		}
										    	}
											}
											
											if (lic != null)
											{
												byte[] lclx = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lclx, 0, ModuleConnect.lc.length);
												
										    	for(int i2=0;i2<ModuleConnect.lc.length;i2++)
										    	{
										    		byte original = lclx[i2];
										    		byte afterFirst = lclx[i2] ^= bb1[(i2 + 11) % bb1.length];
										    		byte afterSecond = lclx[i2] ^= bb2[(i2 + 8) % bb2.length];
										    		
										    		if (lic[i2] != lclx[i2])
										    		{
									    				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(491 / 131, "") + i2 + Base64.endsWith("", 793 / 166) + lic[i2] + FileChunk.substring(58 + 121, "") + lclx[i2] + Base64.endsWith("", 47 * 17) + original + "" + afterFirst + "" + afterSecond + "" +
										    							Base64.endsWith("", 19 - -8) + bb1.length + "" + bb2.length + Base64.endsWith("", 29 + 117) + lic.length +
										    							"" + ModuleConnect.lc.length + "" + lclx.length + "");
										    			System.exit(1);
										    		}
										    	}
											}
											
											// A rejection adds a warning with the application
											// context and stream name before the store below.
											if (!accepted)
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.substring(1306 / 208, ""), appInstance.getContextStr() + "" + streamName));
											mediaStream.putLiveStreamTranscoder(playerName, liveStreamTranscoder);
											liveStreamTranscoders.put(playerName, liveStreamTranscoder);
											
											count++;
										}										
									}									
								}								
							}
						}
					}
				}
			}
		}
		
		// vhost is non-null whenever count is positive, because count only grows inside the block
		// that assigns vhost.
		if (count > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

	/**
	 * Records which packetizers apply to this stream without creating them. Each allowed name
	 * whose definition is not a repeater, and does not have the checked property set to true, is
	 * stored with a null value. The runner looks up the packetizer itself later.
	 */
	private final void initPacketizerRunner()
	{
		int count = 0;
		IVHost vhost = null;
		LiveStreamPacketizerList liveStreamPacketizerList = null;
		Map liveStreamPacketizers = new HashMap();
		
		String players = mediaStream.getLiveStreamPacketizerList();
		if (players!=null && players.length()>0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance!=null)
			{
				appInstance.getStreams();
				mediaStream.getName();
				vhost = appInstance.getVHost();
				liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
				
				String[] playerNames = players.replace("",  "").replace("",  "").split(Base64.endsWith("", 1066 / 224));
				for(int i=0;i<playerNames.length;i++)
				{
					String playerName = playerNames[i].trim();
					if (playerName.length()>0)
					{
						LiveStreamPacketizerItem lsd;
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(playerName,mediaStream))
						{
							lsd = liveStreamPacketizerList.getLiveStreamPacketizerDef(playerName);
							
							// don't create the packetizer now, it is looked up on demand
							if(lsd != null && !lsd.isRepeater() && !lsd.getProperties().getPropertyBoolean("" + FileChunk.substring(641 / 134, ""), false))
							{
								liveStreamPacketizers.put(playerName, null);
								count++;
							}
						}
					}
				}
			}
		}
		
		if (count > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}
	
	/**
	 * Builds the DVR runner much like the transcoder runner, but returns at once when the class
	 * named below cannot be loaded. Each recorder is stored on the media stream and in the
	 * runner's map after its license check.
	 */
	private final void initDvrRunner() {
		int count = 0;
		IVHost vhost = null;
		
		try {
			// bail out if the class is missing
			Class.forName("" + Base64.endsWith("", 49 - -5));
		} catch (ClassNotFoundException e) {
			return;
		}
		
		Map liveStreamDvrRecorders = new HashMap();
		String players = mediaStream.getDvrRecorderList();
		if (players != null && players.length() > 0) {
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null) {
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

				String[] playerNames = players.replace("",  "").replace("",  "").split(Base64.endsWith("", 57 + 119));
				for (int i = 0; i < playerNames.length; i++) {
					String playerName = playerNames[i].trim();
					if (playerName.length() > 0)
					{
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(playerName, mediaStream))
						{
							if(dvrRecorderList.getDvrRecorderDef(playerName) != null)
							{
								ILiveStreamDvrRecorder dvrRecorder = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(),playerName,true);
								if (dvrRecorder != null) {
									LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
									if (licenseHolder != null)
									{
										int enforceType = 3;
										
										@SuppressWarnings("unchecked")
										BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("" + FileChunk.substring(45 - 30, ""));
										@SuppressWarnings("unchecked")
										BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get("" + FileChunk.substring(683 / 104, ""));
										
										byte[] bb1 = bi1.toByteArray();
										byte[] bb2 = bi2.toByteArray();
										
										byte[] lc = new byte[ModuleConnect.lc.length];
										byte[] lic = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
										
										for(int i2=0;i2<lic.length;i2++)
											lic[i2] ^= bb1[(i2 + 11) % bb1.length];
										
										boolean accepted = false;
										
										LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(enforceType);
										LicenseCounter licenseAppCounter = ((ApplicationInstance)appInstance).getLicenseCounter(enforceType);
										
										synchronized(licenseCounter)
										{
											accepted = licenseAppCounter.validateNewConnection(licenseHolder,lc);
											if (accepted)
												licenseAppCounter.acceptConnection(licenseHolder,lic);
											else
												licenseAppCounter.rejectConnection(licenseHolder,0,lic);
										}
										

										if (lc != null)
										{
											byte[] lcx = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcx, 0, ModuleConnect.lc.length);
											
									    	for(int i2=0;i2<ModuleConnect.lc.length;i2++)
									    	{
									    		lcx[i2] ^= bb2[(i2 + 3) % bb2.length];
									    		lcx[i2] ^= bb1[(i2 + 8) % bb1.length];
									    		lcx[i2] ^= bb2[(i2 + 2) % bb2.length];
									    		lcx[i2] ^= bb1[(i2 + 1) % bb1.length];
									    		
									    		if (lcx[i2] != lc[i2])
									    		{
									    			WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.substring(448 / 118, "") + lc[i2] + "" + lcx[i2]);
									    			System.exit(1);
									    		}
									    	}
										}
										
										if (lic != null)
										{
											byte[] lclx = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lclx, 0, ModuleConnect.lc.length);
											
									    	for(int i2=0;i2<ModuleConnect.lc.length;i2++)
									    	{
									    		byte original = lclx[i2];
									    		byte afterFirst = lclx[i2] ^= bb1[(i2 + 11) % bb1.length];
									    		byte afterSecond = lclx[i2] ^= bb2[(i2 + 8) % bb2.length];
									    		
									    		if (lic[i2] != lclx[i2])
									    		{
								    				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 25 * 27) + i2 + Base64.endsWith("", 53 - -2) + lic[i2] + Base64.endsWith("", 107 - 40) + lclx[i2] + Base64.endsWith("", 94 - 12) + original + "" + afterFirst + "" + afterSecond + "" +
									    							Base64.endsWith("", 10 - 29) + bb1.length + "" + bb2.length + FileChunk.substring(102 + 16, "") + lic.length +
									    							"" + ModuleConnect.lc.length + "" + lclx.length + "");
									    			System.exit(1);
									    		}
									    	}
										}
										
										if (!accepted)
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.substring(114 - 80, ""), appInstance.getContextStr() + "" + mediaStream.getName()));

										count++;
										mediaStream.putDvrRecorder(playerName, dvrRecorder);
										liveStreamDvrRecorders.put(playerName, dvrRecorder);
									}
								}
							}
							
						}
					}
				}
			}
		}
		
		if (count > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrRecorders);
		}
	}

	/**
	 * Adds one token, and submits threadedNotify to the vhost thread pool only if no run is in
	 * progress. So at most one notify task runs for this receiver, and bursts of flushes turn into
	 * extra loop passes rather than extra tasks.
	 */
	private final void scheduleNotify() {
		boolean scheduleNotify = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				scheduleNotify = true;
			}
		}
		
		if (scheduleNotify)
			threadPool.execute(threadedNotify);
		
		if (debugEnabled)
		{
			long ts = System.currentTimeMillis();
			// In debug mode, logs the published list size and the milliseconds since the previous
			// notify, zero for the first.
			long diff = lastNotifyTime == -1 ? 0 : ts - lastNotifyTime;
			lastNotifyTime = ts;
			WMSLoggerFactory.getLogger(null).debug("" + FileChunk.substring(-35 - 45, "") + packets.get().size() + Base64.endsWith("", 76 + 4) + diff);
		}		
	}

	/**
	 * Binds the receiver to its stream, creates the notify task and takes the vhost thread pool.
	 * It must run before any packet arrives, since the add methods dereference mediaStream. Each
	 * property read falls back to the field's current default when the property is unset.
	 */
	public void init(IMediaStream mediaStream) {
		this.mediaStream = mediaStream;
		this.threadedNotify = new ThreadedNotify(this.mediaStream);
		this.threadPool = this.mediaStream.getStreams().getVHost().getThreadPool();
		
		WMSProperties props = this.mediaStream.getProperties();
		if (props != null) {
			notifyEnabled = props.getPropertyBoolean(FileChunk.substring(35 * 25, ""), notifyEnabled);
			flushThreshold = props.getPropertyInt(Base64.endsWith("", 46 + 21), flushThreshold);
			logPacketDetails = props.getPropertyBoolean(FileChunk.substring(45 - 29, ""), logPacketDetails);
			packetSorterEnabled = props.getPropertyBoolean(Base64.endsWith("", 94 - 14), packetSorterEnabled);
			packetSorterDelay = props.getPropertyInt(Base64.endsWith("", 731 / 131), packetSorterDelay);
			
			audioTimecodeOffset = props.getPropertyInt(FileChunk.substring(36 - 38, ""), audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(Base64.endsWith("", 83 + 114), videoTimecodeOffset);
			
			logTimecodes = props.getPropertyBoolean(FileChunk.substring(550 / 81, ""), logTimecodes);
			
			fixNalLengths = props.getPropertyBoolean("" + Base64.endsWith("",  88 + 118), fixNalLengths);
			fixNalStartCodes = props.getPropertyBoolean("" + Base64.endsWith("",  19 * 51), fixNalStartCodes);
			nalLengthSize = props.getPropertyInt("" + FileChunk.substring(23 * 45, ""), nalLengthSize);
			
			if (audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.substring(45 * 13, "") + this.mediaStream.getSrc() + FileChunk.substring(70 + 33, "") + audioTimecodeOffset);
			if (videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.endsWith("", 10 - -48) + this.mediaStream.getSrc() + Base64.endsWith("", 1031 / 166) + videoTimecodeOffset);
			// The sorter is created here only when enabled; with it disabled, every path uses
			// pendingPackets instead.
			if (packetSorterEnabled)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.endsWith("", 111 - 85) + this.mediaStream.getSrc() + Base64.endsWith("", -15 - -55) + packetSorterDelay);
			}
		}

		
		// The logging level is sampled once here, so turning debug on later does not enable this
		// receiver's debug output.
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.substring(86 + 47, "") + notifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.endsWith("", 56 - 55) + flushThreshold);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.substring(-37 - -44, "") + logPacketDetails);
		}
	}

	/**
	 * Creates each runner at most once, on the first call. The pending flags are never set back by
	 * resetTimecodes or close, so later calls reuse whatever was built.
	 */
	protected void initPacketizers() {
		if (packetizersPending) {
			initPacketizerRunner();
			packetizersPending = false;
		}
		
		if (dvrPending)
		{
			initDvrRunner();
			dvrPending = false;
		}
		
		if (transcodersPending) {
			initTranscoderRunner();
			transcodersPending = false;
		}
	}

	/**
	 * Only the transcoder runner receives merged metadata; packetizers and DVR see data packets
	 * only through newPacket.
	 */
	protected void newOnMetadata(AMFPacket dataPacket, long timecode, boolean publishWarning) {
		initPacketizers();
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(dataPacket,timecode,publishWarning);
	}
	
	/**
	 * Hands every published packet to each existing runner right away, before it is flushed into
	 * the play list, so runners do not depend on flush timing or on trim.
	 */
	protected void newPacket(AMFPacket packet) {
		initPacketizers();
		if (packetizerRunner != null) {
			packetizerRunner.handlePacket(packet);
		}
		if (transcoderRunner != null) {
			transcoderRunner.handlePacket(packet);
		}
		if (dvrRunner != null) {
			dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Makes sure all runners exist, then resets their timecodes along with the receiver's own
	 * reset.
	 */
	protected void resetTimecodePacketizer() {
		if (packetizersPending) {
			initPacketizerRunner();
			packetizersPending = false;
		}
		if (transcodersPending) {
			initTranscoderRunner();
			transcodersPending = false;
		}
		if (dvrPending) {
			initDvrRunner();
			dvrPending = false;
		}
		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();
		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();
		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}
	
	/**
	 * Returns timecode tracking, flush baselines, trim state, codec ids and both config maps to
	 * their starting values, and empties the published list, so the next packet is handled as the
	 * first of a new timeline. packetSeq and the license state are kept. Codec info is sent again
	 * because both config-pending flags are set.
	 */
	public void resetTimecodes() {
		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 29 + 121));

		// Runs a forced flush first, which also schedules a notify when enabled; the published
		// list is replaced by an empty one further down.
		maybeFlush(0,true);
		
		pendingPackets.clear();
		// A fresh sorter drops any packets still held for sorting.
		packetSorter = new LiveReceiverPacketSorter();
		lastVideoKeyFrame = null;
		
		maxFlushCandidateTC = -1;
		lastFlushTimecode = -1;
		lastFlushCandidateTime = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimCounter = 0;
		trimmed = false;
		
		skipVideoFrame = false;
		videoDiscardFlag = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		firstFlushCandidateTC = -1;  
		firstFlushTimecode = -1;
		
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigMap.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);

		audioCodecConfigMap.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);
		
		audioConfigPending = true;
		videoConfigPending  = true;
		
		resetTimecodePacketizer();
	}
	
	/**
	 * Each of these returns the in-progress packet's getMissing value, or the caller's default
	 * when no packet of that type is being assembled.
	 */
	public int getVideoMissing(int ifNullValue) {
		return videoPacket != null ? videoPacket.getMissing() : ifNullValue;
	}

	public int getDataMissing(int ifNullValue) {
		return dataPacket != null ? dataPacket.getMissing() : ifNullValue;
	}

	public int getAudioMissing(int ifNullValue) {
		return audioPacket != null ? audioPacket.getMissing() : ifNullValue; 
	}
	
	/**
	 * Starts a packet only when none is in progress, so later chunks of the same message are
	 * appended to it. 8, 9 and the stream's data type are the message type ids the packets carry,
	 * and sizeHint is the full message size.
	 */
	private final void createAudioPacket(int sizeHint) {
		if (audioPacket == null) {
			audioPacket = new AMFPacket(8, src, sizeHint);
		}
	}

	private final void createVideoPacket(int sizeHint) {
		if (videoPacket == null) {
			videoPacket = new AMFPacket(9, src, sizeHint);
		}
	}

	private final void createDataPacket(int sizeHint) {
		if (dataPacket == null) {
			dataPacket = new AMFPacket(mediaStream.getDataType(), src, sizeHint);
		}
	}

	/**
	 * Called before a new message begins. A leftover partial packet means earlier chunks never
	 * completed, so it is logged and dropped rather than mixed with the new data.
	 */
	public void startVideoPacket() {
		if (videoPacket != null) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(-22 - -11, "") + mediaStream.getContextStr() + Base64.endsWith("", 36 + 55));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends one chunk to the video packet being built. Once addData returns 0, it processes the
	 * whole packet: timecode offset, marker handling, H.264 repairs, config bookkeeping,
	 * maxTimecode, queueing, runner hand-off and a flush check. Any exception during processing is
	 * logged at debug level and the packet is dropped. videoPacket is reset after processing, so
	 * the next chunk starts a new packet.
	 */
	public void addVideoData(byte[] buf, int pos, int len, int packetSize, long timecode) {
		// The first call of any add method, chosen under videoLock, performs the license lookup.
		// All three add methods share this flag, so a stream that starts with audio is checked
		// there.
		boolean checkLicense = false;
		synchronized(videoLock) {
			if (firstPacketPending) {
				checkLicense = true;
				firstPacketPending = false;
			}
		}
		
		if (checkLicense) {
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			int enforceType = 0;
			
			// For a stream produced by transcoding, a hash of the stream's ext, its name, the hex
			// form of a stored number and a fixed suffix is compared with the stream's getTss
			// value. A match selects enforce type 8 instead of 0.
			if (mediaStream.isTranscodeResult()) {
				@SuppressWarnings("unchecked")
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				
				byte[] bb1 = bi1.toByteArray();
				
				byte [] bbb = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(bb1) +
						FileChunk.substring(230 / 38, "")).getBytes();
				int cx2 = 0x7fffffff;
				
				for(int cx1=0;cx1<bbb.length;cx1++)
				{
					// Rolling hash: each step adds shifted copies of the running value, with int
					// overflow wrapping, then XORs in the next byte. The final value is masked to
					// 31 bits before the comparison.
					cx2 += (cx2<<1)+(cx2<<4)+(cx2<<7)+(cx2<<8)+(cx2<<24);
					cx2 ^= bbb[cx1];
				}
				
				if ((cx2 & 0x7fffffff) == ((MediaStream)mediaStream).getTss()) 
					enforceType = 8;
			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, enforceType);
			
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.substring(1008 / 201, ""), appInstance.getContextStr() + "" + mediaStream.getName()));
		}
		
		// Checked on every call, so once the license holder is invalid all chunks are ignored.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		createVideoPacket(packetSize);
		
		if (videoPacket.addData(buf, pos, len) == 0) {
			try {
				// atc, the adjusted timecode, is used for everything below, including config map
				// keys and maxTimecode; the caller's timecode is not used again.
				long atc = timecode + videoTimecodeOffset;
				
				int firstByte = 0, secondByte = 0;
				int videoCodecId = -1;
				
				boolean publishPacket = true;
				
				boolean validCodecConfig = false;
				boolean startOfSequence = false;
				boolean endOfSequence = false;
				
				// Byte 0 is the FLV video tag header: its low nibble is the codec id and its high
				// nibble the frame type. For the codecs handled below, byte 1 is the packet type:
				// 0 for a config packet, 1 for frame data.
				if (packetSize >= 1) {
					firstByte = videoPacket.getFirstByte();
					videoCodecId = firstByte & 0x0f;
				}
				if (packetSize >= 2) {
					secondByte = videoPacket.getSecondByte();
				}
				
				// A 2-byte message whose first byte has the 0x50 bits set and whose second byte is
				// 0 or 1 is a sequence marker, not a frame. A 0 marker sets skip and clears
				// discard, so it and the frames after it are not published. A 1 marker sets
				// discard, is itself skipped, then clears skip, so the next frame is published.
				// Discard stays set until the next 0 marker.
				if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
				{
					validCodecConfig = true;
					startOfSequence = secondByte == 0;
					endOfSequence = secondByte == 1;
						
					if (startOfSequence) {
						skipVideoFrame = true;
						videoDiscardFlag = false;
					} else if (endOfSequence) {
						videoDiscardFlag = true;
					}
				}
				
				if (skipVideoFrame) {
					publishPacket = false;
				}
				if (videoDiscardFlag) {
					skipVideoFrame = false;
				}

				// Set under the config map lock so getVideoCodecId, which reads under the same
				// lock, sees a consistent value.
				if (videoCodecId != -1) {
					synchronized(videoCodecConfigMap)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				
				if (packetSize >= 2 && videoCodecId != -1) {
					if (videoCodecId == 7) {
						// Frame data (type 1) longer than 13 bytes is checked for start-code
						// content: a 4-byte length at offset 5 that covers the rest of the packet,
						// followed by a 00 00 00 01 start code.
						if (!validCodecConfig && secondByte == 1 && packetSize > 13)
						{
							byte[] b = videoPacket.getData();
							
							int cl = 5;
							// tl is the 4-byte int at bytes 5-8. cl becomes 9, where the start
							// code must begin, so the test needs tl equal to packetSize - 9.
							int tl = BufferUtils.byteArrayToInt(b, cl, 4);
							cl += 4;
							
							if (tl == packetSize - cl && b[cl+0] == 0 && b[cl+1] == 0 && b[cl+2] == 0 && b[cl+3] == 1)
							{
								// Removes the outer 4-byte length: bytes 0-4 are kept and bytes 9
								// onward move to 5, giving packetSize - 4 bytes with the first
								// start code at offset 5.
								byte[] b1 = new byte[packetSize-4];
								System.arraycopy(b, 0, b1, 0, 5);
								System.arraycopy(b, 9, b1, 5, packetSize-9);
								
								videoPacket.setDataBuffer(b1);

								// rewrite start codes as NAL unit lengths
								int o = 5;
								// Each later start code found at i closes the unit that began at
								// o, so the 4 bytes at o are overwritten with that unit's length,
								// i - o - 4. Example: units of 10 and 6 bytes give a 29-byte
								// buffer. The code at 19 writes 19 - 5 - 4 = 10 at offset 5.
								for(int i = 9; i<b1.length-4;i++)
								{
									if (b1[i+0] == 0 && b1[i+1] == 0 && b1[i+2] == 0 && b1[i+3] == 1)
									{
										BufferUtils.intToByteArray(i - o - 4, b1, o, 4);
										o = i;
									}
								}

								// The last unit runs to the end of the buffer, so its length is
								// written after the loop; in the example, 29 - 19 - 4 = 6 at
								// offset 19.
								BufferUtils.intToByteArray(b1.length - o - 4, b1, o, 4);
							}

							// l is refreshed after the start-code repair, because that repair may
							// replace the buffer.
							int l = videoPacket.getSize();
							
							// Passes the bytes after the 5-byte header to the repair. On failure
							// the error is logged and the packet keeps its data.
							if (fixNalStartCodes && l > 5)
							{
								try
								{
									byte[] newBuf = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalLengthSize);
									videoPacket.setDataBuffer(newBuf);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error("" + Base64.endsWith("", 19 * 45) + e.toString());
								}
								
								l = videoPacket.getSize();
							}
							
							// Replaces the frame type in byte 0 with the one read from the NAL
							// data when the two differ and both are in 1..3. An extraction failure
							// leaves nalFrameType at -1, so byte 0 is left alone.
							if (fixNalLengths && l > 5) {
								int nalFrameType = -1;
								
								try
								{
									nalFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.substring(35 * 21, "") + e.toString());
								}
								
								int frameType = FLVUtils.getFrameType(firstByte);
								
								if (frameType != nalFrameType && frameType >= 1 && frameType <= 3 && nalFrameType >= 1 && nalFrameType <= 3) {
									byte[] frameData = videoPacket.getData();
									// Keeps the low nibble, the codec id, and writes the NAL frame
									// type into the high nibble.
									frameData[0] = (byte)((frameData[0] & 0xf) | (nalFrameType << 4));
								}
							}
						}
						
						// For codecs 7, 10 and 11, a type 0 packet is the codec config. It is
						// stored in the map under its adjusted timecode, made the current config
						// packet, and its details are sent through notifyCodecInfoVideo. A 2-byte
						// marker is excluded, and a second config at the same timecode replaces
						// the first.
						if (!validCodecConfig && secondByte == 0) {
							synchronized(videoCodecConfigMap)
							{
								videoCodecConfigMap.put(new Long(atc), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigMap.size();
							}
							
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					} else if (videoCodecId == 11) {
						if (!validCodecConfig && secondByte == 0) {
							synchronized(videoCodecConfigMap)
							{
								videoCodecConfigMap.put(new Long(atc), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigMap.size();
							}
							
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					} else if (videoCodecId == 10) {
						if (!validCodecConfig && secondByte == 0) {
							synchronized(videoCodecConfigMap)
							{
								videoCodecConfigMap.put(new Long(atc), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigMap.size();
							}
							
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					} else {
						// For any other codec, a current config packet means the stream switched
						// away from a config-based codec. A null entry at this timecode makes
						// lookups from here on find no config. Codec info is sent only once until
						// resetTimecodes sets the pending flag again.
						if (videoCodecConfigPacket.get() != null) {
							synchronized(videoCodecConfigMap)
							{
								videoCodecConfigMap.put(new Long(atc), null);
								videoCodecConfigPacket.set(null);
								videoCodecConfigCount = videoCodecConfigMap.size();
							}
						}
	
						if (videoConfigPending) {
							notifyCodecInfoVideo(videoCodecId, videoPacket);
							videoConfigPending = false;
						}
					}
				}

				
				// Computed before lastReceivedVideoTC is updated; the first video packet gets a
				// delta of 0.
				long deltaTime = lastReceivedVideoTC == -1 ? 0 : (atc - lastReceivedVideoTC);
				
				if (debugEnabled && logPacketDetails) {
					String fb = "" + packetSize;
					while(fb.length()<5)
						fb = "" + fb;
					String fb2 = FileChunk.substring(33 - 36, "") + videoPacket.getFirstByte();
					
					WMSLoggerFactory.getLogger(null).debug("" + FileChunk.substring(868 / 147, "") + getSrc() + Base64.endsWith("", 45 * 29) + fb + FileChunk.substring(90 - 21, "") + lastReceivedVideoTC + fb2 + "");
				}
				
				if (publishPacket) {
					packetSeq++;
					
					lastReceivedVideoTC = atc;
					// maxTimecode rises with any larger timecode, and also follows a smaller one
					// once more than 10 packets have passed since it was last set. Example: max
					// 5000 set at seq 100, then the source restarts at 0. Packets 101-110 leave it
					// at 5000; packet 111 sets it to its own timecode, since 111 - 100 = 11.
					if (packetSeq - maxTimecodeSeq.get() > 10 || atc > maxTimecode.get())
					{
						maxTimecode.set(atc);
						maxTimecodeSeq.set(packetSeq);
					}
					videoPacket.setTimecodes(deltaTime, atc);

					// With the sorter, the packet is stamped with its arrival wall-clock time, and
					// its sequence number is assigned later, when flushPackets takes it out of the
					// sorter.
					if (packetSorterEnabled)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}

					// Only published key frames are remembered; flushPackets promotes this one to
					// lastKeyFramePacket.
					if (FLVUtils.isVideoKeyFrame(videoPacket)) {
						lastVideoKeyFrame = videoPacket;
						
						if (logTimecodes)
						{
							long origTC = videoPacket.getAbsTimecode();
							long tc = origTC;
							
							// For H.264, the logged value also adds the 3-byte composition time
							// offset at bytes 2-4.
							if (videoCodecId == 7 && packetSize >= 5)
								tc += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							
							WMSLoggerFactory.getLogger(null).info("" + FileChunk.substring(28 - 10, "") + mediaStream.getStreams().getAppInstance().getContextStr() + "" + mediaStream.getName() + Base64.endsWith("", 29 * 13) + origTC + Base64.endsWith("", -42 - 10) + tc);
						}
					}

					// Runners get the packet before the flush check, so they see it even while the
					// flush waits.
					newPacket(videoPacket);
					
					// Video and audio call maybeFlush unforced, so they flush only by its
					// threshold rule.
					maybeFlush(atc,false);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).debug("" + FileChunk.substring(17 * 37, "") + e.toString());
			}
			videoPacket = null;
		}
	}
	
	/**
	 * Builds a MediaCodecInfoAudio from a packet and passes it to the stream's codec info
	 * listeners. MP3 (2) and AAC (10) are parsed for object type, samples per frame, channels and
	 * sample rate; any other id sends only the codec id. If parsing throws or finds no header,
	 * nothing is sent; a listener failure is logged.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mci = null;
		
		switch(codecId)
		{
			case 2:
			{
				try
				{
					byte[] b = audioPacket.getData();
					
					// The 4-byte MP3 frame header follows the 1-byte audio tag header, so the
					// packet must have more than 5 bytes.
					if (b.length> 1+4)
					{
						byte[] tmp = new byte[4];	// get 4 bytes of header only
						MP3HeaderData mp3header = new MP3HeaderData();
						System.arraycopy(b, 1, tmp, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte)0, tmp, mp3header);

						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3header);

							int nc = 2;
			                // Mode 3 is single channel in the MPEG audio header; the other modes
			                // report 2 channels.
			                switch(mp3header.h_mode)
			                {
			                	case 0:
			                		nc = 2;
			                		break;
			                	case 1:
			                		nc = 2;
			                		break;
			                	case 2:
			                		nc = 2;
			                		break;
			                	case 3:
			                		nc = 1;
			                		break;
			                }
				        
			                mci = new MediaCodecInfoAudio();
			                
			        		mci.setCodecId(codecId);
			        		mci.setAudioObjectType(MP3Utils.layerToObjectType(mp3header.h_layer));
			        		mci.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3header));
			        		mci.setAudioChannels(nc);
			                mci.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3header));
						}
					}
							
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 45 * 57) + mediaStream.getContextStr() + Base64.endsWith("", -5 - -63) + e.toString());
				}
				break;
			}
			case 10:
			{
				try
				{
					byte[] b = audioPacket.getData();
					
					// For AAC the config follows the 1-byte tag header and the 1-byte packet type,
					// so decoding starts at 2, and the codec config copied into the info is every
					// byte from there on.
					int offset = 2;
					
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(b, offset);
					if (aacFrame != null)
					{
						byte[] ec = new byte[b.length-offset];
						System.arraycopy(b, offset, ec, 0, ec.length);

			    		mci = new MediaCodecInfoAudio();
		    			mci.setCodecId(codecId);
		    			mci.setAudioObjectType(aacFrame.getProfileObjectType());
		    			mci.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		    			mci.setAudioChannels(aacFrame.getChannels());
		        		mci.setAudioSampleFrequency(aacFrame.getSampleRate());
		        		mci.setCodecConfig(ec);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 17 + 117) + mediaStream.getContextStr() + FileChunk.substring(-37 - -42, "") + e.toString());
				}
	    		break;
			}
			default:
			{
        		mci = new MediaCodecInfoAudio();
        		mci.setCodecId(codecId);
				break;
			}
		}
		
		if (mci != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoAudio(mci);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(35 + 86, "") + mediaStream.getContextStr() + Base64.endsWith("", 43 * 17) + e.toString());
			}
		}
	
	}
	
	/**
	 * Builds a MediaCodecInfoVideo and passes it to the stream's listeners. For H.264 (7), codec
	 * 10 and codec 11, the config after the 5-byte header is decoded for size, display size,
	 * profile, level and frame rate, and those bytes are copied as the codec config. Other ids
	 * send only the codec id, and a decode failure or null result sends nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo mci = null;
		
		switch(codecId)
		{
			case 7:
			{
				try
				{
					// look for codec configuration packet
					byte[] b = videoPacket.getData();
					
					// Offset 5 skips the frame/codec byte, the packet type and the 3-byte
					// composition time.
					H264CodecConfigInfo avcConfig = H264Utils.decodeAVCC(b, 5);
					if (avcConfig != null)
					{
						mci = new MediaCodecInfoVideo();

						byte[] ec = new byte[b.length-5];
						System.arraycopy(b, 5, ec, 0, ec.length);
	        			
	        			mci.setCodecId(codecId);
		        		mci.setVideoLevel(avcConfig.levelIDC);
		        		mci.setVideoProfile(avcConfig.profileIDC);
						mci.setVideoWidth(avcConfig.width);
						mci.setVideoHeight(avcConfig.height);
		        		mci.setDisplayWidth(avcConfig.displayWidth);
		        		mci.setDisplayHeight(avcConfig.displayHeight);
		        		mci.setFrameRate(avcConfig.frameRate);
	        			mci.setCodecConfig(ec);
					}
					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(33 * 9, "") + mediaStream.getContextStr() + FileChunk.substring(35 * 23, "") + e.toString());
				}
	    	
				break;
			}
			case 10:
			{
				try
				{
					byte[] b = videoPacket.getData();

					MPEG4CodecConfigInfo codecConfig = MPEG4Utils.decodeConfigBytes(b, 5, b.length - 5);
					if (codecConfig != null)
					{
						mci = new MediaCodecInfoVideo();

						byte[] ec = new byte[b.length-5];
						System.arraycopy(b, 5, ec, 0, ec.length);
	
	        			mci.setCodecId(codecId);
		        		mci.setVideoLevel(codecConfig.level);
		        		mci.setVideoProfile(codecConfig.profile);
						mci.setVideoWidth(codecConfig.frameWidth);
						mci.setVideoHeight(codecConfig.frameHeight);
		        		mci.setDisplayWidth(codecConfig.displayWidth);
		        		mci.setDisplayHeight(codecConfig.displayHeight);
		        		mci.setFrameRate(codecConfig.frameRate);
		        		mci.setCodecConfig(ec);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error("" + Base64.endsWith("",  26 + 40) + mediaStream.getContextStr() + FileChunk.substring(316 / 60, "") + e.toString());
				}
				
				break;
			}
			case 11:
			{
				try
				{
					byte[] b = videoPacket.getData();
					
					MPEG2CodecConfigInfo codecConfig = MPEG2Utils.decodeConfigBytes(b, 5, b.length - 5);
					if (codecConfig != null)
					{
						mci = new MediaCodecInfoVideo();
	
						byte[] ec = new byte[b.length-5];
						System.arraycopy(b, 5, ec, 0, ec.length);
				
		        		mci.setCodecId(codecId);
		        		mci.setVideoLevel(codecConfig.level);
		        		mci.setVideoProfile(codecConfig.profile);
						mci.setVideoWidth(codecConfig.frameWidth);
						mci.setVideoHeight(codecConfig.frameHeight);
		        		mci.setDisplayWidth(codecConfig.displayWidth);
		        		mci.setDisplayHeight(codecConfig.displayHeight);
		        		mci.setFrameRate(codecConfig.frameRate);
		        		mci.setCodecConfig(ec);
					}
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(null).error(FileChunk.substring(49 - 2, "") + mediaStream.getContextStr() + Base64.endsWith("", 1106 / 159) + e.toString());
	        	}
	        	
				break;
			}
			default:
			{
        		mci = new MediaCodecInfoVideo();
        		mci.setCodecId(codecId);
				break;
			}
		}
		
		if (mci != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoVideo(mci);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(937 / 202, "") + mediaStream.getContextStr() + Base64.endsWith("", 21 - 22) + e.toString());
			}
		}
		
    }
	
	/**
	 * Same as startVideoPacket, for the data packet in progress.
	 */
	public void startDataPacket() {
		if (dataPacket != null) {
			WMSLoggerFactory.getLogger(null).warn("" + FileChunk.substring(115 + 61, "") + mediaStream.getContextStr() + Base64.endsWith("", 76 - 37));
			dataPacket = null;
		}
	}

	/**
	 * Assembles a data message and, when it is complete, looks for metadata in it. A metadata
	 * object or mixed array is merged with the previous metadata when merging applies. The result
	 * is re-serialised under a fixed name as a type 18 packet, sent to the metadata listeners and
	 * the transcoder runner, and kept for new players. Unless the message began with the event
	 * name checked below, it is also queued like any other packet and flushed at once.
	 */
	public void addDataData(byte[] buf, int pos, int len, int packetSize, long timecode) {
		// Same once-only license gate as in addVideoData.
		boolean checkLicense = false;
		synchronized(videoLock) {
			if (firstPacketPending) {
				checkLicense = true;
				firstPacketPending = false;
			}
		}
		
		if (checkLicense) {
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			int enforceType = 0;
			
			if (mediaStream.isTranscodeResult()) {
				@SuppressWarnings("unchecked")
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				
				byte[] bb1 = bi1.toByteArray();
				
				byte [] bbb = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(bb1) +
						FileChunk.substring(55 * 31, "")).getBytes();
				int cx2 = 0x7fffffff;
				
				for(int cx1=0;cx1<bbb.length;cx1++)
				{
					cx2 += (cx2<<1)+(cx2<<4)+(cx2<<7)+(cx2<<8)+(cx2<<24);
					cx2 ^= bbb[cx1];
				}
				
				if ((cx2 & 0x7fffffff) == ((MediaStream)mediaStream).getTss()) 
					enforceType = 8;
			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, enforceType);
			
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.endsWith("", 919 / 197), appInstance.getContextStr() + "" + mediaStream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		createDataPacket(packetSize);
		
		if (dataPacket.addData(buf, pos, len) == 0) {
			boolean isOnMetadata = false;
			// mergeOnMetadata follows the stream's setting, but the event name below forces it on.
			boolean mergeOnMetadata = false;
			
			try {
				byte[] packetBytes = dataPacket.getData();
				
				if (packetBytes != null && packetBytes.length > 0) {
					int o = 0;
					
					if (packetBytes[0] == 0) {
						o++; // skip a leading zero byte
					}
					
					// In AMF0, type 2 is a string, 3 an object and 8 an ECMA (mixed) array; the
					// first string is read as the event name.
					AMFDataList dataList = new AMFDataList(packetBytes, o, packetBytes.length-o);
					if (dataList.size() > 1) {
						if (dataList.get(0).getType() == 2) {
							String evt = dataList.getString(0);

							mergeOnMetadata = mediaStream.isMergeOnMetadata();

							// When the first string matches this event name, the message is not
							// queued. The name is removed so the next element is checked as the
							// metadata name.
							if (evt.equals("" + FileChunk.substring(31 * 21, ""))) {
								isOnMetadata = true;
								mergeOnMetadata = true;							
								dataList.remove(0);
							}
							
							// Metadata needs a matching name followed by an object or mixed array;
							// anything else is left as plain data.
							if (dataList.size() > 1 && (dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase("" + FileChunk.substring(665 / 113, "")))) {
								int dt = dataList.get(1).getType();
								if (dt == 3 || dt == 8) {
									AMFDataObj meta = new AMFDataObj();
									
									// Old keys are copied first and new ones after, so on a clash
									// the new value wins. Example: old width 640 and duration 0,
									// merged with new duration 30, gives width 640 and duration
									// 30.
									if (mergeOnMetadata) {
										AMFPacket omp = metadataPacket.get();
										if (omp != null) {
											AMFDataList ol = null;
											try {
												// An unreadable old packet is ignored, and the merge
												// keeps only the new keys.
												ol = new AMFDataList(omp.getData());
											} catch(Exception e) {}
											
											if (ol != null && ol.size() > 1) {
												int odt = ol.get(1).getType();
												if (odt == 3) {
													AMFDataObj meta1 = (AMFDataObj)ol.get(1);
													
													Iterator<String> k1 = meta1.getKeys().iterator();
													while(k1.hasNext()) {
														String k = k1.next();
														meta.put(k, meta1.get(k));
													}
												} else if (odt == 8) {
													AMFDataMixedArray meta1 = (AMFDataMixedArray)(Object)ol.get(1);
													Iterator<String> k1 = meta1.getKeys().iterator();
													while(k1.hasNext()) {
														String k = k1.next();
														meta.put(k, meta1.get(k));
													}
												}
											}
										}									
									}
									
									if (dt == 3) {
										AMFDataObj meta1 = (AMFDataObj)dataList.get(1);
										Iterator<String> k1 = meta1.getKeys().iterator();
										while(k1.hasNext()) {
											String k = k1.next();
											meta.put(k, meta1.get(k));
										}
									} else if (dt == 8) {
										AMFDataMixedArray meta1 = (AMFDataMixedArray)(Object)dataList.get(1);
										Iterator<String> k1 = meta1.getKeys().iterator();
										while(k1.hasNext()) {
											String k = k1.next();
											meta.put(k, meta1.get(k));
										}
									}
									
									AMFDataList modDataList = new AMFDataList();
									modDataList.add(new AMFDataItem("" + FileChunk.substring(57 - -4, "")));
									modDataList.add(meta);
									
									byte[] mdXB = modDataList.serialize();
								
									// 18 is the AMF0 data message type. The packet is built with
									// source 0 and holds exactly the serialised bytes.
									AMFPacket amfPacket = new AMFPacket(18, 0, mdXB.length);
									amfPacket.addData(mdXB, 0, mdXB.length);
									
									mediaStream.notifyActionOnMetaData(amfPacket);
									newOnMetadata(amfPacket, timecode,isOnMetadata);
								
									metadataPacket.set(amfPacket);
								}
							}						
						}					
					}
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn("" + Base64.endsWith("", 105 + 72) + e.toString());
			}
			
			// A metadata parse failure above is only logged, so the packet is still queued below.
			try {
				if (!isOnMetadata) {
					// Data timecodes get no configured offset, unlike audio and video, and data
					// packets do not update maxTimecode.
					long deltaTime = lastReceivedDataTC == -1 ? 0 : (timecode - lastReceivedDataTC);
					lastReceivedDataTC = timecode;
					packetSeq++;
					
					dataPacket.setTimecodes(deltaTime, timecode);

					if (packetSorterEnabled)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}
					
					newPacket(dataPacket);				
					
					// Forced, so each queued data packet reaches the published list at once,
					// together with any audio and video still pending.
					maybeFlush(timecode,true);
				}
			} catch(Exception e) {
				 WMSLoggerFactory.getLogger(null).debug("" + FileChunk.substring(31 * 9, "") + e.toString());
			}
			dataPacket = null;
		}
	}

	/**
	 * True when the high nibble of the audio tag byte is 0xA, the AAC codec id.
	 */
	public boolean isAAC(int firstByte) {
		return (firstByte & 0xf0) == 0xa0;
	}

	/**
	 * True when the low nibble is 7, the H.264 video codec id.
	 */
	public boolean isH264(int videoCodeId) {
		return (videoCodeId & 0xf) == 0x7;
	}
	
	public void startAudioPacket() {
		if (audioPacket != null) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(64 + 66, "") + mediaStream.getContextStr() + Base64.endsWith("", 118 + 37));
			audioPacket = null;
		}
	}

	/**
	 * Assembles an audio packet and processes it like addVideoData. The codec id is the high
	 * nibble of byte 0, and only AAC (10) is treated as having config packets. Exceptions are
	 * logged at debug level and the packet is dropped; audioPacket is reset after processing.
	 */
	public void addAudioData(byte[] buf, int pos, int len, int packetSize, long timecode) {
		boolean checkLicense = false;
		synchronized(videoLock) {
			if (firstPacketPending) {
				checkLicense = true;
				firstPacketPending = false;
			}
		}
		
		if (checkLicense) {
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			int enforceType = 0;
			
			if (mediaStream.isTranscodeResult()) {
				@SuppressWarnings("unchecked")
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				
				byte[] bb1 = bi1.toByteArray();
				
				byte [] bbb = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(bb1) +
						FileChunk.substring(17 * 9, "")).getBytes();
				int cx2 = 0x7fffffff;
				
				for(int cx1=0;cx1<bbb.length;cx1++)
				{
					cx2 += (cx2<<1)+(cx2<<4)+(cx2<<7)+(cx2<<8)+(cx2<<24);
					cx2 ^= bbb[cx1];
				}
				
				if ((cx2 & 0x7fffffff) == ((MediaStream)mediaStream).getTss()) 
					enforceType = 8;
			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, enforceType);
			
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.endsWith("", -37 + 110), appInstance.getContextStr() + "" + mediaStream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		createAudioPacket(packetSize);
		if (audioPacket.addData(buf, pos, len) == 0) {
			try {
				long atc = timecode + audioTimecodeOffset;
				
				int secondByte = 0;
				int audioCodecId = -1;
				if (packetSize >= 1) {
					audioCodecId = (audioPacket.getFirstByte() >> 4) & 0xf;
				}
				if (packetSize >= 2) {
					secondByte = audioPacket.getSecondByte();
				}
				
				if (audioCodecId != -1) {
					synchronized(audioCodecConfigMap)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				
				if (packetSize >= 2 && audioCodecId != -1) {
					// For AAC, a packet type of 0 is the decoder config: it is stored under its
					// adjusted timecode, made current, and its details are sent. Unlike video,
					// audioConfigPending is cleared here as well.
					if (audioCodecId == 10) {
						if (secondByte == 0) {
							synchronized(audioCodecConfigMap)
							{
								audioCodecConfigMap.put(new Long(atc), audioPacket);
								audioCodecConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigMap.size();
							}
							
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioConfigPending = false;
						}
					} else {
						// Switching from AAC to another codec adds a null entry, so lookups from
						// this timecode on find no config.
						if (audioCodecConfigPacket.get() != null) {
							synchronized(audioCodecConfigMap)
							{
								audioCodecConfigMap.put(new Long(atc), null);
								audioCodecConfigPacket.set(null);
								audioCodecConfigCount = audioCodecConfigMap.size();
							}
						}									

						if (audioConfigPending) {
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioConfigPending = false;
						}
					}
				}

				// Always true here; audio has no marker handling.
				boolean publishPacket = true;

				long deltaTime = lastReceivedAudioTC == -1 ? 0 : (atc - lastReceivedAudioTC);
				
				if (debugEnabled && logPacketDetails) {
					String fb = "" + packetSize;
					while(fb.length()<5)
						fb = "" + fb;
					String fb2 = FileChunk.substring(508 / 144, "") + audioPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug("" + Base64.endsWith("", -1 - -43) + getSrc() + Base64.endsWith("", 73 - 5) + fb + Base64.endsWith("", 1031 / 177) + lastReceivedAudioTC + fb2 + "");
				}
				
				if (publishPacket) {
					packetSeq++;
					
					lastReceivedAudioTC = atc;
					// Same 10-packet rule as video, on the shared packetSeq, so audio and video
					// packets together count toward it.
					if (packetSeq - maxTimecodeSeq.get() > 10 || atc > maxTimecode.get())
					{
						maxTimecode.set(atc);
						maxTimecodeSeq.set(packetSeq);
					}
					audioPacket.setTimecodes(deltaTime, atc);
					
					if (packetSorterEnabled)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);
					
					maybeFlush(atc,false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 110 - 71) + e.toString());
			}
			audioPacket = null;
		}
	}

	/**
	 * Size of the currently published list.
	 */
	public int getPacketCount() {
		return packets.get().size();
	}
	
	/**
	 * Reads the reference once, so size and element come from the same list even if a flush swaps
	 * it meanwhile; returns -1 when the list is empty.
	 */
	public long getLastPacketTC() {
		long tc = -1;
		List packets = this.packets.get(); 
		int sz = packets.size();
		if (sz > 0) {
			AMFPacket p = (AMFPacket)packets.get(sz - 1);
			tc = p.getAbsTimecode();
		}
		return tc;
	}
	
	public long getFirstPacketTC() {
		long tc = -1;
		List packets = this.packets.get(); 
		if (packets.size() > 0) {
			AMFPacket p = (AMFPacket)packets.get(0);
			tc = p.getAbsTimecode();
		}
		return tc;
	}
	
	public AMFPacket getLastPacket() {
		List packets = this.packets.get();
		int sz = packets.size();
		return sz > 0 ? (AMFPacket)packets.get(sz - 1) : null;
	}
		
	/**
	 * Returns the current published list itself, not a copy, and records the flushed timecodes as
	 * the last sent ones. The list is not changed after publication; the next flush builds a new
	 * one.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = this.lastFlushAudioTC;
		lastSentVideoTC = this.lastFlushVideoTC;
		lastSentDataTC = this.lastFlushDataTC;
		return packets.get();
	}
	
	/**
	 * Builds the next published list: a copy of the current one, plus the packets released by the
	 * sorter or all pending packets, then trimmed. The new list replaces the old in one reference
	 * swap. Then the last flushed timecodes are updated, a notify is queued if enabled, and
	 * timecodeOffset is recomputed. Called only from maybeFlush, under flushLock.
	 */
	private final void flushPackets(long ts, boolean force, long cts) {
		List newPackets = new ArrayList();
		newPackets.addAll(packets.get());
		
		int newCount = 0;
		
		if (packetSorterEnabled)
		{
			// The sorter returns the packets it releases for this wall-clock time and delay; they
			// are numbered here in the order returned.
			List sortedPackets = packetSorter.getPackets(cts, packetSorterDelay);

			AMFPacket lastKeyFrame = null;
			
			for(AMFPacket packet : (List<AMFPacket>)sortedPackets)
			{
				sortedPacketSeq++;
				packet.setSeq(sortedPacketSeq);
				
				if (FLVUtils.isVideoKeyFrame(packet))
					lastKeyFrame = packet;
				
				newPackets.add(packet);
				newCount++;
			}

			// lastKeyFramePacket changes only when this flush added a key frame; otherwise the
			// previous one stays.
			if(lastKeyFrame != null)
			{
				lastKeyFramePacket.set(lastKeyFrame);
			}
		}
		else
		{
			newPackets.addAll(pendingPackets);
			newCount = pendingPackets.size();
			
			pendingPackets.clear();

			if (lastVideoKeyFrame != null) {
				lastKeyFramePacket.set(lastVideoKeyFrame);
				lastVideoKeyFrame = null;
			}
		}

		// Trimming the copy before the swap means readers never see a list that exceeds the
		// limits.
		this.trim(newPackets);
		
		int newSize = newPackets.size();
		
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;

		packets.set(newPackets);
		
		if (notifyEnabled) {
			scheduleNotify();
		}
		
		// tco compares the wall-clock time elapsed since the first flush with how far the highest
		// candidate timecode advanced. Example: a first flush at 10000 ms with candidate 1000, and
		// a later one at 15000 ms with candidate 5800, gives 5000 - 4800 = 200, the stream 200 ms
		// behind real time. A negative value means it runs ahead.
		long tco = 0;

		if (firstFlushTimecode == -1)
		{
			firstFlushTimecode = cts;
			firstFlushCandidateTC = maxFlushCandidateTC;
		}
		else
		{
			tco = cts - firstFlushTimecode - (maxFlushCandidateTC - firstFlushCandidateTC);
		}
		
		timecodeOffset = tco;
		
		if (debugEnabled) {
			long ts2 = cts;
			long diff = lastFlushTime == -1 ? 0 : ts2 - lastFlushTime;
			lastFlushTime = ts2;
			WMSLoggerFactory.getLogger(null).debug("" + FileChunk.substring(31 + 76, "") + notifyEnabled + Base64.endsWith("", 96 - 77) + newCount + Base64.endsWith("", 242 / 48) + newSize + Base64.endsWith("", -14 - -15) + diff + FileChunk.substring(20 + 8, "") + tco);
		}
	}

	/**
	 * Decides whether to flush, and flushes under flushLock. A forced call flushes at once without
	 * touching the candidate state. Otherwise the candidate timecode and time are updated, and a
	 * flush happens when either has moved at least flushThreshold ms past its value at the last
	 * flush.
	 */
	private final void maybeFlush(long timecode, boolean force) {
		boolean flush = force;
		
		long cts = System.currentTimeMillis();
		
		synchronized(flushLock) {
			if (!flush) {
				// NOTE: track the highest packet timecode and flush once it or the real time
				// has moved flushThreshold ms past the last flush
				maxFlushCandidateTC = timecode > maxFlushCandidateTC ? timecode : maxFlushCandidateTC;
				// The first unforced call sets both baselines to its own values, so it never
				// flushes by itself. Example with threshold 50: a packet at 1000 at time T sets
				// both. One at 1040 at T+20 does not flush. One at 1050 at T+30 does, as would any
				// packet arriving at T+50 even if its timecode stalled.
				lastFlushTimecode = lastFlushTimecode == -1 ? maxFlushCandidateTC : lastFlushTimecode;
	
				lastFlushCandidateTime = cts;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? lastFlushCandidateTime : lastFlushRTTimecode;
				
				flush = (maxFlushCandidateTC >= lastFlushTimecode + flushThreshold) || (lastFlushCandidateTime >= lastFlushRTTimecode + flushThreshold);
	
				if (debugEnabled) {
					WMSLoggerFactory.getLogger(null).debug("" + Base64.endsWith("", 61 * 33) + flush + "" + notifyEnabled + "" + flushThreshold + Base64.endsWith("", 86 + 45) + maxFlushCandidateTC + "" +
							(lastFlushTimecode + flushThreshold) + FileChunk.substring(29 * 17, "") + lastFlushCandidateTime + "" + (lastFlushRTTimecode + flushThreshold));
				}
				
				if (flush) {
					// NOTE: if time to flush then reset flush candidate time
					lastFlushTimecode = maxFlushCandidateTC;
					lastFlushRTTimecode = lastFlushCandidateTime;
				}
			}
			
			if (flush) {
				flushPackets(timecode, force, cts);
			}
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}
	
	/**
	 * Shortens a list in place from the front. Normally it removes leading packets older than the
	 * newest packet's timecode minus maximumLiveLatency, stopping at the first that is not.
	 * Example: with 8000 ms latency and a last packet at 20000, leading packets under 12000 go.
	 * After three calls in a row remove nothing, it also runs a deeper pass and caps the size. It
	 * then prunes each config map that holds more than 10 entries.
	 */
	public void trim(List<AMFPacket> checkPackets) {
		@SuppressWarnings("unused")
		int count = 0;
		
		int sizeBefore = checkPackets.size();
		if (sizeBefore == 0)
			return;
		
		int trimmedCount = 0;
		
		long trimTime = checkPackets.get(sizeBefore-1).getAbsTimecode() - maximumLiveLatency;

		while (sizeBefore > 0) {
			AMFPacket p = checkPackets.get(0);
			if (p.getAbsTimecode() < trimTime) {
				checkPackets.remove(0);
				sizeBefore--;
				trimmedCount++;
			} else {
				break;
			}
		}
		
		if (trimmedCount == 0) {
			trimCounter++;
		} else {
			trimCounter = 0;
			trimmed = true;
		}
		
		// Runs after three consecutive trims removed nothing from the head. The backward scan
		// reaches old packets that sit behind a newer packet at the head, which the first loop
		// cannot remove.
		if (trimCounter >= 3 && sizeBefore > 0) {
			// remove everything up to the last packet older than the trim time
			int lastOlderIndex = -1;
			for (int i = sizeBefore-1; i >= 0; i--) {
				AMFPacket p = checkPackets.get(i);
				if (p.getAbsTimecode() < trimTime) {
					lastOlderIndex = i;
					break;
				}
			}
			
			for (int i = 0; i <= lastOlderIndex; i++) {
				checkPackets.remove(0);
				sizeBefore--;
				trimmedCount++;
			}
			
			// Then drops the oldest packets until at most maximumPacketsPerSecond *
			// maximumLiveLatency / 1000 remain, 1600 with the defaults.
			if (maximumPacketsPerSecond > 0) {
				int limitBeforeTrim = (maximumPacketsPerSecond * maximumLiveLatency) / 1000;
				if (sizeBefore > limitBeforeTrim) {
					while (sizeBefore > limitBeforeTrim) {
						checkPackets.remove(0);
						sizeBefore--;
						trimmedCount++;
					}
				}
			}
			
			trimCounter = 0;
		}
		
		// clean up config packet maps
		if (audioCodecConfigCount > 10) {
			try {
				if (checkPackets.size() > 0) {
					AMFPacket firstPacket = checkPackets.get(0);
					long firstPacketTC = firstPacket.getAbsTimecode();
					count = 0;
	
					synchronized(audioCodecConfigMap)
					{
						Iterator<Long> iter = audioCodecConfigMap.keySet().iterator();
						while (iter.hasNext()) {
							Long ck = iter.next();
							if (ck < firstPacketTC)
								count++;
							else
								break;
						}
						// keep at least 2!
						count = count - 2;
						for (int i = 0; i < count; i++) {
							Long firstKey = audioCodecConfigMap.firstKey();
							audioCodecConfigMap.remove(firstKey);
							if (audioCodecConfigMap.size() <= 0)
								break;
						}
						audioCodecConfigCount = audioCodecConfigMap.size();
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 50 + 19) + e.toString());
			}
		}
		
		if (videoCodecConfigCount > 10) {
			try {
				if (checkPackets.size() > 0) {
					AMFPacket firstPacket = checkPackets.get(0);
					long firstPacketTC = firstPacket.getAbsTimecode();
					count = 0;
					
					synchronized(videoCodecConfigMap)
					{
						Iterator<Long> iter = videoCodecConfigMap.keySet().iterator();
						while (iter.hasNext()) {
							Long ck = iter.next();
							if (ck < firstPacketTC)
								count++;
							else
								break;
						}
						// keep at least 2!
						count = count - 2;
						for (int i = 0; i < count; i++) {
							Long firstKey = videoCodecConfigMap.firstKey();
							videoCodecConfigMap.remove(firstKey);
							if (videoCodecConfigMap.size() <= 0)
								break;
						}
						videoCodecConfigCount = videoCodecConfigMap.size();
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(96 + 58, "") + e.toString());
			}
		}
	}
	
	/**
	 * Does nothing; trimming is done by the list version during each flush.
	 */
	public void trim() {
	}

	/**
	 * In milliseconds; a new value from the setter takes effect on the next trim.
	 */
	public int getMaximumLiveLatency() {
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency) {
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc() {
		return src;
	}

	public void setSrc(int src) {
		this.src = src;
	}

	/**
	 * Closes the transcoder runner and forces a last flush. It then clears the packets, config
	 * maps and all timecode and flush state, and resets both sequence counters, which
	 * resetTimecodes keeps. Only the transcoder runner is closed here.
	 */
	public void close() {
		if (transcoderRunner != null) {
			transcoderRunner.close();
		}
		
		maybeFlush(0,true);
		
		packets.set(new ArrayList());
		packetsBackup.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigMap.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);

		audioCodecConfigMap.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);

		lastVideoKeyFrame = null;
		pendingPackets.clear();
		packetSeq = 0;
		sortedPacketSeq = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		skipVideoFrame = false;
		videoDiscardFlag = false;
		firstFlushCandidateTC = -1; 
		firstFlushTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		maxFlushCandidateTC = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimCounter = 0;
		trimmed = false;
	}

	public long getMaxTimecode() {
		return maxTimecode.get();
	}
	
	/**
	 * Value from the latest flush; 0 until the second flush after construction or a reset.
	 */
	public long getTimecodeOffset() {
		return timecodeOffset;
	}
	
	/**
	 * Takes the highest last-received timecode over the three tracks, 0 when none is set, and
	 * stores it as a global log value only if that key is not already set.
	 */
	public void updateLoggingValues() {
		long tc = 0;
		
		tc = lastReceivedAudioTC > tc ? lastReceivedAudioTC : tc;
		tc = lastReceivedVideoTC > tc ? lastReceivedVideoTC : tc;
		tc = lastReceivedDataTC > tc ? lastReceivedDataTC : tc;
		
		if (tc < 0) 
			tc = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet("" + FileChunk.substring(33 * 49, "")))
		{
			WMSLoggerFactory.putGlobalLogValue("" + FileChunk.substring(1056 / 217, ""), new Long(tc));
		}
	}

	public long getLastReceivedAudioTC() {
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC() {
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC() {
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC() {
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC() {
		return lastSentVideoTC;
	}

	public long getLastSentDataTC() {
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC() {
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC() {
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC() {
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode() {
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode() {
		return lastFlushRTTimecode;
	}
	
	public long getLastFlushTime() {
		return lastFlushTime;
	}

	/**
	 * Finds the config in effect at a timecode: an exact key, else the closest earlier key, else
	 * the earliest entry when all keys are later. Returns null when the map is empty. Example with
	 * keys 1000 and 5000: 5000 gives the 5000 entry, 3000 the 1000 entry, and 500 also the 1000
	 * entry. A null result can also be a marker for a codec without config.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode) {
		AMFPacket audioCodecConfig = null;
		Long ctc = new Long(timecode);
		synchronized(audioCodecConfigMap)
		{
			if (audioCodecConfigMap.size()>0)
			{
				SortedMap tailMap = audioCodecConfigMap.tailMap(ctc);
				if (tailMap.size() > 0)
				{
					Long clTC = (Long)tailMap.firstKey();
					if (clTC.longValue() == timecode)
					{
						audioCodecConfig = (AMFPacket)tailMap.get(clTC);
						return audioCodecConfig;
					}
				}
				SortedMap headMap = audioCodecConfigMap.headMap(ctc);
				if (headMap.size() > 0)
				{
					Long clTC = (Long)headMap.lastKey();
					audioCodecConfig = (AMFPacket)headMap.get(clTC);
					return audioCodecConfig;
				}
			    audioCodecConfig = audioCodecConfigMap.get(audioCodecConfigMap.firstKey());
			}
		}
		return audioCodecConfig;
	}

	/**
	 * Records a config packet from outside the receive path; it becomes the current one, just like
	 * one received in addAudioData.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioCodecConfigMap)
		{
			audioCodecConfigMap.put(new Long(timecode), packet);
			audioCodecConfigPacket.set(packet);
			audioCodecConfigCount = audioCodecConfigMap.size();
		}
	}
	
	/**
	 * Same lookup as getAudioCodecConfigPacket, over the video map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoCodecConfig = null;
		Long ctc = new Long(timecode);
		synchronized(videoCodecConfigMap)
		{
			if (videoCodecConfigMap.size()>0)
			{
				SortedMap tailMap = videoCodecConfigMap.tailMap(ctc);
				if (tailMap.size() > 0)
				{
					Long clTC = (Long)tailMap.firstKey();
					if (clTC.longValue() == timecode)
					{
						videoCodecConfig = (AMFPacket)tailMap.get(clTC);
						return videoCodecConfig;
					}
				}
				SortedMap headMap = videoCodecConfigMap.headMap(ctc);
				if (headMap.size() > 0)
				{
					Long clTC = (Long)headMap.lastKey();
					videoCodecConfig = (AMFPacket)headMap.get(clTC);
					return videoCodecConfig;
				}
				videoCodecConfig = videoCodecConfigMap.get(videoCodecConfigMap.firstKey());
			}
		}
		
		return videoCodecConfig;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoCodecConfigMap)
		{
			videoCodecConfigMap.put(new Long(timecode), packet);
			videoCodecConfigPacket.set(packet);
			videoCodecConfigCount = videoCodecConfigMap.size();
		}
	}

	/**
	 * Adds the last merged metadata packet, if any, to the packets a starting player receives.
	 */
	public void onStreamStart(List packetList, long timecode) 
	{
		AMFPacket omp = metadataPacket.get();
		if (omp != null)
			packetList.add(omp);	
	}

	/**
	 * Forces a flush only when pendingPackets holds packets; with the sorter enabled that list
	 * stays empty, so this call then does nothing.
	 */
	public void flush() {
		if (pendingPackets.size() > 0)
			maybeFlush(0,true);
	}

	/**
	 * Looks up the packetizer by stream name and packetizer name through the stream set, passing
	 * false as the last argument.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) {
		return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), name, false);
	}

	/**
	 * Read under the video map lock, the same lock the add path holds when setting it.
	 */
	public int getVideoCodecId() {
		synchronized(videoCodecConfigMap)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId() {
		synchronized(audioCodecConfigMap)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId) {
		synchronized(audioCodecConfigMap)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId) {
		synchronized(audioCodecConfigMap)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * True when each requested track has a known codec and, for AAC audio or H.264 video, at least
	 * one entry in its config map. Any entry counts, including null markers. Codecs without config
	 * packets are ready as soon as their first packet arrives.
	 */
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo) {
		boolean publishStreamReady = true;
		
		if (waitForAudio)
		{
			int readCodecId = getAudioCodecId();
			if (readCodecId != -1)
			{
				// for AAC wait for the decoder config
				if (readCodecId == 10)
				{
					int l = 0;
					synchronized(audioCodecConfigMap)
					{
						l = audioCodecConfigMap.size();
					}
					
					if (l <= 0)
						publishStreamReady = false;
				}
			}
			else
			{
				publishStreamReady = false;
			}
		}

		if (waitForVideo)
		{
			int readCodecId = getVideoCodecId();
			if (readCodecId != -1)
			{
				// for H264 wait for the decoder config
				if (readCodecId == 7)
				{
					int l = 0;
					synchronized(videoCodecConfigMap)
					{
						l = videoCodecConfigMap.size();
					}
					
					if (l <= 0)
						publishStreamReady = false;
				}
			}
			else
			{
				publishStreamReady = false;
			}
		}
		
		return publishStreamReady;
	}

	/**
	 * The setter's value is used only by trim's deeper pass.
	 */
	public int getMaximumPacketsPerSecond() {
		return maximumPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond) {
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}
	
}
