/*
 * Receives a live stream from a remote server over an AMF-based NetConnection and republishes it
 * locally as a clientless stream. init creates and publishes the local stream, then connect
 * decodes a list of candidate source URLs and starts a Reconnector on the vhost thread pool. The
 * Reconnector opens a session to one URL at a time, moving on after each failure. After that, a
 * chain of callbacks runs: HandshakeResult sends connect, ConnectResult checks the reply and
 * requests a stream, StreamCreateResult wires status callbacks and asks for the named source, and
 * StreamOnStatus turns publish and unpublish codes into local notifications. The watchdog and
 * IdleHandler detect stalls or dead links and call resetConnection, which reconnects at a chosen
 * URL index. The URL list, index, session and stream are guarded by the inherited lock, while the
 * reconnector flags use lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	// Run-state
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL where the next Reconnector run starts. advanceConnectionIndex,
	 * resetConnection and the watchdog set it so that a failed source moves on to the next one;
	 * the Reconnector reduces it modulo the list length before use. The tryConnect flag above is
	 * set by connect and cleared by disconnect or a failed decode, and while it is false no new
	 * reconnect is started.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Set under lockReconnector from startReconnector until the Reconnector loop exits, so that
	 * concurrent callers cannot queue a second task while one is pending; doWatchdog also skips
	 * its checks while it is set. lockReconnector is kept apart from lock so these flags can be
	 * changed while lock is held, as the Reconnector does when it leaves its loop.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set under lockReconnector while doWatchdogInternal runs; the Reconnector sees it after
	 * sleeping and goes back to sleep instead of connecting during the check.
	 */
	protected boolean isReconnectorWatchdog = false;
	
	// Sync objects
	protected Object lockReconnector = new Object();

	// Source stream info
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Position in the decoded URL list (the field above, null once disconnected) of the source in
	 * use or being tried; every write reduces it modulo the list length or sets it from
	 * tryConnectStart.
	 */
	protected int liveMediaStreamURLIndex = 0;


	/**
	 * Replaced with a new instance at the start of each Reconnector run and read under lock by
	 * getNetConnection.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Set as the handshake callback on each new NetConnection in Reconnector; openSession also
	 * passes its own new HandshakeResult to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Installed on the connection once the handshake reply arrives; it pings the source when
	 * validation is stale and forwards session open and close.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	// Stream info
	protected long streamTimecodeOffset = 0L;
	/**
	 * Set after a publish notification has been sent for the source, so that a repeated publish
	 * status first sends the missing unpublish. The timecode offset above holds the value parsed
	 * from the latest publish status and is cleared by resetStream.
	 */
	protected boolean notifyUnpublish = false;
	
	protected String setStreamType = null; // allow optional setting of stream type for both authenticated and unauthenticated
	/**
	 * Both flags are read from application properties in init: callFCSubscribe adds an extra call
	 * before the play request, and removeDefaultAppInstance drops the instance part of the connect
	 * app string when it matches a fixed instance name.
	 */
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Label built from the current URL's application, instance and stream name, used only in log
	 * lines; the Reconnector rebuilds it each time the index changes.
	 */
	protected String contextStr = Base64.endsWith("", 77 + 11);
	
	public LiveMediaStreamReceiver()
	{
		super();
		this.mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(-56 - 35, ""));
	}

	/**
	 * Creates the local clientless stream that will carry the received media, announces it as
	 * published, then starts connecting. Each property lookup passes the current field value as
	 * its default.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String mediaCasterId)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, mediaCasterId);

		WMSProperties props = getProperties();
		if (props != null)
		{
			streamTimeout = props.getPropertyInt(Base64.endsWith("", -53 - -54), streamTimeout);
			setStreamType = props.getPropertyStr(FileChunk.substring(40 - -3, ""), setStreamType);
			// The same field is read under two keys; the second lookup wins when it is set and
			// otherwise keeps the result of the first.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.substring(562 / 141, ""), callFCSubscribe);
			callFCSubscribe = props.getPropertyBoolean(Base64.endsWith("", 21 * 51), callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(Base64.endsWith("", 881 / 217), removeDefaultAppInstance);
		}
			
		MediaStreamMap streamMap = appInstance.getStreams();
		int srcStreamIdx = streamMap.getNextStreamIndex();
		IMediaStream newStream = streamMap.getStreamClientless(srcStreamIdx, mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, newStream, Base64.endsWith("", -57 - -22), "", 200, null);

		// The stream is opened for live publishing, not for play or recording; append is carried
		// over from the stream's own setting.
		boolean isRecord = false;
		boolean isAppend = newStream.isAppend();
		
		newStream.setOpen(true);
		newStream.setPlay(false);
		newStream.setRecord(isRecord);
		newStream.setAppend(isAppend);
		newStream.setName(streamName);
		newStream.setExt(mediaCasterId);
		newStream.setQueryStr("");
		// Links the stream to this item's packetizer and repeater ids; the watchdog later uses the
		// packetizer id to find the sequence it tracks.
		newStream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(newStream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", -34 - 6) + streamName + FileChunk.substring(26 - -7, "") + newStream.getName());
		
		// The name is lowercased so the prefix check ignores case; a match only logs a warning and
		// init goes on.
		String streamDestName = streamName.toLowerCase();
		if (streamDestName.startsWith(FileChunk.substring(-44 + 124, ""))||streamDestName.startsWith(FileChunk.substring(31 - 45, ""))||streamDestName.startsWith(FileChunk.substring(107 - 88, ""))||streamDestName.startsWith(Base64.endsWith("", 122 + 108)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith("", 264 / 43) + streamName + FileChunk.substring(-63 - 2, ""));
		}
		
		// The publish notification is sent before any connection exists; media only arrives after
		// StreamCreateResult sends its final request.
		newStream.notifyActionPublish(streamName, isRecord, isAppend);

		// The caster id string is mapped back to a name and parsed, and the name part is handed to
		// connect as the source URI.
		connect(MediaCasterItem.parseIdString(mediaCasterItem.idStringToName(streamName)).getName());
	}
	
	/**
	 * Points the next reconnect at the URL after the current one; for example, with three URLs and
	 * index 2, the next attempt starts at (2+1)%3 = 0. Used when the connect reply is rejected or
	 * missing.
	 */
	private final void advanceConnectionIndex()
	{
		synchronized (lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}
	
	/**
	 * Resolves any stream alias and decodes the URL list. On success it resets tryConnectStart to
	 * the first URL and starts the Reconnector. When decoding yields null, it returns false and
	 * stops retrying.
	 */
	public boolean connect(String srcUri)
	{
		boolean ret = false;
		
		String streamName = srcUri;
		streamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, this);
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamName);
			
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 36 + 85) + streamName + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				ret = true;
				// Called with lock held; startReconnector only takes lockReconnector and submits
				// the task, and the task must wait for lock before it reads the list.
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith("", -40 - -41));
				tryConnect = false;
			}
		}

		return ret;
	}
	
	/**
	 * Re-decodes the URL list from this caster's id without touching the index, tryConnectStart or
	 * tryConnect.
	 */
	public void resolveURL()
	{
		String srcUri = mediaCasterDef.idStringToName(mediaCasterId);
		String streamName = MediaCasterItem.parseIdString(srcUri).getName();
		streamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, this);				// Apply alias to streamName

		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamName);
		}
	}
	
	/**
	 * Check-and-set under lockReconnector so that connect, resetConnection and sessionClosed
	 * cannot queue a second task while one is pending; the task is submitted outside the lock and
	 * needs a non-null stream to reach the vhost thread pool.
	 */
	private final void startReconnector()
	{
		boolean startThread = false;
		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startThread = true;
			}
		}
		
		if (startThread)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Connects the current NetConnection to the host and port of the URL at
	 * liveMediaStreamURLIndex, using the caster's connection timeout. It returns the resulting
	 * session, or null when the list is cleared or connect throws; the Reconnector treats null as
	 * a failed attempt.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(-46 - 52, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		if (liveMediaStreamURL == null)
			return null;
		
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;
		String host = null;
		int port = -1;
		try
		{
			synchronized (lock) 
			{
				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				
				// The handshake callback passed here sends the application-level connect once the
				// handshake completes.
				netConnection.connect(host, port, connectionTimeout, new HandshakeResult(this));

				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(53 * 33, "") + host + "" + port + Base64.endsWith("", -56 - -1) + e.toString());
		}
		
		return session;
	}
	
	/**
	 * Closes the current session, resets timecodes and announces an unpublish; if tryConnect still
	 * holds, it restarts reconnecting at the given index. forceReset and a failed ping pass 0,
	 * while the watchdog passes the next URL.
	 */
	public void resetConnection(int nextTryConnectStart)
	{
		synchronized (lock) 
		{
			tryConnectStart = nextTryConnectStart;

			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(45 * 31, "") + session);

			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			// Timecodes are reset so data from the next source is not mapped onto the old
			// timeline.
			resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			
			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * A forced reset always restarts at the first URL in the list.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; other streams just log a
	 * warning, and a null stream is ignored.
	 */
	public void resetStreamTimecodes()
	{
		// reset the stream's timecode mapping
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(1177 / 220, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(92 - 80, ""));
			}
		}
	}

	/**
	 * Clears the offset, the unpublish flag and the watchdog's missing-time and sequence tracking,
	 * and marks the stream as not running. It then closes and reopens the local stream under the
	 * stream's own monitor, so the stream stays open for the next source. The Reconnector calls
	 * this at the start of every run.
	 */
	public void resetStream()
	{
		// reset live timing metrics
		IMediaStream stream = getStream();
		
		streamTimecodeOffset = 0L;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			synchronized (stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", -51 - -57) + stream.getName());
			}
		}
	}

	/**
	 * Final teardown: clears the URL list and tryConnect so no reconnect follows, then closes the
	 * session. The stream goes through close, publish, stopPublishing and an unpublish
	 * notification before it is removed from the map by its source index.
	 */
	public void disconnect()
	{
		synchronized (lock) 
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(17 * 39, "") + session);

			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int idx = getStream().getSrc();
				
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(4 - 51, "") + e.toString());					
				}
				// Even if the teardown calls above throw, the stream is still removed from the map
				// and detached from this caster.
				streams.removeStream(idx);
				setStream(null);
			}
		}
	}

	/**
	 * Both player hooks are empty, so the receiver keeps no list of players.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		return;
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		return;
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(229 / 65, ""));
	}

	/**
	 * Only the close of the session this caster currently uses, while tryConnect holds, starts the
	 * Reconnector. The current-session check is made before the session is removed.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", -57 - 23));
		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 49 * 51) + isCurrentSession + Base64.endsWith("", 1 - -30) + tryConnect);

			if (isCurrentSession && tryConnect)
			{
				startReconnector();
			}
		}
	}

	/**
	 * Shutdown always performs a full disconnect, whatever the success flag says.
	 */
	public void shutdown(boolean success)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(13 * 51, "") + liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 386 / 69));
		
		NetConnection ret = null;
		synchronized (lock)
		{
			ret = netConnection;
		}
		
		return ret;
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}
	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized (lockReconnector)
		{
			return isReconnectorRunning;
		}
	}
	
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}
	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}
	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}
	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Reads the field once so the null check and the call use the same object; returns -2 when no
	 * connection has been created.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}

	/**
	 * Skipped entirely while a Reconnector is running. Otherwise the watchdog flag is held around
	 * doWatchdogInternal so the Reconnector postpones its connect attempt. Exceptions are logged,
	 * the flag is cleared afterwards, and the result is whatever doWatchdogInternal returns, which
	 * is false on every path.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean isKilled = false;
		
		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return isKilled;
			
			isReconnectorWatchdog = true;
		}

		try
		{
			isKilled = doWatchdogInternal();
		}
		catch (Exception logx)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 504 / 75) + logx.toString());
		}

		synchronized (lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return isKilled;
	}
	
	/**
	 * First adds the connection's I/O figures to the application counter. Then, if the caster
	 * validates, it checks whether the source has stalled: it records a reason code, and when the
	 * source has shown no progress for longer than streamTimeout milliseconds, it resets the
	 * connection onto the next URL.
	 */
	public boolean doWatchdogInternal()
	{
		boolean isKilled = false;
		
		try
		{
			synchronized (lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith("", 43 * 45) + e.toString());
		}
		
		// An invalid caster returns early, so neither the timeout reason nor the check time is
		// updated.
		if (!validateMediaCaster())
			return isKilled;

		int streamTimeoutReason = 0;
		long now = System.currentTimeMillis();
		
		// If the timeout limit is set to <= 0, timeout is disabled. So consider stream to always be valid.
		if (streamTimeout <= 0)
		{
			// Reason codes set below, by case: 1 timeout disabled, 3 no URL list, 2 no session, 4
			// no stream, 100 stream checked, 101 no progress seen.
			streamTimeoutReason = 1;
		}
		else
		{
			synchronized (lock)
			{
				if (liveMediaStreamURL == null)
				{
					streamTimeoutReason = 3;
				}
				else if (getLastSession() == null)
				{
					streamTimeoutReason = 2;
				}
				else
				{
					IMediaStream srcStream = getStream();
					
					if (srcStream == null)
					{
						streamTimeoutReason = 4;
					}
					else
					{
						streamTimeoutReason = 100;
						
						boolean streamIsMissing = false;
						boolean streamReset = false;
						
						// With a repeater, progress is measured by the packetizer's repeater
						// sequence; without one, by the sequence number of the newest queued play
						// packet.
						if (srcStream.getLiveStreamRepeater() != null)
						{
							String packetizerId = srcStream.getLiveStreamPacketizer();
							if (packetizerId != null)
							{
								String idStr = srcStream.getName();
								if (idStr != null)
								{
									String streamName = MediaCasterItem.parseIdString(idStr).getName();
									// A name containing the delimiter is decoded to a stream name
									// before the packetizer lookup; if decoding gives null, the
									// original name is kept.
									int delim = streamName.indexOf(FileChunk.substring(-13 + 39, ""));
									if (delim >= 0)
									{
										String urlStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
										if (urlStreamName != null)
											streamName = urlStreamName;
									}

									// A packetizer that cannot be found counts the same as a
									// stalled one.
									ILiveStreamPacketizer packetizer = srcStream.getStreams().getLiveStreamPacketizer(streamName, packetizerId, false);
									if (packetizer == null)
									{
										streamIsMissing = true;
									}
									else
									{
										long currPacket = packetizer.getRepeaterLastSeqence();
										// An unchanged sequence since the previous watchdog pass
										// means no new data arrived; a changed one is stored for
										// the next comparison.
										if (currPacket != streamLastSeq)
											streamLastSeq = currPacket;
										else
											streamIsMissing = true;
									}
								}
							}
						}
						else
						{
							List<AMFPacket> packetsQueue = srcStream.getPlayPackets();
							if (packetsQueue.size() == 0)
							{
								streamIsMissing = true;
							}
							else
							{
								AMFPacket packet = packetsQueue.get(packetsQueue.size() - 1);
								long currPacket = packet.getSeq();
								if (currPacket != streamLastSeq)
									streamLastSeq = currPacket;
								else
									streamIsMissing = true;
							}
						}
		
						// The first stalled pass only records the time, and a later pass resets
						// once the stall exceeds streamTimeout. For example, with streamTimeout
						// 12000, missing first at t=0 and still missing at t=12500 gives 12500 >
						// 12000, so a reset. Any progress clears the timer.
						if (streamIsMissing)
						{
							streamTimeoutReason = 101;
							if (streamMissingTime == -1)
							{
								streamMissingTime = now;
							}
							else if (now - streamMissingTime > streamTimeout)
							{
								streamReset = true;
							}
						}
						else
						{
							streamMissingTime = -1;
						}
						
						if (streamReset)
						{
							setStreamRunning(false);
							// resetMediaCaster must return true before the connection is reset.
							// The next attempt starts at the URL after the current one: with three
							// URLs, index 1 moves to 2 and index 2 wraps to 0.
							if (liveMediaStreamURL.length > 0)
							{
								if (resetMediaCaster())
								{
									setStreamTimeoutLastReset(now);
									int nextTryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(29 * 7, ""));
									resetConnection(nextTryConnectStart);
								}
							}
						}
						else if (!streamIsMissing)
						{
							// Running is set only when data moved; a stall still inside the
							// timeout leaves the running flag as it was.
							setStreamRunning(true);
						}
					}
				}
			}
		}
		
		// The reason and check time are recorded on every path past validation, including when the
		// timeout is disabled.
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(now);
		
		return isKilled;
	}
	
	/**
	 * Installed on the connection after the handshake; it checks liveness when the connection is
	 * idle and forwards session open and close to the owner.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		/**
		 * The first idle call only stamps the validate time. After that, when no validation is in
		 * progress and more than 10000 ms have passed since the last one, it marks the connection
		 * as validating and sends a ping for PingResult to judge.
		 */
		@Override
		public void onIdle(INetConnection connection, IoSession session)
		{
			long now = System.currentTimeMillis();
			long lastValidateTime = connection.getLastValidateTime();
			long idleTimeout = 10000L;
			
			if (lastValidateTime == 0)
				connection.setLastValidateTime(now);
			
			else if (!connection.isValidatingConnection() && idleTimeout > 0 && now - lastValidateTime > idleTimeout)
			{
				// test connection
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 11 - -23) + contextStr + Base64.endsWith("", -9 - -61));
				// The validating flag blocks further pings until PingResult clears it on success;
				// on failure the connection is reset instead.
				connection.setValidatingConnection(true);
				lastValidateTime = System.currentTimeMillis();
				connection.setLastValidateTime(lastValidateTime);
				connection.ping(new PingResult(connection, lastValidateTime));
			}
		}

		@Override
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			owner.sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			owner.sessionClosed(session);
		}
	}

	/**
	 * Snapshots the session's written byte count and write-request count when the ping is sent, so
	 * onResult can tell whether the link kept moving data.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0L;
		private long writtenBytes = 0L;
		private long firstWriteId = -1L;
		
		public PingResult(INetConnection connection, long validateTime)
		{
			this.validateTime = validateTime;
			NetConnection nc = (NetConnection)connection;
			IoSession session = nc.getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteId = session.getWrittenWriteRequests();
			}
		}

		/**
		 * A failed ping is forgiven when no write id was saved yet, or the current write-request
		 * count differs from the saved one, and in addition bytes went out since sending or
		 * another validation restamped the time. An unforgiven failure resets the connection to
		 * the first URL. Success clears the validating flag and restamps the time.
		 */
		@Override
		public void onResult(INetConnection connection, long pingBytes, int pingTime, boolean success)
		{
			NetConnection nc = (NetConnection)connection;
			IoSession session = nc.getSession();
			
			long writtenBytes2 = 0;
			long firstWriteId2 = -1;
			long lastWriteId = nc.getLastPingWriteId();
			
			if (session != null)
			{
				writtenBytes2 = session.getWrittenBytes();
				firstWriteId2 = session.getWrittenWriteRequests();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 23 - 36) + contextStr + Base64.endsWith("", 26 - 62) + success);
			
			if (!success)
			{
				// Don't consider a lack of response from this one to be a failure if the bytes have been written and ping id's are different...
				if (lastWriteId == -1 || lastWriteId != firstWriteId2)
				{
					// Both byte counts must be positive and different; for example, 5000 at send
					// and 5320 now means data went out, so the ping counts as passed.
					if (writtenBytes > 0 && writtenBytes2 > 0 && writtenBytes != writtenBytes2)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(70 + 125, "") + connection.getClientId() + FileChunk.substring(21 * 63, "") + writtenBytes + "" + writtenBytes2);
						success = true;
					}
					// Don't consider a lack of response from this one to be a failure if the last validate time changed...
					if (validateTime != connection.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(8 + 123, "") + connection.getClientId() + FileChunk.substring(-60 - 2, "") + validateTime + "" + connection.getLastValidateTime());
						success = true;
					}
				}
			}
			
			// Saved after every result so the next failure can compare the write-request count
			// against it.
			nc.setLastPingWriteId(firstWriteId2);
			
			if (!success)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(900 / 192, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 42 + 114));
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Pool task that cycles through the URL list until a session opens, the caster is
	 * disconnected, or the stream item becomes invalid.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void run()
		{
			try
			{
				// Each run starts from a reset stream and a new NetConnection bound to the same
				// local stream, so no state from a dead connection is reused.
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized (lock)
				{
					// The start index is reduced modulo the list length; for example,
					// tryConnectStart 3 with two URLs starts at 1.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					
					String url = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = url + "" + appInstance2 + "" + streamName;
				}

				
				// force minimum wait time between reconnection attempts
				int reconnectMinimumInterval = 100;
				
				while (true)
				{
					long now = System.currentTimeMillis();

					// Each pass waits the base class's reconnect delay but never less than 100 ms;
					// a delay of 0 becomes 100.
					int reconnectDelay = getReconnectDelay(now);
					reconnectDelay = Math.max(reconnectDelay, reconnectMinimumInterval);

					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 685 / 148) + reconnectDelay);

					if (reconnectDelay > 0)
					{
						Thread.sleep(reconnectDelay);
					}
					
					// Skip connect while watchdog is running...
					synchronized (lockReconnector)
					{
						// continue returns to the sleep, so the attempt is retried after another
						// delay once the watchdog is done.
						if (isReconnectorWatchdog)
							continue;
					}

					// Item validity is read before taking lock and checked together with the list
					// and tryConnect.
					boolean streamValid = getMediaCasterStreamItem().isValid();
					
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					resetStreamTimeout();
					
					synchronized (lock)
					{
						// Leaving the loop here clears the running flag, so a later connect or
						// sessionClosed can start a new Reconnector.
						if (liveMediaStreamURL == null || !tryConnect || !streamValid)
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
	
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);
						
						// On success the session is recorded and the flag cleared before success
						// is reported; the handshake then continues through the connection's
						// callbacks.
						IoSession session = openSession();
						if (session != null)
						{
							setConnectLastSuccess(now);
							addSession(session);
							
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);
							break;
						}
						
						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
						

						// After a failed attempt, the next URL is tried, wrapping at the end; for
						// example, index 1 of 2 becomes 0.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						
						String url = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = url + "" + appInstance2 + "" + streamName;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends the run after it is logged.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(846 / 235, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		/**
		 * The server's information object is parameter 3 of the connect reply; without it, the
		 * attempt counts as failed. Any code other than the expected one also fails. A failure
		 * moves tryConnectStart forward and closes the session, so the reconnect triggered by that
		 * close starts at the next URL.
		 */
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj props = getParamObj(params, 3);
			if (props != null)
			{
				int capabilities = 0;
				// A capabilities number is read when present, or 0 otherwise, and stored on the
				// connection.
				if (props.containsKey(FileChunk.substring(24 - 33, "")))
				{
					capabilities = ((Double)props.get(FileChunk.substring(1 - -60, "")).getValue()).intValue();
				}
				netConnection.setLiveRepeaterCapabilities(capabilities);

				props.getString(FileChunk.substring(61 * 35, ""));
				String code = props.getString(Base64.endsWith("", 1261 / 207));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 34 - 30) + contextStr + FileChunk.substring(61 * 57, "") + code);
				
				if (code.equals(FileChunk.substring(73 - 19, "")))
				{
					// An optional encrypted redirect value is decrypted with TEA using a key from
					// the application properties and sent back in a call. A missing key or failed
					// decryption only logs a warning, and the connect goes on.
					String redirectStr = props.getString(Base64.endsWith("", -11 + 60));
					if (redirectStr != null)
					{
						
						String encryptionKey = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(FileChunk.substring(316 / 71, ""));
						if (encryptionKey == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith("", 26 - 45));
						}
						else
						{
							String redirect = null;
							try
							{
								redirect = TEA.decrypt(redirectStr, encryptionKey);
							}
							catch (Exception e) {}
							if (redirect == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(452 / 103, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 984 / 198) + redirect);
								connection.call(Base64.endsWith("", 125 - 91), null, new AMFDataItem(redirect));
							}
						}
					}

					// The client id from the reply becomes the connection's client id.
					int clientId = props.getInt(Base64.endsWith("", 74 - 24));
					connection.setClientId(clientId);
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(56 + 82, "") + contextStr + FileChunk.substring(47 * 25, "") + clientId);

					// The optional stream type is sent before the stream is requested.
					if (setStreamType != null) {
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(88 + 2, "") + setStreamType);
						connection.call(Base64.endsWith("", 710 / 130), null, new AMFDataItem(setStreamType));
					}
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 610 / 169) + contextStr + Base64.endsWith("", 1279 / 237) + clientId);

					// Next, the server is asked for a stream; StreamCreateResult handles the
					// reply.
					connection.call(Base64.endsWith("", 7 * 45), new StreamCreateResult(this.owner));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(21 - -9, "") + code);
					advanceConnectionIndex();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 306 / 52));
				advanceConnectionIndex();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	// Handshake & connect
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		/**
		 * Runs once the handshake completes: it installs the idle handler, builds the connect
		 * parameters from the current URL under lock, and sends connect. The app string is
		 * application plus instance, and an empty instance is replaced with a fixed name.
		 */
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			// Send the connect and register our callback
			AMFDataObj params2 = new AMFDataObj();
			
			netConnection.setIdleHandler(idleHandler);

			String querySuffix = "";
			String connectAppStr = "";
			String connectUrl = "";
			synchronized (lock)
			{
				String url1 = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String appInstance1 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				if (appInstance1.length() == 0)
					appInstance1 = Base64.endsWith("", 51 - 11);

				// With removeDefaultAppInstance set and the instance equal to a fixed name, only
				// the application is sent.
				if (removeDefaultAppInstance && Base64.endsWith("", 97 + 79).equals(appInstance1))
					connectAppStr = url1;
				else
					connectAppStr = url1 + "" + appInstance1;

				// The application's repeater query string, if present and still non-empty after
				// trimming, becomes a suffix on both the app string and the full URL.
				String queryStr = appInstance.getRepeaterQueryString();
				if (queryStr != null)
				{
					queryStr = queryStr.trim();
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.length() > 0)
						querySuffix = "" + queryStr;
				}
				
				connectUrl = FileChunk.substring(-29 - 56, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+connectAppStr+querySuffix;
			}
			
			// The app and full-URL entries carry the computed strings; the remaining entries are
			// fixed values.
			params2.put(Base64.endsWith("", 582 / 179), new AMFDataItem(connectAppStr + querySuffix));
			params2.put(Base64.endsWith("", 4 + 36), new AMFDataItem(Base64.endsWith("", 808 / 141)));
			params2.put(Base64.endsWith("", 20 - -44), new AMFDataItem(FileChunk.substring(89 - 27, "")));
			params2.put(FileChunk.substring(3 * 41, ""), new AMFDataItem(connectUrl));
			
			params2.put(Base64.endsWith("", 14 - 1), new AMFDataItem(false));
			params2.put(FileChunk.substring(56 + 44, ""), new AMFDataItem(3191.0));
			params2.put(FileChunk.substring(500 / 164, ""), new AMFDataItem(252.0));
			params2.put(FileChunk.substring(1318 / 238, ""), new AMFDataItem());
			params2.put(Base64.endsWith("", 27 * 59), new AMFDataItem(4096.0));
			params2.put(FileChunk.substring(472 / 69, ""), new AMFDataItem(1));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 59 * 15) + contextStr + Base64.endsWith("", 43 - -6) + connectAppStr + querySuffix);
			// ConnectResult receives the server's reply to this call.
			connection.callConnect(new ConnectResult(this.owner), params2);
		
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(681 / 191, ""));
		}
	}
	
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		/**
		 * Reads the new stream id from parameter 3 and gets the matching stream from the
		 * connection's map, with the third argument set to true. It then binds that stream to this
		 * connection and registers status callbacks. Next comes the optional subscribe, then the
		 * packetizer and repeater ids when a packetizer is set, and finally the request carrying
		 * the source stream name.
		 */
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			int avSrcPlayId = params.getInt(3);

			MediaStreamMap srcStreams = connection.getStreams();
			IMediaStream srcStream = srcStreams.getStream(connection, avSrcPlayId, true);
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 108 + 62) + contextStr + Base64.endsWith("", 9 + 90) + srcStream);

			if (srcStream != null)
			{
				srcStream.setNetConnection(connection);
				srcStream.registerOnStatus(new StreamOnStatus(this.owner));
				srcStream.registerOnPlayStatus(new StreamOnPlayStatus(this.owner));
				
				String streamName = null;
				// Read under lock because the Reconnector and the watchdog can change the index.
				synchronized (lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if (callFCSubscribe) {
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 512 / 83));
					connection.call(Base64.endsWith("", 63 - 18), null, streamName);
				}
				
				String packetizerId = mediaCasterStreamItem.getLiveStreamPacketizer();
				String livestreamRepeaterId = mediaCasterStreamItem.getLiveStreamRepeater();
				if (packetizerId != null)
					connection.call(Base64.endsWith("", 62 - 11), srcStream, null, packetizerId, livestreamRepeaterId);

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(240 / 79, "") + contextStr + Base64.endsWith("", -17 - -16) + streamName);
				
				connection.call(FileChunk.substring(51 - -40, ""), srcStream, null, streamName);
			}
		}
	}


	/**
	 * Listens for status messages from the source stream and keeps the local publish and unpublish
	 * notifications paired with them.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			int paramOffset = 3;
			if (paramOffset < params.size())
			{
				AMFDataObj statusObj = params.getObject(3);
				String statusCode = statusObj.getString(Base64.endsWith("", 37 + 41));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 21 + 96) + contextStr + FileChunk.substring(31 * 13, "") + statusCode);
				
				if (statusCode.equals(FileChunk.substring(1089 / 223, "")))
				{
					// A publish that follows an earlier publish first sends the unpublish it was
					// missing.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					
					long timecodeOffset = 0L;
					
					// The optional timecode offset is parsed as a long; a parse failure is logged
					// and leaves the offset at 0.
					if (statusObj.containsKey(FileChunk.substring(47 * 53, "")))
					{
						try
						{
							String timecodeOffsetStr = statusObj.getString(Base64.endsWith("", 51 - -52));
							if (timecodeOffsetStr != null)
							{
								if (timecodeOffsetStr.endsWith(""))
									timecodeOffsetStr = timecodeOffsetStr.substring(0, timecodeOffsetStr.length() - 1);
								timecodeOffset = Long.parseLong(timecodeOffsetStr);
							}

							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(120 - 74, "") + timecodeOffset);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(397 / 114, "") + e.toString());
						}
					}

					// Stored even when the status has no offset, so each publish replaces the
					// previous value.
					streamTimecodeOffset = timecodeOffset;

					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					notifyUnpublish = true;
				}
				// The unpublish code resets timecodes and clears the flag, so the next publish
				// sends no extra unpublish.
				if (statusCode.equals(Base64.endsWith("", 731 / 148)))
				{
					resetStreamTimecodes();
					owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(53 * 21, "") + statusCode);
			}
		}
	}

	/**
	 * Reads the status object from parameter 1 and only logs its code when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj statusObj = params.getObject(1);
			String statusCode = statusObj.getString(Base64.endsWith("", 837 / 196));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(713 / 157, "") + contextStr + FileChunk.substring(578 / 160, "") + statusCode);
	
		}
	}
}
