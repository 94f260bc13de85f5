/*
 * Pulls an RTP stream into the server. It asks a pluggable data provider for a session
 * description, decodes it into an RTP stream and records that stream as this caster's media
 * stream. init loads the provider class named in the properties, then connect hands a Reconnector
 * to the vhost thread pool, which retries until openRTPSession leaves a session in place or the
 * caster is disconnected. doWatchdog watches whether the last play packet's sequence number
 * advances, and once the stream has stalled longer than streamTimeout it calls forceReset, which
 * closes the session and schedules another reconnect. lock guards session, stream and provider
 * state; reconnectLock guards only the two reconnect flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Set by scheduleReconnect and cleared only by a Reconnector as it stops; while it is set,
	 * further schedule calls and watchdog passes do nothing, so at most one Reconnector is queued
	 * at a time.
	 */
	private boolean reconnectPending = false;
	/**
	 * True for the length of a watchdog pass; a Reconnector that wakes during a pass sleeps again
	 * instead of attempting.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	
	private String streamName = null;
	private boolean connected = false;
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = Base64.endsWith("", 11 * 9);
	/**
	 * Cleared after the first failed port check so that repeated retries do not log the same
	 * warnings again, and set again when a connect succeeds.
	 */
	private boolean logPortWarnings = true;
	/**
	 * Incremented under lock at the start of each Reconnector run; the value is used only to tag
	 * that run's log lines.
	 */
	private int reconnectCount = 0;

	public RTPMediaCaster()
	{
		super();
		this.mediaCasterType = 3;
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(24 + 99, "") + this.hashCode() + "");
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String host)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, host);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 1112 / 179) + this.hashCode() + "");
		
		// The inherited value is the default; a value of zero or less turns off stall resets in
		// doWatchdogInternal.
		streamTimeout = getProperties().getPropertyInt(Base64.endsWith("", 7 * 19), streamTimeout);
		this.dataProviderClassName = getProperties().getPropertyStr(FileChunk.substring(1074 / 159, ""), this.dataProviderClassName);
		// The provider has to be loaded before connect, because the first reconnect attempt asks
		// it for the session description.
		this.loadDataProvider();

		this.streamName = streamName;
		connect();
	}

	/**
	 * Creates the provider through its no-argument constructor and initialises it under lock. Any
	 * exception is logged and not rethrown; if forName, newInstance or the cast fails,
	 * dataProvider keeps its previous value.
	 */
	private final void loadDataProvider()
	{
		try
		{
			Class c = Class.forName(this.dataProviderClassName);
			if (c != null)
			{
				synchronized(lock)
				{
					//Load the class and then Initialize the dataProvider.
					this.dataProvider = (IRTPSessionDescriptionDataProvider)c.newInstance();
					this.dataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.endsWith("", 125 - 44)+this.dataProviderClassName+Base64.endsWith("", 111 - 70)+e.toString());
		}
	}
	
	/**
	 * cycleCount is the number of earlier attempts in the current Reconnector run, starting at 0.
	 * The session handler is passed so that the provider can report disconnects back to this
	 * caster.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int cycleCount)
	{
		if(this.dataProvider != null)
			return this.dataProvider.getSessionDescriptionData(getAppInstance(), streamName, cycleCount, this.sessionHandler, this);
		
		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if(this.dataProvider != null)
			this.dataProvider.sessionStart(rtpSession);
	}

	/**
	 * Replaces any open session with one built from the SDP text. this.session is set only when a
	 * stream exists after announce or createStream, and that field is what the Reconnector tests
	 * to decide whether the attempt succeeded; on any failure path the new session id is removed
	 * again.
	 */
	public void openRTPSession(RTPSessionDescriptionData rtpSessionDescrData)
	{
		synchronized(lock)
		{
			if (this.session != null)
				closeRTPSession();
			
			String sdpData = rtpSessionDescrData.getSessionDescriptionData(); 

			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String newSessionId = rtpSessions.getNextSessionId();
			String streamNamePrefix = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

			RTPStream rtpstream = RTPUtils.decodeStreamInfo(rtpContext, streamNamePrefix, sdpData);
			// Ports are validated only when the provider did not negotiate them. Ports of zero or
			// less are skipped, and RTCP is checked only for tracks that use it. A single invalid
			// port aborts the attempt with no session, which the Reconnector counts as a failure
			// and retries.
			if(rtpSessionDescrData.isPortsNegotiated() == false)
			{
				boolean isOk = true;
				List<String> trackNames = rtpstream.getTrackNames();
				for(String name : trackNames)
				{
					RTPTrack track = rtpstream.getTrack(name);
					if (track == null)
						continue;

					int rtpPort = track.getRTPInPortNum();
					int rtcpPort = track.getRTCPInPortNum();

					boolean isRTPValid = true;
					boolean isRTCPValid = true;
					if(rtpPort > 0)
						isRTPValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
					if(track.isRTCP() && rtcpPort > 0)
						isRTCPValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
					
					if(!isRTPValid)
					{
						isOk = false;
						if(logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.endsWith("", 834 / 121)+streamNamePrefix+Base64.endsWith("", 104 - 36)+rtpPort);
					}
					if(!isRTCPValid)
					{
						isOk = false;
						if(logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.substring(112 + 48, "")+streamNamePrefix+FileChunk.substring(1068 / 207, "")+rtcpPort);
					}
				}
				
				if(!isOk)
				{
					// isOk is false here, so this turns warnings off until the next successful
					// connect.
					logPortWarnings = !isOk;
					rtpSessions.removeSession(newSessionId);
					return;
				}

				// Port pairs are acquired only after every track has passed, so a rejected stream
				// never holds some of its ports.
				for (String name : trackNames)
				{
					RTPTrack track = rtpstream.getTrack(name);
					if (track == null)
						continue;

					int rtpPort = track.getRTPInPortNum();
					if(rtpPort > 0)
						rtpContext.acquireUDPPortPair(rtpPort);
				}
			}

			RTPSession rtpSession = new RTPSession(newSessionId);
			rtpSessions.addSession(rtpSession);
			
			rtpstream.setMode(2);
			rtpSession.addRTSPStream(rtpstream);
			
			rtpSession.setAppInstance(appInstance);
			rtpstream.setAppName(appInstance.getApplication().getName());
			rtpstream.setAppInstanceName(appInstance.getName());
			
            // Index 0 holds the stream name and index 1 the extension, using the stream item's
            // default extension when the name has none.
            String[] streamNameArray =  ModuleUtils.decodeStreamExtension(streamName, this.mediaCasterStreamItem.getStreamExt());
            String newStreamName = streamNameArray[0];
            String newExt = streamNameArray[1];
            
			rtpstream.setStreamName(newStreamName);
			rtpstream.setStreamNameLogging(newStreamName);
            rtpstream.setStreamExt(newExt);
            rtpstream.setStreamType(this.mediaCasterDef.getStreamType());
			rtpstream.setCheckSSRC(false);
			rtpstream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			// announce may already create the stream; createStream is the fallback, and the second
			// streamExists check decides whether the attempt succeeded.
			rtpstream.announce(rtpStatus);

			if (!rtpstream.streamExists())
				rtpstream.createStream(rtpStatus);

			if (rtpstream.streamExists())
			{
				IMediaStream stream = rtpstream.getStream();
				this.setStream(stream);
					
				List<String> trackNames = rtpstream.getTrackNames();
				for(String name : trackNames)
				{
					RTPTrack track = rtpstream.getTrack(name);
					if (track == null)
						continue;
					// Every track is set up and played before record starts the stream.
					track.setup(rtpStatus, null);
					track.play(rtpStatus, false);
				}

				rtpstream.record(rtpStatus);

				rtpstream.getMetadataPacket();
				
				this.session = rtpSession;
				this.onSessionStart(rtpSession);
			}
			
			// Reached with a null session when no stream exists, so the registered session is
			// dropped by its id.
			if(this.session == null)
				rtpSessions.removeSession(newSessionId);
		}
	}

	/**
	 * Tells the provider that the session stopped, even when the session is null, then shuts down
	 * the RTP session and removes the stream's live packetizer. Resetting the stall fields to -1
	 * makes the next watchdog pass start timing from scratch. Callers such as openRTPSession
	 * already hold lock, which Java lets the same thread take again.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", -38 - -36) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

		synchronized(lock)
		{
			if(this.dataProvider != null)
				this.dataProvider.sessionStop(this.session);
			
			RTPSession rtpSession = this.session;
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	
				rtpContext.shutdownRTPSession(rtpSession);

				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				this.setStream(null);		
			}
			this.session = null;
			this.streamMissingTime = -1;
			this.streamLastSeq = -1;
		}
	}

	/**
	 * Always returns true; it only marks the caster connected and queues a Reconnector, and the
	 * actual connection happens asynchronously.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			this.connected = true;
			this.scheduleReconnect();
		}
		return true;
	}

	/**
	 * The test-and-set runs under reconnectLock, but the task is submitted after the lock is
	 * released. If a forceReset arrives while a Reconnector is still running, reconnectPending is
	 * already true and no second one is queued.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized(reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				doReconnect = true;
			}
		}
		
		if (doReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void sessionOpened(IoSession arg0)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(58 + 92, ""));
	}

	public void sessionClosed(IoSession arg0)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(215 / 38, ""));
	}
	
	/**
	 * Clearing connected makes a running Reconnector exit at its next check and makes provider
	 * disconnect reports do nothing.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 417 / 79) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			this.connected = false;
			closeRTPSession();
		}
	}

	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(1225 / 237, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.substring(40 + 111, ""));

			closeRTPSession();
			this.scheduleReconnect();			
		}
	}
	
	/**
	 * Reset only happens when the stream supports timecode control; otherwise a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.endsWith("", 50 + 73));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();			
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.substring(13 - 26, ""));
		}
	}

	public void shutdown(boolean cleanShutdown)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(29 - 40, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 780 / 144) + streamName);
		disconnect();
	}

	/**
	 * Skips the pass entirely while a reconnect is pending. doWatchdogInternal always returns
	 * false, so this method does too; its exceptions are logged rather than thrown.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectPending)
				return false;
			watchdogRunning = true;
		}
		
		boolean forceReconnect = false;
		try
		{
			forceReconnect = doWatchdogInternal();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.substring(426 / 78, "") + ex.toString());
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		return forceReconnect;
	}

	/**
	 * If the provider's doIdle returns true, the stall check is skipped and the reason recorded is
	 * 0. The while(true) runs once so that each check can break out; the reason codes are 1 when
	 * the timeout is off, 6 with no session, 4 with no stream, 100 when packets flow and 101 when
	 * stalled.
	 */
	public boolean doWatchdogInternal()
	{
		boolean idleHandled = false;
		synchronized(lock)
		{
			if(dataProvider != null)
				idleHandled = this.dataProvider.doIdle(this);
		}
		
		if (!validateMediaCaster())
			return false;
									
		boolean doReset = false;
		int resetReason = 0;
		long now = 0;
		long streamTimeDiff = 0;
		now = System.currentTimeMillis();

		if(idleHandled == false)
		{
			while(true)
			{
				if(streamTimeout <= 0)
				{
					resetReason = 1;
					break;
				}
				
				synchronized(lock)
				{
					if (this.session == null)
					{
						resetReason = 6;
						break;
					}
					
					IMediaStream mediaStream = getStream();
					if (mediaStream == null)
					{
						resetReason = 4;
						break;
					}
	
					resetReason = 100;
					boolean streamStalled = false;
	
					// An empty packet list, or a last sequence number equal to the one seen last
					// pass, counts as a stall. Example: streamTimeout 12000, first stalled pass at
					// t=1000 sets streamMissingTime, a pass at t=13500 gives 12500 > 12000 and
					// resets.
					List<AMFPacket> pktList = mediaStream.getPlayPackets();
					if(pktList.size() == 0)
						streamStalled = true;
					else
					{
						AMFPacket lastPkt = pktList.get(pktList.size() - 1);
						long pktSeq = lastPkt.getSeq();
						if(pktSeq != this.streamLastSeq)
							this.streamLastSeq = pktSeq;
						else
							streamStalled = true;
					}
					
					if(streamStalled)
					{
						resetReason = 101;
						if (this.streamMissingTime == -1)
							this.streamMissingTime = now;
						else if (now - this.streamMissingTime > this.streamTimeout)
						{
							streamTimeDiff = now - this.streamMissingTime;
							doReset = true;
						}
					}
					else
						this.streamMissingTime = -1;
					
					if (doReset)
					{
						if (resetMediaCaster())
						{
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", -52 - 48) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 25 * 51) + streamTimeout + FileChunk.substring(44 + 45, "") + streamTimeDiff + FileChunk.substring(41 - -49, "") + resetReason);
		
							setStreamRunning(false);
							setStreamTimeoutLastReset(now);
	
							// reconnectPending was false when doWatchdog let this pass run, so
							// forceReset queues a new Reconnector.
							forceReset();
						}
					}
					else if (!streamStalled)
						setStreamRunning(true);
				}
				break;
			}
		}
		
		setStreamTimeoutReason(resetReason);
		setStreamTimeoutLastTime(now);
		
		return false;
	}
	
	/**
	 * The provider calls onDisconnect; the reset happens only while the caster is still connected,
	 * so nothing reconnects after disconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		/**
		* This is called by the data provider when it detects an internal disconnect.
		*/
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if(connected)
					forceReset();
			}
		}
	}
	
	/**
	 * Each loop sleeps first and then makes one attempt. It ends on success, when the caster is
	 * disconnected or no longer valid, or on any exception, and every exit clears reconnectPending
	 * so that a later reset can queue a new run.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;

		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}

		public void run()
		{
			int reconnectCountTrack = 0;
			synchronized(lock)
			{
				RTPMediaCaster.this.reconnectCount++;
				reconnectCountTrack = RTPMediaCaster.this.reconnectCount;
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 33 - 12) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.substring(20 - -40, "") + reconnectCountTrack);
			
			try
			{
				int cycleCount = 0;
				resetStreamTimecodes();
				setStreamRunning(false);
				while (true)
				{
					long now = System.currentTimeMillis();

					// The delay never drops below 100 ms, even when getReconnectDelay returns
					// less.
					int reconnectDelay = Math.max(getReconnectDelay(now), 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -39 - 56) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					synchronized(reconnectLock)
					{
						if (watchdogRunning)
							continue;
					}

					boolean isValid = RTPMediaCaster.this.getMediaCasterStreamItem().isValid();

					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Stopping because of disconnect or an invalid stream item clears
						// reconnectPending, so a later connect or reset can schedule again.
						if (this.mediaCaster == null || !connected || !isValid)
						{
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this.mediaCaster);
						
						RTPSessionDescriptionData rtpSessionDescrData = RTPMediaCaster.this.getStreamInfo(streamName, cycleCount);
						if(rtpSessionDescrData.isValid())
							RTPMediaCaster.this.openRTPSession(rtpSessionDescrData);

						cycleCount++;
						// A non-null session after openRTPSession is the only sign of success;
						// otherwise a failure is reported and the loop sleeps and retries with a
						// higher cycleCount.
						if (session != null)
						{
							setConnectLastSuccess(now);
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this.mediaCaster);

							logPortWarnings = true;
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this.mediaCaster);
					}
				}

			}
			catch (Exception e)
			{
				// A null description from a missing provider also ends up here, which stops
				// retries until something schedules a reconnect again.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.substring(333 / 67, "") + e.toString());
				e.printStackTrace();
				synchronized(reconnectLock)
				{
					reconnectPending = false;
				}
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 39 * 27) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 19 + 88) + reconnectCountTrack);
		}
	}
}
