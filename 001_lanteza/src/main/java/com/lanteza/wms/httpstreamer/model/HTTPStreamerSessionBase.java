/*
 * Holds the per-client state of an HTTP streaming session: request details taken from headers, the
 * attached media stream, timeout bookkeeping, redirect settings, per-file info and the stream
 * domain strings the session may use. Most mutable flags, the user header map and the file info
 * map are guarded by the shared lock object, while the stream name parts map and the stream domain
 * set each use themselves as monitors. In typical use, extractHTTPRequestInfo fills the request
 * fields, touch and isTimeout drive expiry, doSessionRedirect writes a redirect response, and
 * shutdown tears the session down in a fixed order. updateLoggingValues and clearLoggingValues
 * bracket each log call that needs session fields as global log values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formatter used only by getHTTPDate; it renders times in the GMT zone with the default
	 * locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.substring(11 * 21, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Guarded by lock; it can be read publicly but only a subclass can set it.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	protected boolean timeoutSession = false;
	/**
	 * Idle limit checked by isTimeout, in the same units as the timestamps passed to touch and
	 * isTimeout; it applies only while timeoutSession is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch was never called, so isTimeout measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call, giving a starting point for sessions that never receive a
	 * touch.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the timeout, active, validated, play-logged, user header and file info
	 * accessors, so these fields change together consistently.
	 */
	protected Object lock = new Object();	
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance; it is replaced after each call so only new traffic
	 * is counted.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate baseline for addIOPerformance2, so two consumers can each take deltas without
	 * disturbing the other.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by its own monitor rather than lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	/**
	 * Records the repeater streams this session locked, so shutdown can release them through
	 * unlockRepeaterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by its own monitor; it holds the strings built by getStreamDomainStr that the
	 * session is allowed to use.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Keyed by a caller-chosen string; updateLoggingValues looks entries up by streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean redirectSession = false;
	/**
	 * Default code used when redirectSession(String) is called without an explicit code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
    protected String redirectSessionContentType = null;
    private DvrSessionInfo dvrSessionInfo;

    /**
     * Joins the vhost name, the application context string and the stream name with literal
     * separators; addStreamDomainStrs stores these results, so the membership checks only match
     * strings built the same way.
     */
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+ ""+
				appInstance.getContextStr()+ ""+
				streamName;
	}
	
	/**
	 * Passes the session's appInstance field along, so appInstance must be set before locking.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
    {
    	mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
    }

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}
	
	public void touch(long ts)
	{
		synchronized(lock)
		{
			lastRequest = ts;
		}
	}
	
	/**
	 * Returns true once the gap since the last touch exceeds sessionTimeout; for example, with a
	 * timeout of 20000 and a last touch at 1000, ts 21000 gives a gap of 20000 and is not expired,
	 * while ts 22000 gives 21000 and is.
	 */
	public boolean isTimeout(long ts)
	{
		boolean retval = false;
		synchronized(lock)
		{
			// The first call records its own ts, so a session that is never touched can expire
			// only on a later call.
			if (firstCheck == -1)
				firstCheck = ts;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (ts - lastRequest > sessionTimeout)
						retval = true;
				}
				else
				{
					if (ts - firstCheck > sessionTimeout)
						retval = true;
				}
			}
		}
		return retval;
	}

	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}

	/**
	 * Only VHostWorkerThread carries an application context; on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread wt = (VHostWorkerThread)Thread.currentThread();
			wt.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Order matters: the adapter is told first, repeater locks are released, the play log entry is
	 * written once, the session is marked inactive, and only then is the stream closed and
	 * removed.
	 */
	public void shutdown()
	{
		IMediaStream curStream = null;
		MediaStreamMap streamMap = null;
		// Local variable taken from the stream's map; it shadows the field, so removal uses the
		// stream's own application instance.
		IApplicationInstance appInstance = null;
		synchronized(lock)
		{
			// Reads the stream under lock so that the later code works on one fixed reference even
			// if another thread changes the field.
			curStream = stream;
		}
		
		if (curStream != null)
		{
			streamMap = curStream.getStreams();
			appInstance = streamMap.getAppInstance();
			setThreadContext(appInstance);
		}
		
		if (httpStreamerAdapter != null)
		{
			httpStreamerAdapter.shutdownSession(this);
		}
		
		unlockRepeaterStreams();

		// The play entry is written only if one was logged earlier; resetting the flag afterwards
		// keeps it from being written twice.
		if (curStream != null && isPlayLogged())
		{
			updateLoggingValues();
            {
                WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, curStream, FileChunk.substring(1022 / 249, ""), "", 200, curStream.getName());
            }
            clearLoggingValues();
			setPlayLogged(false);
		}
		
		// Clearing stream before close means getStream no longer hands out the stream while it is
		// being torn down.
		synchronized(lock)
		{
			isActive = false;
			stream = null;
		}
		
		if (curStream != null)
		{
			curStream.close();
			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);
			
			// Removal is wrapped in updateLoggingValues and clearLoggingValues so that anything
			// logged during removal sees this session's fields.
			updateLoggingValues();
			streamMap.removeStream(curStream.getSrc());
			clearLoggingValues();
			curStream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Atomic test-and-set under lock that returns the previous value: the first caller gets false
	 * and must do the logging, and every later caller gets true.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean isPlayLogged = false;
		synchronized(lock)
		{
			isPlayLogged = this.isPlayLogged;
			if (!isPlayLogged)
				this.isPlayLogged = true;
		}
		return isPlayLogged;
	}

	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	//adds the IO since the last time this method was called
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		// Nothing is counted and the baseline stays unchanged while no stream is attached; the
		// field is read without the lock.
		if (stream != null)
	    {
			// The baseline is a clone, so later growth of the stream's live counter does not
			// change it.
			IOPerformanceCounter ioPerfNow = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(ioPerfNow, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerfNow;
	    }
	}

	//adds the IO since the last time this method was called, tracked separately from addIOPerformance
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		// Same delta logic as addIOPerformance, but it uses its own baseline, so calls to one
		// method do not affect the other.
		if (stream != null)
	    {
			IOPerformanceCounter ioPerfNow = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(ioPerfNow, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerfNow;
	    }
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) {
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer() {
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer) {
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes session fields as global log values; getSessionId must parse as an int, and
	 * appInstance and the vhost must be non-null, or this call throws.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-8 - 2, "")		, new Integer(Integer.parseInt(getSessionId()))); 
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 747 / 147)		, getIpAddress());	
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 44 - 21)	, "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 41 * 63)		, appInstance.getApplication().getName());	//application name
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(108 - 40, "")		, appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -26 - 11)		, getVHost().getName());	//vhost
	    String uriWithQS = getUri()	;									//the request
	    String queryStr = getQueryStr();
	    // The query string is appended only when it is non-empty, so a bare URI is logged when
	    // there is none.
	    if(queryStr!=null && queryStr.length()>0)
	    	uriWithQS += ""+queryStr;

		String tmpReferrer = getReferrer();
		if(tmpReferrer==null)
			tmpReferrer = "";
		tmpReferrer.replace("", FileChunk.substring(-62 + 85, ""));

		{//fqdn
		// Builds a host prefix from serverIp and serverPort; it is prepended to the URI both with
		// and without the query string.
		String fqdn = Base64.endsWith("", 75 + 68) + serverIp +""+serverPort+"";

	    WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(696 / 170, "")	, fqdn+uriWithQS);
	    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 10 + 78)	, fqdn+getUri());

	    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 829 / 199)	    , fqdn+uriWithQS);
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(345 / 79, "")	, fqdn+getUri());
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 18 - 24)			, streamName);
		
	    // With no query string the query keys are removed instead of set, so values from an
	    // earlier session cannot remain.
	    if(queryStr!=null)
	    {
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 23 * 41)			, queryStr);				//query string	
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 67 + 124)			, queryStr);				//query string	
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 671 / 146)			, queryStr);				//query string	
	    }
	    else
	    {
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -40 - -17)			);				//query string	
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(1150 / 216, "")		);				//query string	
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 49 - -25)			);				//query string	
	    }

    	WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 486 / 160)			, this.referrer);	//referrer (where the request came from)
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-7 - -15, "")			, userAgent);		//useragent (what the client was)
		
      	WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 45 * 47)		, serverIp);				//server ip
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(61 * 13, "")		, serverPort);				//server port
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		// File details are published only if putFileInfo stored an entry under the current stream
		// name.
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 373 / 121)	, fileInfo.getFileName());		//file name
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(59 * 13, "")	, fileInfo.getFileExt());		//file extension
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 711 / 158)	, new Long(fileInfo.getFileSize()));	//file size
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(97 + 26, "")		, new Double(fileInfo.getFileLength()));	//file length
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(10 - 14, "")  	, new Long(ioPerformanceCounter.getMessagesOutBytes()));	//bytes sent
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 56 - -29)   		, new Long(ioPerformanceCounter.getMessagesInBytes()));	//bytes received
		// Divides by 1000.00 to give the seconds the existing comment mentions; for example, 12345
		// becomes 12.345.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 102 - 68)		, new Double(elapsedTime.getTime()/1000.00));				//seconds the session has been open
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(57 * 9, "")		, new Long(streamPosition));								//stream position
	}
	
	/**
	 * The keys are global, so this is called right after each updateLoggingValues bracket to keep
	 * one session's values out of another's log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(521 / 103, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 841 / 143));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 642 / 197));
		
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(37 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(62 - 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(31 * 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 57 * 35));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-58 - 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 29 * 11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 59 * 63));
	
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 14 - -26));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(13 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(41 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-49 - 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(25 * 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(6 + 34, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 26 + 4));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 30 + 54));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(108 - 67, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(906 / 226, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 70 + 104));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 86 - 71));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(57 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 59 * 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 52 + 111));
	}

	public int getSessionProtocol() {

		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
	}
	
	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getQueryStr() {
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public void rejectSession()
	{
		acceptSession = false;
	}
	
	public void acceptSession()
	{
		acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies referrer, host, port, URI, query string, user agent, cookie and remote address from
	 * the request into this session; it takes no lock, so it is meant to run before the session is
	 * shared.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		setReferrer(httpRequest.getHeader(Base64.endsWith("", 1382 / 232)));
		String hostHeader = httpRequest.getHeader(FileChunk.substring(707 / 134, ""));
		// The connection's server port is the default; a port in the host header overrides it only
		// if that port parses.
		int port = httpRequest.getServerPort();
		
		if (hostHeader != null)
		{
			int nPos = hostHeader.indexOf("");
			
			if (nPos>=0)
			{
				// If the port text does not parse, the exception is ignored and the connection
				// port stays in place.
				try{port = Integer.parseInt(hostHeader.substring(nPos+1));}catch(Exception e){}
				hostHeader = hostHeader.substring(0, nPos);
			}
		}

		setServerIp(hostHeader);
		setServerPort(port);

		String uri = httpRequest.getHeader(FileChunk.substring(-55 - -34, ""));
		String queryStr = null;
		if (uri != null)
		{
			// The URI is decoded before the query string is split off.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int ixQueryStrStart = uri.indexOf("");
			if(ixQueryStrStart>0)
			{
				queryStr = uri.substring(ixQueryStrStart+1);
				uri = uri.substring(0, ixQueryStrStart);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		
		setUserAgent(httpRequest.getHeader(Base64.endsWith("", 57 * 53)));
		setCookieStr(httpRequest.getHeader(FileChunk.substring(23 * 25, "")));
		setIpAddress(httpRequest.getRemoteAddr());
		
		// Merges into the existing map, so headers from an earlier request stay unless the new
		// request overwrites them.
		httpHeaders.putAll(httpRequest.getHeaderMap());
	}
	
	/**
	 * Copies the headers set through setUserHTTPHeader onto the response while holding lock, so a
	 * concurrent setUserHTTPHeader cannot change the map during the loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Set<String> names = userHTTPHeaders.keySet();
				for(String name : names)
					httpResponse.setHeader(name, userHTTPHeaders.get(name));
			}
		}
	}

	public void setUserHTTPHeader(String name, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(name, value);
		}
	}

	/**
	 * Returns a copy made under lock; changing the result does not affect the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> userHTTPHeaders = new HashMap<String, String>();
		synchronized(lock)
		{
			userHTTPHeaders.putAll(this.userHTTPHeaders);
		}
		return userHTTPHeaders;
	}

	/**
	 * Returns a copy of the request headers; unlike the user headers, this copy is made without
	 * the lock.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
    	Map<String, String> copyHTTPHeaders = new HashMap<String, String>();
    	copyHTTPHeaders.putAll(httpHeaders);
    	return copyHTTPHeaders;
	}

	public String getHTTPHeader(String key)
	{
    	return httpHeaders.get(key);
	}
	
	/**
	 * Lowercases the key before lookup, unlike getHTTPHeader; a missing or non-numeric value gives
	 * 0, for example "42" gives 42 and "abc" gives 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		int retValue = 0;
		try
		{
			String value = httpHeaders.get(key.toLowerCase());
			if (value == null)
				return 0;
			retValue = Integer.parseInt(value);
		}
		catch(Exception e){}
		return retValue;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(httpHeaders.keySet());
		return names;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String name)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(name);
		}
	}

	public boolean containsStreamNameParts(String name)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(name);
		}
	}

	public void putStreamNameParts(String name, HTTPStreamerStreamNameParts value)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(name, value);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public HTTPStreamerFileInfo getFileInfo(String uri)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(uri);
		}
	}
	
	public void putFileInfo(String uri, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(uri, fileInfo);
		}
	}

	public boolean isFileInfo(String uri)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(uri);
		}
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public boolean isValidStreamDomainStr(String streamDomainStr) {
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * The set is copied under its monitor and joined outside it, with a separator only between
	 * entries; the order follows HashSet iteration and is not fixed.
	 */
	public String validStreamDomainToString()
	{
		List<String> strList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			strList.addAll(streamDomainStrSet);
		}
		String retStr = "";
		for(String str : strList)
		{
			if (retStr.length() > 0)
				retStr += "";
			retStr += str;
		}
		return retStr;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	/**
	 * Builds each string with the appInstance field, so that field must be set first or this call
	 * throws.
	 */
	public void addStreamDomainStrs(List<String> streamNameList)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamNameList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

    public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo) {
        this.dvrSessionInfo = dvrSessionInfo;
    }

    public DvrSessionInfo getDvrSessionInfo() {
        return dvrSessionInfo;
    }

    public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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
	 * Leaves redirectSessionCode unchanged, so the default of 302 applies unless a code was set
	 * earlier.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}
	
	public void redirectSession(String url, int httpCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = httpCode;
	}
	
	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix; doSessionRedirect
	 * uses it for a response header.
	 */
	public String getHTTPDate()
	{
        return fastDateFormat.format(new Date())+Base64.endsWith("", -6 - 29);
    }

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

    public String getRedirectSessionContentType()
    {
        return redirectSessionContentType;
    }

    public void setRedirectSessionContentType(String redirectSessionContentType)
    {
        this.redirectSessionContentType = redirectSessionContentType;
    }

    /**
     * The URL and content-type headers are set only when present; user headers are added before
     * the date header and the status code, and the body is written only if one was set.
     */
    public void doSessionRedirect(IHTTPResponse httpResponse)
	{
    	try
    	{
    		String redirectSessionURL = getRedirectSessionURL();
	        if (redirectSessionURL != null)
	            httpResponse.setHeader(Base64.endsWith("", 27 * 43), redirectSessionURL);

	        String redirectSessionContentType = getRedirectSessionContentType();
	        if (redirectSessionContentType != null)
	            httpResponse.setHeader(Base64.endsWith("", -1 - -23), redirectSessionContentType);

        	addUserHTTPHeaders(httpResponse);
	        httpResponse.setHeader(Base64.endsWith("", 21 * 35), getHTTPDate());
	        httpResponse.setResponseCode(getRedirectSessionCode());
	
	        if (redirectSessionBody != null)
	            httpResponse.getOutputStream().write(redirectSessionBody);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.substring(7 * 47, "")+e.toString());
    	}
	}
}
