/*
 * Holds the state of one streaming client connection on a virtual host: chunk sizes, handshake
 * bytes, partial message buffers, AMF response channels, byte counters, play and publish streams,
 * shared objects, media caster subscriptions and the outcome of accept, reject or redirect
 * decisions. Incoming data is queued by addRequestData, which also starts a ClientWorker on the
 * vhost thread pool when none is running; the queue and the worker's running flag are both guarded
 * by the worker object's monitor. Outgoing work is not written here: call, ping and shutdownClient
 * only append ResponseFunction entries to respFunctions. Each play stream gets three consecutive
 * respAMFObjs slots (data, audio, video) recorded in respAFMIndexByStream. shutdownClientInternal
 * tears down in a fixed order: stop the worker, release media caster subscriptions and the RTP
 * stream, close registered streams, detach shared objects, then notify the application instance.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Most accessors are plain field access; the logic sits in worker control, response slot
 * allocation, stream closing, logging context, ping ids, stream file paths and media caster
 * subscription counting.
 */
public class Client implements IClient
{	
	/**
	 * Step added to nextConfirmBytesReceived on each incrementNextConfirmBytesReceived call; the
	 * first threshold is this value itself, the next 1251000, then 1876500.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback returned by getValidationFrequency when neither an application instance nor a vhost
	 * is set.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;
	/**
	 * Fallback for getMaximumPendingWriteBytes when neither an application instance nor a vhost is
	 * set.
	 */
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;	
	/**
	 * Fallback for getMaximumPendingReadBytes when neither an application instance nor a vhost is
	 * set.
	 */
	public final static int MAXIMUMPENDINGREADBYTES = 524288;	
	/**
	 * Fallback for getMaximumSetBufferTime when neither an application instance nor a vhost is
	 * set.
	 */
	public final static int MAXIMUMSETBUFFERTIME = 0;	
	
	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;
	
    private String flashVer = FileChunk.substring(1365 / 227, "");

    /**
     * Counter handed out by incResponseIndex, which returns the value from before the increment.
     */
    private int responseIndex = 0;
    private int lastRequestType = 0; //last request "type" used

    /**
     * Guarded by its own monitor in addPlayStreams, removePlayStreams and getPlayResponse, where
     * each change is paired with the stream's response slot.
     */
    private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
    /**
     * Locked on its own monitor only while getStreamSendDirectMessages walks it.
     */
    private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
    /**
     * sendLock guards sendingData, a try-acquire flag: canSendData sets it and returns true only
     * if it was clear, and doneSendData clears it again.
     */
    private Object sendLock = new Object();
    private boolean sendingData = false;
    
    private IVHost vHost = null;
    /**
     * Decision read through isAcceptConnection; accept sets it to true, while every reject and
     * redirect overload sets it to false.
     */
    private boolean acceptConnection = true;
    /**
     * Info object set by accept, reject and redirect; accept overwrites it even with null, reject
     * and redirect keep the old value when given null.
     */
    private AMFData acceptConnectionObj = null;
    /**
     * Extra object created lazily by redirectConnection to carry the new URI and a code value.
     */
    private AMFDataObj acceptConnectionExObj = null;
    /**
     * Set only by redirectConnection, telling callers that the extra object holds redirect data.
     */
    private boolean acceptConnectionExIsRedirect = false;
    private String acceptConnectionDescription = null;
    /**
     * Key to AMF value map added by addAcceptConnectionAttribute; returned live by
     * getAcceptConnectionAttributes.
     */
    private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

    private String streamType = Base64.endsWith("", -56 - -40);
    private String ip = Base64.endsWith("", 3 * 51);
    /**
     * Captured in the constructor; ping ids and ping timeouts are measured in milliseconds from
     * this instant.
     */
    private long connectTime = 0;
    private long pingRoundTripTime = 0;
    /**
     * Cached tri-state results: 0 means not computed yet, a positive value means true, a negative
     * value means false.
     */
    private int h264Version = 0;
    private int version90115 = 0;
    private int version10 = 0;
    /**
     * Same tri-state cache for isFlashMediaLiveEncoder and isLiveRepeater.
     */
    private int liveEncoderFlag = 0;
    private int liveRepeaterFlag = 0;
    private int handshake;
    private int debugDumpData = 0;

    //partial message data
    private byte[] leftOverData = null;
    /**
     * Count passed with setLeftOverData; reset to 0 whenever the buffer is cleared.
     */
    private int leftOverMissing = 0;

    /**
     * Filled with five null entries by the constructor; returned live by getReqAMFObjs.
     */
    private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
    /**
     * Initial inbound chunk size of 128 bytes until setReceiveChunkSize changes it.
     */
    private int receiveChunkSize = 128;
    private int sendChunkSize = 512;
    
    //Buffer for partial function messages
    private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
    private ResponseFunctions respFunctions = new ResponseFunctions();
    private ResponseStreams respStreams = new ResponseStreams();
    /**
     * Indexes 0 to 4 are created by the constructor (3 and 4 filled in); from index 5 on, entries
     * come in triples owned by one play stream each.
     */
    private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
    /**
     * Maps each play stream to the first index of its three-entry block in respAMFObjs; absent
     * means the stream has no slot.
     */
    private Map<IMediaStream, Integer> respAFMIndexByStream = new HashMap<IMediaStream, Integer>();
    /**
     * Control channel object whose encoding is kept in step by setObjectEncoding.
     */
    private AMFObj controlAMFObj = new AMFObj(5, 0);
    private byte lastHandshakeByte = 0;

    /**
     * Running totals for all traffic; the two lastIOPerformance snapshots let addIOPerformance and
     * addIOPerformance2 each work out the change since their own previous call.
     */
    private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
    private IOPerformanceCounter lastIOPerformance = null;
    private IOPerformanceCounter lastIOPerformance2 = null;
    /**
     * Separate totals for media messages only, fed by the incrementMedia methods.
     */
    private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
        
    /**
     * Next received-byte threshold, advanced in steps of CONFIRM_BYTESRECEIVED.
     */
    private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

    private IApplicationInstance appInstance = null;
    /**
     * Last activity time in milliseconds, read and written only under touchLock.
     */
    private long touchTime = 0;
    private Object touchLock = new Object();
    private boolean connected = false;
    
    /**
     * Queue of received data; every access holds the worker monitor so adding, removing and sizing
     * agree with the worker's running flag.
     */
    private List<RequestData> requestData = null;
    private ClientWorker worker = new ClientWorker(this);
    
    private int clientId = -1;
    private WMSProperties properties = new WMSProperties();
    private int lastStreamId = 0;
    private ClientCallResults callResults = new ClientCallResults();
    private ClientPingResults pingResults = new ClientPingResults();    
    /**
     * Shared objects this client is in, kept without duplicates by registerSharedObject.
     */
    private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();    
    /**
     * Streams closed by removeOpenStreams at shutdown; guarded by their own monitor.
     */
    private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

    private FastPlaySettings fastPlaySettings = null;
    private boolean validatingConnection = false;
    private long lastValidateTime = 0;    
    private boolean shutdownClient = false;
    private ConnectionHolder connectionHolder = new ConnectionHolder(this);
    private ElapsedTimer elapsedTime = new ElapsedTimer();
    
    private int bufferTime = 0;
    
    private String queryStr = "";
    private String referrer = "";
    private String pageUrl = "";
    private String uri = "";
    private int protocol = 1;
    private boolean ssl = false;
    private boolean encrypted = false;
    private HostPort serverHostPort = null;

    /**
     * Flag read and reset under immediateIdleLock; clearImmediateIdle does both in one locked
     * step.
     */
    private boolean immediateIdle = false;
    private Object immediateIdleLock = new Object();
    private IoSession ioSession = null;
    /**
     * Default of 500 is replaced by the vhost's value in the constructor and in reparentClient.
     */
    private int idleFrequency = 500;
    
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
	
	private ClientWriteListener writeListener = new ClientWriteListener(this);
    
	private long timebase = 0;

	/**
	 * A nonzero count makes isWaitingForIO report true.
	 */
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;

	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream need no extra lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	
	/**
	 * -1 until setLastPingWriteId stores a value.
	 */
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	
	/**
	 * Guards fcSubscribeHolders; the map itself is created on the first successful subscribe.
	 */
	private Object fcLock = new Object();
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	
	/**
	 * Returned live by getStreamCache; nothing else in this class reads or writes it.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;

	private long lastReqChunkCounter = 0;
	
	private Object requestLock = new Object();
	/**
	 * Created on first use by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Starts at 1 and changes only through setRequestRTMPTSequence.
	 */
	private long requestRTMPTSequence = 1;
	
	/**
	 * Per-name subscription record: refCount rises on each successful fcSubscribe and falls on
	 * each fcUnSubscribe, and items holds one acquired media caster item per successful subscribe,
	 * released oldest first.
	 */
	class FCSubscribeHolder
	{
		String name = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Binds the client to its vhost and id, records the connect time, takes the vhost's idle
	 * frequency and prepares the fixed response channels before any stream exists.
	 */
	public Client(IVHost vHost, int clientId)
	{
		this.vHost = vHost;
		this.clientId = clientId;

		requestData = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
		idleFrequency = vHost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);

		// Five iterations give indexes 0 to 4 in both lists, so the first play stream slot
		// allocated later starts at index 5.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// Channels 3 and 4 get real objects at the current encoding; 0 to 2 stay null.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another vhost and takes that vhost's idle frequency; all other state is
	 * kept.
	 */
	@Override
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		idleFrequency = vHost.getClientIdleFrequency();
	}
	
	/**
	 * The cast means the instance passed in must be an ApplicationInstance, otherwise a
	 * ClassCastException follows after the field is already set.
	 */
	@Override
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	@Override
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Brings the request worker to a stop before shutdown continues. If it is flagged running but
	 * has no thread yet, clearing the flag is enough. Otherwise it polls every 100 ms; after 101
	 * polls, about ten seconds, it logs the worker thread's stack and interrupts it once, then
	 * returns without waiting for it to end.
	 */
	private final void stopWorker()
	{
		if (worker == null)
			return;
		
		boolean wasRunning;
		Thread t;
		synchronized(worker)
		{
			wasRunning=worker.isRunning();
			t = worker.getThread();
			
			// Running with no thread means the worker is queued but has not started, so clearing
			// the flag under the monitor is enough to stop it.
			if (wasRunning && t == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith("", 939 / 161) + getClientId());
				worker.setRunning(false);
				return;
			}
		}

		int i = 0;
		// Polled outside the worker monitor so the worker itself can take that monitor while
		// finishing.
		while (worker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 942 / 237) + e.toString());
			}
			
			i++;
			
			// Rounds 1 to 100 only sleep; on round 101 the method falls through to the diagnostic
			// and interrupt step.
			if (i <= 100)
				continue;
				
			t = worker.getThread();
			if (t != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.substring(1051 / 226, "") + getClientId());
				
				// do stack trace
				StackTraceElement[] spa = t.getStackTrace();
				if (spa != null)
				{
					// One debug line per stack frame, so the log shows where the worker was stuck.
					for (int k = 0; k < spa.length; k++)
					{
						WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith("", -29 - -15) + spa[k].getClassName() + "" + spa[k].getMethodName() + Base64.endsWith("", 31 - -38) + spa[k].getLineNumber());
					}
				}
					
				try 
				{
					t.interrupt();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(19 - -56, "") + e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith("", 19 + 4) + getClientId());
			}
			
			// Returns after one interrupt attempt whether or not the worker has exited.
			return;
		}
	}

	/**
	 * Locked on the worker like the other queue methods so the size is consistent with concurrent
	 * adds and removes.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized(worker)
		{
			return requestData.size();
		}
	}
	
	/**
	 * Queues received data and makes sure a worker is scheduled. The running flag is set before
	 * the worker is submitted and both happen under the worker monitor, so two concurrent calls
	 * cannot submit it twice.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer data, int dataOffset, int dataLen, List writeListenerList)
	{
		synchronized(worker)
		{
			requestData.add(new RequestData(data, dataOffset, dataLen, writeListenerList));

			if (!worker.isRunning())
			{
				ThreadPool tp = vHost.getThreadPool();
				worker.setRunning(true);
				tp.execute(worker);
			}
		}
	}
	
	/**
	 * Removes and returns the oldest queued entry (first in, first out), or null when the queue is
	 * empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData rdout = null;
		synchronized(worker)
		{
			if (requestData.size() > 0)
			{
				rdout = requestData.remove(0);
			}
		}
		return rdout;
	}

	/**
	 * Returns the live list, so callers see slots as streams are added or removed.
	 */
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	/**
	 * Looks up the base index of a stream's response triple, -1 if the stream has no slot; the
	 * first play stream gets 5, the second 8.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		try
		{
			int index = -1;
			
			Integer IndexObj = respAFMIndexByStream.get(stream);
			if (IndexObj != null)
				index = IndexObj.intValue();
			
			return index;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(-5 - -11, "") + e.toString());
			return -1;
		}
	}
	
	/**
	 * Audio channel sits at base plus 1, e.g. index 6 for base 5; null when the stream has no
	 * slot.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		try
		{
			AMFObj obj = null;
			
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+1);
			
			return obj;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(329 / 109, "") + e.toString());
			return null;
		}
	}
	
	/**
	 * Video channel sits at base plus 2, e.g. index 7 for base 5; null when the stream has no
	 * slot.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		try
		{
			AMFObj obj = null;
			
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+2);
			
			return obj;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(3 * 53, "") + e.toString());
			return null;
		}
	}

	/**
	 * Data channel sits at the base index itself; null when the stream has no slot.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		try
		{
			AMFObj obj = null;
			
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+0);
			
			return obj;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(-27 - -36, "") + e.toString());
			return null;
		}
	}

	@Override
	public String getFlashVer()
	{
		return flashVer;
	}
	
	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@Override
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@Override
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@Override
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@Override
	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@Override
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@Override
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@Override
	@NoMBean
	public void setLastHandshakeByte(byte lastHandskeByte)
	{
		this.lastHandshakeByte = lastHandskeByte;
	}
	
	@Override
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: starting from 0 the first call returns 0 and leaves 1 stored.
	 */
	@Override
	@NoMBean
	public int incResponseIndex()
	{
		int out = responseIndex;
		
		responseIndex++;
		
		return out;
	}

	@Override
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@Override
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@Override
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@Override
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Clones the current totals, hands perf that snapshot together with the one from the previous
	 * call, then keeps the new snapshot. The returned object is the live totals counter, not the
	 * clone.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		IOPerformanceCounter ioPerfNew = totalIOPerformance.clone();
		perf.addDifference(ioPerfNew, lastIOPerformance);
		lastIOPerformance = ioPerfNew;
		return totalIOPerformance;
	}

	/**
	 * Same as addIOPerformance but with its own snapshot, so two separate consumers can each take
	 * deltas without disturbing each other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter perf)
	{
		IOPerformanceCounter ioPerfNew = totalIOPerformance.clone();
		perf.addDifference(ioPerfNew, lastIOPerformance2);
		lastIOPerformance2 = ioPerfNew;
		return totalIOPerformance;
	}
	
	@Override
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long dataSize)
	{
		return totalIOPerformance.incrementMessagesIn(dataSize);
	}

	@NoMBean
	public long incrementTotalOutBytes(long dataSize)
	{
		return totalIOPerformance.incrementMessagesOut(dataSize);
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesOut(messages, bytes);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(messages, bytes);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long messages, long bytes)
	{
		return totalIOPerformance.incrementMessagesLoss(messages, bytes);
	}

	@NoMBean
	public long incrementMediaInBytes(long dataSize)
	{
		return mediaIOPerformance.incrementMessagesIn(dataSize);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Advances the threshold by one step and returns the new value, e.g. 625500 becomes 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}
	
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Needs an application instance; with none set the call fails with a NullPointerException.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}	
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Gives a play stream its own data, audio and video response channels. A stream that already
	 * has a slot keeps it. The scan walks triple starts 5, 8, 11 and so on and reuses the first
	 * whose data entry is null; if none is free, i ends at the current list size and three nulls
	 * are appended. Example: with size 5 the loop does not run, i is 5 and the list grows to 8; a
	 * second stream finds index 5 in use, i becomes 8 and the list grows to 11.
	 */
	private final void addStreamResponseSlot(IMediaStream playStream)
	{
		if (this.respAFMIndexByStream.containsKey(playStream))
			return;
		
		//create new slot for response
		boolean found=false;
		int i;
        
		// Checking only the first entry of each triple relies on removeStreamResponseSlot clearing
		// all three together.
		for (i = 5; i <= respAMFObjs.size()-3;i+=3)
		{
			if (respAMFObjs.get(i) == null)
			{
				found=true;
				break;
			}
		}
		
		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		// Recorded before the objects are created so the map and the list always name the same
		// base index.
		respAFMIndexByStream.put(playStream, new Integer(i));
		
		respAMFObjs.set(i, new AMFObj(i, objectEncoding));
		respAMFObjs.set(i+1, new AMFObj(i+1, objectEncoding));
		respAMFObjs.set(i+2, new AMFObj(i+2, objectEncoding));
	}

	/**
	 * Clears a stream's three channels so a later addStreamResponseSlot can reuse the triple; the
	 * list never shrinks. Exceptions are logged, not rethrown.
	 */
	private final void removeStreamResponseSlot(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			
			respAFMIndexByStream.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 13 * 23) + e.toString());
		}
	}

	/**
	 * List insertion and slot allocation happen under one lock. Adding the same stream twice puts
	 * it in the list twice but it keeps a single slot.
	 */
	@Override
	@NoMBean
	public void addPlayStreams(IMediaStream playStream)
	{
		synchronized (this.playStreams)
		{
			playStreams.add(playStream);
			addStreamResponseSlot(playStream);
		}
	}

	/**
	 * Each publish stream must be a MediaStream, since the cast is unchecked.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (this.publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<IMediaStream> it = publishStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream stream = it.next();
					((MediaStream)stream).processSendDirectMessages();
				}
			}
		}
	}
	
	/**
	 * Queues into respStreams every play stream whose player reports true from play(), while
	 * holding the playStreams lock.
	 */
	@Override
	@NoMBean
	public int getPlayResponse()
	{
		int len = 0;

		synchronized (this.playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<IMediaStream> it = playStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream stream = it.next();
					IMediaStreamPlay sp = stream.getPlayer();
					// A stream without a player is skipped as having nothing to send.
					if (sp == null ? false : sp.play())
						respStreams.addStreamResponse(stream);
				}
			}
		}

		return len;
	}

	/**
	 * Removes the first list occurrence only, but releases the stream's response slot in any case.
	 */
	@Override
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				
				removeStreamResponseSlot(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 59 + 75) + e.toString());
		}
	}

	@Override
	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@Override
	@NoMBean
	public void addPublishStreams(IMediaStream publishStream)
	{
		publishStreams.add(publishStream);
	}

	@Override
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 147 / 32) + e.toString());
		}
	}

	@Override
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@Override
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@Override
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@Override
	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges: entries with other keys stay, entries with the same keys are overwritten.
	 */
	@Override
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@Override
	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@Override
	@NoMBean
	public void addPartialFunction(Integer index, RequestFunction partialFunction)
	{
		partialFunctions.put(index, partialFunction);
	}
	
	/**
	 * Shuts the RTP stream down while holding that stream's own lock, then drops the reference so
	 * a second call does nothing.
	 */
	private final void releaseRTPStream()
	{
		RTPStream rs = getRTPStream();
		if (rs != null)
		{
			synchronized(rs.getStreamLock())
			{
				rs.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	/**
	 * Runs the teardown in a fixed order: worker first, then media caster subscriptions and RTP,
	 * then streams, the shutdown log event, shared objects and the application instance, and
	 * finally the connection flag, queued responses and IO session.
	 */
	@Override
	public void shutdownClientInternal()
	{
		// Waits, up to about ten seconds, for request processing to stop before streams and
		// subscriptions are torn down.
		stopWorker();

		fcUnSubscribeAll();
		releaseRTPStream();
		removeOpenStreams();

		// add shutdown client event to module core
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(41 * 33, ""), "", 200, getClientId() + "");

		removeSharedObjectClients();
		
		// Without an application instance the client was never attached to one, so there is
		// nothing to detach.
		if (this.appInstance != null)
		{
			appInstance.shutdownClient(this);
		}
		
		connected = false;	
		
        respFunctions.clear();

		
		// Make sure the session doesn't leak write listeners
		if (ioSession != null)
			org.apache.mina.common.support.WriteListenerFilter.clearWriteListeners(ioSession);
		// Clear the IO session
		ioSession = null;
	}
	
	/**
	 * Only queues a ResponseFunction carrying zero bytes on respFunctions; it does not run
	 * shutdownClientInternal itself.
	 */
	@Override
	public void shutdownClient()
	{
		byte buf[] = new byte[0];
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(buf);
		this.getRespFunctions().add(resp);
	}

	/**
	 * Stamps the current time under touchLock; getTouch reads it under the same lock.
	 */
	@Override
	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@Override
	@NoMBean
	public long getTouch()
	{
        long out=0;
		synchronized (touchLock)
		{
			out = touchTime;
		}
		return out;
	}

	@Override
	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	@Override
	public boolean isConnected()
	{
		return this.connected;
	}	
	
	@Override
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendingData = false;
		}
	}

	/**
	 * Atomic test-and-set: the first caller gets true, every later caller gets false until
	 * doneSendData clears the flag.
	 */
	@Override
	public boolean canSendData()
	{
		synchronized(sendLock)
		{
			if (sendingData == false)
			{
				sendingData = true;
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@Override
	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@Override
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int leftOverOffset, int leftOverSize)
	{
		setLeftOverData(leftOverData, leftOverOffset, leftOverSize, 0);
	}

	/**
	 * Copies leftOverSize bytes starting at leftOverOffset into a new array so the caller may
	 * reuse its buffer; the three-argument form passes 0 for the missing count.
	 */
	@Override
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int leftOverOffset, int leftOverSize, int leftOverMissing)
	{
		this.leftOverData = new byte[leftOverSize];
		this.leftOverMissing = leftOverMissing;
		System.arraycopy(leftOverData, leftOverOffset, this.leftOverData, 0, leftOverSize);
		return;
	}

	/**
	 * Clears both the bytes and the missing count so isLeftOverData reports false.
	 */
	@Override
	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		this.leftOverMissing = 0;
	}

	@Override
	@NoMBean
	public boolean isLeftOverData()
	{
		return this.leftOverData != null;
	}

	@Override
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}
	
	@Override
	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	@Override
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@Override
	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}
	
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	@Override
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}
	
	@Override
	@NoMBean
	public void acceptConnection(String info)
	{
		acceptConnection(new AMFDataItem(info));
	}

	/**
	 * Accepts and stores info even when it is null, replacing any earlier value.
	 */
	@Override
	@NoMBean
	public void acceptConnection(AMFData info)
	{
		acceptConnection = true;
		acceptConnectionObj = info;
	}
	
	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}
	
	@Override
	@NoMBean
	public void rejectConnection(String description)
	{
		rejectConnection(null, new AMFDataItem(description));
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData info)
	{
		rejectConnection(null, info);
	}

	@Override
	@NoMBean
	public void rejectConnection(String description, String info)
	{
		rejectConnection(description, new AMFDataItem(info));
	}

	/**
	 * Rejects; a null info or description leaves any previously stored value in place.
	 */
	@Override
	@NoMBean
	public void rejectConnection(String description, AMFData info)
	{
		this.acceptConnection = false;
		if (info != null)
			acceptConnectionObj = info;
		
		if (description != null)
			acceptConnectionDescription = description;
	}

	@Override
	@NoMBean
	public void redirectConnection(String newUri)
	{
		redirectConnection(newUri, null, (AMFData)null);
	}
	
	@Override
	@NoMBean
	public void redirectConnection(String newUri, String description)
	{
		redirectConnection(newUri, description, (AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String newUri, String description, String info)
	{
		redirectConnection(newUri, description, new AMFDataItem(info));
	}

	/**
	 * Rejects like rejectConnection and also records the new URI and the number 302 under two
	 * fixed keys in the extra object, which is created once and reused by later calls.
	 */
	@Override
	@NoMBean
	public void redirectConnection(String newUri, String description, AMFData info)
	{
		this.acceptConnection = false;
		if (info != null)
			acceptConnectionObj = info;
		
		if (description != null)
			acceptConnectionDescription = description;
		
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		
		acceptConnectionExObj.put(FileChunk.substring(9 * 15, ""), new AMFDataItem(newUri));
		acceptConnectionExObj.put(FileChunk.substring(-47 - -22, ""), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}
	
	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}

	@Override
	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@Override
	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	/**
	 * Converts plain Java arguments into AMF values through AMFUtils before queuing the call.
	 */
	@Override
	@NoMBean
	public void call(String methodName, IModuleCallResult callResult, Object... args)
	{
		AMFData[] params = AMFUtils.convertParams(args);
		callInternal(methodName, callResult, params);
	}
	
	@Override
	public void call(String methodName)
	{
		AMFData[] params = null;
		callInternal(methodName, null, params);
	}
	
	/**
	 * Queues an outbound function call on respFunctions. With no callback the call id stays 0.0;
	 * otherwise callResults hands out an id to match the reply later. Source and timecode are 0,
	 * and each param is appended as a body item in order.
	 */
	@Override
	@NoMBean
	public void callInternal(String methodName, IModuleCallResult callResult, AMFData[] params)
	{
		double callId = 0.0;
		if (callResult != null)
			callId = callResults.add(callResult);
		
		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(methodName, callId);
		resp.setRetAMFNumber(4);
		resp.setSrc(0);
		resp.setTimecode(0);
		if (params != null)
		{
			for(int i = 0; i < params.length; i++)
			{
				resp.addBody(params[i]);
			}
		}
		
		this.getRespFunctions().add(resp);
	}

	@Override
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	/**
	 * Streams registered here are the ones removeOpenStreams closes at shutdown.
	 */
	@Override
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	
	@Override
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes one stream and emits its stop events exactly once. Nothing happens for a null stream,
	 * a stream with no stream map or a stream that is not open. Everything after the open check
	 * runs under the stream's own monitor, so two threads cannot close it together.
	 */
	@Override
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;
			
		synchronized(stream)
		{
			// Make sure stream is open to avoid weird problems
			if(!stream.isOpen())
				return;
			
			// Stop playing streams
			stream.close();
			
			// Publishing side: queue any pending record-stop and publish-stop status messages,
			// then end publishing.
			if (!stream.isPlay())
			{
				// Unpublish streams
				Object obj=null;
				// The client id is sent as a number inside both status messages.
				double tmpTime = getClientId();
				ResponseFunctions respFuncs = getRespFunctions();
				
				if (stream.isSendRecordStopLogEvent())
				{
					ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resp.createDefaultMessage(Base64.endsWith("", 35 * 31), 0);
					resp.setSrc(stream.getSrc());
					AMFDataObj respObj = new AMFDataObj();
					respObj.put(FileChunk.substring(17 - -7, ""), new AMFDataItem(FileChunk.substring(60 - -46, "")));
					respObj.put(FileChunk.substring(33 * 39, ""), new AMFDataItem(Base64.endsWith("", 687 / 150)));
					respObj.put(Base64.endsWith("", 1516 / 246), new AMFDataItem(FileChunk.substring(94 - 37, "") + stream.getName() + ""));
					respObj.put(Base64.endsWith("", 55 * 5), new AMFDataItem(tmpTime));
					resp.addBody(respObj);
					respFuncs.add(resp);
					// Clearing the flag keeps a later close from queuing the message again.
					stream.setSendRecordStopLogEvent(false);
				}
				
				if (stream.isSendPublishStopLogEvent())
				{
					ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resp.createDefaultMessage(FileChunk.substring(4 + 109, ""), 0);
					resp.setSrc(stream.getSrc());
					AMFDataObj respObj = new AMFDataObj();
					respObj.put(FileChunk.substring(1292 / 202, ""), new AMFDataItem(Base64.endsWith("", 61 * 33)));
					respObj.put(Base64.endsWith("", -41 - 62), new AMFDataItem(Base64.endsWith("", 14 + 43)));
					respObj.put(FileChunk.substring(46 + 15, ""), new AMFDataItem(stream.getName() + FileChunk.substring(-64 - 40, "")));
					respObj.put(Base64.endsWith("", 434 / 90), new AMFDataItem(tmpTime));
					resp.addBody(respObj);
					respFuncs.add(resp);
					// Play-side listeners are told of the unpublish only when the publish-stop
					// message is sent.
					streams.notifyPlayUnpublish(stream);
					stream.setSendPublishStopLogEvent(false);
				}
				
				// Both calls run, in this order, for every non-play stream, even when neither
				// status flag was set.
				stream.publish();
				stream.stopPublishing();
			}
			else
			{
				// Play side: the stream is dropped from the application instance's play list when
				// one is attached.
				IApplicationInstance appInstanceObj = getAppInstance();
				if (appInstanceObj != null)
				{
					appInstanceObj.removePlayStreamByName(stream);
				}
			}
			
			// Second pass on the same play test: play streams emit their stop log and
			// notifications once, guarded by their flag, while publish streams free their name and
			// always log the unpublish.
			if (stream.isPlay())
			{
				if (stream.isSendPlayStopLogEvent())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(21 * 7, ""), "", 200, stream.getName());
					stream.setSendPlayStopLogEvent(false);
					stream.notifyActionStop();
					stream.sendPlayStop(0L, stream.getName());
				}
			}
			else
			{
				// Clear names in stream list
				streams.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", -63 - 2), "", 200, stream.getName());
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(17 * 13, ""), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
			}
		}
	}
	
	/**
	 * Takes a copy of registeredStreams under its lock, then closes and removes each stream
	 * outside the lock, so the lock is not held during that work and changes to the list do not
	 * disturb the iteration.
	 */
	@Override
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> tmp = new ArrayList<IMediaStream>();
		synchronized(registeredStreams)
		{
			tmp.addAll(registeredStreams);
		}
		
		Iterator<IMediaStream> iter = tmp.iterator();
		while(iter.hasNext())
		{
			IMediaStream stream = iter.next();
			if (stream == null)
				continue;
			
			closeOpenStream(stream);
			// Removal by source id from the application's stream set happens only when an
			// application instance is attached.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}
	
	/**
	 * Adds only if absent, so a shared object appears at most once.
	 */
	@Override
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so) == false)
				sharedObjects.add(so);
		}
	}
	
	@Override
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}

	/**
	 * Copies the list under its lock and calls removeClient outside it, using the same snapshot
	 * pattern as removeOpenStreams.
	 */
	private final void removeSharedObjectClients()
	{
		List<ISharedObject> tmp = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			tmp.addAll(sharedObjects);
		}

		Iterator<ISharedObject> iter = tmp.iterator();
		while(iter.hasNext())
		{
			ISharedObject so = iter.next();
			so.removeClient(this);
		}
	}
	
	/**
	 * Holds the list lock for the whole pass; every entry must be a SharedObject or the cast
	 * throws.
	 */
	@Override
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for (SharedObject so : (List<SharedObject>)(List)sharedObjects)
			{
			    so.getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp()
	{
		return ip;
	}

	@Override
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	/**
	 * Publishes elapsed time in seconds, e.g. 2500 ms becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		double time = elapsedTime.getTime()/1000.0;
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 82 - 66), new Double(time));
	}
	
	/**
	 * Removes twelve per-client values from the global logging context.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(43 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(40 + 64, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(30 - -20, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 120 - 62));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(29 - 24, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 893 / 140));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 23 * 19));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(6 + 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(1017 / 234, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -31 - -42));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(702 / 176, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 7 * 63));
	}
	
	/**
	 * Copies this client's details into the global logging context: application names only when
	 * attached, then vhost, IP, a connection-kind label, URI with query, referrer, version string,
	 * client id, server address and port, and byte totals.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 35 - 26), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 40 + 27), appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(25 - 3, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 108 + 33), getIp());
		
		// Protocol 3 uses one set of three labels, every other protocol another; within each set
		// ssl wins over encrypted, and neither gives the third label.
		if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1055 / 179), ssl ? Base64.endsWith("", 57 * 61) : encrypted ? FileChunk.substring(17 * 11, "") : Base64.endsWith("", -7 + 33));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -3 - 5), ssl ? FileChunk.substring(66 + 32, "") : encrypted ? Base64.endsWith("", -31 - 50) : FileChunk.substring(810 / 210, ""));
		
		// The logged URI has the query string appended only when it is non-empty.
		String uri = getUri();
		String queryStr = getQueryStr();
		if(queryStr.length() > 0)
			uri += "" + queryStr;
		
		String referrer = getReferrer();
		if(referrer == null)
			referrer = "";
		
		referrer.replace("", FileChunk.substring(1 - -8, ""));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 24 + 71), uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 23 * 41), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 47 * 63), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 31 - 45), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 88 - 77), getFlashVer());

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 13 * 45), new Integer(getClientId()));
		// Address and port are logged as null when no server host port is set.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 452 / 70), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1085 / 237), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1420 / 208), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(948 / 188, ""), new Long(totalIOPerformance.getMessagesInBytes()));		
	}
	
	/**
	 * Attaches this client to the current thread only when that thread is a VHostWorkerThread.
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vt = (VHostWorkerThread)Thread.currentThread();
			vt.setClient(this);
		}
	}
	
	/**
	 * Queues a zero-length ping message and registers pingResult under a fresh id. The id is the
	 * milliseconds since connect truncated to 32 bits. Example: 5000 ms gives id 5000; if 5000 is
	 * still pending, rightNow rises to 5001 and so on until an unused id is found, and that bumped
	 * time is what pingResults stores.
	 */
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		long rightNow = System.currentTimeMillis() - connectTime;
		
		// Generate new pingID.  Make sure it isn't in-use
		int pingId = (int)(rightNow%0x100000000L & 0xffffffffL);
		while(pingResults.exists(pingId))
		{
			rightNow++;
			pingId = (int)(rightNow%0x100000000L & 0xffffffffL);
		}
		
		// Send ping request
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(new byte[0]);
		this.getRespFunctions().add(resp);
		
		pingResults.add(rightNow, pingId, pingResult);
		
		return pingId;
	}
	
	@NoMBean
	public void handlePingResult(int pingId, boolean result)
	{
		pingResults.handleResult(this, pingId, result);
	}
	
	/**
	 * Timeouts are checked only when there is no session or the session has no scheduled write
	 * bytes; the check uses milliseconds since connect.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long waiting = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
		if (waiting==0)
		{
			long rightNow = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, rightNow);
		}	
	}	

	@Override
	public long getLastValidateTime()
	{
		return this.lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	@Override
	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}

	@Override
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	@Override
	public boolean isShutdownClient()
	{
		return this.shutdownClient;
	}
	
	/**
	 * Setting true also runs doIdle at once.
	 */
	@Override
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	@Override
	public long getConnectTime()
	{
		return connectTime;
	}

	@Override
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	@Override
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}
	
	@Override
	@NoMBean
	public void setCallResultsStartIndex(int callResultStartIndex)
	{
		callResults.setResultIndex(callResultStartIndex);
	}

	@Override
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}
	
	@Override
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	/**
	 * Uses a fixed default extension and does not create directories.
	 */
	@Override
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, FileChunk.substring(10 + 1, ""), false);
	}

	@Override
	public File getStreamFile(String streamName, String fileExtension)
	{
		return getStreamFile(streamName, fileExtension, false);
	}

	/**
	 * Maps a stream name under the application's storage path. The name is split into parts; with
	 * createPath and more than one part, each parent directory is created in turn, e.g. three
	 * parts give two directories and the last part becomes the file name. Creation stops at the
	 * first directory that resolves outside the base, and mkdir failures are ignored. The final
	 * file must resolve inside the base or an IllegalArgumentException is thrown.
	 */
	@Override
	public File getStreamFile(String streamName, String fileExtension, boolean createPath)
	{
		String dirPart = streamName.replace("", "");
		String[] dirs = dirPart.split(FileChunk.substring(1320 / 194, ""));
		String basePath = getAppInstance().getStreamStoragePath() + File.separatorChar;
		if (createPath && dirs.length>1)
		{
			String path = getAppInstance().getStreamStoragePath();
			for (int i=0; i< dirs.length-1; i++)
			{
				path += File.separatorChar + dirs[i];
				File fp = new File(path);
				if (!isWithinPath(basePath, fp))
					break;
				if (!fp.exists())
				{
					try
					{
						fp.mkdir();
					}
					catch (Exception e)
					{
						// an error will be thrown when you try to open the stream file
					}
				}	
			}
		}
		String fileName = getAppInstance().getStreamStoragePath() + File.separatorChar + dirPart + "" + fileExtension;
		File file = new File(fileName);
		if (!isWithinPath(basePath, file))
			throw new IllegalArgumentException("Invalid stream name: " + streamName);
		return file;
	}

	/**
	 * Compares canonical paths, which resolve dot segments and symbolic links. The base itself
	 * counts as inside; otherwise a separator is appended to the base before the prefix test, so
	 * with base /data/streams a target /data/streams2/x is rejected. A path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean isWithinPath(String basePath, File file)
	{
		try
		{
			String base = new File(basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			if (target.equals(base))
				return true;
			if (!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Raw index access: freed slots return null and an index past the end throws.
	 */
	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		return respAMFObjs.get(index);
	}
	
	@Override
	public String getQueryStr()
	{
		return queryStr;
	}
	@Override
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	@Override
	public String getReferrer()
	{
		return referrer;
	}
	@Override
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	@Override
	public String getPageUrl()
	{
		return pageUrl;
	}
	@Override
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
	@Override
	public String getUri()
	{
		return uri;
	}
	@Override
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	@Override
	public int getProtocol()
	{
		return protocol;
	}
	@Override
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	@Override
	@NoMBean
	public HostPort getServerHostPort()
	{
		return this.serverHostPort;
	}

	@Override
	@NoMBean
	public void setServerHostPort(HostPort hostPort)
	{
		this.serverHostPort = hostPort;
	}
	
	/**
	 * True when either ssl or encrypted is set.
	 */
	@Override
	public boolean isSecure()
	{
		return ssl || encrypted;
	}
	
	@Override
	public boolean isSSL()
	{
		return this.ssl;
	}
	
	@Override
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	@Override
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}
	
	@Override
	public void setImmediateIdle(boolean isIdle)
	{
		synchronized(immediateIdleLock)
		{
			immediateIdle = isIdle;
		}
	}
	
	/**
	 * Reads and resets the flag in one locked step, so a pending idle request is reported to
	 * exactly one caller.
	 */
	@Override
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean isIdle = false;
		
		synchronized(immediateIdleLock)
		{
			isIdle = immediateIdle;
			immediateIdle = false;
		}
		
		return isIdle;
	}
	
	@Override
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@Override
	@NoMBean
	public void setIoSession(IoSession session)
	{
		ioSession = session;
	}

	/**
	 * Runs one idle cycle on the IO session. The session is read once into a local, so a
	 * concurrent shutdown that nulls the field cannot break the method midway. When the session's
	 * handler count is above zero, a null message is queued instead of firing the idle event on
	 * the filter chain; the idle count is increased in both cases, and activity is stamped before
	 * and after.
	 */
	@Override
	@NoMBean
	public void doIdle()
	{
		IoSession objIoSession = ioSession;
		if (objIoSession != null)
		{
			{
				touch();
				
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)objIoSession.getAttribute(Base64.endsWith("", 21 + 27));
				
				boolean fireEvent = true;
				
				if (sessionInfo != null)
				{
					// The handler count is tested and the null message queued while holding the
					// session monitor, so the choice is made against a stable count.
					synchronized(objIoSession)
					{
						if (sessionInfo.getInHandler() > 0)
						{
							fireEvent=false;

							sessionInfo.addMessageQueue(null);
						}
					}
				}

				if (fireEvent)
				{
					objIoSession.getFilterChain().fireSessionIdle(objIoSession, IdleStatus.BOTH_IDLE);
				}
				
				((BaseIoSession)objIoSession).increaseIdleCount(IdleStatus.BOTH_IDLE);

				touch();
			}
		}
	}
	
	@Override
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	@Override
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

    @Override
	public String getSharedObjectReadAccess()
    {
    	return sharedObjectReadAccess;
    }

    @Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
    {
    	this.sharedObjectReadAccess = sharedObjectReadAccess;
    }

    @Override
	public String getSharedObjectWriteAccess()
    {
    	return sharedObjectWriteAccess;
    }

    @Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
    {
    	this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }

    @Override
	public String getStreamVideoSampleAccess()
    {
    	return streamVideoSampleAccess;
    }

    @Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
    	this.streamVideoSampleAccess = streamVideoSampleAccess;
    }

    @Override
	public String getStreamAudioSampleAccess()
    {
    	return streamAudioSampleAccess;
    }

    @Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
    {
    	this.streamAudioSampleAccess = streamAudioSampleAccess;
    }

    @Override
	public String getStreamReadAccess()
    {
    	return streamReadAccess;
    }

    @Override
	public void setStreamReadAccess(String streamReadAccess)
    {
    	this.streamReadAccess = streamReadAccess;
    }
    
    @Override
	public String getStreamWriteAccess()
    {
    	return streamWriteAccess;
    }

    @Override
	public void setStreamWriteAccess(String streamWriteAccess)
    {
    	this.streamWriteAccess = streamWriteAccess;
    }
    
	@Override
	@NoMBean
    public ClientWriteListener getWriteListener()
    {
    	return writeListener;
    }

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj dataObj)
	{
		acceptConnectionAttributes.put(key, dataObj);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String info)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(info));
	}
	
	/**
	 * @return collection of accept connection attributes assigned to this client
	 */
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	@Override
	public long getTimebase()
	{
		return timebase;
	}

	@Override
	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}
	
	@Override
	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}
	
	@Override
	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}
	
	/**
	 * Any nonzero count, including a negative one, is reported as waiting.
	 */
	@Override
	public boolean isWaitingForIO()
	{
		return waitingForIOCount != 0;
	}
	
	/**
	 * A repeater URL set on this client wins; otherwise the application instance's value is used,
	 * or null without one.
	 */
	@Override
	public String getRepeaterOriginUrl()
	{
		String out = repeaterOriginUrl;
		if (out == null && appInstance != null)
			out = appInstance.getRepeaterOriginUrl();
		return out;
	}
	
	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Resolution order is application instance, then vhost, then 12000; the following limit
	 * getters use the same order with their own constants.
	 */
	@Override
	public int getPingTimeout()
	{
		if (appInstance != null)
		{
			return appInstance.getPingTimeout();
		}	
		else if (vHost != null)
		{
			return vHost.getPingTimeout();
		}	
		
		return 12000;
	}

	@Override
	public int getValidationFrequency()
	{
		if (appInstance != null)
		{
			return appInstance.getValidationFrequency();
		}	
		else if (vHost != null)
		{
			return vHost.getValidationFrequency();
		}	
		
		return VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumPendingWriteBytes();
		}	
		else if (vHost != null)
		{
			return vHost.getMaximumPendingWriteBytes();
		}	
		
		return MAXIMUMPENDINGWRITEBYTES;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumPendingReadBytes();
		}	
		else if (vHost != null)
		{
			return vHost.getMaximumPendingReadBytes();
		}	
		
		return MAXIMUMPENDINGREADBYTES;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumSetBufferTime();
		}	
		else if (vHost != null)
		{
			return vHost.getMaximumSetBufferTime();
		}	
		
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Computed once from the referrer and cached, so a later setReferrer does not change the
	 * answer.
	 */
	@Override
	public boolean isLiveRepeater()
	{
		if (liveRepeaterFlag == 0)
			liveRepeaterFlag = referrer.equals(FileChunk.substring(47 * 63, "")) ? 1 : -1;
		return liveRepeaterFlag > 0;
	}
	
	/**
	 * Caches testFlashVersion's result; a result of 0 is stored as 1 so that 0 keeps meaning not
	 * computed, and only -1 gives false. With the empty minVersion shown, the result is true
	 * whenever flashVer has a second space-separated word and false otherwise.
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (h264Version == 0)
		{
            int minVersion[] = { };
            
            h264Version = testFlashVersion(minVersion);
            if (h264Version == 0)
            	h264Version = 1;
		}
		
        return h264Version>0;
	}

	@Override
	public boolean isFlashVersion90115()
	{
		if (version90115 == 0)
		{
            int minVersion[] = { };
            
            version90115 = testFlashVersion(minVersion);
            if (version90115 == 0)
            	version90115 = 1;
		}
		
        return version90115>0;
	}

	@Override
	public boolean isFlashVersion10()
	{
		if (version10 == 0)
		{
            int minVersion[] = { };
            
            version10 = testFlashVersion(minVersion);
            if (version10 == 0)
            	version10 = 1;
		}
		
        return version10>0;
	}
	
	/**
	 * Cached once a version string exists; while flashVer is null nothing is cached, so the test
	 * is retried on the next call.
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if (liveEncoderFlag == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
				liveEncoderFlag = flashVer.startsWith(FileChunk.substring(522 / 84, "")) || flashVer.startsWith(Base64.endsWith("", -3 - 21)) ? 1 : -1;
		}
		
		return liveEncoderFlag > 0;
	}

	/**
	 * Returns -1 when flashVer is null, blank or has no second space-separated word. Otherwise the
	 * second word is split into parts and compared with minVersion in order up to the shorter
	 * length: the first lower part returns -1, the first higher part returns 1, equal or
	 * unparsable parts move on, and 0 means all compared parts matched. Example: parts 10,1,5
	 * against 10,2,0 returns -1 at the second part.
	 */
	public int testFlashVersion(int minVersion[])
	{
        int pluginVersion=-1;
        
    	String flashVer = getFlashVer();
        if (flashVer == null)
        	return pluginVersion;
        
        flashVer = flashVer.trim();
        if (flashVer.length()==0)
        	return pluginVersion;
        
        // parse version string
        String parts[] = flashVer.split(" ");
        if (parts.length<2)
        	return pluginVersion;
        
        String versStr = parts[1].trim();
        if (versStr.length()==0)
        	return pluginVersion;
        
        parts = versStr.split(FileChunk.substring(124 - 76, ""));

        int res=0;
        for (int i=0; i< Math.min(minVersion.length,parts.length); i++)
        {
        	try
        	{
        		int ver = Integer.parseInt(parts[i]);
        		if (ver < minVersion[i])
        		{
        			return -1;
        		}
        		else if (ver > minVersion[i])
        		{
        			return 1;
        		}
        		
        		continue;
        	}
        	catch(Exception e)
        	{
        		continue;
        	}
        }

        return res;
    }	

	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}
	/**
	 * Pushes the new encoding to the control channel and to every existing response channel; slots
	 * allocated later pick it up through the field.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj amfobj : respAMFObjs)
		{
			if (amfobj == null)
				continue;
			
			amfobj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	/**
	 * Replaces the reference atomically; releaseRTPStream passes null after shutting the old
	 * stream down.
	 */
	public void setRTPStream(RTPStream stream)
	{
		this.rtpStream.set(stream);
	}

	@Override
	public IRTMPEncrypt getRTMPEncryptHandlerIn() 
	{
		return rtmpEncryptHandlerIn;
	}

	@Override
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) 
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	@Override
	public IRTMPEncrypt getRTMPEncryptHandlerOut() 
	{
		return rtmpEncryptHandlerOut;
	}

	@Override
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) 
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	@Override
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	@Override
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	@Override
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@Override
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@Override
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	@Override
	public String getAcceptConnectionDescription()
	{
		return this.acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}
	
	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	/**
	 * Subscribes with no media caster type, so the type is taken from stream and application
	 * properties.
	 */
	@Override
	public void fcSubscribe(String name)
	{
		fcSubscribe(name, null);
	}
	
	/**
	 * Resolves the stream type from the client, or a default when unset, and looks it up on the
	 * application instance's vhost. When no caster type is given, the stream definition's property
	 * is read first and the application's stream property second; each lookup takes the previous
	 * value as its default, so the application value wins only when present. Needs an application
	 * instance.
	 */
	@Override
	public void fcSubscribe(String name, String mediaCasterType)
	{
		String actualStreamType = Base64.endsWith("", 8 - -23);
		
		String clientStreamType = getStreamType();
		if (clientStreamType != null)
			actualStreamType = clientStreamType;
		
		StreamItem streamItem = null;
		IVHost vhost = appInstance.getVHost();
		boolean useMediaCaster = false;
		streamItem = vhost.getStreamTypes().getStreamDef(actualStreamType);
		if (streamItem != null)
		{
        	if (mediaCasterType == null)
        	{
	        	mediaCasterType = streamItem.getProperties().getPropertyStr(FileChunk.substring(7 * 5, ""), mediaCasterType);
	        	mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.substring(1081 / 222, ""), mediaCasterType);
        	}
        	
			useMediaCaster = streamItem.getProperties().getPropertyBoolean(FileChunk.substring(53 * 7, ""), useMediaCaster);
		} 
		
		fcSubscribe(name, mediaCasterType, useMediaCaster);
	}

	/**
	 * Acquires the named media caster item under the caster map's write lock, which is released
	 * before fcLock is taken, so the two locks are never held together here. Acquire happens only
	 * when a caster type is given and the vhost defines it; exceptions are logged. Each success
	 * raises refCount and appends the item, e.g. two subscribes to one name give refCount 2 and
	 * two items.
	 */
	@Override
	public void fcSubscribe(String name, String mediaCasterType, boolean useMediaCaster)
	{
		if(useMediaCaster)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, name);
		
		MediaCasterStreamItem sourceStreamItem = null;
		if (mediaCasterType != null)
		{
	        MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
	        WMSReadWriteLock rwLock = mediaCasterMap.getLock();
	        //Create the write lock so starting a stream is synchronized
	        rwLock.writeLock().lock();
	        try
	        {
				MediaCasterItem sourceMediaCaster = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				if (sourceMediaCaster != null)
				{
					sourceStreamItem = mediaCasterMap.acquire(name, sourceMediaCaster);
				}
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 104 + 55) + e.toString());
	        }
	        finally
	        {
	            rwLock.writeLock().unlock();
	        }
        }
        
        if (sourceStreamItem != null)
        {
        	synchronized(fcLock)
        	{
        		if (this.fcSubscribeHolders == null)
        			this.fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
        		
        		FCSubscribeHolder holder = fcSubscribeHolders.get(name);
        		if (holder == null)
        		{
        			holder = new FCSubscribeHolder();
        			holder.name = name;
        			holder.mediaCasterName = mediaCasterType;
        			fcSubscribeHolders.put(holder.name, holder);
        		}
        		
        		holder.refCount++;
        		holder.items.add(sourceStreamItem);
        	}
        }
	}
	
	/**
	 * Moves every held item out and clears the map under fcLock, then releases all of them under
	 * the caster map's write lock once fcLock is free. A failure stops the remaining releases for
	 * this call and is logged.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> tmp = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcLock)
		{
			if (fcSubscribeHolders != null)
			{
    			Iterator<FCSubscribeHolder> iter = fcSubscribeHolders.values().iterator();
    			while(iter.hasNext())
    			{
    				FCSubscribeHolder holder = iter.next();
    				tmp.addAll(holder.items);
    				holder.items.clear();
    			}
    			fcSubscribeHolders.clear();
			}
		}
		
		if (tmp.size()>0)
		{
	        MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
	        WMSReadWriteLock rwLock = mediaCasterMap.getLock();
	        //Create the write lock so starting a stream is synchronized
	        rwLock.writeLock().lock();
	        try
	        {
	        	Iterator<MediaCasterStreamItem> iter = tmp.iterator();
	        	while(iter.hasNext())
	        	{
	        		MediaCasterStreamItem item = iter.next();
	
	        		item.release();
	        	}
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 7 * 49) + e.toString());
	            e.printStackTrace();
	        }
	        finally
	        {
	            rwLock.writeLock().unlock();
	        }
		}
	}

	/**
	 * Resolves the media caster setting the same way fcSubscribe does, so the same name mapping
	 * applies to both.
	 */
	public void fcUnSubscribe(String name)
	{
		String actualStreamType = Base64.endsWith("", 41 + 41);
		
		String clientStreamType = getStreamType();
		if (clientStreamType != null)
			actualStreamType = clientStreamType;
		
		StreamItem streamItem = null;
		IVHost vhost = appInstance.getVHost();
		boolean useMediaCaster = false;
		streamItem = vhost.getStreamTypes().getStreamDef(actualStreamType);
		if (streamItem != null)
		{
			useMediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.endsWith("", 37 * 51), useMediaCaster);
		} 
		
		fcUnSubscribe(name, useMediaCaster);
	}
	
	/**
	 * Lowers refCount and releases the oldest item for the name under the caster map's write lock.
	 * The holder stays in the map even when its count reaches zero; an unknown name does nothing.
	 */
	public void fcUnSubscribe(String name, boolean useMediaCaster)
	{
		if(useMediaCaster)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, name);
		
		MediaCasterStreamItem remove = null;
		
		synchronized(fcLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(name);
				if (holder != null)
				{
					holder.refCount--;
					
					if (holder.items.size()>0)
						remove = holder.items.remove(0);
				}
			}
		}
		
		if (remove != null)
		{
	        MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
	        WMSReadWriteLock rwLock = mediaCasterMap.getLock();
	        //Create the write lock so starting a stream is synchronized
	        rwLock.writeLock().lock();
	        try
	        {
    			remove.release();
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 17 * 45) + e.toString());
	        }
	        finally
	        {
	            rwLock.writeLock().unlock();
	        }
		}
		
		
	}

	@Override
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}
	

	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	/**
	 * Pre-increment: starting from 0 the first call returns 1.
	 */
	@Override
	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}
	
	@Override
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}
	
	@Override
	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	@Override
	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Created on the first call; later calls return the same map.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}

	@Override
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	@Override
	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
}
