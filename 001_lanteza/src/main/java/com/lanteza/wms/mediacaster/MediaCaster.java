/*
 * init stores the definition, application instance, id and stream extension and builds the
 * property set. A subclass then records its connections through addSession and removeSession,
 * publishes through setStream, and drives setStreamRunning, the stream timeout fields and the
 * connect timestamps from its watchdog. One lock object guards the stream, the session list and
 * the missing-time and sequence state; the running flag and the timestamps are plain fields.
 * Listener notifications go out only when the application instance is an ApplicationInstance.
 */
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
 * watchdogs use, and the wait before a new connect attempt.
 */
public abstract class MediaCaster implements IMediaCaster
{
	// wait after a failed connect attempt (the reconnectors wait at least 100 ms)
	private static final int RECONNECT_WAIT = 1000;

	/**
	 * This is read once when the class loads, so later logger level changes do not alter it.
	 */
	protected static boolean debugLog = WMSLoggerFactory.getLogger(MediaCaster.class).isDebugEnabled();

	/**
	 * It guards stream, sessions, lastSession, streamMissingTime and streamLastSeq in the methods
	 * here.
	 */
	protected Object lock = new Object();
	protected int mediaCasterType = 0;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = null;
	protected String streamExt = null;
	protected WMSProperties properties = new WMSProperties();

	protected IMediaStream stream = null;
	/**
	 * The list holds no duplicates. lastSession is the session added most recently; when it is
	 * removed it becomes null rather than falling back to an earlier one.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected IoSession lastSession = null;

	protected int streamTimeout = 12000;
	/**
	 * -1 in streamMissingTime and streamLastSeq means no value yet, and resetStreamTimeout puts
	 * both back to -1.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected boolean streamIsRunning = false;

	protected long streamTimeoutLastReset = -1;
	protected long streamTimeoutLastTime = -1;
	protected int streamTimeoutReason = 0;
	/**
	 * These timestamps drive getReconnectDelay; both start at -1, so the first attempt has no
	 * wait.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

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

		// Both putAll calls add to the set without clearing it, so a second init keeps keys from
		// the first. mediaCasterDef and appInstance must be non-null here, unlike in the getters
		// below.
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
		// Listeners are called after the lock is released, and only for an ApplicationInstance.
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public void addSession(IoSession session)
	{
		synchronized (lock)
		{
			// A session added twice stays listed once but still becomes lastSession.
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
			// Removing any other session leaves lastSession unchanged.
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
		// Listeners hear only transitions. Starting from false, the sequence true, true, false
		// gives one start notification and then one stop.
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
		// An invalid stream item ends checking before the validator is asked; when a validator
		// exists, its answer is final.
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
		// Unlike validateMediaCaster, this does not consult the application's validator.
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
	 * Milliseconds to wait before the next connect attempt: the rest of RECONNECT_WAIT after an attempt that failed.
	 */
	public int getReconnectDelay(long now)
	{
		// A success at or after the last attempt means no wait, and so does the initial -1 in
		// both. A failed attempt at 5000 with now at 5300 gives 1000-300 = 700 ms; at 6200 the
		// result is 0.
		if (connectLastSuccess >= connectLastAttempt)
			return 0;
		long remaining = RECONNECT_WAIT - (now - connectLastAttempt);
		return remaining > 0 ? (int)remaining : 0;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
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

	/**
	 * As defaults, the watchdog does nothing and returns false, and forceReset does nothing.
	 */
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
