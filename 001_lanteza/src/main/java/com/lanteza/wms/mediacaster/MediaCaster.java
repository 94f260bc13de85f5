package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Base of the media casters. It keeps the definition, the application instance, the stream it
 * publishes and the connections it opened, the stream timeout state that the subclasses'
 * watchdogs use, and the reconnect back-off: after each failed attempt the wait doubles from
 * RECONNECT_WAIT up to RECONNECT_WAIT_MAX.
 */
public abstract class MediaCaster implements IMediaCaster
{
	// the caster classes give no reconnect waits: the first wait is ten times the 100 ms that
	// their reconnectors wait at least, doubling up to half a minute
	private static final int RECONNECT_WAIT = 1000;
	private static final int RECONNECT_WAIT_MAX = 30000;

	protected static boolean debugLog = WMSLoggerFactory.getLogger(MediaCaster.class).isDebugEnabled();

	protected Object lock = new Object();
	protected int mediaCasterType = 0;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = null;
	protected String streamExt = null;
	protected WMSProperties properties = new WMSProperties();

	protected IMediaStream stream = null;
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected IoSession lastSession = null;

	protected int streamTimeout = 12000;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected boolean streamIsRunning = false;

	protected long streamTimeoutLastReset = -1;
	protected long streamTimeoutLastTime = -1;
	protected int streamTimeoutReason = 0;
	protected long connectLastAttempt = -1;
	protected int connectFailureCount = 0;

	public MediaCaster()
	{
	}

	/**
	 * The definition's properties with the application instance's media caster properties over
	 * them.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.appInstance = appInstance;
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;

		properties.putAll(mediaCasterDef.getProperties());
		if (appInstance.getMediaCasterProperties() != null)
			properties.putAll(appInstance.getMediaCasterProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance == null ? null : appInstance.getVHost();
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	public long getIdleTimeout()
	{
		return mediaCasterDef == null ? -1 : mediaCasterDef.getConnectionTimeout();
	}

	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	/**
	 * Sets the stream this media caster publishes and tells the application's media caster
	 * listeners.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public void addSession(IoSession session)
	{
		synchronized (lock)
		{
			if (!sessions.contains(session))
				sessions.add(session);
			lastSession = session;
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.remove(session);
			if (lastSession == session)
				lastSession = null;
		}
	}

	public boolean isCurrentSession(IoSession session)
	{
		synchronized (lock)
		{
			return session != null && session == lastSession;
		}
	}

	public IoSession getLastSession()
	{
		synchronized (lock)
		{
			return lastSession;
		}
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	/**
	 * Marks the stream as flowing or stalled and tells the application's listeners of a change.
	 */
	public void setStreamRunning(boolean running)
	{
		boolean wasRunning = isStreamIsRunning();
		setStreamIsRunning(running);
		if (wasRunning == running || !(appInstance instanceof ApplicationInstance))
			return;
		if (running)
			((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
		else
			((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
	}

	/**
	 * Whether the watchdog should still check this media caster: its stream item is valid and the
	 * application's validator, if it has one, keeps it.
	 */
	public boolean validateMediaCaster()
	{
		if (mediaCasterStreamItem != null && !mediaCasterStreamItem.isValid())
			return false;
		IMediaCasterValidateMediaCaster validator = appInstance == null ? null : appInstance.getMediaCasterValidator();
		if (validator != null)
			return validator.validateMediaCaster(this);
		return true;
	}

	/**
	 * Called when the stream stalled for longer than the stream timeout; true when the media
	 * caster should reconnect.
	 */
	public boolean resetMediaCaster()
	{
		if (mediaCasterStreamItem != null && !mediaCasterStreamItem.isValid())
			return false;
		return true;
	}

	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Milliseconds to wait before the next connect attempt: none before the first, then the
	 * back-off wait counted from the last attempt.
	 */
	public int getReconnectDelay(long now)
	{
		if (connectLastAttempt < 0 || connectFailureCount <= 0)
			return 0;
		long wait = RECONNECT_WAIT;
		for (int i = 1; i < connectFailureCount && wait < RECONNECT_WAIT_MAX; i++)
			wait *= 2;
		wait = Math.min(wait, RECONNECT_WAIT_MAX);
		long remaining = wait - (now - connectLastAttempt);
		return remaining > 0 ? (int)remaining : 0;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		// counts the attempts since the last success
		connectFailureCount++;
		this.connectLastAttempt = connectLastAttempt;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectFailureCount = 0;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public boolean doWatchdog()
	{
		return false;
	}

	public void forceReset()
	{
	}

	public abstract void registerPlayer(IMediaStreamPlay player);

	public abstract void unregisterPlayer(IMediaStreamPlay player);

	public abstract void sessionOpened(IoSession session);

	public abstract void sessionClosed(IoSession session);

	public abstract void shutdown(boolean isApplicationEnd);
}
