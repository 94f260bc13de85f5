/*
 * Built once per vhost. The constructor fills fixed packetizer tables, while the depacketizer list
 * is filled through getDePacketizerList. doWatchdog and shutdown reclaim sessions, tunnels and
 * cached streams. Each shared map or set is locked on itself, and RTPSessions and
 * RTPDePacketizerList lock internally, so these methods can be called from several threads.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2190H263;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.VHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The RTP/RTSP state of one vhost: the RTP sessions, the UDP port pairs and socket addresses in
 * use, the depacketizers from the RTP config file, the packetizers by codec, the RTSP-over-HTTP
 * tunnels and the streams that an ANNOUNCE left for the following SETUP.
 */
public class RTPContext
{
	/**
	 * Milliseconds that a cached stream may wait; doWatchdog compares this with the time elapsed
	 * since cacheTime.
	 */
	public static final long CACHEDSTREAM_TIMEOUT = 60000;

	private VHost vhost = null;
	/**
	 * Handed out by getLock so that callers can synchronize on it; nothing in this class locks it.
	 */
	private Object lock = new Object();
	private RTPSessions sessions = null;
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	private Map<String, CachedStream> cachedStreams = new HashMap<String, CachedStream>();

	private Map<Integer, RTPPacketizerItem> audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * Pairs a stream with the moment it was cached, so the watchdog can tell how old it is.
	 */
	class CachedStream
	{
		RTPStream rtpStream = null;
		long cacheTime = 0;
	}

	public RTPContext(VHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(vhost);

		// RTPStream asks for packetizers by FLV codec id, and no config file names them: each
		// packetizer takes the codec that it checks its packets for (2 is Sorenson H.263 video)
		audioPacketizers.put(FLVUtils.CODEC_AUDIO_AAC, new RTPPacketizerItem(RTPPacketizerMPEG4AAC.class.getName()));
		audioPacketizers.put(FLVUtils.CODEC_AUDIO_MP3, new RTPPacketizerItem(RTPPacketizerRFC2250MP3.class.getName()));
		videoPacketizers.put(FLVUtils.CODEC_VIDEO_H264, new RTPPacketizerItem(RTPPacketizerRFC3984H264.class.getName()));
		videoPacketizers.put(2, new RTPPacketizerItem(RTPPacketizerRFC2190H263.class.getName()));
		// MPEG-TS output has a single track
		streamPacketizers.put(0, new RTPPacketizerItem(RTPPacketizerMPEGTS.class.getName()));
	}

	public void init()
	{
		// Only logs how many depacketizers there are, so it is meaningful only after the list has
		// been filled.
		WMSLoggerFactory.getLogger(RTPContext.class).debug("RTPContext.init: depacketizers: " + dePacketizerList.getItems().size());
	}

	public void shutdown()
	{
		// getSessions returns a copy, so shutting sessions down, which removes them from the map,
		// does not disturb this loop.
		for (RTPSession rtpSession : sessions.getSessions())
			shutdownRTPSession(rtpSession);

		List<RTSPTunnelingSession> tunnels = null;
		// The tunnels are copied and the map is cleared under the lock, then closed outside it, so
		// no close runs while the map is held.
		synchronized (rtspTunnelingSessions)
		{
			tunnels = new ArrayList<RTSPTunnelingSession>(rtspTunnelingSessions.values());
			rtspTunnelingSessions.clear();
		}
		for (RTSPTunnelingSession tunnel : tunnels)
			tunnel.closeAllPOSTSessions();

		synchronized (cachedStreams)
		{
			cachedStreams.clear();
		}
	}

	/**
	 * Ends the sessions that a request marked invalid and drops the announced streams that no
	 * SETUP took within CACHEDSTREAM_TIMEOUT.
	 */
	public void doWatchdog()
	{
		for (RTPSession rtpSession : sessions.getSessions())
		{
			if (!rtpSession.isSessionValid())
				shutdownRTPSession(rtpSession);
		}

		long now = System.currentTimeMillis();
		synchronized (cachedStreams)
		{
			Iterator<CachedStream> it = cachedStreams.values().iterator();
			while (it.hasNext())
			{
				// Example: a stream cached at 1000 is dropped by a pass at 61001 or later, because
				// 60001 exceeds 60000.
				if ((now - it.next().cacheTime) > CACHEDSTREAM_TIMEOUT)
					it.remove();
			}
		}
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public Object getLock()
	{
		return lock;
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * The server's UDP port pairs, shared by all vhosts.
	 */
	public UDPPortManager getUDPPortManager()
	{
		return Server.getInstance().getUDPPortManager();
	}

	/**
	 * Removes the session from the vhost, tells the application's modules and shuts it down.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		if (rtpSession == null)
			return;
		// The destroy notice goes out only when this call removed the session, so a second
		// shutdown of the same session does not notify the modules twice. The session's own
		// shutdown still runs every time.
		RTPSession removed = sessions.removeSession(rtpSession.getSessionId());
		if (removed != null)
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
		rtpSession.shutdown();
	}

	public int acquireUDPPortPair()
	{
		return getUDPPortManager().acquirePortPair();
	}

	public int acquireUDPPortPair(int port)
	{
		return getUDPPortManager().acquirePortPair(port);
	}

	public void releaseUDPPortPair(int port)
	{
		getUDPPortManager().releasePortPair(port);
	}

	/**
	 * Claims a local socket address for a binding; false when another binding holds it.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		synchronized (socketAddresses)
		{
			return socketAddresses.add(socketAddr);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		synchronized (socketAddresses)
		{
			// Returns false when the address was not held.
			return socketAddresses.remove(socketAddr);
		}
	}

	/**
	 * The name of the first depacketizer (in config file order) that can handle the track's SDP
	 * sample type.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		// Items whose instance is unset are skipped, so an item can be listed and still never be
		// chosen.
		for (RTPDePacketizerItem item : dePacketizerList.getItems())
		{
			if (item.getInstance() != null && item.getInstance().canHandle(track))
				return item.getName();
		}
		// Null means that no depacketizer accepts the track.
		return null;
	}

	/**
	 * The packetizer for an audio codec of the application's streams.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// Looks up by codec id alone and returns null for a codec that has no entry in the table.
		return audioPacketizers.get(codecId);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		return videoPacketizers.get(codecId);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int index)
	{
		// Index 0 is the only entry, so any other index gives null.
		return streamPacketizers.get(index);
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(sessionId);
		}
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession tunnelingSession)
	{
		RTSPTunnelingSession oldSession = null;
		synchronized (rtspTunnelingSessions)
		{
			oldSession = rtspTunnelingSessions.put(sessionId, tunnelingSession);
		}
		// A different tunnel that was already stored under this id has its POST sessions closed
		// after the lock is released. Putting the same object again closes nothing.
		if (oldSession != null && oldSession != tunnelingSession)
			oldSession.closeAllPOSTSessions();
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			// Unlike put and shutdown, removing a tunnel closes nothing.
			return rtspTunnelingSessions.remove(sessionId);
		}
	}

	/**
	 * Keeps a stream that an ANNOUNCE outside of a session described until the SETUP takes it.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		CachedStream cachedStream = new CachedStream();
		cachedStream.rtpStream = rtpStream;
		cachedStream.cacheTime = System.currentTimeMillis();
		synchronized (cachedStreams)
		{
			// A second stream with the same id replaces the first one and restarts the timer.
			cachedStreams.put(rtpStream.getStreamId(), cachedStream);
		}
	}

	public RTPStream uncacheRTPStream(String streamId)
	{
		CachedStream cachedStream = null;
		synchronized (cachedStreams)
		{
			// Removing takes the stream out of the map, so only one SETUP can claim it. The result
			// is null if the watchdog has dropped the stream or it was never cached.
			cachedStream = cachedStreams.remove(streamId);
		}
		return cachedStream == null ? null : cachedStream.rtpStream;
	}
}
