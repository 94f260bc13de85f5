/*
 * Subclasses supply the three internal handlers. The base turns incoming calls into events on a
 * single queue, which run() drains, and keeps the DVR manager under a lock. Two locks split the
 * state: runnerLock guards the queue and the running flag, while lock guards the stream and the
 * manager. startStream must attach the manager before recording can begin, and shutdown closes the
 * queue and stops recording.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/*
 * Base of the live stream DVR recorders. Packets and stream events are queued and handed to
 * the recorder on the vhost's handler threads, one event at a time; the recorder stores its
 * chunks through the DVR stream manager of its stream.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	protected IApplicationInstance appInstance = null;
	protected DvrRecorderItem recorderItem = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected String recordingStreamName = null;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager = null;
	protected WMSProperties properties = new WMSProperties();
	protected Object lock = new Object();
	protected int id = -1;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean startRecordingOnStartup = true;
	protected boolean isActive = true;
	protected long lastStreamUpdate = -1;

	/**
	 * Caps how many events one run handles before the task resubmits itself. For example, 45
	 * queued events are handled as 20, 20 and 5 across three runs.
	 */
	protected int maxEventsPerRun = 20;
	protected List<RecorderEventHolder> events = new ArrayList<RecorderEventHolder>();
	/**
	 * True while a run is queued or executing, so at most one run drains the events and they are
	 * handled in order.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	class RecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public RecorderEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
	}

	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		this.streamName = streamName;
		this.recorderName = recorderName;
		this.recordingStreamName = streamName;
		this.appInstance = appInstance;
		this.recorderItem = recorderItem;

		// The application's DVR properties are put in after the item's, so both sets end up merged
		// into this recorder's properties.
		if (recorderItem != null)
			properties.putAll(recorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		boolean isNewStream = false;
		synchronized(lock)
		{
			// A new stream is detected by reference. Its start event is queued ahead of its first
			// packet, so internalStartStream runs before internalHandlePacket for that stream.
			if (this.stream != stream)
			{
				this.stream = stream;
				isNewStream = true;
			}
		}

		if (isNewStream)
			addEvent(new RecorderEventHolder(EVENT_STARTSTREAM, stream, null));
		addEvent(new RecorderEventHolder(EVENT_PACKET, stream, packet));
	}

	public void resetStream(IMediaStream stream)
	{
		addEvent(new RecorderEventHolder(EVENT_RESETSTREAM, stream, null));
	}

	protected void addEvent(RecorderEventHolder event)
	{
		synchronized(runnerLock)
		{
			// After shutdown, new events are dropped and no run is scheduled.
			if (!isActive)
				return;

			events.add(event);
			// Only the first event on an idle queue schedules a run; later events simply join the
			// queue.
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void run()
	{
		int eventCount = 0;
		while(true)
		{
			RecorderEventHolder event = null;
			synchronized(runnerLock)
			{
				if (events.size() <= 0)
				{
					isRunning = false;
					break;
				}
				if (eventCount >= maxEventsPerRun)
				{
					// give the thread back and continue on another run
					appInstance.getVHost().getHandlerThreadPool().execute(this);
					break;
				}
				event = events.remove(0);
			}

			// The handler runs outside runnerLock, so a slow handler does not block addEvent. An
			// event type other than the three still counts toward the cap.
			switch(event.eventType)
			{
				case EVENT_PACKET:
					internalHandlePacket(event.stream, event.packet);
					break;
				case EVENT_STARTSTREAM:
					internalStartStream(event.stream);
					break;
				case EVENT_RESETSTREAM:
					internalResetStream(event.stream);
					break;
			}
			eventCount++;
		}
	}

	// attaches the recorder to the DVR stream manager of its stream
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			// The manager is looked up once and kept until shutdown. Recording starts here only
			// when startRecordingOnStartup is set and the manager is not already recording.
			if (dvrManager == null)
				dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, recorderName, streamName, true);

			if (dvrManager != null && startRecordingOnStartup && !dvrManager.isRecording())
				dvrManager.startRecording();
		}
	}

	public boolean isRecording()
	{
		synchronized(lock)
		{
			return dvrManager != null && dvrManager.isRecording();
		}
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void startRecording()
	{
		synchronized(lock)
		{
			if (dvrManager != null)
				dvrManager.startRecording();
		}
	}

	public void shutdown()
	{
		synchronized(runnerLock)
		{
			// The queue is closed and emptied first. Then recording is stopped and the manager
			// dropped, so afterwards isRecording returns false and touch skips the manager.
			isActive = false;
			events.clear();
		}

		synchronized(lock)
		{
			if (dvrManager != null && dvrManager.isRecording())
				dvrManager.stopRecording();
			dvrManager = null;
		}
	}

	public void touch(long nowTime)
	{
		synchronized(lock)
		{
			lastStreamUpdate = nowTime;
		}
		// The manager is read once into a local, so a shutdown that nulls the field between the
		// check and the call cannot cause a NullPointerException.
		IDvrStreamManager manager = dvrManager;
		if (manager != null)
			manager.touch(nowTime);
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		// Falls back to the stream name until a stream has been attached.
		IMediaStream contextStream = stream;
		if (contextStream != null)
			return contextStream.getContextStr();
		return streamName;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
}
