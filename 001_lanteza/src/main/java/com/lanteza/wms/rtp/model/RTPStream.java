/*
 * Keeps the state of one RTP/RTSP stream: its tracks, the server media stream behind it, and
 * settings drawn from the application instance. getAppInstance finds the instance through the
 * session's vhost and copies the instance and RTP properties into fields the first time it
 * succeeds. createStream then makes a clientless server stream. describe builds the SDP text and
 * the tracks from the newest audio and video packets. play and record go through startStream to
 * start publishing or playback and to compute range and RTP-Info. idle drives playback and session
 * timeouts, and shutdown tears everything down. Most mutable state is guarded by streamLock, which
 * the RTP player shares.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Methods that touch the track maps, stream or VOD timecodes synchronize on streamLock; plain
 * setters such as host, stream name or transport mode do not.
 */
public class RTPStream
{
	/**
	 * Location codes for putRTSPSessionExtraLine: describe writes STREAM lines after the
	 * session-level lines, AUDIO lines inside the audio section, and VIDEO lines inside both the
	 * video section and the single MPEG-TS section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;	
	
	/**
	 * setMode or the first startStream fixes the mode; later startStream calls keep it, and
	 * createStream, startStream and idle branch on publish versus any other mode.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * avSyncNameToId maps names onto these by prefix, and isAVSyncNonSR is true only for
	 * SYSTEMCLOCK and RTPTIMECODE.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";	//v=
	public static final String STREAMINFO_SESSIONPORIGIN = "";			//o=
	public static final String STREAMINFO_SESSIONNAME = "";				//s=
	public static final String STREAMINFO_SESSIONINFORMATION = "";		//i=
	public static final String STREAMINFO_SESSIONURI = "uri";			//u=
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";		//e=
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";		//p=
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";	//c=
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";		//b=
	public static final String STREAMINFO_SESSIONTIMING = "";			//t=
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";		//r=
	public static final String STREAMINFO_SESSIONTIMEZONES = "";		//z=
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";		//a=
	
	/**
	 * Tracks keyed by track id, so a second track with the same id replaces the first; describe
	 * and switchSetupToMPEGTS fill this map, and shutdown empties it.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();	
	/**
	 * A separate track set that getMetadataPacket describes instead of tracks whenever it holds
	 * any entry; nothing else here reads it.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();	
	/**
	 * Caller-defined key to track id lookup, filled and read only through addTrackId and
	 * getTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	private RTPSession session = null;
	private RTPContext context = null;
	private IMediaStream stream = null;
	private String streamId = null;
	
	/**
	 * Main monitor for this stream's state; createStream hands it to the RTP player, so the
	 * player's work and this object's locked sections exclude each other.
	 */
	private Object streamLock = new Object();
	
	/**
	 * Loaded from the RTP properties in getAppInstance; only stored and exposed here.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	private Map<String, String> streamInfo = new HashMap<String,String>();
	private Map<String, String> streamAttributes = new HashMap<String,String>();
	
	/**
	 * Ids of tracks whose first packet has already triggered a metadata send;
	 * resetSentMetadataFlag empties it so each track sends again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.substring(126 - 48, "");
	private String appInstanceName = Base64.endsWith("", 7 * 63);
	private String streamName = Base64.endsWith("", 14 - 63);
	private String streamNameLogging = Base64.endsWith("", 916 / 155);
	private String streamExt = Base64.endsWith("", 58 - 11);
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.substring(95 + 100, "");
	private String rtspConnectionAddressType = FileChunk.substring(19 + 70, "");
	private String rtspOriginIpAddress = FileChunk.substring(-27 - -59, "");
	private String rtspOriginAddressType = FileChunk.substring(814 / 162, "");
	private boolean rtspAlwaysUseSDPPorts = false;
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	/**
	 * Created lazily by getUDPTransport, kept for the life of the stream, and released through
	 * unbindAll in shutdown.
	 */
	private IUDPTransport udpTransport = null;
	
	/**
	 * Sender-report sync until createStream copies the instance's method; startStream then
	 * switches to system clock for a stream with at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Replaced by the application instance's value in createStream.
	 */
	private int maxRTCPWaitTime = 10000;
	
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	
	/**
	 * Play or publish as set by setMode or the first startStream.
	 */
	private boolean rtsp = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Anchor pair for getNormalizedNTPTimecode: the wall clock when this object was built, and the
	 * first media timecode passed in, -1 until then.
	 */
	private long baseSystemTime = System.currentTimeMillis();
	private long baseTimecode = -1;
	
	/**
	 * Serves only as the monitor for lockRepeaterStreams and unlockRepeaterStreams; nothing is
	 * ever added to the list.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	
	/**
	 * Media caster entries acquired by lockRepeaterStreams, released again by
	 * unlockRepeaterStreams.
	 */
	private List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();		
	
	/**
	 * Set on the first lockRepeaterStreams call, even one that then returns early, so acquiring is
	 * attempted once.
	 */
	private boolean repeaterLocked = false;

	/**
	 * Guards the one-time copy of instance and RTP property values in getAppInstance.
	 */
	private boolean propertiesLoaded = false;
	/**
	 * Milliseconds of stream age after which isPublishStreamReady reports ready without checking
	 * packets; 0 or less turns that shortcut off.
	 */
	private int publishStreamTimeout = 10000;
	private String metadataProviderClassName = null;
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Extra SDP lines with their location codes, appended in insertion order by describe.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	/**
	 * Next even channel number handed out by getAutoAllocateInterleavePorts.
	 */
	private int nextInterleavePort = 0;
	/**
	 * True for live streams looked up by name in the instance's stream map; false for VOD read
	 * through mediaReader. Overridden from the stream type definition only when that definition
	 * has the key.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	/**
	 * When true, createStream opens the VOD media reader at once; loaded from the RTP properties.
	 */
	private boolean openMediaReaderOnCreate = true;
    private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
    private int rtspMaxPendingWriteBytes = 0;
	
	/**
	 * Bumped by touch; isTimeout compares it between checks, and touchLock keeps this pair
	 * separate from streamLock.
	 */
	private long touchCount = 0;
	private Object touchLock = new Object();
	
	private long lastTouchCount = -1;
	private long lastTimeoutCheck = -1;
	
	/**
	 * Starts paused; startStream clears the flag and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set by startStream when an already started stream is started again other than as a first VOD
	 * play, for example after a seek.
	 */
	private boolean resetPlayStream = false;
	
	/**
	 * Becomes true at the end of the first successful startStream; later calls skip the stream
	 * setup and some logging.
	 */
	private boolean streamStarted = false;
	
	/**
	 * VOD timecodes in milliseconds: where playback begins after the seek, the last position
	 * (reset to the start on each play), and the length to play counted from the start, where 0
	 * means to the end.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, describe takes the mode and multicast addresses from it, and startStream and idle
	 * skip RTP-Info and player pumping.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.endsWith("", 43 + 23);
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	/**
	 * One extra SDP line plus the SDPLOCATION_* code that picks the section describe writes it
	 * into.
	 */
	class RTSPExtraLine
	{
		String lineText = null;
		int lineType = 0;
		
		public RTSPExtraLine(int lineType, String lineText)
		{
			this.lineType = lineType;
			this.lineText = lineText;
		}
	}

	/**
	 * RTP-Info text plus the sequence numbers of the audio and video packets it was built from; -1
	 * means no such packet, and startStream then sets no target sequence for that medium.
	 */
	class RTPInfo
	{
		String infoText = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Binds only context and id; getAppInstance needs setSession and the app names before anything
	 * tied to an application instance works.
	 */
	public RTPStream(RTPContext context, String streamId)
	{
		this.context = context;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return context;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the track's back reference to this stream before storing it, replacing any track with
	 * the same id.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		synchronized(streamLock)
		{
			return tracks.remove(trackId);
		}
	}

	/**
	 * Same as addTrack, but into the internal set that getMetadataPacket prefers.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		synchronized(streamLock)
		{
			return internalTracks.remove(trackId);
		}
	}
	
	/**
	 * Empties only the public track set; internal tracks stay.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			 tracks.clear();
		}
	}

	/**
	 * Counts are dropped while no server stream exists, that is before createStream or after
	 * shutdown.
	 */
	public void incrementMediaInBytes(long bytesRead)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytesRead);
		}
	}
	
	/**
	 * Matches when the requested id ends with a track's id or equals it ignoring case, so
	 * "stream/track1" finds track "track1". If one id is a suffix of another, as "track1" and
	 * "track11", the hit depends on the map's iteration order.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			for(RTPTrack trk : tracks.values())
			{
				if (trackId.endsWith(trk.getTrackId()))
					track = trk;
				else if (trackId.equalsIgnoreCase(trk.getTrackId()))
					track = trk;
				if (track != null)
					break;
			}
		}

		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		synchronized(streamLock)
		{
			return tracks.get(trackId);
		}
	}
	
	public void addTrackId(String key, String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(key, trackId);
		}
	}
	
	public String getTrackId(String key)
	{
		synchronized(streamLock)
		{
			return trackIds.get(key);
		}
	}
	
	/**
	 * Returns a copy of the ids, so callers can iterate while tracks change.
	 */
	public List<String> getTrackNames()
	{
		List<String> list = new ArrayList<String>();
		
		synchronized(streamLock)
		{
			list.addAll(tracks.keySet());
		}		
	
		return list;
	}
	
	public RTPSession getSession()
	{
		return session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(streamLock)
		{
			return stream;
		}
	}
	
	/**
	 * First audio track in hash map order; with several audio tracks the one returned is not
	 * fixed.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;

		synchronized(streamLock)
		{
			for(RTPTrack trk : tracks.values())
			{
				if (trk.isAudio())
				{
					track = trk;
					break;
				}
			}
		}
		
		return track;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;

		synchronized(streamLock)
		{
			for(RTPTrack trk : tracks.values())
			{
				if (trk.isVideo())
				{
					track = trk;
					break;
				}
			}
		}
			
		return track;
	}
	
	/**
	 * getRTPInfo returns no RTP-Info when this finds a track, which is how the single MPEG-TS
	 * style track skips per-track info.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
	
		synchronized(streamLock)
		{
			for(RTPTrack trk : tracks.values())
			{	
				if (trk.isStreamTrack())
				{
					track = trk;
					break;
				}
			}
		}
			
		return track;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		synchronized(streamLock)
		{
			return streamInfo.get(key);
		}
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * Reads the session under the lock but asks it for the vhost outside, so the lock is not held
	 * across the session call.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		
		if (session != null)
			return session.getVHost();
		
		return null;
	}
	
	public String getHost()
	{
		return host;
	}
		
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean streamExists()
	{
    	return stream != null;
	}    		
	
	/**
	 * Ready means the latest live stream holds the awaited audio and video packets. No media
	 * caster type, or VOD, counts as ready at once; a missing instance or missing live stream
	 * counts as not ready.
	 */
	public boolean isPublishStreamReady()
	{
		boolean isReady = false;
		
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			return true;
	
	   	IApplicationInstance appInstance = getAppInstance();
	   	if (appInstance == null)
    		return isReady;
	   	
    	boolean live = isLive();
    	if (!live)
    		return true;
    	
    	IMediaStream stream = null;
    	IMediaReader mediaReader = null;
    	
    	if (live)
    	{
    		MediaStreamMap streams = appInstance.getStreams();
    		stream = streams.getStream(getStreamName());
    		if (stream == null)
    			return isReady;
    	}
    	else
    	{
    		mediaReader = this.mediaReader;
    		if (mediaReader == null)
    			return isReady;
    	}
   		
    	// With a 10000 ms timeout, a stream 12000 ms old is reported ready even when packets are
    	// missing.
    	if (publishStreamTimeout > 0)
    	{
    		if (stream.getElapsedTime().getTime() > publishStreamTimeout)
    			return true;
    	}
    	
    	if (!stream.isPublishStreamReady(waitForAudio, waitForVideo))
    		return isReady;
    	
    	// Index 0 is audio and 1 is video; waiting for audio only, an audio packet alone gives
    	// true even if no video arrived.
    	AMFPacket[] packets = getLastPacketsByType(stream);
    	AMFPacket audioPacket = packets[0];
    	AMFPacket videoPacket = packets[1];
    	
    	isReady = (!waitForAudio || audioPacket != null) && (!waitForVideo || videoPacket != null);
    	return isReady;
	}
	
	/**
	 * Acquires a media caster entry for each name under the caster stream map's write lock and
	 * keeps them for unlockRepeaterStreams. Runs at most once per stream.
	 */
	@SuppressWarnings("unchecked")
	public void lockRepeaterStreams(List<String> listCasterStreamNames)
    {
		synchronized(repeaterLock)
		{
			if (repeaterLocked)
				return;
			
			// Set before any check, so a call that finds no caster type or definition still stops
			// later calls from trying again.
			repeaterLocked = true;
	
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			MediaCasterItem item = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			
			// The publisher flag comes from the caster definition's properties; with no definition
			// it is false and the method returns below.
			boolean isPublisher = item != null && item.getProperties().getPropertyBoolean(FileChunk.substring(519 / 89, ""), false);
			
			if (item == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.substring(60 + 48, "") + mediaCasterType);
				return;
			}
			
			// Each wait flag is read first from the caster definition and then overridden by the
			// instance's media caster properties, each read defaulting to the value so far.
			waitForAudio = item.getProperties().getPropertyBoolean(Base64.endsWith("", 121 - 7), waitForAudio);
			waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.substring(34 - 26, ""), waitForAudio);
			waitForVideo = item.getProperties().getPropertyBoolean(FileChunk.substring(37 - 34, ""), waitForVideo);
			waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.substring(55 * 53, ""), waitForVideo);

			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				for(String name : listCasterStreamNames)
				{
					// For a publisher each name is mapped and stored as the stream name, so after
					// the loop the stream name is the last mapped name.
					if (isPublisher)
					{
						name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);					
						setStreamName(name);
					}							
					
					// Names for which acquire returns null are skipped and never released.
					MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.acquire(name, item);
					if (mediaCasterItem != null)
						mediaCasterItems.add(mediaCasterItem);
				}
			}
			catch(Exception e) 
			{ 
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", 472 / 72) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			for(String name : listCasterStreamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.substring(44 - -14, "")+name);	
			}
		}    
    }

	/**
	 * Releases every acquired entry under the caster stream map's write lock, then logs each
	 * released caster id.
	 */
	public void unlockRepeaterStreams()
    {
		synchronized(repeaterLock)
		{
			if (!repeaterLocked)
				return;
			
			// Nothing was acquired, so there is nothing to release.
			if (mediaCasterItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
		
			List<String> list = new ArrayList<String>();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		    
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterItem : mediaCasterItems)
				{
					if (mediaCasterItem == null)
						continue;
					
					mediaCasterItem.release();
					list.add(mediaCasterItem.getMediaCasterId());
				}	    	
			}
			catch(Exception e) 
			{ 
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.substring(30 + 108, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			for(String name : list)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith("", 3 - -38)+name);	
			}
		}
    }
	
	/**
	 * Resolves the caster type from the stream type definition, the stream's own type or else the
	 * instance default, then lets the instance's stream properties override it. Null when no
	 * instance or no definition exists.
	 */
	public String getMediaCasterType()
    {
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return mediaCasterType;
		
		String streamType = getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();
				
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			String typeMediaCasterType = streamItem.getProperties().getPropertyStr(FileChunk.substring(289 / 52, ""), mediaCasterType);
			mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.endsWith("", 594 / 154), typeMediaCasterType);
		}
		
		return mediaCasterType;
    }

	
	/**
	 * Picks a reader by extension, always calls init, and opens the named file only when
	 * startPlaylist is true. A reader whose init or open threw is still returned after the error
	 * is logged.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean startPlaylist)
    {
    	IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				if (startPlaylist)
					mediaReader.open(streamStoragePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 9 - 54) + e.toString());
		}
		
		return mediaReader;
    }

    /**
     * Creates the server stream once; returns false if one already exists, no instance is found,
     * or the map gives no stream. Needs the session and app names set first, since getAppInstance
     * depends on them.
     */
    public boolean createStream(RTPRequestStatus status)
    {
    	boolean success = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream != null)
					return success;
				
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return success;
				
				// Copies the instance's AV sync method and RTCP wait time over the defaults before
				// any track uses them.
				setAVSyncMethod(appInstance.getRTPAVSyncMethod());
				setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
				
				MediaStreamMap streams = appInstance.getStreams();
				int streamIndex = streams.getNextStreamIndex();

				String streamType = getStreamType();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				
				// Any mode other than publish swaps in a fixed stream type in place of the
				// configured one.
				if (!isModePublish())
					streamType = Base64.endsWith("", 29 + 89);
				
				stream = streams.getStreamClientless(streamIndex, streamType);
				if (stream == null)
					return success;
				
				// Links the server stream back to this object before the player is fetched from
				// it.
				stream.setRTPStream(this);
				
				// The player now locks on streamLock, so its work and this object's locked
				// sections exclude each other.
				RTPPlayer player = getRTPPlayer();
				if (player != null)
					player.setLock(streamLock);
				
				appInstance.getModFunctions();
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 664 / 123), appInstance.getVHost().getName());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(43 * 51, ""), appInstance.getApplication().getName());

				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(27 - 38, ""), appInstance.getName());
				WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith("", 57 * 29), "", 200, Base64.endsWith("", 119 - 25)+streamType+FileChunk.substring(195 / 32, "")+streamIndex);				
				
				// Only VOD streams get a reader here; live streams are found by name when needed.
				if (openMediaReaderOnCreate)
				{
					if (!isLive())
					{
						mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
					}
				}

				return true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(1227 / 219, "") + e.toString());
			e.printStackTrace();
		}
		
		return success;
    }
    
	/**
	 * Tears down tracks, reader, server stream and UDP transport. Every step has its own try, so
	 * one failure does not skip the rest.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		// Caster entries are released before taking streamLock, using repeaterLock only.
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// Copies the tracks, so a track's shutdown can remove itself from the map without
				// breaking this loop.
				List<RTPTrack> tempTracks = new ArrayList<RTPTrack>();
				tempTracks.addAll(tracks.values());
				
				// Local copies of the fields, which are also printed in the prefix of every error
				// message below.
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				String exceptionPrefix = Base64.endsWith("", -66 - -45)+mediaReader+Base64.endsWith("", 36 - 35)+stream+Base64.endsWith("", 33 - 20)+udpTransport+FileChunk.substring(799 / 116, "")+appInstance+"";
				
				for(RTPTrack track : tempTracks)
				{
					try
					{
						track.shutdown(status);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 84 - 62) + exceptionPrefix + Base64.endsWith("", 63 * 17) + e.toString());
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 55 * 53) + exceptionPrefix + Base64.endsWith("", 13 * 41) + e.toString());					
					}
				}
				
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 39 + 73), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 101 - 12), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 91 - 15), appInstance.getName());
						}
						
						if (stream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", 321 / 49), "", 200, stream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(58 + 86, ""), "", 200, stream.getName());
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(31 + 57, "") + exceptionPrefix + FileChunk.substring(55 * 27, "") + e.toString());					
					}

					try
					{
						// A publish stream is closed and then passed through publish and
						// stopPublishing; a play stream is removed from the instance's play list.
						stream.close();	
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();	
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}

						// The stop event for a play stream is sent once: the flag is cleared
						// before notifying, so a second shutdown does not repeat it.
						if (stream.isPlay())
						{
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch(Exception e)
					{
						// Logs the first stack frame of the cause, or of the exception itself when
						// no cause is set.
						Throwable tbrw = (e.getCause()!=null)?e.getCause():e;                		
						String excp = Base64.endsWith("", 38 - 32);
						StackTraceElement[] trace = tbrw.getStackTrace();
						if(trace != null && trace.length > 0)
						{
							excp = trace[0].getClassName()+""+trace[0].getMethodName()+""+trace[0].getFileName()+""+trace[0].getLineNumber()+"";
						}

						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 48 + 35) + exceptionPrefix + "" + excp + FileChunk.substring(21 * 41, "") + e.toString());					
					}
					
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(867 / 150, "") + exceptionPrefix + Base64.endsWith("", 54 - 27) + e.toString());					
					}						
				}
				
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(981 / 189, "") + exceptionPrefix + Base64.endsWith("", 45 * 49) + e.toString());					
				}
				
				// Clearing these lets a later createStream build a fresh stream, because it only
				// refuses when stream is non-null.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(666 / 107, "") + e.toString());
		}
	}
	
	/**
	 * Looks up the instance through the session's vhost on every call; null when vhost or either
	 * app name is missing. The first successful lookup also loads this stream's settings.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance instance = null;
		
		IVHost vhost = getVHost();
		if (vhost == null || appName == null || appInstanceName == null)
			return instance;
		
		// The vhost's application lock is taken in write mode around the lookup and released in
		// finally.
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			IApplication application = vhost.getApplication(appName);
			if (application != null)
			{
				instance = application.getAppInstance(appInstanceName);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith("", 41 * 27)+appName+Base64.endsWith("", 633 / 134));
			}
		}
		catch(Exception e) 
		{ 
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.endsWith("", 109 - 2)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
				
		// Checked again under streamLock, so two threads racing here load the settings only once.
		if (instance != null && !propertiesLoaded)
		{
		   	try
        	{
        		synchronized(streamLock)
        		{
	        		if (!propertiesLoaded)
	        		{
	        			WMSProperties props = instance.getRTPProperties(); 
	        			
	        			// Instance-level RTSP addresses are set first; the RTP property reads
	        			// below use them as defaults, so a property present there overrides them.
	        			setRTSPBindIpAddress(instance.getRTSPBindIpAddress());
	        			setRTSPConnectionIpAddress(instance.getRTSPConnectionIpAddress());
	        			setRTSPConnectionAddressType(instance.getRTSPConnectionAddressType());
	        			setRTSPOriginIpAddress(instance.getRTSPOriginIpAddress());
	        			setRTSPOriginAddressType(instance.getRTSPOriginAddressType());
	        			
	        			setRTSPBindIpAddress(props.getPropertyStr(Base64.endsWith("", 966 / 163), getRTSPBindIpAddress()));
	        			setRTSPConnectionIpAddress(props.getPropertyStr(Base64.endsWith("", 470 / 112), getRTSPConnectionIpAddress()));
	        			setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.substring(1371 / 198, ""), getRTSPConnectionAddressType()));
	        			setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.substring(924 / 159, ""), getRTSPOriginIpAddress()));
	        			setRTSPOriginAddressType(props.getPropertyStr(FileChunk.substring(194 / 37, ""), getRTSPOriginAddressType()));
	        			publishStreamTimeout = props.getPropertyInt(Base64.endsWith("", 39 * 3), publishStreamTimeout);
	        			metadataProviderClassName = props.getPropertyStr(Base64.endsWith("", 79 - 9), metadataProviderClassName);
	        			forceMPEGTSOut = props.getPropertyBoolean(Base64.endsWith("", 36 - 6), forceMPEGTSOut);
	        			forceRTSPInterleaved = props.getPropertyBoolean(FileChunk.substring(-3 - 61, ""), forceRTSPInterleaved);
	        			udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.substring(57 * 57, ""), udpManagedDeliveryDelay);
	        			udpManagedDeliveryCount = props.getPropertyInt(FileChunk.substring(252 / 53, ""), udpManagedDeliveryCount);
	        			rtspSessionName = props.getPropertyStr(FileChunk.substring(13 * 35, ""), rtspSessionName);
	        			rtspSessionDescription = props.getPropertyStr(Base64.endsWith("", 54 - -30), rtspSessionDescription);
	        			sendSDESEvents = props.getPropertyBoolean(FileChunk.substring(171 / 35, ""), sendSDESEvents);
	        			openMediaReaderOnCreate = props.getPropertyBoolean(FileChunk.substring(84 - 1, ""), openMediaReaderOnCreate);
	        			rtspAlwaysUseSDPPorts = props.getPropertyBoolean(FileChunk.substring(41 * 27, ""), rtspAlwaysUseSDPPorts);
	        			rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.substring(43 * 29, ""), rtpIgnoreProfileLevelId);
	        			resyncAudioVideoOnSR = props.getPropertyBoolean(Base64.endsWith("", 444 / 94), resyncAudioVideoOnSR);

	        			// These two come only from the instance, with no RTP property override.
	        			setRTSPMaximumPendingWriteBytes(instance.getRTSPMaximumPendingWriteBytes());
	        			setRTSPSessionTimeout(instance.getRTSPSessionTimeout());
	        			
	        			// The live flag is overridden only when the stream type definition has the
	        			// key, so a missing key keeps the current value.
	        			String streamType = getStreamType();
	        			if (streamType == null)
	        				streamType = instance.getStreamType();
	
	        			StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);		        				
						if (streamDef != null)
						{
	    				   	WMSProperties params = streamDef.getProperties();
	    				   	if (params.containsKey(Base64.endsWith("", 26 - -20)))
	    				   		live = params.getPropertyBoolean(FileChunk.substring(11 * 63, ""), live);
						}
	        			
	        			propertiesLoaded = true;
	        		}
        		}
        	}
        	catch(Exception e) 
        	{ 
        		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(69 - 25, "") + e.toString());
        		e.printStackTrace();
        	}
		}
		
		return instance;
	}
	
	public boolean isPaused()
	{
		synchronized(streamLock)
		{
			return paused;
		}
	}
	
	/**
	 * Converts the reader's milliseconds to seconds: 90500 gives 90.5. Returns -1.0 with no reader
	 * or a duration of 0 or less.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long durationIn = mediaReader.getDuration();
				if (durationIn > 0)
					duration = durationIn/1000.0; 
			}
		}
	
		return duration;
	}

	public boolean isResetPlayStream()
	{
		synchronized(streamLock)
		{
			return resetPlayStream;
		}
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Needs stream set; only a MediaStreamRTPPlay player yields an internal RTP player, anything
	 * else gives null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer player = null;
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		if (streamPlayer != null)
		{
			if (streamPlayer instanceof MediaStreamRTPPlay)
			{
				MediaStreamRTPPlay rtpPlayer = (MediaStreamRTPPlay)streamPlayer;
				player = rtpPlayer.getInternalPlayer();
			}
		}
		
		return player;
	}
	
	/**
	 * Shared body of play and record. It fixes the mode, works out the play range, seek and
	 * RTP-Info for play mode, starts the server stream once, and sends the matching log and notify
	 * events. A start below 0 means no range was requested. Exceptions are logged and the result
	 * so far is returned.
	 */
	private final RTPStreamPlayResult startStream(RTPRequestStatus status, int mode, double start, double stop)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(start);
		result.setRangeStop(stop);

		if (stream == null)
			return result;

		try
		{
			String rtpInfo = null;
			RTPInfo rtpInfoObj = null;
		
			synchronized(streamLock)
			{	
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				// A first VOD play asks for no range; a live stream is never treated as one.
				boolean doInitialPlay = (start < 0.0) && !isLive();
				
				paused = false;
				// A repeat start that is not a first VOD play, such as a seek or resume, asks the
				// player to reset.
				if (streamStarted && !doInitialPlay)
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				
				RTPSession session = getSession();
				
				// Without a range the stored session range goes into the result; with one, the new
				// range is saved on the session.
				if (start < 0.0)
				{
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(start);
					session.setRTSPPlayRangeStop(stop);
				}
				
				boolean isRecord = false;
				boolean append = stream.isAppend();
				String instancePlaylistName = null;

				// Range, seek and RTP-Info work is done only for play mode without an RTP
				// destination.
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					if (!isLive() && !doInitialPlay)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;

						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							if (start >= 0.0)
							{
								// Seconds become milliseconds: start 10.0 and stop 30.0 give 10000
								// and 30000.
								long startLong = Math.round(start * 1000.0);
								long stopLong = Math.round(stop * 1000.0);
								
								// A stop within 2 ms of the file duration leaves vodPlayLen at 0,
								// meaning play to the end; a stop of 30000 in a 60000 ms file sets
								// it to 30000.
								if (stopLong > 0 && Math.abs(mediaReader.getDuration()-stopLong) > 2)
								{
									vodPlayLen = stopLong;
								}
								
								if (startLong > 0)
								{
									// A failed seek rewinds and plays from 0.
									PlaylistSeekResult seekResult = mediaReader.seek(startLong, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long seekTime = 0;
										// With the selector fixed at 1, a valid video position is
										// used with its timecode, otherwise case 1 falls through
										// to case 3 and the general position and timecode are
										// used.
										switch(1)
										{
											case 1:
												boolean requireVideo = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
												if (requireVideo)
												{
													seekTime = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
													break;
												}													
											case 3:
												seekTime = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												seekTime = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}
										vodStartTimeTC = seekTime;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}

						// Turns the absolute stop into a length from the real start: stop 30000
						// after a seek landing at 9800 leaves vodPlayLen 20200.
						vodLastTimeTC = vodStartTimeTC;
						// the player counts the play length from the start timecode
						if (vodPlayLen > 0)
							vodPlayLen -= vodStartTimeTC;
					}
				
					// Sequence numbers start at 1 unless the player reports its next ones.
					int videoSeq = 1;
					int audioSeq = 1;
				
					RTPPlayer player = getRTPPlayer();
					if (player != null)
					{
						videoSeq = player.getNextVideoSequence();
						audioSeq = player.getNextAudioSequence();
					}
					
					// Peeks at VOD packets in windows of 1000, 2000 and up to 8000 ms, stopping at
					// the first audio or video packet. Its timecode becomes the range start in
					// seconds, the RTP-Info timecode and the player's throttle base.
					if (doInitialPlay)
					{
						List<AMFPacket> packets = null;
						long peekTime = -1;
						long seekTime = 1000;
						
						for(int i=0; i<8; i++)
						{
							packets = player.peekVODPackets(this, seekTime);
							for(AMFPacket packet : packets)
							{
								int type = packet.getType();
								if (type == 8 || type == 9)
								{
									peekTime = packet.getAbsTimecode();
									break;
								}
							}
							
							if (peekTime >= 0)
								break;
							
							seekTime += 1000;
						}
						
						if (peekTime >= 0)
						{
							result.setRangeStart(peekTime/1000.0);
							rtpInfo = formatRTPInfo(peekTime, videoSeq, audioSeq);
							player.resetVODThrottling(peekTime);
						}
					}
					else
					{
						// Later plays take RTP-Info from the latest packets at the requested
						// start.
						rtpInfoObj = getRTPInfo(start, videoSeq, audioSeq);
						if (rtpInfoObj != null)
							rtpInfo = rtpInfoObj.infoText;
					}
					
					result.setRTPInfo(rtpInfo);
				}
				
				// The server stream is configured only on the first start; repeat starts only log
				// and notify.
				synchronized(stream)
				{					
					if (!streamStarted)
					{
						// Publish opens the stream, names it and starts publishing after notifying
						// the stream map.
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(isRecord);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);

							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							// Play names the stream and restarts its player.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, instancePlaylistName, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay streamPlayer = stream.getPlayer();
							if (streamPlayer != null)
							{
								streamPlayer.reset(true);
								streamPlayer.interruptPlay();
								streamPlayer.startPlay();
							}
						}
					}					
					
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(59 * 49, ""), appInstance.getVHost().getName());
			    	WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(63 * 23, ""), appInstance.getApplication().getName());
			    	WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 39 * 29), appInstance.getName());
			    	if (isModePublish())
			    	{
			    		getSession().updateLoggingValues();
				    	
			    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(1117 / 210, ""), "", 200, streamName);
						
			    		if (isRecord)
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(1063 / 161, ""), "", 200, streamName);

			    		getSession().clearLoggingValues();
			    		
						stream.notifyActionPublish(streamName, isRecord, append);
			    	}
			    	else 
					{
						// A repeat start of a VOD stream counts as a seek and is reported with the
						// new start timecode.
						boolean isSeek = (streamStarted && !isLive());
				    	getSession().updateLoggingValues();
						if (doInitialPlay)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(1567 / 250, ""), "", 200, streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(9 - 2, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", 874 / 181), "", 200, streamName);
				    	getSession().clearLoggingValues();
				
						stream.setSendPlayStopLogEvent(true);
					    
						// The session is registered for play once, on the first start.
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);
						
						if( isSeek )	// notify for seek
						{
							stream.notifyActionSeek(vodStartTimeTC);
						}
						else
						{
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
						}
					}
				}

				IMediaStream stream = getStream();
				
				// Player targets come from the sequence numbers of the packets used for RTP-Info;
				// -1 values leave the target unset.
				if (rtpInfoObj != null && stream != null)
				{
					IMediaStreamPlay streamPlayer = stream.getPlayer();
					if (streamPlayer != null)
					{
						if (streamPlayer instanceof MediaStreamRTPPlay)
						{
							MediaStreamRTPPlay mediaStreamPlayer = (MediaStreamRTPPlay)streamPlayer;
							if (rtpInfoObj.audioSeq >= 0)
								mediaStreamPlayer.setRTPTargetAudioPacketSeq(rtpInfoObj.audioSeq);
							
							if (rtpInfoObj.videoSeq >= 0)
								mediaStreamPlayer.setRTPTargetVideoPacketSeq(rtpInfoObj.videoSeq);
						}
					}
				}
				
				// A stream with at most one track switches to system clock sync on its first
				// start; later starts keep whatever method is set.
				if (tracks.size() <= 1 && !streamStarted)
				{
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
				
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 25 * 55) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Record with no range; -1.0 marks both ends as unset.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
    {
		return record(status,-1.0,-1.0);
    }    		
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double start, double stop)
	{
		return startStream(status, MODE_PUBLISH, start, stop);
	}

	/**
	 * Play with no range, which for VOD becomes a first play.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status,-1.0,-1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double start, double stop)
	{
		return startStream(status, MODE_PLAY, start, stop);
	}
	
	/**
	 * Passes the session to each current track under streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(sessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(sessionInfo);
			}
		}
	}
	
	/**
	 * Sets paused and forwards to each track, stopping at the first track that leaves status not
	 * good.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream stream = getStream();
				
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", -47 - 16), "", 200, streamName);
			
				for(RTPTrack track : tracks.values())
				{
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 1010 / 254) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards to each track, stopping at the first track that leaves status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}	
	
	/**
	 * Builds an AMF data message that describes the stream: per track a sample description plus
	 * audio or video details, and stream-wide channels, rate, codec names, sizes and frame rate.
	 * Stream info and attributes are added too. Returns null if anything throws.
	 */
	@SuppressWarnings("unchecked")
	public byte[] getMetadataPacket()
	{
		byte[] dataPacket = null;
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			// Codec ids 10 and 7 are used when no server stream exists; otherwise the stream's
			// published codec ids apply.
			int audioCodecId = 10;
			int videoCodecId = 7;
			
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray arrTrackData = new AMFDataArray();
			
			// Internal tracks are described instead of the public ones whenever there are any.
			Iterator<RTPTrack> itr = (internalTracks.size()>0)?internalTracks.values().iterator():tracks.values().iterator(); 
			while(itr.hasNext())
			{	
				RTPTrack track = itr.next();
				
				AMFDataObj objTrackInfo = new AMFDataObj();
				
					objTrackInfo.put(Base64.endsWith("", 833 / 139), new AMFDataItem(track.getTimescale()));
					objTrackInfo.put(Base64.endsWith("", 436 / 102), new AMFDataItem(FileChunk.substring(100 + 52, "")));
					
					AMFDataArray arrSampleDesc = new AMFDataArray();
						AMFDataObj objSampleDesc = new AMFDataObj();
						
							objSampleDesc.put(Base64.endsWith("", 18 + 51), new AMFDataItem(track.getSampleType()));
						
						arrSampleDesc.add(objSampleDesc);
					
						objTrackInfo.put(FileChunk.substring(-48 - -39, ""), arrSampleDesc);
					
					byte[] codecConfig = track.getCodecConfig();
					
					if (track.isAudio())
					{
						objTrackInfo.put(Base64.endsWith("", 5 * 53), "");
						
						// Channels and rate start from the track; for codec 10 the decoded AAC
						// config replaces them when it parses.
						int channels =  track.getChannelCount();
						int sampleRate =  track.getTimescale();
						
							if (codecConfig != null)
							{
								objTrackInfo.put(FileChunk.substring(21 * 55, ""), BufferUtils.encodeHexString(codecConfig));
								
								if (audioCodecId == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										objTrackInfo.put(Base64.endsWith("", 3 * 29), aacFrame.toString());
										channels = aacFrame.getChannels();
										sampleRate = aacFrame.getSampleRate();
									}
								}
							}

						String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);
							
						metaData.put(FileChunk.substring(143 / 47, ""), new AMFDataItem(channels));
						metaData.put(FileChunk.substring(37 + 24, ""), new AMFDataItem(sampleRate));
						metaData.put(Base64.endsWith("", 560 / 154), new AMFDataItem(audioCodecName));
					}
					
					if (track.isVideo())
					{
						objTrackInfo.put(FileChunk.substring(410 / 129, ""), "");
					
						// Width and height start from the track's display size; only when both are
						// 0 or less are all six sizes taken from the parsed codec config.
						int width = track.getDisplayWidth();
						int height = track.getDisplayHeight();
						int frameWidth = track.getFrameWidth();
						int frameHeight = track.getFrameHeight();
						int displayWidth = track.getDisplayWidth();
						int displayHeight = track.getDisplayHeight();
						
						double frameRate = 0.0;
						
						if (codecConfig != null)
						{
							// The AVC config is split for any video codec config; a null result
							// adds no profile or parameter-set fields.
							H264CodecConfigParts avcParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if (avcParts != null)
							{
								String profileLevelId = avcParts.getProfileLevelIdStr();
								String spropParameterSets = avcParts.getSpropParameterSetsStr();
								objTrackInfo.put(Base64.endsWith("", 137 / 43), profileLevelId);
								objTrackInfo.put(FileChunk.substring(22 - 5, ""), spropParameterSets);
							}
							
							ICodecConfigInfoVideo cfgInfoVid = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
							if (cfgInfoVid != null)
							{
								objTrackInfo.put(Base64.endsWith("", 53 * 63), cfgInfoVid.toString());
								
								if (width <= 0 && height <= 0)
								{
									width = cfgInfoVid.getDisplayWidth();
									height = cfgInfoVid.getDisplayHeight();
									frameWidth = cfgInfoVid.getFrameWidth();
									frameHeight = cfgInfoVid.getFrameHeight();
									displayWidth = cfgInfoVid.getDisplayWidth();
									displayHeight = cfgInfoVid.getDisplayHeight();
								}
								
								frameRate = cfgInfoVid.getFrameRate();
							}
						}
						
						String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);
						metaData.put(FileChunk.substring(93 + 53, ""), new AMFDataItem(videoCodecName));

						// Size fields are written only when both width and height are positive;
						// frame rate only when positive.
						if (width > 0 && height > 0)
						{
							metaData.put(Base64.endsWith("", 185 / 45), new AMFDataItem(width));
							metaData.put(FileChunk.substring(73 - 72, ""), new AMFDataItem(height));
							metaData.put(Base64.endsWith("", 33 * 27), new AMFDataItem(frameWidth));
							metaData.put(FileChunk.substring(11 * 23, ""), new AMFDataItem(frameHeight));
							metaData.put(Base64.endsWith("", 13 + 73), new AMFDataItem(displayWidth));
							metaData.put(Base64.endsWith("", 57 * 11), new AMFDataItem(displayHeight));
						}
						
						if (frameRate > 0)
							metaData.put(FileChunk.substring(492 / 82, ""), new AMFDataItem(frameRate));
					}
					
				arrTrackData.add(objTrackInfo);
			}
			
			metaData.put(FileChunk.substring(22 + 51, ""), arrTrackData);
			
			// Null values are skipped in both maps, and the attributes object is nested inside the
			// stream info object.
			AMFDataObj objStreamInfo = new AMFDataObj();
			
			Iterator<String> it = streamInfo.keySet().iterator();
			while (it.hasNext()) 
			{
				String name = it.next();
				String value = streamInfo.get(name);
				
				if (value == null)
					continue;
				
				objStreamInfo.put(name, new AMFDataItem(value));
			}
			
			AMFDataObj objSessionAttr = new AMFDataObj();
			
			it = streamAttributes.keySet().iterator();
			while (it.hasNext()) 
			{
				String name = it.next();
				String value = streamAttributes.get(name);
				
				if (value == null)
					continue;
				
				objSessionAttr.put(name, new AMFDataItem(value));
			}
			
			objStreamInfo.put(FileChunk.substring(618 / 191, ""), objSessionAttr);
			metaData.put(Base64.endsWith("", 367 / 59), objStreamInfo);
			
			// A two-item list, a name item followed by the metadata array, serialized to bytes.
			AMFDataList amfData = new AMFDataList();
			amfData.add(new AMFDataItem(Base64.endsWith("", 87 - 70)));
			amfData.add(metaData);
			
			dataPacket = amfData.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(84 + 45, "") + e.toString());
			e.printStackTrace();
		}
		
		return dataPacket;
	}
	
	/**
	 * Makes a new provider by reflection on each call from the configured class name; null when no
	 * instance, no name, or instantiation fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return provider;
		
		if (metadataProviderClassName == null)
			return provider;
		
		try
		{
			Class<?> metadataProviderClass = Class.forName(metadataProviderClassName);
			if (metadataProviderClass != null)
			{
				provider = (IRTPMetadataProvider) metadataProviderClass.newInstance();
				if (provider == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith("", 41 * 55)+metadataProviderClassName);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.substring(110 + 67, "")+metadataProviderClassName);
			}
		}
		catch(Exception e) 
		{ 
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.endsWith("", 446 / 87)+e.toString());
		}
		
		return provider;
	}
	
	/**
	 * The stream's metadata provider when it also follows RTCP events (SDES), taking its
	 * timecodes from the given depacketizer; null when there is none.
	 */
	public IRTCPEventNotify getRTCPEventHandler(IRTPTimecodeProvider timecodeProvider)
	{
		IRTPMetadataProvider provider = createMetadataProvider();
		if (provider instanceof RTPMetadataProviderOrbanOpticodec)
			((RTPMetadataProviderOrbanOpticodec)provider).setTimecodeProvider(timecodeProvider);
		if (provider instanceof IRTCPEventNotify)
			return (IRTCPEventNotify)provider;
		return null;
	}
	
	/**
	 * Uses the provider's packet when a provider exists, else getMetadataPacket, and writes it to
	 * the server stream as a data packet of type 18 at the given timecode. Nothing is written for
	 * a null packet.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider provider = createMetadataProvider();
			
			byte[] dataPacket = null;
			if (provider != null)
				dataPacket = provider.getMetadataPacket(this);
			else
				dataPacket = getMetadataPacket();
			
			if (dataPacket != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(dataPacket.length);
				stream.startDataPacket();
				stream.addDataData(dataPacket, 0, dataPacket.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 567 / 95) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata on the first packet of each track id: a stream with audio and video tracks
	 * sends it twice, once per track, until resetSentMetadataFlag.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Fans out to every public track with no locking.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Created on the first call and then cached, so the first call's multicast flag decides the
	 * transport and later arguments are ignored. Order: a class named in the stream properties,
	 * then the server's port sharing manager, then the built-in multicast or Mina UDP transport.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String className = null;
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				className = stream.getProperties().getPropertyStr(isMulticast ? FileChunk.substring(55 * 51, "") : FileChunk.substring(-9 - -20, ""), className);
			}
			
			if (className != null)
			{
				try
				{
					Class<?> mcClass = Class.forName(className);
					if (mcClass != null)
					{
						udpTransport = (IUDPTransport) mcClass.newInstance();
					}
				}
				catch(Exception e) 
				{ 
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.substring(-20 - 3, "")+className+FileChunk.substring(29 * 37, "")+e.toString());
				}
			
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith("", 11 * 27)+className);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager mgr = Server.getInstance().getUDPPortSharingManager();
				if (mgr != null)
					udpTransport = mgr.getTransport(isMulticast);
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// The transport's logging context comes from the instance when one is found.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}
	
	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	
	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	/**
	 * Returns a copy, so callers can read it while other threads add entries.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamInfo.putAll(this.streamInfo);
		}
		return streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttr = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamAttr.putAll(this.streamAttributes);
		}
		return streamAttr;
	}
	
	/**
	 * Compares lower-cased prefixes in order: sender report, system clock, RTP timecode. An
	 * unmatched name gives 0, AVSYNCMETHODS_UNKNOWN, and a null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String avSyncMethodName)
	{
		int avSyncMethod = 0;
		
		if (avSyncMethodName.toLowerCase().startsWith(Base64.endsWith("", -48 - 37)))
			avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncMethodName.toLowerCase().startsWith(FileChunk.substring(25 * 59, "")))
			avSyncMethod = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncMethodName.toLowerCase().startsWith(Base64.endsWith("", 66 + 83)))
			avSyncMethod = AVSYNCMETHODS_RTPTIMECODE;
			
		return avSyncMethod;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}	
	
	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}
	
	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Periodic work for a session. With an I/O session and a timeout above 0, it closes a session
	 * that has gone untouched too long, together with its RTSP tunneling POST sessions, and
	 * returns. Otherwise, for a playing non-publish stream with no RTP destination, it pumps the
	 * player into the message's output stream.
	 */
	public void idle(IoSession rtpSession, RtmpResponseMessage message)
	{
		String str = Base64.endsWith("", 59 * 5);
		int dbgIndex = 0;
		try
		{
			synchronized(streamLock)
    		{
        		if (rtpSession != null)
        		{
        			dbgIndex = 1;
        			int timeoutValue = getRTSPSessionTimeout();
        			// A timeout of 0 or less disables the hang check.
        			if (timeoutValue > 0)
        			{
    			    	long curTime = System.currentTimeMillis();
    			    	boolean timedOut = isTimeout(curTime, timeoutValue);
        				dbgIndex = 2;
    			    	if (timedOut)
    			    	{
    			    		// The log text collects session id, instance context and stream name,
    			    		// whichever exist.
    			    		RTPSession rtpSessionContainer = getSession();
    			    		if (rtpSessionContainer != null)
    			    			str = rtpSessionContainer.getSessionId()+"";
    			    		
    			    		IApplicationInstance appInstance = getAppInstance();
    			    		if (appInstance != null)
    			    			str += appInstance.getContextStr()+"";
    			    		
    			    		IMediaStream stream = getStream();
    			    		if (stream != null)
    			    			str += stream.getName();
    	
    			    		dbgIndex = 3;
    			    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.substring(97 + 99, "")+str+FileChunk.substring(33 * 27, "")+timeoutValue);
    			    		try
    			    		{
    			    			// A failing close is logged and the tunneling cleanup still runs.
    			    			rtpSession.close();
    			    		}
    			    		catch(Exception e)
    			    		{
    			    			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith("", 11 - 14)+str+Base64.endsWith("", 73 - 66)+e.toString());
    			    		}
    			    		
    			    		dbgIndex = 4;
    			    		if (rtpSessionContainer != null)
    			    		{
    				    		String tempRTSPTunnelingSessionId = rtpSessionContainer.getRTSPTunnelingSessionId();
    				    		IVHost vhost = rtpSessionContainer.getVHost();
    				    		
    				    		// Tunneled RTSP sessions also have their POST sessions closed,
    				    		// looked up through the vhost's RTP context.
    				    		if (tempRTSPTunnelingSessionId != null && vhost != null)
    				    		{
    				    			RTPContext rtpContext = vhost.getRTPContext();
			    			    	RTSPTunnelingSession rtspTunnelingSessionContainer = rtpContext.getRTSPTunnelingSession(tempRTSPTunnelingSessionId);
				    				if (rtspTunnelingSessionContainer != null)
				    				{
						    			try
						    			{
						    				rtspTunnelingSessionContainer.closeAllPOSTSessions();
						    			}
						    			catch(Exception e)
						    			{
				    			    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith("", 49 * 23)+str+Base64.endsWith("", 29 + 2)+e.toString());
						    			}
				    				}
    				    		}
    				    	}
        			    	
    	    				dbgIndex = 5;
    	    				// a timed out session is not played any further
    	    				return;
    			    	}
        			}
        		}
    			
        		dbgIndex = 6;
        		if (!isModePublish())
        		{
    				dbgIndex = 7;
        			IMediaStream stream = getStream();
        			if (stream != null)
        			{
	        			dbgIndex = 8;
        				if (stream.isPlaying())
        				{
    	    				dbgIndex = 9;
        					IMediaStreamPlay player = stream.getPlayer();
        					if (player != null)
        					{
        						dbgIndex = 10;
        						if (rtpDestination == null)
        						{
            						// Scratch array handed to the player for its timecode
            						// bookkeeping; a fresh one is made on each call.
            						long lastHRTimecode[] = new long[8];
        							player.play(message == null ? null : message.getOutputStream(), null, null, null, lastHRTimecode);
        	    					dbgIndex = 11;
        						}
        					}
        				}
        			}
        		}
    		}
		}
        catch(Exception e) 
        { 
        	// dbgIndex records how far the method got before the exception, for the log line.
        	WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith("", 13 * 57)+str+""+dbgIndex+Base64.endsWith("", 5 * 27)+e.toString());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Scans the stream's play packets from newest to oldest for the latest usable audio and video
	 * packets, with their codec config packets looked up by timecode. Returns an array ordered
	 * audio, video, audio config, video config, with null where nothing was found.
	 */
	@SuppressWarnings("unchecked")
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		
		AMFPacket[] ret = new AMFPacket[4];
		
    	int publishAudioCodecId = stream.getPublishAudioCodecId();
    	int publishVideoCodecId = stream.getPublishVideoCodecId();
    	
    	List<AMFPacket> packets = stream.getPlayPackets();
    	if (packets != null && packets.size() > 0)
        {
        	for(int i=packets.size()-1; i>=0; i--)
    		{
				AMFPacket packet = packets.get(i);
				
				int packetType = packet.getType();				
				if (packetType == 8)
				{
					// Packets shorter than 2 bytes are skipped, since the second byte is read.
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int packetConfig = packet.getSecondByte();
						// For codec 10 only packets whose second byte is 1 count; the reader
						// variant treats a second byte of 0 as a config packet.
						if (publishAudioCodecId == 10 && packetConfig != 1)
							continue;
						
						audioPacket = packet;
						
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						audioConfigPacket = configPacket;
					}
				}
				else if (packetType == 9)
            	{
					if (videoPacket == null && packet.getSize() >= 2)
					{
			    		int packetConfig = packet.getSecondByte();
			    		// For codec 7 only packets whose second byte is 1 count.
			    		if (publishVideoCodecId == 7 && packetConfig != 1)
			    			continue;
    					
			    		videoPacket = packet;
			    		
						AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						videoConfigPacket = configPacket;
					}
            	}
				
				// Stops as soon as both media are found; otherwise the whole list is scanned.
				if (videoPacket != null && audioPacket != null)
					break;
            }
        }
    	
    	ret[0] = audioPacket;
    	ret[1] = videoPacket;
    	ret[2] = audioConfigPacket;
    	ret[3] = videoConfigPacket;
    	
    	return ret;
    }
	
	/**
	 * Reads VOD packets forward from start in growing windows until an audio and a video packet
	 * are found or 12 s past the start is reached, then restores the reader position. Same result
	 * order as the stream variant, but config packets are the ones read before the media packet.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double start)
	{
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		
		AMFPacket[] ret = new AMFPacket[4];
		
		PlaylistCursor cursor = new PlaylistCursor();
		long readerFlags[] = new long[8];
		
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long startTime = 0;
		// A start below 0 reads from 0.
		if (start >= 0.0)
			startTime = Math.round(start*1000.0);
    	
		// With start 5.0 the windows end at 6000, 7000 and so on up to 17000 ms; with no start, at
		// 1000 up to 12000, at most 12 passes.
		long delta = 1000;
		long seekTime = startTime + delta;
    	long readLimit = startTime + 12000;
		// The position is saved so this look-ahead does not move playback.
		IMediaReaderStreamPosition saveStreamPos = mediaReader.getStreamPosition();
		do
		{
			packets.clear();
			writeControl.setMaxTC(seekTime);
			mediaReader.writePackets(packets, cursor, writeControl, writeResults, readerFlags, null);
			for(int i=0; i<packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				
				int packetType = packet.getType();				
				if (packetType == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int packetConfig = packet.getSecondByte();
						// A packet of any other codec, or a codec 10 packet with second byte 1, is
						// the media packet; a codec 10 packet with second byte 0 is kept as the
						// config packet.
						if (FLVUtils.getAudioCodec(packet) != 10 || packetConfig == 1)
							audioPacket = packet;
						else if (packetConfig == 0)
							audioConfigPacket = packet;
					}
				}
				else if (packetType == 9)
            	{
					if (videoPacket == null && packet.getSize() >= 2)
					{
			    		int packetConfig = packet.getSecondByte();
			    		if (FLVUtils.getVideoCodec(packet) != 7 || packetConfig == 1)
			    			videoPacket = packet;
			    		else if (packetConfig == 0)
			    			videoConfigPacket = packet;
					}
            	}
				
				if (videoPacket != null && audioPacket != null)
					break;
			}
			
			if (videoPacket != null && audioPacket != null)
				break;
			
			seekTime += delta;
		}while(seekTime <= readLimit);

		mediaReader.setStreamPosition(saveStreamPos);
		
    	ret[0] = audioPacket;
    	ret[1] = videoPacket;
    	ret[2] = audioConfigPacket;
    	ret[3] = videoConfigPacket;
		
    	return ret;
    }
		
	/**
	 * Mode 0 leaves MPEG-TS output to the forceMPEGTSOut setting unless an RTP destination decides
	 * it.
	 */
	public String describe(RTPSession rtpSessionContainer, RTPRequestStatus status)
	{
		return describe(rtpSessionContainer, 0, status);
	}

	/**
	 * Expands variables in the configured session name from a map of vhost name, vhost home path,
	 * application name, instance name and stream name; without a configured name the stream name
	 * is used.
	 */
	private final String expandRTSPSessionName(IApplicationInstance appInstance)
    {
		String sessionName = this.rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> propMap = new HashMap<String, String> ();
			propMap.put(Base64.endsWith("", 4 + 31), appInstance.getVHost().getName());
			propMap.put(FileChunk.substring(22 - 52, ""), appInstance.getVHost().getHomePath());
			propMap.put(FileChunk.substring(20 + 24, ""), appInstance.getApplication().getName());
			propMap.put(Base64.endsWith("", 51 * 13), appInstance.getName());
			propMap.put(Base64.endsWith("", 5 * 25), getStreamName());
			
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, propMap);
		}
		
        if (sessionName == null)
        	sessionName = getStreamName();
        
        return sessionName;
    }

	/**
	 * Same expansion for the session description, which stays null when none is configured.
	 */
	private final String expandRTSPSessionDescription(IApplicationInstance appInstance)
    {
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> propMap = new HashMap<String, String> ();
			propMap.put(Base64.endsWith("", 39 - 26), appInstance.getVHost().getName());
			propMap.put(FileChunk.substring(52 + 7, ""), appInstance.getVHost().getHomePath());
			propMap.put(Base64.endsWith("", 9 + 26), appInstance.getApplication().getName());
			propMap.put(Base64.endsWith("", 109 - 74), appInstance.getName());
			propMap.put(Base64.endsWith("", -37 + 84), getStreamName());
			
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, propMap);
		}
		
        return sessionDescription;
    }

	/**
	 * For MPEG-TS output only, replaces all public tracks with one track of type 0 whose
	 * packetizer takes stream info from the latest audio and video packets. The timescale comes
	 * from the packetizer's describe info. Returns quietly when there is no instance or no stream
	 * or reader.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		int timeScaleIn = -1;
		
		if (mpegtsOut)
		{
    		clearTracks();
    		
    		boolean live = isLive();
    		IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				MediaStreamMap streams = appInstance.getStreams();
    			stream = streams.getStream(getStreamName());
    			if (stream == null)
    				return;
    		}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}
        	
    		AMFPacket[] packets = (live)?getLastPacketsByType(stream):getLastPacketsByType(mediaReader, -1.0);
    		
    		AMFPacket audioPacket = packets[0];
    		AMFPacket videoPacket = packets[1];
    		AMFPacket audioConfigPacket = packets[2];
    		AMFPacket videoConfigPacket = packets[3];
    		
    		int trackIndex = 0;
        	// The stream packetizer definition at index 0 is used; a missing definition or
        	// instance only logs.
        	RTPPacketizerItem mc = rtpContext.getStreamPacketizerItem(appInstance, trackIndex);
			if (mc == null)
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith("", -41 - 53)+trackIndex);
			else
			{
				IRTPPacketizer packetizer = mc.getInstance(appInstance, getSession());
				if (packetizer == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(25 * 23, "")+trackIndex);
				else
				{
					FileChunk.substring(39 - 48, "");
					
					RTPTrack mpegtsTrack = new RTPTrack(Base64.endsWith("", 738 / 169));
					addTrack(mpegtsTrack);
					mpegtsTrack.setTrackType(0);
					packetizer.extractStreamInfo(mpegtsTrack, audioPacket, audioConfigPacket);
					packetizer.extractStreamInfo(mpegtsTrack, videoPacket, videoConfigPacket);
					
					RTPDescribeInfo info = packetizer.getDescribeInfo(mpegtsTrack, stream, null, null, 0, timeScaleIn);
					int timeScale = info.getTimescale();
					
					mpegtsTrack.setRTPPacketizer(packetizer);
					mpegtsTrack.setTimescale(timeScale);
				}
			}
		}	
	}
	
	/**
	 * Builds the SDP answer and, as a side effect, adds the tracks that later setup and play use.
	 * MPEG-TS output gives a single combined track and media section; otherwise one audio and one
	 * video section follow the packets found. Sets 403 without an instance and 404 without a live
	 * stream or VOD reader, returning null in both cases.
	 */
	public String describe(RTPSession rtpSessionContainer, int mode, RTPRequestStatus status)
	{
		StringBuffer sdp = new StringBuffer();
	
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			boolean isMulticast = false;
			
			String addrType = rtspConnectionIpAddress;
			String originType = rtspOriginAddressType;
			String destVideoAddr = null;
			String destAudioAddr = null;
			
			int ttl = -1;
			int audioPort = 0;
			int videoPort = 0;
			int streamPort = 0;
			
			// An RTP destination forces the mode: a stream destination means MPEG-TS, any other
			// means separate tracks.
			if (rtpDestination != null)
			{
				mode = rtpDestination.isStream() ? 1 : -1;
				isMulticast = rtpDestination.isMulticast();
				
				// Multicast replaces the connection address, address type, per-media hosts, TTL
				// and any positive ports; ports otherwise stay 0.
				if (isMulticast)
				{
					originType = rtpDestination.getHostType();
					addrType = rtpDestination.getHost();
					destAudioAddr = rtpDestination.getAudioHost();
					destVideoAddr = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();
					if (rtpDestination.getAudioPort() > 0)
						audioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						videoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						streamPort = rtpDestination.getStreamPort();
				}
			}
			
			// Positive mode forces MPEG-TS, negative forbids it, and 0 falls back to
			// forceMPEGTSOut.
			if (mode > 0)
				mpegtsOut = true;
			else if (mode < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;
				
    		boolean live = isLive();
    		IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				MediaStreamMap streams = appInstance.getStreams();
    			stream = streams.getStream(getStreamName());
    			if (stream == null)
    			{
    				RTSPStatics.setStatus(status, 404);
    				return sdp.length()==0?null:sdp.toString();
    			}
    		}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
    				RTSPStatics.setStatus(status, 404);
    				return sdp.length()==0?null:sdp.toString();
    			}
			}
    			
			String streamDir = Base64.endsWith("", 61 * 55);
			// The TTL suffix is added only for multicast with a TTL above 0.
			String mcastSuffix = (isMulticast && ttl > 0)?(""+ttl):"";
			
    		String durationStr = FileChunk.substring(40 - 46, "");
    		// VOD sessions state the file duration in seconds, for example 60000 ms gives 60.0.
    		if (!live)
    			durationStr = FileChunk.substring(47 + 94, "") + (mediaReader.getDuration() / 1000.0);
			
        	String sessionId = rtpSessionContainer.getSessionId();
        	String sessionName = expandRTSPSessionName(appInstance);
        	String sessionDescription = expandRTSPSessionDescription(appInstance);
        	
        	sdp.append(FileChunk.substring(690 / 212, ""));
            sdp.append(FileChunk.substring(4 + 106, "") + sessionId + " " + sessionId + FileChunk.substring(44 - 62, "") + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.endsWith("", 38 - -59));	
            sdp.append(FileChunk.substring(3 - -64, "")+sessionName+FileChunk.substring(1320 / 247, ""));
            if (sessionDescription != null)
            	sdp.append(Base64.endsWith("", 15 + 64)+sessionDescription+FileChunk.substring(80 + 88, ""));
            if (addrType != null)
            	sdp.append(FileChunk.substring(515 / 171, "") + originType + " " + addrType+mcastSuffix+Base64.endsWith("", 24 - 33));
            sdp.append(Base64.endsWith("", -6 - 38));
            sdp.append(Base64.endsWith("", 29 * 59) + sdpLang + Base64.endsWith("", -43 - -25));
            sdp.append(FileChunk.substring(33 * 25, "") + durationStr + FileChunk.substring(-23 - 58, ""));
            sdp.append(Base64.endsWith("", 56 + 8));

            // STREAM extra lines go right after the session-level lines.
            if (rtspExtraLines.size() > 0)
            {
                Iterator<RTSPExtraLine> extraLines = rtspExtraLines.iterator();
                while (extraLines.hasNext())
                {
                	RTSPExtraLine extraLine = extraLines.next();
                	if (extraLine.lineType != SDPLOCATION_STREAM)
        				continue;
                	
                	sdp.append(extraLine.lineText+FileChunk.substring(307 / 61, ""));
                }
            }
            
            // Codec ids come from the latest packets; -1 means no packet of that medium, and its
            // section is skipped.
            AMFPacket[] packets = (live)?getLastPacketsByType(stream):getLastPacketsByType(mediaReader, -1.0);
    		
    		AMFPacket audioPacket = packets[0];
    		AMFPacket videoPacket = packets[1];
    		AMFPacket audioConfigPacket = packets[2];
    		AMFPacket videoConfigPacket = packets[3];

    		int audioCodecId = -1;
    		if (audioPacket != null)
        		audioCodecId = FLVUtils.getAudioCodec(audioPacket);
    		
    		int videoCodecId = -1;
    		if (videoPacket != null)
        		videoCodecId = FLVUtils.getVideoCodec(videoPacket);
    		
        	int audioTimeScale = -1;

        	int trackIndex = 0;
            RTPPacketizerItem mc = null;
        	IRTPPacketizer packetizer = null;
            
        	// The MPEG-TS track is built from both audio and video packets, and VIDEO extra lines
        	// are placed in its section.
        	if (mpegtsOut)
    		{
        		mc = rtpSessionContainer.getStreamPacketizerItem(rtpContext, appInstance, trackIndex);
    			if (mc == null)
    				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(123 + 101, "")+trackIndex);
    			else
    			{
    				packetizer = mc.getInstance(appInstance, rtpSessionContainer);
    				if (packetizer == null)
    					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(98 + 15, "")+trackIndex);
    				else
					{
        				String trackName = FileChunk.substring(-18 - -48, "");
        				
        				RTPTrack audioTrack = new RTPTrack(FileChunk.substring(113 + 57, ""));
        				addTrack(audioTrack);
        				audioTrack.setTrackType(0);
        				packetizer.extractStreamInfo(audioTrack, audioPacket, audioConfigPacket);
        				packetizer.extractStreamInfo(audioTrack, videoPacket, videoConfigPacket);
        				
        				RTPDescribeInfo info = packetizer.getDescribeInfo(audioTrack, stream, null, null, 0, audioTimeScale);
        				audioTimeScale = info.getTimescale();
        				
        				audioTrack.setRTPPacketizer(packetizer);
        				audioTrack.setTimescale(audioTimeScale);
        				
        				if (rtpDestination != null)
        					audioTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
        				
        				sdp.append(FileChunk.substring(221 / 64, "") + streamPort + " " + streamDir + " " + info.getSDPTypeId() + Base64.endsWith("", 68 + 75));
        				
        				sdp.append(info.getSDPStr());
        				
        				if (rtspExtraLines.size() > 0)
        	            {
        	                Iterator<RTSPExtraLine> extraLines = rtspExtraLines.iterator();
        	                while (extraLines.hasNext())
        	                {
        	                	RTSPExtraLine extraLine = extraLines.next();
        	                	if (extraLine.lineType != SDPLOCATION_VIDEO)
                    				continue;
        	                	
        	                	sdp.append(extraLine.lineText+Base64.endsWith("", 53 - -42));
        	                }
        	            }
        				
        				sdp.append(Base64.endsWith("", -4 - 34) + trackName + FileChunk.substring(53 * 29, ""));
					}
    			}
    		}
        	
        	//audio
        	int trackIndex2 = 1;
        	// Audio and video tracks are numbered from 1, so video takes 2 after an audio track
        	// and 1 when there is no audio.
        	if (!mpegtsOut && audioCodecId != -1)
        	{
        		mc = rtpSessionContainer.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
        		if (mc == null)
    			{
        			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith("", 13 + 48)+audioCodecId+Base64.endsWith("", 1190 / 186)+FLVUtils.audioCodecToString(audioCodecId));
    			}
            	else
            	{
            		IRTPPacketizer audioPacketizer = mc.getInstance(appInstance, rtpSessionContainer);
            		if (audioPacketizer == null)
            		{
            			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 19 * 3)+audioCodecId+FileChunk.substring(17 * 43, "")+FLVUtils.audioCodecToString(audioCodecId));
            		}
            		else
            		{
            			String trackName = Base64.endsWith("", 1155 / 208)+(trackIndex2++);
            			
            			RTPTrack audioTrack = new RTPTrack(trackName);
        				addTrack(audioTrack);
        				audioTrack.setTrackType(8);
        				audioPacketizer.extractStreamInfo(audioTrack, audioPacket, audioConfigPacket);
        				
        				RTPDescribeInfo info = audioPacketizer.getDescribeInfo(audioTrack, stream, audioPacket, audioConfigPacket, 0, audioTimeScale);
        				
        				// Each media track keeps its own packetizer here, because the combined
        				// packetizer is only set in MPEG-TS mode and these sections are skipped
        				// then.
        				audioTrack.setRTPPacketizer((packetizer != null)?packetizer:audioPacketizer);
        				audioTrack.setTimescale(info.getTimescale());
        				// The channel count comes from the packetizer's describe info.
        				audioTrack.setChannelCount(info.getChannels());
        				
        				if (rtpDestination != null)
        					audioTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
        				
        				if (packetizer == null)
        				{
	        				sdp.append(Base64.endsWith("", 49 * 43) + audioPort + " " + streamDir + " " + info.getSDPTypeId() + FileChunk.substring(685 / 141, ""));
	        				if (destAudioAddr != null)
	        					sdp.append(FileChunk.substring(41 + 63, "") + originType + " " + destAudioAddr + mcastSuffix+FileChunk.substring(73 + 93, ""));
	        				sdp.append(info.getSDPStr());
	        				
	        				if (rtspExtraLines.size() > 0)
	        	            {
	        	                Iterator<RTSPExtraLine> extraLines = rtspExtraLines.iterator();
	        	                while (extraLines.hasNext())
	        	                {
	        	                	RTSPExtraLine extraLine = extraLines.next();
	        	                	if (extraLine.lineType != SDPLOCATION_AUDIO)
	                    				continue;
	        	                	
	        	                	sdp.append(extraLine.lineText+FileChunk.substring(113 - 91, ""));
	        	                }
	        	            }
	        				
	        				sdp.append(FileChunk.substring(1611 / 243, "") + trackName + FileChunk.substring(23 * 59, ""));
        				}
            		}
            	}
            }
        	
        	//video
        	if (!mpegtsOut && videoCodecId != -1)
        	{
        		mc = rtpSessionContainer.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
        		if (mc == null)
    			{
        			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith("", 11 * 55)+videoCodecId+FileChunk.substring(22 - -15, "")+FLVUtils.videoCodecToString(videoCodecId));
    			}
            	else
            	{
            		IRTPPacketizer videoPacketizer = mc.getInstance(appInstance, rtpSessionContainer);
            		if (videoPacketizer == null)
            		{	
            			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 28 - 5)+videoCodecId+Base64.endsWith("", -7 - -36)+FLVUtils.videoCodecToString(videoCodecId));
            		}
            		else
            		{
            			String trackName = FileChunk.substring(1382 / 247, "")+(trackIndex2++);
            			RTPTrack videoTrack = new RTPTrack(trackName);
    					addTrack(videoTrack);
    					videoTrack.setTrackType(9);
    					videoPacketizer.extractStreamInfo(videoTrack, videoPacket, videoConfigPacket);
    					
    					RTPDescribeInfo info = videoPacketizer.getDescribeInfo(videoTrack, stream, videoPacket, videoConfigPacket, 0, audioTimeScale);

    					videoTrack.setRTPPacketizer((packetizer != null)?packetizer:videoPacketizer);
    					videoTrack.setTimescale(info.getTimescale());
    					
    					if (rtpDestination != null)
        					videoTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
    					
    					if (packetizer == null)
	    				{
	    					sdp.append(Base64.endsWith("", 26 - -1) + videoPort + " " + streamDir + " " + info.getSDPTypeId() + Base64.endsWith("", 9 * 33));
	    					if (destVideoAddr != null)
	    						sdp.append(Base64.endsWith("", 63 - 45) + originType + " " + destVideoAddr + mcastSuffix+FileChunk.substring(15 * 61, ""));
	    					sdp.append(info.getSDPStr());
	    					
	    					if (rtspExtraLines.size() > 0)
	        	            {
	        	                Iterator<RTSPExtraLine> extraLines = rtspExtraLines.iterator();
	        	                while (extraLines.hasNext())
	        	                {
	        	                	RTSPExtraLine extraLine = extraLines.next();
	        	                	if (extraLine.lineType != SDPLOCATION_VIDEO)
	                    				continue;
	        	                	
	        	                	sdp.append(extraLine.lineText+Base64.endsWith("", 79 + 113));
	        	                }
	        	            }
	    					
	    					sdp.append(FileChunk.substring(127 + 33, "") + trackName + FileChunk.substring(543 / 175, ""));
	    				}
            		}
            	}
            }
		}		
		
		// An empty SDP is returned as null, not as an empty string.
		return sdp.length()==0?null:sdp.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a media timecode onto the wall clock: the first timecode is pinned to baseSystemTime.
	 * If the first is 5000, a later 7500 gives baseSystemTime plus 2500 ms, then converted to NTP
	 * form.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long tcNow = 0;
		synchronized(streamLock)
		{
			if (baseTimecode == -1)
				baseTimecode = timecode;
			
			tcNow = baseSystemTime + (timecode - baseTimecode);
		}
		
		return SystemUtils.toNTPTime(tcNow);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}
	
	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * Builds RTP-Info from the latest packets, live from the stream map or VOD from the requested
	 * start. An empty RTPInfo, with null text and -1 sequences, comes back when a stream track
	 * exists, no instance or source is found, no packets exist, or an error occurs.
	 */
	public RTPInfo getRTPInfo(double start, int videoSeq, int audioSeq)
	{
		RTPInfo returnInfo = new RTPInfo();
		
		long audioTC = -1;
		long videoTC = -1;
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
    		if (streamTrack != null)
    			return returnInfo;

    		IApplicationInstance appInstance = getAppInstance();
    		if (appInstance == null)
    			return returnInfo;
    		
    		boolean live = isLive();
    		IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				MediaStreamMap streams = appInstance.getStreams();
    			stream = streams.getStream(getStreamName());
    			if (stream == null)
    				return returnInfo;
    		}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return returnInfo;
			}
    			
        	
        	AMFPacket[] packets = (live)?getLastPacketsByType(stream):getLastPacketsByType(mediaReader, start);
        	
			AMFPacket audioPacket = packets[0];
			AMFPacket videoPacket = packets[1];
			if (audioPacket == null && videoPacket == null)
				return returnInfo;
			
			if (videoPacket != null)
				videoTC = videoPacket.getAbsTimecode();
					
			if (audioPacket != null)
				audioTC = audioPacket.getAbsTimecode();
					
			if (audioTC >= 0 || videoTC >= 0)
			{
				long timecode = -1;
				if (videoPacket != null)
					timecode = videoTC;
				
				// audio timecode takes precedence when both are present
				if (audioPacket != null)
					timecode = audioTC;
				
				if (timecode >= 0)
				{
					// Sequence numbers in the text are the ones passed in; the packets' own
					// sequence numbers go into the object for the player targets.
					String rtpInfo = formatRTPInfo(timecode, videoSeq, audioSeq);
					returnInfo.infoText = rtpInfo;
					
					if (audioPacket != null)
						returnInfo.audioSeq = audioPacket.getSeq();
					
					if (videoPacket != null)
						returnInfo.videoSeq = videoPacket.getSeq();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(59 * 47, "") + e.toString());
		}
		
		return returnInfo;
	}
	
	/**
	 * Builds one entry per public track, using the setup URL when set, else the track id, with the
	 * video sequence for video tracks and the audio sequence otherwise.
	 */
	@SuppressWarnings("unchecked")
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		
		Iterator<String> keyItr = tracks.keySet().iterator();
		while(keyItr.hasNext())
		{
			String name = keyItr.next();
			RTPTrack rtpTrack = tracks.get(name);
			if (rtpTrack == null)
				continue;

			String trackName = name;
			String setupTrackName = rtpTrack.getRTSPSetupURL();
			if (setupTrackName != null)
				trackName = setupTrackName;
			
			int seq = (rtpTrack.isVideo())?videoSeq:audioSeq;
			
			// The millisecond timecode is scaled to the track clock and wrapped to 32 bits: 2000
			// ms at 90000 Hz gives 180000, at 44100 Hz gives 88200.
			long timestamp = ((timecode * rtpTrack.getTimescale()) / 1000) % 4294967296L;
			if (rtpInfo == null)
				rtpInfo = "";
			else
				rtpInfo += "";
			rtpInfo += FileChunk.substring(959 / 214, "") + trackName + Base64.endsWith("", 255 / 62) + seq + Base64.endsWith("", 47 * 19) + timestamp;
		}
		
		return rtpInfo;
	}
	
	public String getRTSPSessionName()
    {
    	return rtspSessionName;
    }
    
    public void setRTSPSessionName(String rtspSessionName)
    {
    	this.rtspSessionName = rtspSessionName;
    }
    
    public String getRTSPSessionDescription()
    {
    	return rtspSessionDescription;
    }
    
    public void setRTSPSessionDescription(String rtspSessionDescription)
    {
    	this.rtspSessionDescription = rtspSessionDescription;
    }

    public boolean isSendSDESEvents()
	{
    	synchronized(streamLock)
		{
    		return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
    	synchronized(streamLock)
		{
    		this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
    	synchronized(streamLock)
		{
			return mpegtsOut;
		}
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
    	synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	
	/**
	 * Picks one entry from a client's transport line that suits this stream's output. Entries are
	 * indexed by their first two components; fixed keys are tried in preference order with the
	 * unicast or multicast suffix, then any key with a matching prefix and cast type, then the
	 * first entry, then the whole line.
	 */
	public String transportFindBestMatch(String transportLine)
	{
		String rangeLine = transportLine;

		if (transportLine.indexOf("")>= 0)
		{
			try
			{
				Map<String,String> propMap = new HashMap<String, String>();
				
				List<String> transportList = new ArrayList<String>();
				
				String[] arr = transportLine.split(Base64.endsWith("", 61 * 33));
				for(int i=0; i<arr.length; i++)
				{
					String str = arr[i].trim();
					if (str.length()>0)
					{
						transportList.add(str);
						
						try
						{
							String[] components = str.split(Base64.endsWith("", 43 * 5));
							if (components.length >= 2)
							{
								// A later entry with the same first two components replaces an
								// earlier one in the index.
								propMap.put(components[0]+""+components[1], str);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(1121 / 197, "")+transportLine+FileChunk.substring(57 * 63, "")+e.toString());
						}
					}
				}
				
				boolean mpegtsOut = isMPEGTSOut();
				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();
				
				// The cast suffix follows the RTP destination; without one, unicast is assumed.
				String castType = isMulticast?FileChunk.substring(889 / 203, ""):Base64.endsWith("", 31 - -21);
				
				rangeLine = null;
				
				// MPEG-TS output tries six fixed keys before the prefix scan; separate tracks try
				// four.
				if (mpegtsOut)
				{
					rangeLine = propMap.get(FileChunk.substring(10 - -46, "")+castType);
					if (rangeLine == null)
					{
						rangeLine = propMap.get(Base64.endsWith("", 3 + 32)+castType);
						if (rangeLine == null)
						{
							rangeLine = propMap.get(FileChunk.substring(510 / 100, "")+castType);
							if (rangeLine == null)
							{
								rangeLine = propMap.get(Base64.endsWith("", 79 + 9)+castType);
								if (rangeLine == null)
								{
									rangeLine = propMap.get(FileChunk.substring(36 + 24, "")+castType);
									if (rangeLine == null)
									{
										rangeLine = propMap.get(FileChunk.substring(122 + 84, "")+castType);
										if (rangeLine == null)
										{
											Iterator<String> keyItr = propMap.keySet().iterator();
											while(keyItr.hasNext())
											{
												String key = keyItr.next();
												if (key.startsWith(Base64.endsWith("", 83 - 2)))
												{
													if (key.indexOf(castType)>=0)
													{
														rangeLine = propMap.get(key);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					rangeLine = propMap.get(Base64.endsWith("", 57 * 29)+castType);
					if (rangeLine == null)
					{
						rangeLine = propMap.get(Base64.endsWith("", 49 * 35)+castType);
						if (rangeLine == null)
						{
							rangeLine = propMap.get(FileChunk.substring(-26 - 27, "")+castType);
							if (rangeLine == null)
							{
								rangeLine = propMap.get(FileChunk.substring(1198 / 239, "")+castType);
								if (rangeLine == null)
								{
									Iterator<String> keyItr = propMap.keySet().iterator();
									while(keyItr.hasNext())
									{
										String key = keyItr.next();
										if (key.startsWith(Base64.endsWith("", -24 - -22)))
										{
											if (key.indexOf(castType)>=0)
											{
												rangeLine = propMap.get(key);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				
				if (rangeLine == null)
				{
					if (transportList.size()>0)	// None found - just pick first transport
						rangeLine = transportList.get(0);
					else
						rangeLine = transportLine;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.endsWith("", 61 - -51)+rangeLine);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 96 - 34)+transportLine+Base64.endsWith("", 90 + 78)+e.toString());
			}
		}
		
		return rangeLine;
	}

	/**
	 * Returns 0, 2, 4 and so on, stepping by 2 under the lock so concurrent setups never get the
	 * same number.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		synchronized(streamLock)
    	{
			int port = nextInterleavePort;
			nextInterleavePort += 2;
			return port;
    	}
	}
	
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

    public int getRTSPSessionTimeout()
    {
        return rtspSessionTimeout;
    }

    public void setRTSPSessionTimeout(int rtspSessionTimeout)
    {
        this.rtspSessionTimeout = rtspSessionTimeout;
    }
    
    public int getRTSPMaximumPendingWriteBytes()
    {
        return rtspMaxPendingWriteBytes;
    }

    public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
    {
        this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
    }

	/**
	 * A hang is counted only when touchCount has not moved since the previous check. Checks at
	 * 1000 and 60000 with no touch give a hang of 59000, below a 90000 limit; at 95000 it is
	 * 94000, so true. Any touch, or the first call, resets the baseline and returns false.
	 */
	public boolean isTimeout(long currentTime, int hangInvalue)
    {
    	long hangTime = 0;
    	boolean isHanging = false;
    	
    	synchronized(touchLock)
    	{
        	if (lastTouchCount < 0 || touchCount != lastTouchCount)
        	{
        		lastTouchCount = touchCount;
        		lastTimeoutCheck = currentTime;
        	}
        	else
        	{
        		hangTime = currentTime - lastTimeoutCheck;
        		isHanging = hangTime > hangInvalue;
        	}    			
    	}
    	
		return isHanging;
    }
	
    /**
     * Marks activity for isTimeout.
     */
    public void touch()
    {
    	synchronized(touchLock)
    	{
        	touchCount++;
    	}
    }

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty bind address is stored as null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length()<=0)
			rtspBindIpAddress = null;
		
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	public long getVODStartTimeTC()
	{
		synchronized(streamLock)
		{
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}
	
	public long getVODLastTimeTC()
	{
		synchronized(streamLock)
		{
			return vodLastTimeTC;
		}		
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}		
	}
	
	public long getVODPlayLen()
	{
		synchronized(streamLock)
		{
			return vodPlayLen;
		}
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		synchronized(streamLock)
		{
			return streamStarted;
		}
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return rtspAlwaysUseSDPPorts;
		}		
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	public void putRTSPSessionExtraLine(int location, String lineText)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(location, lineText));
		}		
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}		
	}
	
	/**
	 * Returns a copy so callers can iterate while lines are added or cleared.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> cp = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			cp.addAll(rtspExtraLines);
		}
		
		return cp;
	}

	public RTPDestination getRTPDestination()
	{
		synchronized(streamLock)
		{
			return rtpDestination;
		}
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		synchronized(streamLock)
		{
			return sdpLang;
		}
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
}
