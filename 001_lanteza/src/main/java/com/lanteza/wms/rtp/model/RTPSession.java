/*
 * Holds the server-side state of one RTSP/RTP client session: its id, client and request details,
 * authentication handlers, the application instance it belongs to, its RTP streams and its
 * per-session packetizer overrides. Streams are kept both in a map keyed by stream id and in a
 * list that records the order they were added, and the most recently added stream is the one used
 * for I/O accounting and logging. setAppInstance registers the session with an application
 * instance and arms shutdown(), which releases the connection, shuts down every stream and then
 * disarms itself so a later call does nothing. RTSP request events are fanned out to registered
 * action listeners through a snapshot of the listener list taken under its lock.
 * updateLoggingValues and clearLoggingValues publish and remove session fields as global log
 * values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most accessors are unsynchronized; only the vhost and user-agent accessors lock on the session,
 * and the listener list is guarded by its own monitor.
 */
public class RTPSession
{
	
	/**
	 * Values for lastAuthenticateMethod, which starts at 0, the same as AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	
	/**
	 * streams and streamsOrder are updated together by addRTSPStream and removeRTSPStream; the
	 * list gives getRTSPStream() its "last added" answer, which a HashMap cannot give.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream> ();
	protected IVHost vhost = null;
	protected String userAgent = Base64.endsWith("%!?&<", -18);
	protected String cookieStr = null;
	protected String ip = FileChunk.substring(3591, "6:>$;\"= >");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = 0;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only between setAppInstance and the end of shutdown(RTPRequestStatus); it is the
	 * guard that makes shutdown run its work at most once per assignment.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Constructed with this session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1L;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Separate baselines for addIOPerformance and addIOPerformance2, so two callers can each take
	 * their own interval from the same session counter without moving the other's starting point.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * Created with null and given connection type 1 in the constructor; shutdown passes it to the
	 * connection counter when it disconnects.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);

	protected boolean isConnected = false;
	
	protected RTPIdleHandler idleHandler = null;
	
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application instance's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	/**
	 * A value of -1.0 means the start or stop of the play range has not been set.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;

	protected boolean shutdownClient = false;

	/**
	 * Created lazily by the put*PacketizerItem methods; while null, the matching
	 * get*PacketizerItem method goes straight to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Default redirect status used when redirectSession(String) is called without a code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.endsWith("@VP\\DR[M", 146);
	protected String redirectSessionURL = null;
	
	
	/**
	 * The creation time is taken once here, and the connection holder type is set before any
	 * caller can read the holder.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}

	public void rejectSession()
	{
		this.isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * The session is attached to the stream before its id is read for the map key. A stream added
	 * under an id already present replaces that map entry, while the order list gains one more
	 * element.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * Returns null and leaves the order list unchanged when no stream has this id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = this.streams.remove(streamId);
		if (stream != null)
		{
			this.streamsOrder.remove(stream);
		}
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream still in the order list, or null when the session has
	 * none.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size() - 1);
		return stream;
	}

	
	public synchronized IVHost getVHost()
	{
		return vhost;
	}

	
	public synchronized void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	
	public synchronized String getUserAgent()
	{
		return userAgent;
	}
	
	public synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Walks the map values, so the streams are touched in hash order rather than in the order they
	 * were added.
	 */
	public void touch()
	{
		Iterator<RTPStream> it = streams.values().iterator();
		while(it.hasNext())
		{
			RTPStream stream = it.next();
			stream.touch();
		}
	}

	/**
	 * Convenience form that shuts down with a freshly created request status.
	 */
	public void shutdown()
	{
		RTPRequestStatus requestStatus = new RTPRequestStatus();
		shutdown(requestStatus);
	}
	
	/**
	 * Does nothing unless setAppInstance has armed appInstanceShutdown. When connected, the
	 * connection is released and its key checked before the connected flag is cleared. The session
	 * is then removed from appInstance, which setAppInstance set to the same object. An exception
	 * from one stream's shutdown is logged and the loop goes on to the next stream. Finally the
	 * collections are emptied, the write listener is unhooked and dropped, and the guard is
	 * cleared so a second call returns at once.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		
		if (this.appInstanceShutdown != null)
		{
			if (isConnected())
			{
				byte[] key = releaseConnection();
				if(key != null)
					verifyConnectionKey(key);
				setConnected(false);
				
			}
			
			appInstance.removeRTPSession(this);
			Iterator<RTPStream> it = streams.values().iterator();
			while(it.hasNext())
			{
				RTPStream stream = it.next();
				try
				{
					stream.shutdown(requestStatus);
				}
				catch(Exception e)
				{
    				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(4, "VQVTmzybcc |xdfw{bx-8")+e.toString());
				}
			}
			streams.clear();
			streamsOrder.clear();
	
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
			this.appInstanceShutdown = null;
		}
	}
	
	/**
	 * Copies ModuleConnect.keyTemplate and XORs each byte with a byte of a BigInteger read from
	 * MediaStreamBase.sinfo, starting 11 bytes into its two's-complement form and wrapping around.
	 * With a 4-byte value, key[0] takes enc[3], key[1] takes enc[0], and so on. The key is then
	 * handed to the application's connection counter for the disconnect. Any exception, such as a
	 * missing entry or a null appInstance, is swallowed, so the array may come back with only some
	 * bytes XORed, or none.
	 */
	private final byte[] releaseConnection()
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);

		try
		{
			BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(1925, "w7"));
			
			byte[] enc = e.toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= enc[(i+11) % enc.length];
			
			appInstance.getConnectionCounter().disconnect(this.getConnectionHolder(), key);
		}
		catch (Exception e1)
		{
			
		}	
		
		return key;
	}
	
	/**
	 * Builds the expected key from the same template, XORing each byte with one sinfo value at
	 * offset 11 and a second at offset 8, each wrapping around its own byte array. Bytes are
	 * compared in order. At the first mismatch it logs both byte values and ends the whole JVM
	 * with System.exit(1). A missing sinfo entry leaves e1 or n null, and the NullPointerException
	 * from toByteArray propagates out of shutdown before the session is removed from its
	 * application instance.
	 */
	private final void verifyConnectionKey(byte[] key)
	{	
		byte[] expectedKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, expectedKey, 0, ModuleConnect.keyTemplate.length);
		
		BigInteger e1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(60, "n,"));
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(4, "v7"));
		byte[] enc1 = e1.toByteArray();
		byte[] enc2 = n.toByteArray();
		for(int i=0;i<ModuleConnect.keyTemplate.length;i++)
		{
			expectedKey[i] ^= enc1[(i+11) % enc1.length];
			expectedKey[i] ^= enc2[(i+8) % enc2.length];
			if (key[i] != expectedKey[i])
			{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(92, "><73q{")+key[i]+":"+expectedKey[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticateHandler)
	{
		this.authenticatePublishHandler = authenticateHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticateHandler)
	{
		this.authenticatePlayHandler = authenticateHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The session is registered with the new instance before being stored, and storing it also
	 * arms shutdown. Passing null clears both fields and disarms shutdown, but does not remove the
	 * session from an instance set earlier.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
			
		this.appInstance = appInstance;
		this.appInstanceShutdown = appInstance;
		
		if (appInstance != null)
		{
			this.setIdleFrequency(appInstance.getRTPIdleFrequency());
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean isDescribe()
	{
		return isDescribe;
	}
	
	public void setDescribe(boolean isDecsribe)
	{
		this.isDescribe = isDecsribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}
	
	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Uses the non-short-circuit OR; with two plain booleans the result is the same as with the
	 * short-circuit form.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return this.isAnnounce | this.isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	
	/**
	 * Works only when the latest stream exists and has a media stream attached. It snapshots the
	 * session counter by cloning it, passes the snapshot and the previous baseline to
	 * perf.addDifference, and keeps the snapshot as the next baseline. Successive calls therefore
	 * cover consecutive intervals; the first call is measured against an empty counter.
	 */
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		RTPStream rstream = getRTSPStream();
		if (rstream == null)
			return;

		if (rstream.getStream() == null)
			return;
		
		
			IOPerformanceCounter total = getIOPerformanceCounter().clone();
			perf.addDifference(total, totalIOPerformanceLast);
			totalIOPerformanceLast = total;

	}

	/**
	 * Same as addIOPerformance, but rolls its own baseline so it does not disturb the interval
	 * taken by the other method.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		RTPStream rstream = getRTSPStream();
		if (rstream == null)
			return;

		if (rstream.getStream() == null)
			return;
		
		
			IOPerformanceCounter total = getIOPerformanceCounter().clone();
			perf.addDifference(total, totalIOPerformance2Last);
			totalIOPerformance2Last = total;

	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}
	
	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}
	
	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Requires a session id that Integer.parseInt accepts, and a non-null appInstance and vhost;
	 * otherwise the exception propagates and later values are not published.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("p9vz~}wn6uy",2451), Integer.valueOf(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(209, "2\u007f:$"), ip);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1785, ":w+.2*0"), "rtsp");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(3, "{)dvw"), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("t o\u007f`x|``",12), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("h<d{{fb",16), getVHost().getName());

		String uriLog = getUri();
		String qs = getQueryStr();
		// The query is appended only when it is non-empty. A null URI with a query becomes the
		// string "null?" plus the query, by Java string concatenation.
		if (qs != null && qs.length() > 0)
			uriLog += "?"+qs;
		String ref = getReferrer();
		if (ref == null)
			ref = "";
		ref.replace("|", FileChunk.substring(4, "!2e"));
		
		String prefix = "";
		// The prefix stays empty when the URI is null or already contains the searched-for text.
		// Otherwise it is built from a fixed lead, serverIp and serverPort, and gets a leading "/"
		// when the URI does not start with one.
		if (uriLog != null && uriLog.toLowerCase().indexOf(Base64.endsWith("?)(",5))<0)
		{
			prefix = (Base64.endsWith("-422ykj",-33))+serverIp+":"+serverPort;
			if (!uriLog.startsWith("/"))
				prefix = "/"+prefix;
		}
		
		String streamNameLogging = null;
		RTPStream mediaStream = getRTSPStream();
		if (mediaStream != null)
			streamNameLogging = mediaStream.getStreamNameLogging();
		
		// Two keys get the URI with its query string and two get the bare uri field, each with the
		// same prefix.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("u*}{c",6), prefix+uriLog);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("et%|xb!~zj}",6), prefix+this.uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(6, "~*{|xb"), prefix+uriLog);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(112, "(|!&&<{$,<7"), prefix+this.uri);
		// Removing the key when there is no stream name keeps a value published for an earlier
		// stream from lingering.
		if (streamNameLogging != null)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1155, "{)vhfel"), streamNameLogging);
		else
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(5, "}+tfhgn"));
		// A null query removes the three query keys. An empty but non-null query is published as
		// empty.
		if (qs != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("3a>;=9|#&1'/",-21), qs);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-87, "q'xblcj=`gvfl"), qs);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-43, "6%z-+3v-(;-9"), qs);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(5, "}+t}{c&}xk}i"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("?e:$*!(c>%4 *",103));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("jy&y\u007fg\"adwam",1161));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("d%{omi\u007f|jb",167), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("8q(-:2l#$!+2",91), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(" y<&",115), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(139, "x!}a}d"), serverPort);
		
		// Byte counts stay 0 when the session has no stream. The rx value is read from the
		// counter's outgoing-message bytes and the tx value from its incoming-message bytes.
		long rxBytes = 0;
		long txBytes = 0;
		if (mediaStream != null)
		{
			rxBytes = this.getIOPerformanceCounter().getMessagesOutBytes();
			txBytes = this.getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(4, "wf+eq}ox"), Long.valueOf(rxBytes));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(2397, ">-r\"86&7"), Long.valueOf(txBytes));
		
		// The elapsed time is divided by 1000.0, so a reading of 2500 is published as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-33, "'m%71%1/(&"), Double.valueOf(elapsedTime.getTime()/1000.0));
		
		
		// Media details are published only when the latest stream has a media reader. The duration
		// is divided by 1000.0, just as the elapsed time is.
		if (mediaStream != null)
		{
			IMediaReader mediaReader = mediaStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-50, "6b68>6y;7:="), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1, "y/emic*mq~"), mediaReader.getMediaExtension());		
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("}+aaeo&\u007fdtj",5), Long.valueOf(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-47, ")\u007f5=93z4<4<(5"), Double.valueOf(mediaReader.getDuration()/1000.0));

				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("x,qskv",-96), Long.valueOf(mediaStream.getVODLastTimeTC()));
			}
		}

	}
	
	/**
	 * Removes a fixed set of global log keys. It does not depend on session state, so it can be
	 * called even if updateLoggingValues failed part way.
	 */
	public void clearLoggingValues()
	{
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(">s<,('-0h/#",989));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(3, "`)lv"));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("3|\"!;!9",-48));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("~*iyz",6));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("|(gwx`dxx",4));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(21, "m;apvio"));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(">c:\"8",-19));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("tk4oiu0mkel",279));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("q`9`d~5ho~nd",50));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("p9gsq}kh~n",819));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("v;bk|h6}z{qt",21));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-12, "'x?'"));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("i6lrlk",-70));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-21, "3a+'#5|<290"));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("=k!!%/f)5:",357));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(5, "}+aaeo&\u007fdtj"));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(6, "~*n`fn!akawez"));
    	
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("=,}3+'1&",110));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("ix!ow{ub",10));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("k9ffxk",51));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(43, "s!~{}y"));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(4, "|(urz`'xxhc"));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(26, "b6os\u007fre"));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(2379, "3a>;=9|#&1'/"));
    	
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(58, "b6os\u007fr%l36!7?")	);  	
	}
	

	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the list lock and returns null when there are none, so each
	 * dispatcher can skip its loop. Listeners are then called outside the lock, which lets them
	 * add or remove listeners during a callback without a ConcurrentModificationException.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listeners = new ArrayList<IRTSPActionNotify>();
				listeners.addAll(actionListeners);
			}
		}
		
		return listeners;
	}
	
	/**
	 * Calls each listener in registration order with this session. An exception from one listener
	 * stops the loop and propagates to the caller. The other on* dispatchers below follow the same
	 * pattern.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onDescribe(this, request, messages);
			}
		}
	}
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onAnnounce(this, request, messages);
			}
		}
	}
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onGetParameter(this, request, messages);
			}
		}
	}
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onSetParameter(this, request, messages);
			}
		}
	}
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onOptions(this, request, messages);
			}
		}
	}
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onPause(this, request, messages);
			}
		}
	}
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onPlay(this, request, messages);
			}
		}
	}
	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onRecord(this, request, messages);
			}
		}
	}
	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onRedirect(this, request, messages);
			}
		}
	}
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onSetup(this, request, messages);
			}
		}
	}
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			Iterator<IRTSPActionNotify>it = listeners.iterator();
			while(it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onTeardown(this, request, messages);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * A per-session item registered with putAudioPacketizerItem takes precedence. Otherwise the
	 * lookup falls back to the RTPContext for the given application instance.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
		{
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(Integer.valueOf(packetizerId)) : null;
		}
		if (packetizerItem == null)
		{
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, packetizerId);
		}
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio form: the session's video override first, then the
	 * RTPContext.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
		{
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(Integer.valueOf(packetizerId)) : null;
		}
		if (packetizerItem == null)
		{
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, packetizerId);
		}
		
		return packetizerItem;
	}

	/**
	 * Same lookup order: the session's stream override first, then the RTPContext.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
		{
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(Integer.valueOf(packetizerId)) : null;
		}
		if (packetizerItem == null)
		{
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
		}
		
		return packetizerItem;
	}
	
	/**
	 * Creates the map on first use. An item already stored under the same id is replaced with one
	 * built from the new string.
	 */
	public void putAudioPacketizerItem(int packetizerId, String packetizerStr)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(Integer.valueOf(packetizerId), new RTPPacketizerItem(packetizerStr));
	}
	
	/**
	 * Same lazy creation and replace-on-duplicate rule as the audio form, for video.
	 */
	public void putVideoPacketizerItem(int packetizerId, String packetizerStr)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(Integer.valueOf(packetizerId), new RTPPacketizerItem(packetizerStr));
	}

	
	/**
	 * Same lazy creation and replace-on-duplicate rule, for stream packetizers.
	 */
	public void putStreamPacketizerItem(int packetizerId, String packetizerStr)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(Integer.valueOf(packetizerId), new RTPPacketizerItem(packetizerStr));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Leaves the redirect code as it was, which is 302 unless set earlier.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}

	/**
	 * Sets the flag, URL and status code together in one call.
	 */
	public void redirectSession(String url, int code)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = code;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

}
