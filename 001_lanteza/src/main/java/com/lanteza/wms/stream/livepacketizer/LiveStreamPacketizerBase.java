/*
 * Queues packet, start and reset events from caller threads and drains them on the virtual host's
 * handler thread pool, passing each to the abstract internal handlers in arrival order. runnerLock
 * guards the queue and the isRunning flag, so a new drain task is submitted only when none is
 * marked running. A drain handles a bounded batch and then resubmits itself. The object also
 * registers as an idle client: onIdle throttles timeout checks, and checkTimeout removes this
 * packetizer from the app's streams when touch stops arriving. init must run first, because
 * scheduling and timeout handling both go through appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
    protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
    protected IApplicationInstance appInstance = null;
    protected int streamTimeout = 12000;
	/**
	 * The doubling uses the default streamTimeout at construction, giving 24000. If init later
	 * loads a different streamTimeout, this value does not follow it unless its own property is
	 * set.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = 20;
	/**
	 * -1 means touch has never been called, which makes checkTimeout use the startup window
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the two timeout values, which the
	 * idle thread and stream threads share.
	 */
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;	
	protected boolean isRepeaterEdge = false;	
	/**
	 * FIFO queue of pending events, read and written only while holding runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a drain task is submitted until that task finds the queue empty or
	 * gives up its turn.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	/**
	 * Stays -1 until setLiveStreamPacketizerId is called.
	 */
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;

    public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);
    
	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);


	/**
	 * One queued unit of work. The packet is left null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	};
    
	/**
	 * Properties from the definition item are copied first and the app instance's packetizer
	 * properties second, so for a key present in both the app-level value wins. Each timeout
	 * setting keeps its current value when its property is absent. Registering for idle callbacks
	 * at the end is what starts timeout checking.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{	
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();

		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		streamTimeout = properties.getPropertyInt(Base64.endsWith("", 21 * 15), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.endsWith("", 57 * 55), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.endsWith("", 430 / 103), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.substring(1100 / 208, ""), maxEventsPerRun);
		
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Each pass handles the event taken on the previous pass, then takes the next one under
	 * runnerLock. Because eventCount is tested after it is incremented, one run handles
	 * maxEventsPerRun + 1 events before yielding: with the default 20, the check 21 > 20 ends the
	 * run after the 21st event. An event type outside the three constants is skipped but still
	 * counted.
	 */
	public void run()
	{
		int eventCount = 0;
		
		boolean runAgain = false;
		
		PacketizerEventHolder packetizerEvent = null;
		
		while(true)
		{
			if (packetizerEvent!=null)
			{
				switch(packetizerEvent.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(packetizerEvent.stream, packetizerEvent.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(packetizerEvent.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(packetizerEvent.stream);
						break;
				}
				eventCount++;
			}
			
			synchronized(runnerLock)
			{
				// Clearing isRunning and resubmitting in a separate locked block lets a producer
				// that slips in between submit the task instead. The later !isRunning check then
				// keeps it from being submitted twice.
				if (eventCount > maxEventsPerRun)
				{
					isRunning = false;
					runAgain = true;
				}
				else if (events.size() > 0)
				{
					packetizerEvent = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}

			if (runAgain)
			{
				synchronized(runnerLock)
				{
					if (!isRunning)
					{
						isRunning = true;
						appInstance.getVHost().getHandlerThreadPool().execute(this);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Submits a drain task only if none is marked running. Otherwise the event simply waits in the
	 * queue for the current drain to reach it.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder packetizerEvent)
	{
		synchronized(runnerLock)
		{
			events.add(packetizerEvent);
			
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, amfPacket));
	}

	protected IMediaStream startStream = null;
	public IMediaStream getStartStream()
	{
		return startStream;
	}
	
	/**
	 * startStream is set on the caller's thread right away, so getStartStream can return the new
	 * stream before internalStartStream has run on the pool.
	 */
	public void startStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public String getContextStr()
	{
		String ctx = streamName == null ? "" : streamName;
		if (appInstance != null)
		{
			ctx = appInstance.getApplication().getName() + ""
					+ appInstance.getName() + "" + streamName;
		}
		return ctx;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The first call always checks. After that, checks are at least checkTimeoutInterval apart:
	 * with 250 and a last check at 1000, a call at 1200 does nothing and a call at 1250 checks.
	 */
	public void onIdle(long nowTime)
	{
		if (lastCheckTime==-1 || nowTime - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = nowTime;
			checkTimeout(nowTime);
		}
	}

	/**
	 * Only the active flag and the idle registration change here. Events already queued are still
	 * drained by the thread pool.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}

		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	/**
	 * Callers must keep calling this with the same clock used by onIdle, or checkTimeout will
	 * eventually remove the packetizer.
	 */
	public void touch(long nowTime)
	{
		synchronized(timeoutLock)
		{
			// Update the time
			lastStreamUpdate = nowTime;
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out here. Before the first touch, the startup window
	 * begins at the first check, not at startStream. For example, with a first check at 1000 and
	 * the default 24000, a check at 25001 with still no touch triggers removal.
	 */
	protected void checkTimeout(long nowTime)
	{
		boolean doShutdown = false;
		
		if (isRepeater) return;
		if (isRepeaterEdge) return;
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// Because we have not received any packets we can't decide if
				// the stream has timed out.  We do need to allow some time for 
				// the client to start so lets wait for streamStartupTimeout
				// to be exceeded before we timeout.
				
				if (lastStreamStartTime==-1)
				{
					// Time starts now
					lastStreamStartTime = nowTime;
				}
				else
				{
					// Check if we timed out
					if (nowTime - lastStreamStartTime > streamStartupTimeout)
						doShutdown = true;
				}
			}
			else if (nowTime - lastStreamUpdate > streamTimeout)
			{
				doShutdown = true;
			}
		}
		
		// Removal is called after timeoutLock has been released, so the streams collection is not
		// entered while this lock is held.
		if (doShutdown)
		{
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The base versions of the repeater methods add nothing to the given lists, and the last
	 * sequence is reported as -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> cupertinoRepeaterItems, long sequenceToGet)
	{
	}	
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> sanJoseRepeaterItems, long sequenceToGet)
	{
	}	
	
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
}
