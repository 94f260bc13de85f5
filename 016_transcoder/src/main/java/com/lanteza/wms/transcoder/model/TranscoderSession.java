/*
 * Runs one transcoding session for a single incoming stream. `init` creates a native transcoder
 * instance and builds per-destination workers: one video, audio or data encoder for each enabled
 * destination, plus a shared video decoder, scaler and audio decoder when any encoder needs them.
 * `handlePacket` is the per-packet entry point. It initializes destinations on the first packet,
 * detects source codecs and bitrate, updates a lag-based "behind filter" and routes each packet to
 * the matching decoder or to the data encoders. `shutdown` tears down the packet sorter, workers,
 * native instance and destinations in that order. Source codec and bitrate fields are shared
 * across threads under `lock`.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession {
	
	/**
	 * Video behind-filter levels, from least to most degraded. The values are state codes, not
	 * frame counts: SKIP4FRAME is 0x03 and drops four frames through `setEncodeSkipFrameCount(4)`.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0x00;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 0x01;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 0x02;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 0x03;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 0x04;
	public static final int BEHINDFILTER_VIDEO_OFF = 0xff;
	
	/**
	 * Audio behind-filter has only two states: everything passes, or the audio decoder is switched
	 * off.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0x00;
	public static final int BEHINDFILTER_AUDIO_OFF = 0xff;
	
	/**
	 * Guards the detected source codec and bitrate fields, which `handlePacket` writes and the
	 * public getters read from other threads.
	 */
	private Object lock = new Object();
	/**
	 * Upper bound in milliseconds that `shutdownWorkers(true)` polls for deactivated workers to
	 * stop running.
	 */
	private int waitForShutdownTimeout=3000;
	
	private TranscoderSessionNative nativeSession;
	private LiveStreamTranscoder transcoder;
	/**
	 * Handle returned by the native `createInstance`; 0 means there is no native instance, and
	 * `shutdown` skips `destroyInstance` in that case.
	 */
	private long nativeObj;
	private TranscoderStream transcoderStream;
	private TranscoderWorkerVideoDecoder videoDecoderWorker;
	private TranscoderWorkerVideoScaler videoScalerWorker;
	private TranscoderWorkerAudioDecoder audioDecoderWorker;
	
	/**
	 * Keyed by destination name, so a destination has at most one encoder worker per media kind.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers;
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers;
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers;
	
	/**
	 * Keyed by destination name; `initDestinations` and `shutdownDestinations` iterate all values.
	 */
	private Map<String, TranscoderSessionDestination> sessionDestinations;
	
	private TranscoderSessionVideo sessionVideo;
	private TranscoderSessionAudio sessionAudio;
	private TranscoderSessionData sessionData;
	
	/**
	 * Set back to false after the first packet so `initDestinations` runs once, with the first
	 * stream seen.
	 */
	private boolean needsStreamInit = true;
	
	/**
	 * Only created when the transcoder has packet sorting enabled; every use checks for null.
	 */
	private TranscoderPacketSorterSession packetSorter=null;
	
	/**
	 * `updateBehindFilter` does its work only when more than `filterUpdateIntervalMs` has passed
	 * since this time; -1 forces the first call through.
	 */
	private long lastFilterUpdateTime = -1;
	private long filterUpdateIntervalMs = 1000;
	
	/**
	 * Ring buffer of the last five lag samples in milliseconds, despite the name; `bitrateSum` is
	 * their running sum and `sampleCount` the total samples ever taken.
	 */
	private long[] bitrateSamples = new long[5];
	private long bitrateSum = 0;
	private long sampleCount=0;
	
	/**
	 * Lag thresholds in milliseconds, overridable by application properties in `init`. A value of
	 * 0 or less disables that level, because every check requires the threshold to be greater than
	 * 0.
	 */
	private boolean behindFilterDisabled = false;
	private int videoSkip1Threshold = 1500;
	private int videoSkip2Threshold = 2500;
	private int videoSkip4Threshold = 3500;
	private int keyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	private int currentVideoFilter = BEHINDFILTER_VIDEO_ALL;
	private int currentAudioFilter = BEHINDFILTER_AUDIO_ALL;
	
	/**
	 * -1 until `bitrateCalculator` finishes; the matching Available flags then turn true.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * -1 until a codec id is found from the publish info or a packet; after that it is never
	 * reassigned.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * Each flag allows one unsupported-codec warning per session, then `checkCodec` clears it.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * Suffixes appended to native log context, keyed by context type and index; filled by
	 * `addLogContextMap` and read by `doNativeLogging`, both under this map's monitor.
	 */
	private Map<String,String>  logContextMap = new HashMap<String,String>();
	
	/**
	 * Creates empty worker and destination maps; nothing native is allocated until `init`.
	 */
	public TranscoderSession() {
		nativeSession=new TranscoderSessionNative();
		transcoder=null;
		nativeObj=0;
		transcoderStream = null;
		videoDecoderWorker=null;
		videoScalerWorker=null;
		audioDecoderWorker=null;
		
		videoEncoderWorkers=new HashMap<String, TranscoderWorkerVideoEncoder>();
		audioEncoderWorkers=new HashMap<String, TranscoderWorkerAudioEncoder>();
		dataEncoderWorkers=new HashMap<String, TranscoderWorkerDataEncoder>();
		
		sessionDestinations = new HashMap<String,TranscoderSessionDestination>();
		sessionVideo = new TranscoderSessionVideo();
		sessionAudio = new TranscoderSessionAudio();
		sessionData = new TranscoderSessionData();
		
		needsStreamInit = true;

	}
	
	/**
	 * Builds the whole session graph. It must be called once before any packets arrive, because
	 * `handlePacket` relies on the workers and session encodes created here.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream) {
		this.transcoder=transcoder;
		this.transcoderStream=transcoderStream;
		
		// The calculator starts measuring here; `handlePacket` feeds it packets until it reports
		// it is no longer calculating.
		bitrateCalculator.init(transcoder, transcoderStream);
				
		WMSProperties props = transcoder.getProperties();
		// Each property lookup falls back to the field's current value, so absent properties keep
		// the defaults declared above.
		behindFilterDisabled = props.getPropertyBoolean(FileChunk.substring(1703 / 250, ""), behindFilterDisabled);
		videoSkip1Threshold = props.getPropertyInt(FileChunk.substring(72 + 63, ""), videoSkip1Threshold);
		videoSkip2Threshold = props.getPropertyInt(Base64.endsWith("", 111 + 87), videoSkip2Threshold);
		videoSkip4Threshold = props.getPropertyInt(FileChunk.substring(59 * 15, ""), videoSkip4Threshold);
		keyOnlyThreshold = props.getPropertyInt(Base64.endsWith("", 332 / 54), keyOnlyThreshold);
		videoOffThreshold = props.getPropertyInt(FileChunk.substring(46 + 75, ""), videoOffThreshold);
		audioOffThreshold = props.getPropertyInt(Base64.endsWith("", 121 - 21), audioOffThreshold);
		
		try {
			// Log statements produced by the native create call are drained immediately, whether
			// or not creation succeeded.
			nativeObj=nativeSession.createInstance();
			doNativeLogging();
			// A 0 handle is only logged as a warning; setup continues and the session still builds
			// its Java-side workers.
			if (nativeObj == 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 3 + 71));
			}
			else {
	    		
				// setup unlock key process
				String seed = (String)MediaStreamBase.sinfo.get("");
				BigInteger seedBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
				String keyStrBase = RTMPRequestAdapter.fS(seedBigInt.toByteArray(), seed);
				// The challenge below is answered only when the derived key string contains this
				// token; otherwise no license response is set on the native instance.
				String keyIsValidToken = (String)MediaStreamBase.sinfo.get(Base64.endsWith("", 938 / 152)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)); 
				
				// check if the unlock key is valid
				if (keyStrBase.indexOf(keyIsValidToken) >= 0) {	
										
					// get the challenge
					TranscoderLongByReference challengeRef=new TranscoderLongByReference();
					// The native instance supplies a 64-bit challenge that is turned into an
					// 8-byte array for mixing.
					nativeSession.getLicenseChallenge(nativeObj, challengeRef);
					
					// get the secret bytes
					byte[] secretBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					
					// get the challenge key as a byte array
					byte[] challengeBytes = BufferUtils.longToByteArray(challengeRef.value);
					
					// xor the challenge byte array in a byte wide sliding window fashion
					int challengeOffset = challengeBytes[3] & 0xff;
					// Two challenge bytes choose the starting positions in the 8-byte challenge
					// and the 16-byte secret. The loop runs 16 times, so every challenge byte is
					// XORed twice with successive secret bytes, wrapping by modulo.
					int secretOffset = challengeBytes[5] & 0xff;
					int count = 16;
					for (int i=0;i<count;i++) {
						int ci = (challengeOffset + i) % 8;
						int si = (secretOffset  + i) % 16;
						challengeBytes[ci] = (byte) (challengeBytes[ci] ^ secretBytes[si]);
					}
					
					// set response
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challengeBytes));
					
				}
			}
		}
		catch (Exception e) {
			// Any failure during native setup or licensing is logged with a stack trace and does
			// not abort `init`.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(1346 / 207, "") + e.toString());
			e.printStackTrace();
		
		}
		
		// The sorter is started before any destination exists so it is ready when the first packet
		// arrives.
		startPacketSorter();

		// First pass: create a session destination and encoder workers for each enabled
		// destination. Each encode session shares its worker's lock, and create notifications fire
		// as objects appear.
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> iterDestinations = destinations.iterator();
		
		int videoEncoderCount = 0;
		int audioEncoderCount = 0;
		int dataEncoderCount = 0;
		
		Set<Integer> fourCCs = new HashSet<Integer>();
		
		while(iterDestinations.hasNext()) {
			TranscoderStreamDestination destination=iterDestinations.next();
			// Disabled destinations are skipped here and in the second pass, so they get no
			// session destination or workers.
			if (!destination.isEnable())
				continue;
			
			// A later destination with the same name replaces the earlier entry in every map.
			TranscoderSessionDestination sessionDestination=new TranscoderSessionDestination(this, destination);
			sessionDestinations.put(destination.getName(), sessionDestination);
			transcoder.notifySessionDestinationCreate(sessionDestination);
			
			TranscoderStreamDestinationVideo destinationVideo=destination.getVideo();
			if (destinationVideo != null) {
				TranscoderWorkerVideoEncoder videoEncoderWorker=new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(destination.getName(), videoEncoderWorker);
				
				TranscoderSessionVideoEncode sessionVideoEncode=sessionVideo.addEncodeSession(destination.getName());
				sessionVideoEncode.setLock(videoEncoderWorker.getLock());
				
				// Collected so the source decoder's output format can be matched when all video
				// destinations agree.
				fourCCs.add(new Integer(destinationVideo.getFourcc()));
				
				videoEncoderCount++;
				transcoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}
			
			if (destination.getAudio() != null) {
				TranscoderWorkerAudioEncoder audioEncoderWorker=new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(destination.getName(), audioEncoderWorker);
				
				TranscoderSessionAudioEncode sessionAudioEncode=this.sessionAudio.addEncodeSession(destination.getName());
				sessionAudioEncode.setLock(audioEncoderWorker.getLock());
				
				audioEncoderCount++;
				transcoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}
			
			if (destination.getData() != null) {
				TranscoderWorkerDataEncoder dataEncoderWorker=new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(destination.getName(), dataEncoderWorker);
				
				TranscoderSessionDataEncode sessionDataEncode=sessionData.addEncodeSession(destination.getName());
				sessionDataEncode.setLock(dataEncoderWorker.getLock());
				
				dataEncoderCount++;
				transcoder.notifySessionDataEncodeCreate(sessionDataEncode);
			}
		}
		
		// The source video fourcc is overridden only when exactly one distinct fourcc was
		// requested. With no video destinations, or mixed fourccs, the source keeps its configured
		// value.
		if (fourCCs.size() == 1) {
			int fourcc=-1;
			// The set has one element, so this loop just extracts it.
			Iterator<Integer> iterFourcc = fourCCs.iterator();
			while (iterFourcc.hasNext()) {
				fourcc=iterFourcc.next();
			}
			
			// NV12 is handed to the source as YV12
			if (fourcc == 842094158) {
				fourcc = 842094169;
			}
			
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		TranscoderStreamSource sourceStream = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = sourceStream.getVideo();
		TranscoderStreamSourceAudio sourceAudio = sourceStream.getAudio();
		
		// Buffer counts and encode/pass-through counts come from transcoder and stream
		// configuration, not from the workers counted above.
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
		// The decoder and scaler are created only if some destination encodes video and the source
		// has a video section; otherwise video packets are not decoded.
		if (videoEncoderCount > 0) {
			if (sourceVideo != null) {
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				
				videoDecoderWorker.init(transcoder, sourceVideo);
				videoScalerWorker.init(transcoder, sourceVideo);
			}
		}
		
		if (audioEncoderCount > 0) {
			if (sourceAudio != null) {
				audioDecoderWorker=new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(transcoder, sourceAudio);
			}
		}

		// Second pass, after the decoders exist: initialize each encoder worker with its
		// destination settings and fire the init notifications.
		iterDestinations = destinations.iterator();
		while(iterDestinations.hasNext()) {
			TranscoderStreamDestination destination=iterDestinations.next();			
			if (!destination.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo video=destination.getVideo();			
			if (video != null) {
				TranscoderWorkerVideoEncoder videoEncoderWorker=videoEncoderWorkers.get(destination.getName());
				if (videoEncoderWorker != null) {
					videoEncoderWorker.init(transcoder, video);
				}
				// The init notification is sent even when no worker was found for the name.
				transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
			}
			
			TranscoderStreamDestinationAudio audio=destination.getAudio();			
			if (audio != null) {
				TranscoderWorkerAudioEncoder audioEncoderWorker=audioEncoderWorkers.get(destination.getName());
				if (audioEncoderWorker != null) {
					audioEncoderWorker.init(transcoder, audio);
				}
				transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
			}
			
			TranscoderStreamDestinationData data=destination.getData();			
			if (data != null) {
				TranscoderWorkerDataEncoder dataEncoderWorker=dataEncoderWorkers.get(destination.getName());
				if (dataEncoderWorker != null) {
					dataEncoderWorker.init(transcoder, data);
				}
				transcoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
			}
		}
		
		// Drains native log statements produced during the rest of setup.
		doNativeLogging();
	}
	
	/**
	 * Pulls pending log statements from the native instance and writes them to the logger.
	 * Statements with a non-negative context type get the transcoder's context plus any suffix
	 * registered through `addLogContextMap`, substituted into the statement text.
	 */
	public void doNativeLogging() {
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		
		if (statements.size() > 0) {
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    		for (TranscoderLogStatement statement : statements) {
    			
    			String context = FileChunk.substring(274 / 56, "");
    			if(statement.contextType>=0) {
    				context = transcoder.getContextStr();
    				String contextMapKey = null;
    				contextMapKey=statement.contextType+""+statement.contextIndex;
    				String s;
					synchronized(logContextMap) {
    					s = logContextMap.get(contextMapKey);
    				}
    				if (s != null) {
    					context += "" + s;
    				}
    			}
    			
    			statement.statement=FileChunk.substring(1223 / 228, "") + statement.statement.replace(FileChunk.substring(47 - -59, ""), context);
    			
    			// Levels 1 through 5 map to debug through fatal; a statement with any other level
    			// is dropped silently.
    			switch (statement.level) {
    			case 1:
    				logger.debug(statement.statement); break;
    			case 2:
    				logger.info(statement.statement); break;
    			case 3:
    				logger.warn(statement.statement); break;
    			case 4:
    				logger.error(statement.statement); break;
    			case 5:
    				logger.fatal(statement.statement); break;
    			}
    		}
		}
	}

	public Object getLock() {
		return lock;
	}

	/**
	 * The sorter runs as a daemon thread, so it does not keep the JVM alive. Its name combines the
	 * application context and stream name.
	 */
	private final void startPacketSorter() {
		if (transcoder.isSortPackets()) {
			String sorterName=transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.endsWith("", 109 - 36)+sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Only signals the sorter; it does not wait for its thread to finish.
	 */
	private final void shutdownPacketSorter() {
		if (packetSorter != null) {
			packetSorter.shutdown();
		}
	}

	/**
	 * Passes the live stream to each session destination; called once from the first
	 * `handlePacket`.
	 */
	private final void initDestinations(IMediaStream stream) {
		Iterator<TranscoderSessionDestination> destIter = sessionDestinations.values().iterator();
		while (destIter.hasNext()) {
			TranscoderSessionDestination dest = destIter.next();
			dest.init(stream);
		}
	}
	
	private final void shutdownDestinations() {
		Iterator<TranscoderSessionDestination> destIter = sessionDestinations.values().iterator();
		while (destIter.hasNext()) {
			TranscoderSessionDestination dest = destIter.next();
			dest.shutdown();
		}
	}

	/**
	 * Records the metadata's system time with the sorter before handing the packet to the data
	 * encoders as pass-through.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket onMetadata, long systemTm, boolean record) {
		if (packetSorter != null) {
			packetSorter.addDataSubmitTimecode(systemTm);
		}
		encodeOnMetadataPacket(stream, onMetadata, systemTm, record);
	}
	
	/**
	 * Reports whether a packet's codec is one the transcoder accepts. Types 8 and 9 check the
	 * audio or video codec id against fixed lists; types 15 and 18 (routed to data encoders in
	 * `handlePacket`) always pass; any other type fails. The warning fires only for non-empty
	 * packets and at most once per media kind.
	 */
	private final boolean checkCodec(AMFPacket packet) {
		boolean pass = false;
		switch(packet.getType()) {
		case 8: { // audio
			int audioCodec = FLVUtils.getAudioCodec(packet);
			pass = audioCodec == 10 ||
				audioCodec == 2 ||
				audioCodec == 11 ||
				audioCodec == 7 ||
				audioCodec == 8;
			if (packet.getSize() > 0 && !pass && warnAudioCodec) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(59 * 9, "") + transcoder.getAppInstance().getContextStr() + FileChunk.substring(49 - 34, "") + FLVUtils.audioCodecToString(audioCodec));
				warnAudioCodec = false;
			}
			break;
		}
		case 9: { // video
			int videoCodec = FLVUtils.getVideoCodec(packet);
			pass = videoCodec == 7 ||
				videoCodec == 10 ||
				videoCodec == 11 ||
				videoCodec == 9;
			if (packet.getSize() > 0 && !pass && warnVideoCodec) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(31 * 49, "") + transcoder.getAppInstance().getContextStr() + Base64.endsWith("", 106 + 72) + FLVUtils.videoCodecToString(videoCodec));
				warnVideoCodec = false;
			}
			break;
		}
		case 15:
		case 18:
			pass = true;
			break;
		default:
			break;
		}
		return pass;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		checkCodec(packet);

		// On the first packet only, destinations are initialized with this stream. A failure is
		// logged, and the flag is still cleared, so initialization is not retried.
		if (needsStreamInit) {
			try {
				initDestinations(stream);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 42 - 35) + e.toString());
			}
			needsStreamInit = false;
		}
		
		// Throttled internally to once per `filterUpdateIntervalMs`, so calling it per packet is
		// cheap.
		updateBehindFilter();
		
		int packetType=packet.getType();
		
		// Codec detection prefers the stream's publish codec id. It reads the id from the packet
		// only when the publish id is -1 and the packet is of the matching media type. The first
		// value other than -1 is kept for the session.
		synchronized(lock) {
			if (sourceAudioCodec == -1) {
				int codecId = stream.getPublishAudioCodecId();
				if (codecId == -1 && packetType == 8) {
					codecId = FLVUtils.getAudioCodec(packet);
				}
				if (codecId != -1) {
					sourceAudioCodec = codecId;
				}
			}
			
			if (sourceVideoCodec == -1) {
				int codecId = stream.getPublishVideoCodecId();
				if (codecId == -1 && packetType == 9) {
					codecId = FLVUtils.getVideoCodec(packet);
				}
				if (codecId != -1) {
					sourceVideoCodec = codecId;
				}
			}
		}
			
		// Bitrates are published once, on the packet where the calculator switches from
		// calculating to done. Both Available flags are set together, even for media the source
		// may not carry.
		if (bitrateCalculator.isCalculating()) {
			bitrateCalculator.handlePacket(stream, packet);
			if (!bitrateCalculator.isCalculating()) {
				
				synchronized(lock) {
					sourceVideoBitrate=bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate=bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}
				transcoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				transcoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}
		
		try {
			// Audio and video go to their decoders only if those workers exist. Data packets fan
			// out directly to every active data encoder. The sorter records each submit timecode
			// before dispatch.
			switch(packetType) {
			case 8:
				if (packetSorter != null) {
					packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				}
				if (audioDecoderWorker != null) {
					audioDecoderWorker.handlePacket(stream, packet);
				}
				break;
			case 9:
				if (packetSorter != null) {
					packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				}
				if (videoDecoderWorker != null) {
					videoDecoderWorker.handlePacket(stream, packet);
				}
				break;
			case 15:
			case 18:
				if (packetSorter != null) {
					packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				}
				encodeDataPacket(stream, packet);
				break;
			}
		}
		catch (Exception e) {
			// Exceptions from any worker are logged with the packet type and not rethrown, so one
			// bad packet does not stop the stream.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(36 + 90, "") + packetType + Base64.endsWith("", 1336 / 213) + e.toString());
		}
	}
	
	/**
	 * Measures how far behind processing is running and degrades decoding to catch up. Lag is the
	 * current time minus the system time of the oldest packet at the head of the video or audio
	 * queue; with both queues empty, the sample is 0. The average of the last five samples picks
	 * the video and audio filter levels.
	 */
	protected void updateBehindFilter() {
		long nowTimer = System.currentTimeMillis();
		
		if (lastFilterUpdateTime < 0 || (nowTimer - lastFilterUpdateTime) > filterUpdateIntervalMs) {
			lastFilterUpdateTime = nowTimer;
			
			if (!behindFilterDisabled) {
				long minPacketTime = Long.MAX_VALUE;
				
				TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
				if (packetHolder != null) {
					if (packetHolder.systime < minPacketTime) {
						minPacketTime = packetHolder.systime;
					}
				}
				
				packetHolder = sessionAudio.peekPacket();
				if (packetHolder != null) {
					if (packetHolder.systime < minPacketTime) {
						minPacketTime = packetHolder.systime;
					}
				}
							
				long newSampleValue = 0;
				// Test mode: instead of measuring lag, the sample steps through the thresholds
				// every `behindFilterIntervalMs`, up from 0 to the audio-off level and back down
				// over 11 steps, logging each step change.
				if (cycleFilters) {	

					if (cycleStartTime < 0) {
						cycleStartTime = nowTimer;
					}
					
					boolean cycleIndexChanged = false;
					
					if ((nowTimer - cycleStartTime) > behindFilterIntervalMs) {
						cycleStartTime = nowTimer;
						cycleIndex++;
						cycleIndexChanged = true;
					}
					
					
					switch(cycleIndex % 11) {
						case 0: newSampleValue = 0; break;
						case 1: newSampleValue = videoSkip1Threshold; break;
						case 2: newSampleValue = videoSkip2Threshold; break;
						case 3: newSampleValue = videoSkip4Threshold; break;
						case 4: newSampleValue = keyOnlyThreshold; break;
						case 5: newSampleValue = videoOffThreshold; break;
						case 6: newSampleValue = audioOffThreshold; break;
						case 7: newSampleValue = keyOnlyThreshold; break;
						case 8: newSampleValue = videoSkip4Threshold; break;
						case 9: newSampleValue = videoSkip2Threshold; break;
						case 10: newSampleValue = videoSkip1Threshold; break;
					}
							
					if (cycleIndexChanged) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.endsWith("", -54 - -64) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + Base64.endsWith("", 4 + 105)+newSampleValue);
					}
				}
				else {
					// `Long.MAX_VALUE` still means neither queue had a packet, so there is no lag.
					if (minPacketTime == Long.MAX_VALUE) {
						newSampleValue = 0;
					}
					else {
						newSampleValue = (nowTimer - minPacketTime);
					}
				}
								
				// Ring-buffer update: the slot is `sampleCount` mod 5. Once the buffer has
				// wrapped, the sample being overwritten is subtracted from the running sum first,
				// keeping `bitrateSum` equal to the sum of the stored five.
				int avail = (int)(sampleCount % bitrateSamples.length);
				if (sampleCount >= bitrateSamples.length) {
					bitrateSum -= bitrateSamples[avail];
				}
				bitrateSum += newSampleValue;			
				bitrateSamples[avail] = newSampleValue;
				sampleCount++;
			
				// Decisions start only on the sixth sample, once the buffer is full. Example with
				// default thresholds: samples 1200, 1600, 1800, 2000 and 2400 ms sum to 9000,
				// average 1800. That is at least 1500 but under 2500, so the level is SKIP1FRAME.
				if (sampleCount > bitrateSamples.length) {
					long dataVal=bitrateSum/bitrateSamples.length;
					int videoFilter = BEHINDFILTER_VIDEO_ALL;
					// Checked from most to least severe, so the highest threshold reached wins; a
					// threshold of 0 or less never matches.
					if (videoOffThreshold > 0 && dataVal >= videoOffThreshold)
						videoFilter = BEHINDFILTER_VIDEO_OFF;
					else if (keyOnlyThreshold > 0 && dataVal >= keyOnlyThreshold)
						videoFilter = BEHINDFILTER_VIDEO_KEYONLY;
					else if (videoSkip4Threshold > 0 && dataVal >= videoSkip4Threshold)
						videoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (videoSkip2Threshold > 0 && dataVal >= videoSkip2Threshold)
						videoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (videoSkip1Threshold > 0 && dataVal >= videoSkip1Threshold)
						videoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
					
					// Workers are reconfigured and a log line is written only when the level
					// changes, not on every update.
					if (videoFilter != currentVideoFilter) {
						
						// Skip levels leave the decoder filter at 0 and set a skip count on every
						// video encode. Key-only and off set decoder filter 1 or 255 and reset the
						// skip count to 0.
						switch(videoFilter) {
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(1);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(2);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(4);
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setEncodeSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							setEncodeSkipFrameCount(0);
							break;
						}
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.substring(1548 / 227, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.substring(12 + 85, "") + behindFilterName(videoFilter));
						
						currentVideoFilter = videoFilter;
					}
					
					// Audio uses the same averaged lag but only the audio-off threshold.
					int audioFilter = BEHINDFILTER_AUDIO_ALL;
					
					if (audioOffThreshold > 0 && dataVal >= audioOffThreshold)
						audioFilter = BEHINDFILTER_AUDIO_OFF;
					
					if (audioFilter != currentAudioFilter) {
						
						switch(audioFilter) {
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
						}
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.substring(38 + 123, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + Base64.endsWith("", 39 * 47) + audioFilterName(audioFilter));
						
						currentAudioFilter = audioFilter;
					}

				}
				
			}
			
		}
	}
	
	/**
	 * Applies the same skip count to every video encode session, so all video destinations degrade
	 * together.
	 */
	private final void setEncodeSkipFrameCount(int skipFrameCount) {
		
		Iterator<TranscoderSessionVideoEncode> videoEncodeIter=sessionVideo.getEncodes().iterator();
		while(videoEncodeIter.hasNext()) {
			TranscoderSessionVideoEncode videoEncode=videoEncodeIter.next();
			videoEncode.setSkipFrameCount(skipFrameCount);
		}
		
	}
	
	/**
	 * Maps a video filter level to its log label; any value outside the six constants gets the
	 * default label.
	 */
	private final String behindFilterName(int behindFilter) {
		String name = FileChunk.substring(33 - 20, "");
		switch(behindFilter) {
		case BEHINDFILTER_VIDEO_ALL:
			name = Base64.endsWith("", 35 * 5); break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME:
			name = Base64.endsWith("", 55 - 18); break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME:
			name = Base64.endsWith("", 666 / 108); break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME:
			name = FileChunk.substring(47 - -16, ""); break;
		case BEHINDFILTER_VIDEO_KEYONLY:
			name = FileChunk.substring(47 * 17, ""); break;
		case BEHINDFILTER_VIDEO_OFF:
			name = FileChunk.substring(41 * 9, ""); break;
		}
		return name;
	}
	
	private final String audioFilterName(int behindFilter) {
		String name = Base64.endsWith("", -13 - 16);
		switch(behindFilter) {
		case BEHINDFILTER_AUDIO_ALL:
			name = FileChunk.substring(53 * 37, ""); break;
		case BEHINDFILTER_AUDIO_OFF:
			name = Base64.endsWith("", -16 - 28); break;
		}
		return name;
	}
	
	/**
	 * Only active data encoders receive the metadata, as a pass-through packet with its system
	 * time and record flag.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket onMetadata, long systemTm, boolean record) {
		
		Iterator<TranscoderWorkerDataEncoder> encoderIter=dataEncoderWorkers.values().iterator();
		while(encoderIter.hasNext()) {
			TranscoderWorkerDataEncoder dataEncoderWorker=encoderIter.next();
			if (dataEncoderWorker.isActive()) {
				dataEncoderWorker.addPassThroughOnMetadataPacket(onMetadata, systemTm, record);
			}
		}
	}
	
	/**
	 * Copies the data packet to every active data encoder as pass-through; there is no
	 * per-destination filtering.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket dataPacket) {
		
		Iterator<TranscoderWorkerDataEncoder> encoderIter=dataEncoderWorkers.values().iterator();
		while(encoderIter.hasNext()) {
			TranscoderWorkerDataEncoder dataEncoderWorker=encoderIter.next();
			if (dataEncoderWorker.isActive()) {
				dataEncoderWorker.addPassThroughPacket(dataPacket);
			}
		}
	}

	public void resetStream(IMediaStream stream) {
	}

	/**
	 * Deactivates decoders and scaler first, then all encoders, and tracks only those whose
	 * `deactivate` returned true. With `waitForFlush`, it polls about every millisecond until none
	 * of them report running or `waitForShutdownTimeout` ms pass. On timeout it returns with
	 * workers still running.
	 */
	public void shutdownWorkers(boolean waitForFlush) {
		
		List<ITranscoderWorker> shutdownWorkers=new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null) {
			if (videoDecoderWorker.deactivate()) {
				shutdownWorkers.add(videoDecoderWorker);
			}
		}

		if (videoScalerWorker != null) {
			if (videoScalerWorker.deactivate()) {
				shutdownWorkers.add(videoScalerWorker);
			}
		}
		
		if (audioDecoderWorker != null) {
			if (audioDecoderWorker.deactivate()) {
				shutdownWorkers.add(audioDecoderWorker);
			}
		}
		
		Iterator<TranscoderWorkerVideoEncoder> videoEncoderWorkerIter = videoEncoderWorkers.values().iterator();
		while(videoEncoderWorkerIter.hasNext()) {
			TranscoderWorkerVideoEncoder videoEncoderWorker=videoEncoderWorkerIter.next();
			if (videoEncoderWorker.deactivate()) {
				shutdownWorkers.add(videoEncoderWorker);
			}
		}
		
		Iterator<TranscoderWorkerAudioEncoder> audioEncoderWorkerIter = audioEncoderWorkers.values().iterator();
		while(audioEncoderWorkerIter.hasNext()) {
			TranscoderWorkerAudioEncoder audioEncoderWorker=audioEncoderWorkerIter.next();
			if (audioEncoderWorker.deactivate()) {
				shutdownWorkers.add(audioEncoderWorker);
			}
		}
		
		Iterator<TranscoderWorkerDataEncoder> dataEncoderWorkerIter = dataEncoderWorkers.values().iterator();
		while(dataEncoderWorkerIter.hasNext()) {
			TranscoderWorkerDataEncoder dataEncoderWorker=dataEncoderWorkerIter.next();
			if (dataEncoderWorker.deactivate()) {
				shutdownWorkers.add(dataEncoderWorker);
			}
		}
		
		if (waitForFlush && shutdownWorkers.size()>0) {
			long t1=System.currentTimeMillis();
			
			while(true) {
				
				// Iterates a copy so stopped workers can be removed from `shutdownWorkers` during
				// the pass.
				List<ITranscoderWorker> killedWorkers=new ArrayList<ITranscoderWorker>();
				killedWorkers.addAll(shutdownWorkers);
				
				Iterator<ITranscoderWorker> killedWorkerIter=killedWorkers.iterator();
				while(killedWorkerIter.hasNext()) {
					ITranscoderWorker killedWorker=killedWorkerIter.next();
					if (!killedWorker.isRunning()) {
						shutdownWorkers.remove(killedWorker);
					}
				}
				
				long t2=System.currentTimeMillis();
				if (t2-t1 > waitForShutdownTimeout || shutdownWorkers.size() <= 0) {
					break;
				}
				
				try {
					// An interruption is swallowed and the polling loop simply continues.
					Thread.currentThread().sleep(1);
				}
				catch (Exception e) {}
			}
		}

	}

	/**
	 * Writes a stop log entry for the source video, the source audio and each destination's video
	 * and audio, but only where that section is present and has stop logging enabled.
	 */
	private final void logStops() {
		TranscoderStreamSource sourceStream = transcoderStream.getSource();
		if (sourceStream.getVideo() != null && sourceStream.getVideo().isLogStop()) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.substring(689 / 141, ""), "", 200, transcoder.getStreamName() );
		}
		
		if (sourceStream.getAudio() != null && sourceStream.getAudio().isLogStop()) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.endsWith("", -64 - -48), "", 200, transcoder.getStreamName() );
		}
		
		Iterator<TranscoderStreamDestination> destIter = transcoderStream.getDestinations().iterator();
		while(destIter.hasNext()) {
			TranscoderStreamDestination dest=destIter.next();
			if (dest.getVideo() != null && dest.getVideo().isLogStop()) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.substring(41 * 55, "") + dest.getName() + Base64.endsWith("", 104 + 68), null, Base64.endsWith("", 645 / 157), "", 200, transcoder.getStreamName() );
			}
			if (dest.getAudio() != null && dest.getAudio().isLogStop()) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.substring(45 * 29, "") + dest.getName() + Base64.endsWith("", 57 + 119), null, FileChunk.substring(-61 - 49, ""), "", 200, transcoder.getStreamName() );
			}
		}
		
	}

	/**
	 * Teardown order: sorter, workers (waiting for flush), native instance, destinations. The
	 * first three are each wrapped, so a failure in one still lets the later steps run.
	 */
	public void shutdown(IMediaStream stream) {
		logStops();

        try {
        	shutdownPacketSorter();
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 37 * 63) + e.toString());
        }

        try {
			shutdownWorkers(true);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(11 * 23, "") + e.toString());
		}
		
		try {
			if (nativeObj!=0) {
				nativeSession.destroyInstance(nativeObj);
			}
			
			// Cleared even if `destroyInstance` was skipped, so later `getNativeObj` calls return
			// 0.
			nativeObj=0;
		}
		catch (Exception e) {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 47 * 17) + e.toString());
		}
		
		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker() {
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker() {
		return videoScalerWorker;
	}

	/**
	 * These accessors lock on the map itself, the same monitor used by the other video encoder
	 * accessors.
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder videoEncoderWorker) {
		synchronized(videoEncoderWorkers){
			videoEncoderWorkers.put(name, videoEncoderWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name) {
		synchronized(videoEncoderWorkers){
			return videoEncoderWorkers.get(name);
		}
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name) {
		synchronized(videoEncoderWorkers){
			return videoEncoderWorkers.remove(name);
		}
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it while workers are added or removed.
	 */
	public Set<String> getVideoEncoderWorkerNames() {
		Set<String> names=new HashSet<String>();
		synchronized(videoEncoderWorkers){
			names.addAll(videoEncoderWorkers.keySet());
		}
		
		return names;
	}

	/**
	 * Snapshot of the workers; changes to the returned list do not affect the session.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers() {
		List<TranscoderWorkerVideoEncoder> encoders=new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers){
			encoders.addAll(videoEncoderWorkers.values());
		}
		
		return encoders;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name) {
		TranscoderWorkerDataEncoder dataEncoderWorker = null;
		synchronized(dataEncoderWorkers){
			dataEncoderWorker = dataEncoderWorkers.get(name);
		}
		
		return dataEncoderWorker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers() {
		List<TranscoderWorkerDataEncoder> encoders=new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers){
			encoders.addAll(dataEncoderWorkers.values());
		}
		
		return encoders;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers() {
		List<TranscoderWorkerAudioEncoder> encoders=new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers){
			encoders.addAll(audioEncoderWorkers.values());
		}
		
		return encoders;
	}
	
	/**
	 * Lookups and removals lock on `sessionDestinations`; a removed destination is no longer
	 * initialized or shut down by this session.
	 */
	public TranscoderSessionDestination getSessionDestination(String destinationName) {
		synchronized(sessionDestinations) {
			return sessionDestinations.get(destinationName);
		}
	}

	public TranscoderSessionDestination removeSessionDestination(String destinationName) {
		synchronized(sessionDestinations) {
			return sessionDestinations.remove(destinationName);
		}
	}
	
	/**
	 * Snapshot of destination names taken under the map's monitor.
	 */
	public Set<String> getSessionDestinationNames() {
		Set<String> names=new HashSet<String>();
		synchronized(sessionDestinations){
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}

	public List<TranscoderSessionDestination> getSessionDestinations() {
		List<TranscoderSessionDestination> dests = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations) {
			dests.addAll(sessionDestinations.values());
		}
		return dests;
	}

	/**
	 * Returns 0 before `init`, after a failed create, or after `shutdown`.
	 */
	public long getNativeObj() {
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession() {
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo() {
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio() {
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData() {
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker() {
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout() {
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout) {
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter() {
		return packetSorter;
	}

	/**
	 * All source getters read under `lock`. Bitrates stay -1 and the Available flags false until
	 * the calculator finishes; codecs stay -1 until detected.
	 */
	public long getSourceVideoBitrate() {
		synchronized(lock) {
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate() {
		synchronized(lock) {
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable() {
		synchronized(lock) {
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable() {
		synchronized(lock) {
			return sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec() {
		synchronized(lock) {
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec() {
		synchronized(lock) {
			return sourceVideoCodec;
		}
	}
	
	/**
	 * Settings for the test mode in `updateBehindFilter`: step length in ms, the start time of the
	 * current step (-1 before the first), the step counter and the on/off switch. They are
	 * package-private, with no accessors in this class.
	 */
	int behindFilterIntervalMs=20000;
	long cycleStartTime=-1;
	int cycleIndex=0;
	boolean cycleFilters=false;

	/**
	 * Registers a log-context suffix that `doNativeLogging` appends for statements with the
	 * matching context type and index; a repeated key replaces the earlier value.
	 */
	public void addLogContextMap(String mapKey, String value) {
		synchronized(logContextMap) {
			logContextMap.put(mapKey, value);
		}
	}

}
