/*
 * Base state and messaging for one stream held in a MediaStreamMap. It keeps the stream's name,
 * numeric id, per-kind timecodes and packet sizes, and builds status and play messages. Each
 * message is either queued on the owning client's response functions (when no OutputStream is
 * given) or written straight to the stream, and the written byte count is returned. Direct
 * messages are serialized, queued under sendDirectLock, and later fed through the data-packet
 * hooks by processSendDirectMessages. Action listeners, callbacks and the per-context transcoder
 * and DVR maps are also held here. init must run first, because many methods dereference the
 * parent map it stores.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base: publish and trim are left to subclasses, and many members here are default hooks
 * that return null, -1 or true, or do nothing.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	/**
	 * Selectors for sendControlBytes; there is no constant for 2 and no case for it there, so
	 * passing 2 sends and queues nothing.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME = "";

	// src-stream id
	protected int src = 0;

	// stream name
	protected String name = STREAM_DEFAULTNAME;

	// has Video
	protected boolean isVideoBase = false;

	// has Audio
	protected boolean isAudioBase = false;

	// has Data
	protected boolean isDataBase = false;

	// audio data size
	protected int audioSize = 0;

	// video data size
	protected int videoSize = 0;

	// data size
	protected int dataSize = 0;
	
	// current audio timecode
	protected long audioTC = 0;

	// current video timecode
	protected long videoTC = 0;

	// current data timecode
	protected long dataTC = 0;
	
	protected long baseTC = 0;

	// data packet type
	protected int dataType = 0x12;

	// parent
	protected MediaStreamMap parent = null;

	// associated with a client
	protected IClient client = null;

	// associated with a net connection
	protected INetConnection netConnection = null;

	// being recorded
	protected boolean isRecord = false;

	// is appending to a recording
	protected boolean isAppend = false;

	// being played
	protected boolean isPlay = false;
	  
	// clustered
	protected boolean isClustered = false;
	
	/**
	 * Play window stored by the seven-argument setName together with ext, playTransition and
	 * queryStr; the one- and two-argument setName overloads pass start -2 and length -1, and
	 * playLen also starts at -1.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = Base64.endsWith("", 803 / 239);
	protected int playTransition =0;
	
	// is playing (not paused)
	protected boolean isPlaying = true;
	
	// open
	protected boolean isOpen=false;
	
	// buffer time
	protected int bufferTime = 0;
	
	/**
	 * Optional delegate; buffer time, name changes, shutdown, close, length, size, player logging
	 * and live repeating are forwarded to it only while it is non-null.
	 */
	protected IMediaStreamPlay player = null;
	
	/**
	 * A fresh object per stream, filled by init from the passed properties and then from the
	 * application instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected String streamType = FileChunk.substring(19 * 43, "");

	/**
	 * When non-null, buildPlayParams marks fast play as enabled and adds its multiplier, start
	 * timecode and direction to the play parameters.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	/**
	 * These three receive settings are read and written only inside synchronized(this) blocks by
	 * their accessors.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;

	protected int receiveVideoFPS = -1;
	
	/**
	 * Raw map from an action string to an IMediaStreamCallback, consulted by handleCallback; it is
	 * accessed without a lock.
	 */
	protected Map callbacks = new HashMap();

	/**
	 * Holds listeners of all three notify interfaces in one list; every access synchronizes on the
	 * list itself, and each notify method copies it before calling out.
	 */
	protected List actionListeners = new ArrayList();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes received so far for the current packet of each kind; the add*Data methods grow them
	 * and the get*Missing methods subtract them from the matching size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	/**
	 * Starts empty rather than null because updateLoggingValues calls length() on it to decide
	 * whether to log the query.
	 */
	protected String queryStr = "";
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent  = false;
	protected boolean sendPublishStopLogEvent  = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer= null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Serialized messages waiting for processSendDirectMessages; the list is created on first add
	 * and set back to null when drained, so isSendDirectMessages simply tests for null. Always
	 * accessed under sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;

	/**
	 * Each map is created lazily on first put and only touched while holding its own lock; the
	 * getters that return whole maps hand back copies.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Empty hook; close calls it as its last step, after the player has been closed.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Stores the parent map and id, then layers properties into this stream's own object. The
	 * parent must be non-null, since its application instance is read here.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(properties, this.properties);

		IApplicationInstance ai = parent.getAppInstance();
		if (ai != null)
		{
			// The application instance's stream properties are copied in after the passed ones,
			// and only when an application instance exists.
			WMSProperties.cloneProperties(ai.getStreamProperties(), this.properties);
		}
		
		// The append flag comes from a property under a looked-up key, with the current value
		// (false unless changed before init) as the default.
		isAppend = this.properties.getPropertyBoolean(FileChunk.substring(25 + 39, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new value and pushes it into the player when one is attached; oldBufferTime is
	 * only captured.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void startAudioPacket()
	{

	}

	public void startVideoPacket()
	{

	}

	public void startDataPacket()
	{
	}
	
	public void setAudioSize(int audioSize)
	{
		this.audioSize = audioSize;
	}

	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		// Delegates with no alternate file name, a looked-up extension, the default name as query
		// string, start -2, length -1 and reset 1.
		setName(name, null, Base64.endsWith("", -31 - 54), STREAM_DEFAULTNAME, -2, -1, 1);
	}

	public void setName(String name, String altFileName)
	{
		setName(name, altFileName, Base64.endsWith("", -31 - 54), STREAM_DEFAULTNAME, -2, -1, 1);
	}

	/**
	 * Only replaces the field: unlike setName it neither re-registers the name with the parent map
	 * nor forwards it to the player.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Nothing is stored on this stream; the request goes only to the player and is dropped when no
	 * player is attached.
	 */
	public void switchName(String name, String altFileName,String extension, String queryString, double start, double length, int reset)
	{
		if (player != null)
			player.switchName(name, altFileName, extension, queryString, start, length, reset);
	}

	/**
	 * Like switchName, this only forwards to the player and does nothing without one.
	 */
	public void stopName(String name, String altFileName, String extension, String queryString, double start, double length, int reset)
	{
		if (player != null)
			player.stopName(name, altFileName, extension, queryString, start, length,reset);
	}
	
	/**
	 * For streams that are not played, the name is registered with the parent map before the field
	 * changes; played streams skip that step. All seven values are then stored and forwarded to
	 * the player if present.
	 */
	public void setName(String name,String altFileName, String extension, String queryString, double start, double length, int reset)
	{
		if (!this.isPlay)
			parent.setStreamName(this, name);
		this.name = name;
		this.ext = extension;
		this.playStart = start;
		this.playLen = length;
		this.playTransition = reset;
		this.queryStr=queryString;
		if (player != null)
			player.setName(name, altFileName, extension, queryString, start, length, reset);
	}

	/**
	 * Tear-down order: the stream is removed from the application instance's play list, the player
	 * is shut down and dropped, and finally a non-play stream's name is cleared from the parent
	 * map.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance ai = parent.getAppInstance();
			if (ai != null)
				ai.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();
		// The player reference is cleared even when it was already null, so later forwards become
		// no-ops.
		player = null;
		
		if (!this.isPlay)
			parent.clearStreamName(name, this);
	}


	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long audioTC)
	{
		this.audioTC = audioTC;
	}

	/**
	 * With isAbs the value replaces the timecode, otherwise it is added: audioTC 1000 and
	 * setAudioTC(40, false) gives 1040, while setAudioTC(40, true) gives 40.
	 */
	public void setAudioTC(long audioTimecode,boolean isAbs)
	{
		if (isAbs)
			this.audioTC = audioTimecode;
		else
			this.audioTC = this.audioTC + audioTimecode;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		return dataTC;
	}

	/**
	 * Same absolute-or-relative rule as the audio timecode: dataTC 500 and setDataTC(20, false)
	 * gives 520.
	 */
	public void setDataTC(long dataTimecode,boolean isAbs){
		
		if(isAbs)
			this.dataTC = dataTimecode;
		else
			this.dataTC = this.dataTC+dataTimecode;
		
	}
	public void setDataTC(long timecode)
	{
		this.dataTC = timecode;
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	/**
	 * Same rule for video: videoTC 2000 and setVideoTC(33, false) gives 2033.
	 */
	public void setVideoTC(long videoTimecode,boolean isAbs)
	{
		if (isAbs)
			this.videoTC = videoTimecode;
		else
			this.videoTC = this.videoTC + videoTimecode;
	}
	
	public void setVideoTC(long timecode)
	{
		this.videoTC = timecode;
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}

	/**
	 * Default reports idle; subclasses may override.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached instead of failing.
	 */
	public int getClientId()
	{
		return (client == null) ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * A null output stream makes the reset message go onto the client's response-function queue.
	 */
	public int sendPlayReset(String streamName)
    {
    	return sendPlayReset(null, streamName);
    }
	
	/**
	 * Needs a client, since both the response-function lookup and the client id dereference it.
	 * The message has four entries built from looked-up strings; the third joins a looked-up
	 * prefix with the stream name and the fourth is the client id as a double.
	 */
	public int sendPlayReset(OutputStream outs, String streamName)
   {
		int sendLen = 0;
      String sendMessage = null;
      AMFDataObj sendObj = null;

      ResponseFunctions rf = ((IClient) getClient()).getRespFunctions();

      double cid = getClient().getClientId();

      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(FileChunk.substring(13 + 62, ""), 0);
      bf1.setSrc(this.src);

      AMFDataObj obj1 = new AMFDataObj();
      obj1.put(FileChunk.substring(31 * 25, ""), new AMFDataItem(FileChunk.substring(5 * 23, "")));
      obj1.put(Base64.endsWith("", 1098 / 166), new AMFDataItem(Base64.endsWith("", 46 + 68)));
      obj1.put(FileChunk.substring(27 - 33, ""), new AMFDataItem(FileChunk.substring(54 + 110, "") + streamName + ""));

      obj1.put(Base64.endsWith("", -4 - -21), new AMFDataItem(cid));
      bf1.addBody(obj1);

      // Queued messages add nothing to the count; only a direct write returns bytes, using the
      // client's send chunk size, which requires the client to be a Client instance.
      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
   	   sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
      }
      
      return sendLen;
   }

   /**
    * Returns a new zero-length array for either flag value.
    */
   public byte[] getBurstStartStop(boolean isFF9Client)
	{
		int burstLen = 0;
		if (isFF9Client)
			burstLen = 0x20;
		else
			burstLen = 0x1f;

		byte[] buff = new byte[] {};

		return buff;
	}

	/**
	 * Each known control type maps to a zero-length byte array; any other value leaves the message
	 * null and the method returns 0 without sending.
	 */
	public int sendControlBytes(int controlType, OutputStream outs)
	{
		int sendLen = 0;
		byte[] sendMessage= null;
		switch (controlType)
		{
			case SEND_CONTROL0:
				sendMessage = new byte[] {};
				break;

			case SEND_CONTROL1:
				sendMessage = new byte[] {};
				break;

			case SEND_CONTROL3:
				sendMessage = new byte[] {};
				break;

			case SEND_CONTROL4:
				sendMessage = new byte[] {};
				break;
		}
		if (sendMessage != null)
		{
			 // This response function is built from the client rather than from this stream,
			 // unlike the status messages below.
			 ResponseFunction bf1 = new ResponseFunction((IClient)getClient());
	        bf1.addBytes(sendMessage);
	        // When queuing, a missing client is tolerated and the message is silently dropped;
	        // when writing, the client must be a Client to supply the chunk size.
	        if (outs==null)
	        {
	        	IClient clientObj = (IClient)this.getClient();
	        	if (clientObj != null)
	        		clientObj.getRespFunctions().add(bf1);
	        }
	        else
	        { 
	           sendLen += bf1.write(outs, ((Client)client).getSendChunkSize());
	        }

		}
		return sendLen;
	}
	
   public int sendStreamNotFound(String streamName)
   {
   	return sendStreamNotFound(null, streamName);
   }
	
   /**
    * Builds five entries: two looked-up values, a text that wraps the stream name between a
    * looked-up prefix and suffix, the client id, and the stream name itself. It is written without
    * the boolean flag the play-reset message uses.
    */
   public int sendStreamNotFound(OutputStream outs, String streamName)
   {
   	int sendLen = 0;
      String sendMessage = null;
      AMFDataObj sendObj = null;

      ResponseFunctions rf = ((IClient) getClient()).getRespFunctions();

      double cid = getClient().getClientId();
    
      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(FileChunk.substring(39 * 61, ""), 0);
      bf1.setSrc(this.src);

      AMFDataObj obj1 = new AMFDataObj();
      obj1.put(Base64.endsWith("", 39 * 63), new AMFDataItem(FileChunk.substring(74 + 53, "")));
      obj1.put(FileChunk.substring(644 / 182, ""), new AMFDataItem(Base64.endsWith("", 8 - 50)));
      obj1.put(FileChunk.substring(-26 - 3, ""), new AMFDataItem(FileChunk.substring(19 * 39, "") + streamName + Base64.endsWith("", 72 + 31)));
      obj1.put(FileChunk.substring(29 * 17, ""), new AMFDataItem(cid));
      obj1.put(Base64.endsWith("", 22 + 5), new AMFDataItem(streamName));
      bf1.addBody(obj1);

      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
   	   sendLen += bf1.write(outs, ((Client)client).getSendChunkSize());
      }
      
      return sendLen;
   }
   
   public int sendPlayStop(long clientId, String streamName)
	{
   	return sendPlayStop(null, clientId, streamName);
	}

   /**
    * Sends control type 1 first, then the stop message. A non-negative clientId is applied as the
    * message timecode and also turns on the boolean write flag; a negative one leaves both off.
    */
   public int sendPlayStop(OutputStream outs, long clientId, String streamName)
	{
		int sendLen = 0;
    	String sendMessage = null;
    	AMFDataObj sendObj = null;
    	
	   ResponseFunctions rf = ((IClient)getClient()).getRespFunctions();
	   
	   double cid = getClient().getClientId();
	   sendLen += sendControlBytes(SEND_CONTROL1 ,outs);
	   
      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(FileChunk.substring(7 * 61, ""), 0);
      bf1.setSrc(this.src);
      if (clientId >= 0)
      {
      	bf1.setTimecode(clientId);
      }
      // Six entries; one of them holds an empty string and the last is the raw stream name.
      AMFDataObj obj1 = new AMFDataObj();
      obj1.put(Base64.endsWith("", 12 + 52), new AMFDataItem(Base64.endsWith("", -42 - -20)));
      obj1.put(FileChunk.substring(52 + 19, ""), new AMFDataItem(FileChunk.substring(15 * 47, "")));
      obj1.put(Base64.endsWith("", 4 - -32), new AMFDataItem(FileChunk.substring(61 - 26, "") + streamName + ""));
      obj1.put(FileChunk.substring(293 / 63, ""), new AMFDataItem(cid));
      obj1.put(Base64.endsWith("", 17 * 23), new AMFDataItem(""));
      obj1.put(FileChunk.substring(-31 - 51, ""), new AMFDataItem(streamName));
      bf1.addBody(obj1);
      
      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
   	   sendLen += bf1.write(outs, (clientId >= 0),((Client)client).getSendChunkSize());
      }
      
      return sendLen;
	}

	/**
	 * Shared play-parameter object: four base entries (the third joins a looked-up prefix with the
	 * stream name, the fourth is the client id), then a fast-play flag. The extra fast-play
	 * entries are added only when settings exist.
	 */
	private final AMFDataObj buildPlayParams(String streamName)
	{
		double cid = getClient().getClientId();
		
		AMFDataObj obj = new AMFDataObj();
      obj.put(Base64.endsWith("", -58 - -21), new AMFDataItem(Base64.endsWith("", 51 * 37)));
      obj.put(Base64.endsWith("", 105 + 89), new AMFDataItem(Base64.endsWith("", 31 * 51)));
      obj.put(Base64.endsWith("", 114 + 63), new AMFDataItem(FileChunk.substring(24 - -25, "") + streamName + ""));
      obj.put(FileChunk.substring(694 / 151, ""), new AMFDataItem(cid));
		
		boolean fpEnable = (fastPlaySettings != null);
		double fpSpeed = (fastPlaySettings == null) ? 1 : fastPlaySettings.getMultiplier();
		// The start timecode adds the offset to the base: start 5000 with offset 200 sends 5200.
		// Without settings the defaults (speed 1, start 0, direction 1) are computed but not
		// written.
		long fpStartTC = (fastPlaySettings == null) ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int fpDirection = (fastPlaySettings == null) ? 1 : fastPlaySettings.getDirection();

      obj.put(Base64.endsWith("", 657 / 201), new AMFDataItem(fpEnable));
      if (fpEnable)
      {
         obj.put(Base64.endsWith("", 84 - 21), new AMFDataItem(fpSpeed));
         obj.put(FileChunk.substring(3 + 28, ""), new AMFDataItem(fpStartTC));
         obj.put(FileChunk.substring(15 - -51, ""), new AMFDataItem(fpDirection));
      }
      
      return obj;
	}

   public int sendPlaySeek(long recordedTC, long seekTC, String streamName)
   {
   	return sendPlaySeek(null, recordedTC, seekTC, streamName);
   }
  
   public int sendPlaySeek(OutputStream outs, long recordedTC, long seekTC, String streamName)
   {
   	return sendPlaySeek(outs, recordedTC, seekTC, streamName, null);
   }

   /**
    * Sends control types 1, 4 and 0 in that order, then either the playlist messages or a single
    * seek notice, then the play parameters, then the access status when one is built.
    */
   public int sendPlaySeek(OutputStream outs, long recordedTC, long seekTC, String streamName, List<Integer> ignoreStatus)
	{
   	int sendLen = 0;
   	String sendMessage = null;
   	AMFDataObj sendObj = null;
   	
	   ResponseFunctions rf = ((IClient)getClient()).getRespFunctions();
	   
	   double cid = getClient().getClientId();
	   
	   // reset messages
	   sendLen += sendControlBytes(SEND_CONTROL1 ,outs);
	   sendLen += sendControlBytes(SEND_CONTROL4 ,outs);
	   sendLen += sendControlBytes(SEND_CONTROL0 ,outs);
	   
      if (ignoreStatus != null)
      {
      	// seekTC fills the playlist's timecode slot and recordedTC the value placed in its text,
      	// matching the seek notice in the other branch.
      	sendPlayList(ignoreStatus, outs, seekTC, recordedTC);
      }
      else
      {
         // seek notify
         ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
         bf1.createDefaultMessage(Base64.endsWith("", 751 / 126), 0);
         bf1.setSrc(this.src);
         bf1.setTimecode(seekTC);
         AMFDataObj obj1 = new AMFDataObj();
         obj1.put(Base64.endsWith("", 73 + 75), new AMFDataItem(FileChunk.substring(1281 / 234, "")));
         obj1.put(Base64.endsWith("", 677 / 215), new AMFDataItem(FileChunk.substring(47 * 29, "")));
         // The text joins a looked-up prefix, recordedTC, a looked-up separator, this stream's id
         // and a looked-up suffix.
         obj1.put(Base64.endsWith("", 23 - 7), new AMFDataItem(FileChunk.substring(496 / 127, "") + recordedTC + FileChunk.substring(78 - 29, "") + src + FileChunk.substring(-62 - 48, "")));
         obj1.put(Base64.endsWith("", 1442 / 227), new AMFDataItem(streamName));
         obj1.put(FileChunk.substring(23 * 29, ""), new AMFDataItem(cid));
         bf1.addBody(obj1);
   
         if (outs == null)
         {
            rf.add(bf1);
         }
         else
         {
      	   sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
         }
      }
      
      ResponseFunction bf2 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf2.createDefaultMessage(Base64.endsWith("", 88 + 10), 0);
      bf2.setSrc(this.src);
      AMFDataObj obj2 = buildPlayParams(streamName);
      bf2.addBody(obj2);
   
      if (outs == null)
      {
         rf.add(bf2);
      }
      else
      {
   	   sendLen += bf2.write(outs,((Client)client).getSendChunkSize());
      }
      
      // Null for clients that fail the isFlashVersion90115 test, in which case no access message
      // is sent.
      ResponseFunction bf3 = buildAccessStatus();
      if (bf3 != null)
      {
	      if (outs == null)
	      {
	         rf.add(bf3);
	      }
	      else
	      {
	   	   sendLen += bf3.write(outs,((Client)client).getSendChunkSize());
	      }
	   }

      return sendLen;
	}

	public int sendPlayStart(String streamName, long recordedTC)
	{
		return sendPlayStart(null, streamName, false, recordedTC, null);
	}

	/**
	 * Makes exactly the same call as the two-argument sendPlayStart, so a queued switch and a
	 * queued start are identical.
	 */
	public int sendPlaySwitch(String streamName, long recordedTC)
	{
		return sendPlayStart(null, streamName, false, recordedTC, null);
	}
	
   public int sendPlaySwitch(OutputStream outs, String streamName, boolean isFF9Client, long recordedTC)
  	{
  		return sendPlayStart(outs, streamName, isFF9Client, recordedTC, null);
  	}

	public int sendPlayStart(OutputStream outs, String streamName, boolean isFF9Client, long recordedTC)
   {
   	return sendPlayStart(outs, streamName, isFF9Client, recordedTC, null);
   }

  	public int sendPlayStart(OutputStream outs, String streamName, boolean isFF9Client, long recordedTC, List<Integer> ignoreStatus)
    {
  		return sendPlayStart(outs, streamName, isFF9Client, false, recordedTC, ignoreStatus);
    }

   
   /**
    * Control bytes depend on the flags: FF9 clients get type 1, non-live streams get type 4,
    * non-FF9 clients get type 0, in that order. For example isFF9Client false and isLive false
    * sends 4 then 0, while true and true sends only 1.
    */
   public int sendPlayStart(OutputStream outs, String streamName, boolean isFF9Client, boolean isLive, long recordedTC, List<Integer> ignoreStatus)
	{
		int sendLen = 0;
    	String sendMessage = null;
    	AMFDataObj sendObj = null;
    	
	   ResponseFunctions rf = ((IClient)getClient()).getRespFunctions();
	   
	   double cid = getClient().getClientId();
	   
	   if (isFF9Client)
      {
   		sendLen += sendControlBytes(SEND_CONTROL1, outs);
      }
	   
	   if (!isLive)
	   {
	      sendLen += sendControlBytes(SEND_CONTROL4, outs);
	   }
     
      if(!isFF9Client)
      {
       sendLen += sendControlBytes(SEND_CONTROL0 ,outs);
      }
      
      // Here both timecode slots of the playlist receive recordedTC.
      if (ignoreStatus != null)
      {
      	sendPlayList(ignoreStatus, outs, recordedTC, recordedTC);
      }

      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(FileChunk.substring(31 * 23, ""), 0);
      bf1.setSrc(this.src);
      AMFDataObj obj1 = buildPlayParams(streamName);
      bf1.addBody(obj1);

      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
         sendLen += bf1.write(outs, ((Client)client).getSendChunkSize());
      }
      
      ResponseFunction bf2 = buildAccessStatus();
      if (bf2 != null)
      {
	      if (outs == null)
	      {
	         rf.add(bf2);
	      }
	      else
	      {
	   	   sendLen += bf2.write(outs,((Client)client).getSendChunkSize());
	      }
	   }
      
      return sendLen;
	}
  	
  	/**
  	 * When no client is set the flag stays true. Otherwise a status message is built for clients
  	 * passing isFlashVersion90115, and its body carries only the third and fourth flags from
  	 * getAccess.
  	 */
  	private final ResponseFunction buildAccessStatus()
  	{
  		boolean isFlashVersion = true;
  		if (client != null)
  			isFlashVersion = client.isFlashVersion90115();
  		ResponseFunction bfsplit = null;
  		if (isFlashVersion)
  		{
	     	boolean access[] = getAccess((IClient)client, this.name); // 0 = r, 1 = w, 2 = a, 3 = v
	     	bfsplit = new ResponseFunction(this, this.getRespAMFDataObj());
	     	bfsplit.createPlayStatusMessage(FileChunk.substring(-65 - 28, ""));
	     	bfsplit.setSrc(this.src);
	     	// Message type 0x12 (18), the same value as the default data type.
	     	bfsplit.setType(0x12);

		   bfsplit.addBody(new AMFDataItem(access[2]));
		   bfsplit.addBody(new AMFDataItem(access[3]));
  		}

     	return bfsplit;
  	}
  	
	/**
	 * Sends control type 0, a status message stamped with recordedTC, then play parameters with an
	 * extra entry holding seekTC as a string, then the access status. Needs a client for the queue
	 * and the id.
	 */
	public int sendLivePlayStart(OutputStream outs, String streamName, long recordedTC, long seekTC)
	{
		int sendLen = 0;
  	   String sendMessage = null;
  	   AMFDataObj sendObj = null;

  	   ResponseFunctions rf = ((IClient) getClient()).getRespFunctions();

  	   double cid = getClient().getClientId();
  	   sendLen += sendControlBytes(SEND_CONTROL0, outs);

  	   ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
  	   bf1.createDefaultMessage(Base64.endsWith("", 13 * 49), 0);
  	   bf1.setSrc(this.src);
  	   bf1.setTimecode(recordedTC);
  	   AMFDataObj obj1 = new AMFDataObj();
  	   obj1.put(Base64.endsWith("", 424 / 112), new AMFDataItem(Base64.endsWith("", 58 + 106)));
  	   obj1.put(Base64.endsWith("", 5 * 3), new AMFDataItem(FileChunk.substring(48 - 33, "")));
  	   obj1.put(FileChunk.substring(117 + 80, ""), new AMFDataItem(FileChunk.substring(1272 / 238, "") + streamName + ""));

  	   obj1.put(Base64.endsWith("", 42 - 14), new AMFDataItem(cid));
  	   bf1.addBody(obj1);

  	   if (outs == null)
  	   {
  	      rf.add(bf1);
  	   }
  	   else
  	   {
  		   sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
  	   }

  	   ResponseFunction bf2 = new ResponseFunction(this, this.getRespAMFDataObj());
  	   bf2.createDefaultMessage(Base64.endsWith("", 126 - 68), 0);
  	   bf2.setSrc(this.src);

  	   AMFDataObj obj2= buildPlayParams(streamName);
  	   // seekTC is converted to text by string concatenation before it is stored.
  	   obj2.put(FileChunk.substring(-60 - -1, ""), new AMFDataItem(seekTC + ""));

  	   bf2.addBody(obj2);
  	   bf2.setTimecode(recordedTC);

  	   if (outs == null)
  	   {
  	      rf.add(bf2);
  	   }
  	   else
  	   {
  		   sendLen += bf2.write(outs, true, ((Client)client).getSendChunkSize());
  	   }

  	   ResponseFunction bf3 = buildAccessStatus();
  		if (bf3 != null)
  		{
  			if (outs == null)
  			{
  				rf.add(bf3);
  			}
  			else
  			{
  		   	sendLen += bf3.write(outs, ((Client)client).getSendChunkSize());
  			}
		   }
      
      return sendLen;
	}
	
   /**
    * Sends no control bytes. A six-entry status message stamped with recordedTC is followed by a
    * play-status message of type 0x12 that carries the play parameters plus one looked-up entry,
    * then the access status.
    */
   public int sendVODPlaySwitch(OutputStream outs, String streamName, long recordedTC)
	{
	   int sendLen = 0;
      String sendMessage = null;
      AMFDataObj sendObj = null;
      ResponseFunctions rf = ((IClient)getClient()).getRespFunctions();
      double cid = getClient().getClientId();

      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(FileChunk.substring(37 * 17, ""), 0);
      bf1.setSrc(this.src);
      bf1.setTimecode(recordedTC);
      AMFDataObj obj1 = new AMFDataObj();
      obj1.put(FileChunk.substring(1526 / 228, ""), new AMFDataItem(Base64.endsWith("", 68 + 4)));
      obj1.put(FileChunk.substring(45 - 57, ""), new AMFDataItem(Base64.endsWith("", 862 / 172)));
      obj1.put(FileChunk.substring(-52 - 6, ""), new AMFDataItem(Base64.endsWith("", 1641 / 243) + streamName + ""));

      obj1.put(FileChunk.substring(127 - 116, ""), new AMFDataItem(streamName));
      obj1.put(Base64.endsWith("", 121 + 115), new AMFDataItem(FileChunk.substring(19 * 19, "")));
      obj1.put(FileChunk.substring(55 * 55, ""), new AMFDataItem(cid));
      bf1.addBody(obj1);

      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
   	   sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
      }

      ResponseFunction bf = new ResponseFunction(this, this.getRespAMFDataObj());
      bf.createPlayStatusMessage(FileChunk.substring(-49 - 38, ""));
      bf.setSrc(this.src);

      AMFDataObj obj2 = buildPlayParams(streamName);
      obj2.put(FileChunk.substring(29 * 47, ""), new AMFDataItem(Base64.endsWith("", 53 - -54)));

      bf.addBody(obj2);
      bf.setTimecode(recordedTC);
      bf.setType(0x12);

      if (outs == null)
      {
         rf.add(bf);
      }
      else
      {
   	   sendLen += bf.write(outs, true, ((Client)client).getSendChunkSize());
      }

      ResponseFunction bf3 = buildAccessStatus();
      if (bf3 != null)
      {
	      if (outs == null)
	      {
	         rf.add(bf3);
	      }
	      else
	      {
	   	   sendLen += bf3.write(outs,((Client)client).getSendChunkSize());
	      }
	   }

      return sendLen;
	}

   /**
    * Same three-message shape as sendVODPlaySwitch, but its first message and the extra
    * play-parameter entry use different looked-up strings.
    */
   public int sendLivePlaySwitch(OutputStream outs, String streamName, long recordedTC)
	{
	   int sendLen = 0;
      String sendMessage = null;
      AMFDataObj sendObj = null;

      ResponseFunctions rf = ((IClient) getClient()).getRespFunctions();

      double cid = getClient().getClientId();

      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(Base64.endsWith("", 11 * 61), 0);
      bf1.setSrc(this.src);
      bf1.setTimecode(recordedTC);
      AMFDataObj obj1 = new AMFDataObj();
      obj1.put(Base64.endsWith("", 374 / 79), new AMFDataItem(Base64.endsWith("", 632 / 95)));
      obj1.put(Base64.endsWith("", 117 + 84), new AMFDataItem(FileChunk.substring(-56 - -18, "")));
      obj1.put(Base64.endsWith("", 195 / 36), new AMFDataItem(FileChunk.substring(2 + 50, "") + streamName + ""));

      obj1.put(Base64.endsWith("", -27 - 38), new AMFDataItem(streamName));
      obj1.put(FileChunk.substring(101 + 13, ""), new AMFDataItem(Base64.endsWith("", -38 - 50)));
      obj1.put(FileChunk.substring(33 * 45, ""), new AMFDataItem(cid));
      bf1.addBody(obj1);

      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
   	   sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
      }

      ResponseFunction bf = new ResponseFunction(this, this.getRespAMFDataObj());
      bf.createPlayStatusMessage(FileChunk.substring(12 - -12, ""));
      bf.setSrc(this.src);

      AMFDataObj obj2 = buildPlayParams(streamName);
      obj2.put(Base64.endsWith("", 760 / 204), new AMFDataItem(Base64.endsWith("", 313 / 84)));

      bf.addBody(obj2);
      bf.setTimecode(recordedTC);
      bf.setType(0x12);

      if (outs == null)
      {
         rf.add(bf);
      }
      else
      {
   	   sendLen += bf.write(outs, true, ((Client)client).getSendChunkSize());
      }

      ResponseFunction bf3 = buildAccessStatus();
      if (bf3 != null)
      {
	      if (outs == null)
	      {
	         rf.add(bf3);
	      }
	      else
	      {
	   	   sendLen += bf3.write(outs,((Client)client).getSendChunkSize());
	      }
	   }

      return sendLen;
	}
	
   /**
    * Sends control type 0, a notice whose text embeds a fixed position and this stream's id, then
    * the play parameters, then the access status; both main messages carry recordedTC as their
    * timecode.
    */
   public int sendLivePlaySeek(OutputStream outs, String streamName, long recordedTC)
	{
	   int sendLen = 0;
      String sendMessage = null;
      AMFDataObj sendObj = null;

      ResponseFunctions rf = ((IClient) getClient()).getRespFunctions();

      double cid = getClient().getClientId();
      sendLen += sendControlBytes(SEND_CONTROL0 ,outs);

      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(Base64.endsWith("", 73 + 98), 0);
      bf1.setSrc(this.src);
      bf1.setTimecode(recordedTC);
      
      // The position is fixed at -1000 and turned into text with the stream id, so no real seek
      // location is reported.
      int position=-1000;
      
      AMFDataObj obj1 = new AMFDataObj();
      obj1.put(FileChunk.substring(-44 - -34, ""), new AMFDataItem(FileChunk.substring(24 + 6, "")));
      obj1.put(FileChunk.substring(17 * 47, ""), new AMFDataItem(Base64.endsWith("", 9 - 45)));
      obj1.put(Base64.endsWith("", 1192 / 197), new AMFDataItem(Base64.endsWith("", 57 * 21) + position + FileChunk.substring(-15 - 33, "") + src + FileChunk.substring(11 - -19, "")));
      obj1.put(FileChunk.substring(481 / 138, ""), new AMFDataItem(cid));
      bf1.addBody(obj1);

      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
   	   sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
      }

      ResponseFunction bf2 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf2.createDefaultMessage(FileChunk.substring(63 * 43, ""), 0);
      bf2.setSrc(this.src);
      bf2.setTimecode(recordedTC);
      
      AMFDataObj obj2 = buildPlayParams(streamName);
      bf2.addBody(obj2);

      if (outs == null)
      {
         rf.add(bf2);
      }
      else
      {
   	   sendLen += bf2.write(outs, true, ((Client)client).getSendChunkSize());
      }

      ResponseFunction bf3 = buildAccessStatus();
      if (bf3 != null)
      {
	      if (outs == null)
	      {
	         rf.add(bf3);
	      }
	      else
	      {
	   	   sendLen += bf3.write(outs,((Client)client).getSendChunkSize());
	      }
	   }

      return sendLen;
	}

   public int sendPlayStatus(long recordedTC, int type, double rxBytes, double sentBytes)
   {
   	return sendPlayStatus(null, recordedTC, type, rxBytes, sentBytes);
   }

	/**
	 * Only the client's response functions are needed here, not its id. Types 2 and 3 are preceded
	 * by control type 1. The status type is chosen from type 1, 2 or 3, and any other value keeps
	 * the default looked-up string.
	 */
	public int sendPlayStatus(OutputStream outs, long recordedTC, int type, double rxBytes, double sentBytes)
	{
   	int sendLen = 0;
   	String sendMessage = null;
   	AMFDataObj sendObj = null;
   	
	   ResponseFunctions rf = ((IClient)getClient()).getRespFunctions();
	   
	   if (type == 3 || type == 2)
	   {
      	sendLen += sendControlBytes(SEND_CONTROL1 ,outs);
	   }
      
      ResponseFunction bf2 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf2.createPlayStatusMessage(FileChunk.substring(9 * 7, ""));
      bf2.setType(0x12);
      bf2.setTimecode(recordedTC);
      bf2.setSrc(this.src);

	   String statusType = Base64.endsWith("", 665 / 214);
      switch (type)
      {
	      case 1:
	      	statusType = FileChunk.substring(3 * 27, "");
	      	break;
	
	      case 2:
	      	statusType = Base64.endsWith("", -42 - 45);
	      	break;

	      case 3:
	      	statusType = Base64.endsWith("", 3 - -38);
	      	break;
   	}
      AMFDataObj obj2 = new AMFDataObj();
      obj2.put(FileChunk.substring(45 * 37, ""), new AMFDataItem(FileChunk.substring(73 - 1, "")));
      obj2.put(Base64.endsWith("", 106 - 24), new AMFDataItem(statusType));
      // Both byte counts are sent as doubles alongside the two looked-up strings.
      obj2.put(FileChunk.substring(41 + 47, ""), new AMFDataItem(rxBytes));
      obj2.put(Base64.endsWith("", 35 * 59), new AMFDataItem(sentBytes));
      bf2.addBody(obj2);

      if (outs == null)
      {
         rf.add(bf2);
      }
      else
      {
   	   sendLen += bf2.write(outs, true,((Client)client).getSendChunkSize());
      }
     
      return sendLen;
	}
  
	public int sendPauseNotify(long recordedTC, String streamName)
   {
   	return sendPauseNotify(null, recordedTC, streamName);
   }
  
	/**
	 * Sends control type 1 and then a pause notice with five entries; the notice is written
	 * without the boolean flag.
	 */
	public int sendPauseNotify(OutputStream outs, long recordedTC, String streamName)
   {
		int sendLen = 0;
		String sendMessage = null;
		AMFDataObj sendObj = null;
		
	   ResponseFunctions rf = ((IClient)getClient()).getRespFunctions();
	   
	   double cid = getClient().getClientId();
	   sendLen += sendControlBytes(SEND_CONTROL1 ,outs);
      ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
      bf1.createDefaultMessage(FileChunk.substring(124 - 59, ""), 0);
      bf1.setSrc(this.src);
      AMFDataObj obj1 = new AMFDataObj();
      obj1.put(Base64.endsWith("", -20 - 13), new AMFDataItem(FileChunk.substring(53 - 36, "")));
      obj1.put(Base64.endsWith("", 5 * 31), new AMFDataItem(Base64.endsWith("", 52 - 37)));
      obj1.put(Base64.endsWith("", 650 / 205), new AMFDataItem(FileChunk.substring(21 * 3, "") + streamName + ""));
      obj1.put(FileChunk.substring(110 - 52, ""), new AMFDataItem(streamName));
      obj1.put(FileChunk.substring(31 * 63, ""), new AMFDataItem(cid));
      bf1.addBody(obj1);
      
      if (outs == null)
      {
         rf.add(bf1);
      }
      else
      {
   	   sendLen += bf1.write(outs, ((Client)client).getSendChunkSize());;
      }
      
      return sendLen;
   }

	public int sendUnpauseNotify(long recordedTC, String streamName)
   {
	   return sendUnpauseNotify(null, recordedTC, streamName, null);
   }
	
	public int sendUnpauseNotify(OutputStream outs, long recordedTC, String streamName)
   {
	   return sendUnpauseNotify(outs, recordedTC, streamName, null);
   }

	/**
	 * Sends control types 4 then 0, then either the playlist messages (recordedTC in both slots)
	 * or one resume notice stamped with recordedTC, then the play parameters and the access
	 * status.
	 */
	public int sendUnpauseNotify(OutputStream outs, long recordedTC, String streamName, List<Integer> ignoreStatus)
   {
		int sendLen = 0;
	   String sendMessage = null;
	   AMFDataObj sendObj = null;
	  
	   ResponseFunctions rf = ((IClient) getClient()).getRespFunctions();
	  
	   double cid = getClient().getClientId();
	  
      sendLen += sendControlBytes(SEND_CONTROL4, outs);
	   sendLen += sendControlBytes(SEND_CONTROL0 ,outs);
	   
	   if (ignoreStatus != null)
	   {
	   	sendPlayList(ignoreStatus, outs, recordedTC, recordedTC);
	   }
	   else
      {
	   	ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
	   	bf1.createDefaultMessage(FileChunk.substring(23 * 25, ""), 0);
	   	bf1.setSrc(this.src);
	   	bf1.setTimecode(recordedTC);
	 	  
	   	AMFDataObj obj1 = new AMFDataObj();
	   	obj1.put(Base64.endsWith("", 63 * 21), new AMFDataItem(Base64.endsWith("", 28 + 101)));
	   	obj1.put(FileChunk.substring(-54 - 37, ""), new AMFDataItem(FileChunk.substring(1289 / 212, "")));
	   	obj1.put(FileChunk.substring(22 - 28, ""), new AMFDataItem(FileChunk.substring(61 * 45, "") + streamName + ""));

	   	obj1.put(FileChunk.substring(38 - 11, ""), new AMFDataItem(streamName));
	   	obj1.put(FileChunk.substring(15 + 72, ""), new AMFDataItem(cid));
	   	bf1.addBody(obj1);
	  
	   	if (outs == null)
	   	{
	   		rf.add(bf1);
	   	}
	   	else
	   	{
	   		sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
	   	}
      }

	
	   ResponseFunction bf2 = new ResponseFunction(this, this.getRespAMFDataObj());
	   bf2.createDefaultMessage(Base64.endsWith("", 116 + 124), 0);
	   bf2.setSrc(this.src);
	   
	   AMFDataObj obj2 = buildPlayParams(streamName);
	   bf2.addBody(obj2);

	   if (outs == null)
	   {
	   	rf.add(bf2);
	   }
	   else
	   {
	   	sendLen += bf2.write(outs,((Client)client).getSendChunkSize());
	   }

      ResponseFunction bf3 = buildAccessStatus();
	   if (bf3 != null)
	   {
		   if (outs == null)
		   {
		      rf.add(bf3);
		   }
		   else
		   {
		   	sendLen += bf3.write(outs,((Client)client).getSendChunkSize());
		   }
		}

	  return sendLen;
   }
  
	/**
	 * Walks the requested values in order: 1 builds a notice whose text embeds seekTC and this
	 * stream's id, 2 builds a notice naming this stream. Other values are skipped, and a repeated
	 * value sends its message again. Elements must be non-null because the switch unboxes each
	 * one.
	 */
	private final int sendPlayList(List<Integer> sendValues, OutputStream outs, long recordedTC, long seekTC)
	{
		int sendLen = 0;
   	   String sendMessage = null;
   	   AMFDataObj sendObj = null;

   	   ResponseFunctions rf = ((IClient) getClient()).getRespFunctions();

   	   double cid = getClient().getClientId();

   	   Iterator values = sendValues.iterator();
		while (values.hasNext())
		{
			switch ((Integer)values.next())
			{
				case 1:
				{
	   	   		ResponseFunction bf1 = new ResponseFunction(this, this.getRespAMFDataObj());
	   	   		bf1.createDefaultMessage(FileChunk.substring(37 * 43, ""), 0);
	   	   		bf1.setSrc(this.src);
	   	   		
	   	   		bf1.setTimecode(recordedTC);
	   	   		AMFDataObj obj1 = new AMFDataObj();
	   	   		obj1.put(FileChunk.substring(13 - -14, ""), new AMFDataItem(FileChunk.substring(45 - -45, "")));
	   	   		obj1.put(Base64.endsWith("", -56 - 31), new AMFDataItem(Base64.endsWith("", 15 * 43)));
	   	   		obj1.put(Base64.endsWith("", 110 + 12), new AMFDataItem(FileChunk.substring(108 + 40, "") + seekTC + Base64.endsWith("", 48 - 27) + src + Base64.endsWith("", 16 - 56)));
	   			 
	   	   		// Uses this stream's current name rather than a passed-in name.
	   	   		obj1.put(FileChunk.substring(17 * 17, ""), new AMFDataItem(this.name));
	   	   		obj1.put(Base64.endsWith("", 57 * 19), new AMFDataItem(cid));
	   	   		bf1.addBody(obj1);
	   	  
		   	   	if (outs == null)
	   			{
		   			rf.add(bf1);
	   			}
	   			else
	   			{
	   				sendLen += bf1.write(outs, true, ((Client)client).getSendChunkSize());
	   			}
				}
				break;
				case 2:
				{
					ResponseFunction bf2 = new ResponseFunction(this, this.getRespAMFDataObj());
		   	   		bf2.createDefaultMessage(FileChunk.substring(76 + 26, ""), 0);
		   	   		bf2.setSrc(this.src);
		   	   		
		   	   		bf2.setTimecode(recordedTC);
		   	   		AMFDataObj obj2 = new AMFDataObj();
		   	   		obj2.put(FileChunk.substring(53 - -4, ""), new AMFDataItem(FileChunk.substring(61 * 59, "")));
		   	   		obj2.put(Base64.endsWith("", 127 - 122), new AMFDataItem(Base64.endsWith("", 41 - -43)));
		   	   		obj2.put(Base64.endsWith("", 94 - 73), new AMFDataItem(Base64.endsWith("", 37 * 11) + this.name + ""));
		   	   		obj2.put(Base64.endsWith("", 39 * 57), new AMFDataItem(this.name));
		   	   		obj2.put(Base64.endsWith("", 93 - 43), new AMFDataItem(cid));
		   	  
			   	   	bf2.addBody(obj2);
			      
		            if (outs == null)
		   			{
			            rf.add(bf2);
		   			}
		   			else
		   			{
		   				sendLen += bf2.write(outs, true, ((Client)client).getSendChunkSize());
		   			}
				}
				break;
			}
		}
		
		return sendLen;		
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	// set the player for this stream
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	// get the player for this stream
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Bytes still expected for the current packet: with size 1000 and 600 received, 400 are
	 * missing.
	 */
	public int getAudioMissing()
	{
		return getAudioSize() - audioBytes;
	}
	public int getVideoMissing()
	{
		return getVideoSize() - videoBytes;
	}
	public int getDataMissing()
	{
		return getDataSize() - dataBytes;
	}

	/**
	 * Only the third argument is counted; the array and offDataEnd are not read here. The counter
	 * resets to 0 only on an exact match with the size: with size 1000, adding 600 and then 400
	 * reaches 1000 and resets, but an overshoot to 1200 stays.
	 */
	public void addVideoData(byte[] aData, int offDataEnd,int offset)
	{
		videoBytes += offset;
		if (videoBytes == getVideoSize())
			videoBytes = 0;
	}
	
	/**
	 * Same exact-match reset rule as addVideoData, applied to audio.
	 */
	public void addAudioData(byte[] aData, int offDataEnd,int offset)
	{
		audioBytes += offset;
		if (audioBytes == getAudioSize())
			audioBytes = 0;
	}
	
	/**
	 * Same rule for data; processSendDirectMessages relies on it, adding a whole message at once
	 * so the counter returns to 0.
	 */
	public void addDataData(byte[] aData, int offDataEnd,int offset)
	{
		dataBytes += offset;
		if (dataBytes == getDataSize())
			dataBytes = 0;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Default hooks: no packets, no key frame, no last packet and a maximum timecode of -1 until a
	 * subclass overrides them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getMaxTimecode()
	{
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * The AMF3 variants force encoding 3; the plain variants let getTargetEncoding decide from the
	 * arguments.
	 */
	public void sendDirectAMF3(String message, Object ... args)
	{
		sendDirectInternal(message, AMFUtils.convertParams(args), 3);
	}

	public void sendDirect(String message, Object ... args)
	{
		sendDirectInternal(message, AMFUtils.convertParams(args));
	}

	public void sendDirectAMF3(String message)
   {
		sendDirectInternal(message, null, 3);
   }
	
	public void sendDirect(String message)
   {
		sendDirectInternal(message, null);
   }

	public void sendDirectInternal(String message, AMFData[] data)
	{
		sendDirectInternal(message, data, getTargetEncoding(data));
	}
	
	/**
	 * The message name goes first in the list, followed by each argument. A positive target
	 * encoding adds a one-byte zero prefix to the serialized output and sets the encoding on the
	 * context. The bytes are queued, and then the client, if any, is asked to run doIdle.
	 */
	public void sendDirectInternal(String message, AMFData[] data, int targetEncoding)
   {
		AMFDataList dataList = new AMFDataList();

		dataList.add(new AMFDataItem(message));

		if (data != null)
		{
	   	for (int i = 0; i < data.length; i++)
	   	{
	   		dataList.add(data[i]);
	   	}
	   }

		byte[] amfBytes = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			amfBytes = new byte[1];
			amfBytes[0] = 0x00;
			context.setTargetEncoding(targetEncoding);
		}
		
		byte[] byeBuff = dataList.serialize(context, amfBytes);
		// Queuing happens before doIdle, so the idle pass can already see this message.
		addSendDirectMessage(new SendDirectMessage(byeBuff, targetEncoding));
		
		IClient client = (IClient)getClient();
		if (client != null)
			((Client)client).doIdle();
   }
	
	/**
	 * Creates the list on first use; the null check and the add both happen under sendDirectLock.
	 */
	private final void addSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Runs only when no data packet is half received. Missing 0 means the current packet is
	 * complete; missing equal to size means no bytes of it have arrived yet. For example size 200
	 * with 80 received leaves 120 missing, and the queue waits.
	 */
	public void processSendDirectMessages()
	{
		int droppedPackets = getDataMissing();
		int totalPackets = getDataSize();
		
		if (droppedPackets == 0 || totalPackets == droppedPackets)
		{
			List<SendDirectMessage> sendMessages = null;
			synchronized(sendDirectLock)
			{
				// The pending list is copied and the field set to null under the lock, so messages
				// queued during the loop start a new list for the next call.
				if (sendDirectMessages != null)
				{
					sendMessages = new ArrayList<SendDirectMessage>();
					sendMessages.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			
			if (sendMessages != null)
			{
				// Every drained message is stamped with the later of the audio and video
				// timecodes, e.g. audio 4000 and video 4033 gives 4033.
				long lastTS = Math.max(getAudioTC(), getVideoTC());
				Iterator<SendDirectMessage> it = sendMessages.iterator();
				while(it.hasNext())
				{
					SendDirectMessage sendMessage = it.next();
					// AMF3-encoded messages (encoding above 0) use type 15, the rest type 18; the
					// size is set before startDataPacket so the hook sees the message length.
					setDataType((sendMessage.encoding > 0) ? 15 : 18);
					setDataTC(lastTS,true);
					setDataSize(sendMessage.bytes.length);
					startDataPacket();
					addDataData(sendMessage.bytes, 0, sendMessage.bytes.length);
				}
				sendMessages.clear();
				sendMessages = null;
			}
		}
	}

	/**
	 * Pairs serialized bytes with the encoding they were built for, which decides the data type
	 * when the message is drained.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] bytes, int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}
	
	public void sendAMF3(String message, Object ... args)
	{
		sendInternal(message,AMFUtils.convertParams(args),3);
	}
	
	public void send(String message, Object ... args)
	{
		sendInternal(message,AMFUtils.convertParams(args));
	}

	public void sendAMF3(String message)
   {
		sendInternal(message, null, 3);
   }

	public void send(String message)
   {
		sendInternal(message, null);
   }

	/**
	 * Returns 3 if any non-null argument is an AMFDataByteArray and 0 otherwise; a null or empty
	 * array gives 0.
	 */
	private final int getTargetEncoding(AMFData[] data)
	{
		int targetEncoding = 0;
		
		if (data != null)
		{
	   	for (int i = 0; i < data.length; i++)
	   	{
	   		if (data[i] != null && data[i] instanceof AMFDataByteArray)
	   			targetEncoding = 3;
	   	}
	   }
		
		return targetEncoding;
	}
	
	public void sendInternal(String message, AMFData[] data)
	{
		sendInternal(message, data, getTargetEncoding(data));
	}
	
	
	/**
	 * Serializes exactly as sendDirectInternal does, but instead of queuing it wraps the bytes in
	 * a ByteBuffer and broadcasts them through the parent map right away. The parent must be set.
	 */
	public void sendInternal(String message, AMFData[] data, int targetEncoding)
   {
		MediaStreamMap streams = parent;
		AMFDataList dataList = new AMFDataList();

		dataList.add(new AMFDataItem(message));

		if (data != null)
		{
	   	for (int i = 0; i < data.length; i++)
	   	{
	   		dataList.add(data[i]);
	   	}
	   }

		byte[] amfBytes = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			amfBytes = new byte[1];
			amfBytes[0] = 0x00;
			context.setTargetEncoding(targetEncoding);
		}
		
		byte[] byeBuff = dataList.serialize(context, amfBytes);
		ByteBuffer bb = ByteBuffer.wrap(byeBuff);
		streams.broadcasePlayMessage(this, 0, bb, targetEncoding);
	}

	/**
	 * Unlike shutdown, this keeps the player reference after closing it, then runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}
	public boolean isOpen(){
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Only messages whose first element has AMF type 2 are dispatched, using that string as the
	 * action key; actions with no registered callback are ignored.
	 */
	public void handleCallback(RequestFunction req)
	{
		AMFDataList message = req.getMessage();
		
		AMFData data = message.get(0);
		if (data.getType() == 2)	// string callback name
		{
			String action = (String)data.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback) callbacks.get(action);
			
			if (callback != null)
			{
				callback.onCallback(this, req, message);
			}
		}
	}
	
	public void unregisterCallback(String action)
	{
		callbacks.remove(action);
	}
	
	public void registerCallback(String action, IMediaStreamCallback callback)
	{
		callbacks.put(action, callback);
	}
	
	/**
	 * Removes whatever is registered under a fixed looked-up key; the callback argument is not
	 * compared.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.endsWith("", 42 - 12));
	}
	
	/**
	 * Registering again under the same key replaces the earlier callback, since callbacks is a
	 * map.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.substring(15 * 7, ""), callback);
	}
	
	/**
	 * Like unregisterOnStatus, the argument is ignored and the entry under the looked-up key is
	 * removed.
	 */
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.substring(3 * 23, ""));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.endsWith("", -63 - 36), callback);
	}
	
	/**
	 * All three overloads append to the same list; it allows duplicates, so a listener added twice
	 * is notified twice.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
   {
      synchronized (actionListeners)
      {
         actionListeners.add(listener);
      }
   }
	
	public void addClientListener(IMediaStreamActionNotify2 listener)
   {
      synchronized (actionListeners)
      {
         actionListeners.add(listener);
      }
   }

	public void addClientListener(IMediaStreamActionNotify3 listener)
   {
      synchronized (actionListeners)
      {
         actionListeners.add(listener);
      }
   }
	
	/**
	 * Removes a single occurrence, so a listener added twice stays registered once.
	 */
	public void removeClientListener(IMediaStreamActionNotify listener)
   {
      synchronized (actionListeners)
      {
         actionListeners.remove(listener);
      }
   }

	public void removeClientListener(IMediaStreamActionNotify2 listener)
   {
      synchronized (actionListeners)
      {
         actionListeners.remove(listener);
      }
   }
	
	public void removeClientListener(IMediaStreamActionNotify3 listener)
   {
      synchronized (actionListeners)
      {
         actionListeners.remove(listener);
      }
   }

	/**
	 * The listener list is copied while locked and the callbacks run outside the lock, so a
	 * listener can add or remove listeners without disturbing this pass.
	 */
	public void notifyActionPlay(String streamName, double playStart, double playLen, int playReset)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onPlay(this, streamName, playStart, playLen, playReset);
		}
	}

	public void notifyActionPause(boolean isPause, long location)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onPause(this, isPause, location);
		}
	}

	/**
	 * Only listeners implementing IMediaStreamActionNotify2 receive the raw pause; others are
	 * skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long location)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, location);
		}
	}

	public void notifyActionSeek(double location)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onSeek(this, location);
		}
	}


	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Metadata, like raw pause, goes only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
		}
	}

	/**
	 * Codec info is delivered only to IMediaStreamActionNotify3 listeners; the audio variant below
	 * uses the same filter.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, mediaCodecInfoVideo);
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, mediaCodecInfoAudio);
		}
	}

	public void notifyActionStop()
	{
		List<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onStop(this);
		}
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Each increment returns whatever the performance counter returns for that update.
	 */
	public long incrementMediaOutBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesOut(messages, bytes);
	}

	public long incrementMediaLossBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(messages, bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, application name, a looked-up marker chosen by isPlay, the
	 * instance name and the stream name with empty separators. Needs the parent and its virtual
	 * host.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" + ((isPlay) ? Base64.endsWith("", 351 / 55) : FileChunk.substring(33 * 55, "")) + "" + parent.getAppInstanceName() + "" + name;
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * Each file lookup goes through the application instance's stream file mapper, so the parent
	 * and its application instance must exist.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String streamName, String altFileName,  String query)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, altFileName, query);
	}
	
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String streamName, String altFileName,  String query)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, altFileName, query);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? ((IClient)client).getRespAMFAudioObj(this) : null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? ((IClient)client).getRespAMFVideoObj(this) : null;
	}
	
	/**
	 * Tries the client's per-stream data object first and falls back to the client's
	 * getResponseAMFObj(3); without a client it returns null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respObj = null;
		if (client != null)
		{
			respObj = ((IClient)client).getRespAMFDataObj(this);
			if (respObj == null)
				respObj = ((IClient)client).getResponseAMFObj(3);
		}
		return respObj;
	}

	public abstract void publish();
	public abstract void trim();

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Stores the elapsed time divided by 1000 as a Double, e.g. a timer reading of 4500 is logged
	 * as 4.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(45 + 120, ""), new Double((double)elapsedTime.getTime()/1000));
	}
	
	/**
	 * Clears global log values under looked-up keys; updateLoggingValues sets some of them again.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 46 + 83));
				
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(304 / 64, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 61 - 20));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-48 - 56, ""));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 36 + 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 535 / 82));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 7 - -39));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -37 - -54));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(73 + 35, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(100 + 96, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -73 + 74));

		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 47 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 76 + 107));
	}
	
	/**
	 * Logs byte counts, the stream id and the name, then an extended name built from the client
	 * URI and the stream name. The query is logged and appended when non-empty; otherwise its two
	 * keys are removed. Play streams with a player then add the player's own values.
	 */
	public void updateLoggingValues()
	{	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(39 * 31, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 52 + 84), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1259 / 222, ""), getSrc());	
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 21 * 7), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(201 / 42, ""), getName());
		
		IClient client = getClient();
		
		String clientName = getName();
		// A null name is treated as empty, so the extended name becomes just the client URI, or
		// empty without a client.
		if (clientName == null)
			clientName = "";
		
		String streamNameExtended = ((client==null) ? "" : client.getUri()) + ((clientName.length()>0) ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 119 + 77), streamNameExtended);
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 443 / 107), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(75 + 68, ""), queryStr);
			streamNameExtended += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(11 + 81, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 121 - 97));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 330 / 55), streamNameExtended);

		if (isPlay() && player != null)
		{
			player.updateLoggingValues();
		}
				
		
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Length and size are 0 unless this is a play stream with a player, which then supplies the
	 * value.
	 */
	public double length()
	{
		double length = 0;
		if (isPlay && player != null)
			length = player.length();
		
		return length;
	}

	public long size()
	{
		long size = 0;
		if (isPlay && player != null)
			size = player.size();
		
		return size;
	}

	/**
	 * Deletes the mapped read file if it exists; an exception is logged with a looked-up prefix
	 * and not rethrown.
	 */
	public void clear()
	{
		File fd = getStreamFileForRead();
		if (fd != null && fd.exists())
		{
			try
			{
				fd.delete();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.substring(8 + 98, "") + ex.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	/**
	 * Fills read, write, audio-sample and video-sample flags in the same way. An empty access
	 * string allows access; otherwise the string is split on a looked-up separator and each
	 * trimmed, non-empty entry is a name prefix. For example entries live and vod allow livecam
	 * but refuse other, and a list of blank entries refuses all. The client, its four strings and
	 * playName must be non-null.
	 */
	public boolean[] getAccess(IClient client, String playName) // 0 = r, 1 = w, 2 = a, 3 = v
	{
		boolean[] access = new boolean[4];
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();
		
		if (readAccess.equals(""))
		{
			access[0] = true;
		}
		else if (!readAccess.equals(""))
		{
			access[0] = false;
			String[] accessList = readAccess.split(Base64.endsWith("", 23 * 21));
			for (int i = 0; i < accessList.length; i++)
			{
				String checkName = accessList[i].trim();
	         if (checkName.length() > 0)
	         {
	         	if (playName.startsWith(checkName))
	         	{
	         		access[0] = true;
	         		break;
	         	}
	         }
			}
		}
		else
		{
			access[0] = false;
		}	
		
		if (writeAccess.equals(""))
		{
			access[1] = true;
		}
		else if (!writeAccess.equals(""))
		{
			access[1] = false;
			String[] accessList = writeAccess.split(FileChunk.substring(47 * 45, ""));
			for (int i = 0; i < accessList.length; i++)
			{
				String checkName = accessList[i].trim();
	         if (checkName.length() > 0)
	         {
	         	if (playName.startsWith(checkName))
	         	{
	         		access[1] = true;
	         		break;
	         	}
	         }
			}
		}
		else
		{
			access[1] = false;
		}
		
		if (audioSampleAccess.equals(""))
		{
			access[2] = true;
		}
		else if (!audioSampleAccess.equals(""))
		{
			access[2] = false;
			String[] accessList = audioSampleAccess.split(FileChunk.substring(474 / 81, ""));
			for (int i = 0; i < accessList.length; i++)
			{
				String checkName = accessList[i].trim();
	         if (checkName.length() > 0)
	         {
	         	if (playName.startsWith(checkName))
	         	{
	         		access[2] = true;
	         		break;
	         	}
	         }
			}
		}
		else
		{
			access[2] = false;
		}

		
		if (videoSampleAccess.equals(""))
		{
			access[3] = true;
		}
		else if (!videoSampleAccess.equals(""))
		{
			access[3] = false;
			String[] accessList = videoSampleAccess.split(Base64.endsWith("", 61 * 3));
			for (int i = 0; i < accessList.length; i++)
			{
				String checkName = accessList[i].trim();
	         if (checkName.length() > 0)
	         {
	         	if (playName.startsWith(checkName))
	         	{
	         		access[3] = true;
	         		break;
	         	}
	         }
			}
		}
		else
		{
			access[3] = false;
		}

		return access;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfigPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfigPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}
	
	/**
	 * Joins the client id and this stream's id with no separator: client 12 and id 3 give 123, and
	 * without a client just 3.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores the packetizer list and repeater name and forwards both to the player when one is
	 * attached.
	 */
	public void initLiveStreamRepeating(String packetizerList, String streamName)
	{
		this.liveStreamPacketizer = packetizerList;
		this.liveStreamRepeater = streamName;
		if (player != null)
			player.initLiveStreamRepeating(packetizerList, streamName);
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
	}


	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
	}

	/**
	 * Default hook that always reports ready, whatever the two flags.
	 */
	public boolean isPublishStreamReady(boolean videoStreamReady, boolean audioStreamReady)
	{
		return true;
	}

	/**
	 * Prefixes the stream name with the application instance's context string when that instance
	 * exists; otherwise only the name is returned.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance ai = parent.getAppInstance();
		if (ai != null)
		{
			contextStr = ai.getContextStr() + "" + contextStr;
		}
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores the values and forwards them to dvrPlayer, which is forwarded to only when non-null.
	 */
	public void initDvrRepeating(String packetizerList, String streamName)
	{
		this.dvrRecorder = packetizerList;
		this.dvrRepeater = streamName;
		if (this.dvrPlayer != null)
			this.dvrPlayer.initLiveStreamRepeating(this.dvrRecorder, this.dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Performs the same locked lookup as getLiveStreamDvr; both return null until a recorder is
	 * put under that context string.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String contextStr)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				dvrRecorder = dvrMap.get(contextStr);
			}
		}
		return dvrRecorder;
	}

	/**
	 * Callers must already hold dvrLock, as putDvrRecorder does.
	 */
	private final void ensureDvrMap()
	{

		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new map filled under the lock, so callers can iterate it while recorders are added
	 * or removed.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrMapSafe = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrMapSafe.putAll(dvrMap);
		}
		return dvrMapSafe;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String contextStr)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.get(contextStr);
		}
		return dvr;
	}

	/**
	 * Returns the removed recorder, or null when the map was never created or held no entry for
	 * the key.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String contextStr)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.remove(contextStr);
		}
		return dvr;
	}

	/**
	 * Creates the map on first use and replaces any recorder already stored under the same context
	 * string.
	 */
	public void putDvrRecorder(String contextStr, ILiveStreamDvrRecorder dvr)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(contextStr, dvr);
		}
	}
	
   /**
    * Callers must already hold transcoderLock, as putLiveStreamTranscoder does.
    */
   private final void ensureTranscoderMap()
	{
		
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Returns a copy filled under the lock, like getLiveStreamDvrs, so it stays stable while the
	 * real map changes.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderMapSafe = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoderMapSafe.putAll(transcoderMap);
		}
		return transcoderMapSafe;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String contextStr)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(contextStr);
		}
		return transcoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String contextStr)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(contextStr);
		}
		return transcoder;
	}

	/**
	 * Creates the map on first use; a second put under the same context string replaces the
	 * earlier transcoder.
	 */
	public void putLiveStreamTranscoder(String contextStr, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(contextStr, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}

	/**
	 * Stores the value as given; this class only reads it back through getTss.
	 */
	public void setTss(long seq)
	{
		this.tss = seq;
	}
}
