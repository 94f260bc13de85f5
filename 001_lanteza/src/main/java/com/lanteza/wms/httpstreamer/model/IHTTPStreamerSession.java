package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract interface IHTTPStreamerSession
{
	/**
	 * The current session type has not been determined.
	 */
	public static final int SESSIONTYPE_UNKNOWN = 0;

	/**
	 * The current session is for a live stream.
	 */
	public static final int SESSIONTYPE_LIVE = 1;

	/**
	 * The current session is for a VOD file.
	 */
	public static final int SESSIONTYPE_VOD = 2;

	/**
	 * The current session is for a LiveDVR.
	 */
	public static final int SESSIONTYPE_LIVEDVR = 3;
		
	/**
	 * The current session protocol has not been determined.
	 */
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;

	/**
	 * The current session protocol is Smooth Streaming
	 */
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;

	/**
	 * The current session protocol is Cupertino Streaming
	 */
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;

	/**
	 * The current session protocol is San Jose Streaming
	 */
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;

	/**
	 * The current session protocol is WebM Streaming
	 */
	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;

	public static final int SESSIONPROTOCOL_COUNT = 4;
	
	/**
	 * The current session protocol is DVRChunk Streaming
	 */
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;
	
	/**
	 * Returns the session identifier
	 *  @return the session identifier
	 */
	public String getSessionId();

	/**
	 * Sets the session identifier.
	 * @param sessionId the session identifier
	 */
	public void setSessionId(String sessionId);

	/**
	 * Returns the virtual host
	 * @return the virtual host
	 */
	public IVHost getVHost();

	/**
	 * Sets the virtual host
	 * @param vHost the virtual host
	 */
	public void setVHost(IVHost vHost);

	/**
	 * Updates the session timestamp
	 * @param nowts the current system time
	 */
	public void touch(long nowts);

	public boolean isTimeout(long nowts);

	public Object getLock();
	
	public void shutdown();

	public boolean isActive();

	public void setActive(boolean isActive);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();

	public void setTimeoutSession(boolean isTimeoutSession);

	public int getSessionTimeout();

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();
	
	public boolean checkAndSetPlayLogged();
	
	public boolean isPlayLogged();

	public void setPlayLogged(boolean isPlayLogged);

	public void addIOPerformance(IOPerformanceCounter perf);

	public void addIOPerformance2(IOPerformanceCounter perf);

	public ConnectionHolder getConnectionHolder();

	public IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	/**
	 * Returns the session type
	 * @return the session type
	 */
	public int getSessionType();

	/**
	 * Sets the session type
	 * @param sessionType the session type
	 */
	public void setSessionType(int sessionType);

	public String getLiveStreamingPacketizer();
	
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);
	
	/**
	 * Returns the IP address.
	 */
	public String getIpAddress();

	/**
	 * Sets the IP address.
	 */
	public void setIpAddress(String ipAddress);

	/**
	 * @exclude
	 */
	public void updateLoggingValues();

	/**
	 * @exclude
	 */
	public void clearLoggingValues();

	/**
	 * Returns the session protocol
	 * @return the session protocol
	 */
	public int getSessionProtocol();

	/**
	 * Sets the session protocol
	 * @param sessionProtocol the session protocol
	 */
	public void setSessionProtocol(int sessionProtocol);

	/**
	 * Returns the session server IP
	 * @return the session server IP
	 */
	public String getServerIp();

	/**
	 * Sets the session server IP
	 * @param serverIp the session server IP
	 */
	public void setServerIp(String serverIp);

	/**
	 * Returns the session server port
	 * @return the session server port
	 */
	public int getServerPort();

	/**
	 * Sets the session server port
	 * @param serverPort the session server port
	 */
	public void setServerPort(int serverPort);

	/**
	 * Returns the user-agent string
	 * @return the user-agent string
	 */
	public String getUserAgent();

	/**
	 * Sets the user-agent string
	 * @param userAgent the user-agent string
	 */
	public void setUserAgent(String userAgent);

	/**
	 * Returns the request URI
	 * @return the request URI
	 */
	public String getUri();

	/**
	 * Sets the request URI
	 * @param uri the request URI
	 */
	public void setUri(String uri);

	/**
	 * Returns the referrer URL
	 * @return the referrer URL
	 */
	public String getReferrer();

	/**
	 * Sets the referrer URL for this session
	 * @param referrer the referrer URL
	 */
	public void setReferrer(String referrer);

	/**
	 * Returns the query string
	 * @return the query string
	 */
	public String getQueryStr();

	/**
	 * Sets the query string for this session
	 * @param queryStr the query string
	 */
	public void setQueryStr(String queryStr);

	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamType);

	public void rejectSession();

	public void acceptSession();

	public boolean isAcceptSession();

	public void setAcceptSession(boolean acceptSession);

	public String getCookieStr();

	public void setCookieStr(String cookieStr);

	/**
	 * Returns the stream name.
	 * @return the stream name
	 */
	public String getStreamName();

	/**
	 * Sets the stream name for this session.
	 * @param streamName the stream name
	 */
	public void setStreamName(String streamName);

	/**
	 * Returns the stream file extension.
	 * @return the stream file extension
	 */
	public String getStreamExt();

	/**
	 * Sets the stream file extension for this session.
	 * @param streamExt the stream file extension
	 */
	public void setStreamExt(String streamExt);

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);

	public boolean containsStreamNameParts(String keyName);

	public void putStreamNameParts(String keyName, HTTPStreamerStreamNameParts streamNameParts);

	/**
	 * Returns the current stream position.
	 * @return the current stream position
	 */
	public long getStreamPosition();

	/**
	 * Sets the current stream position.
	 * @param streamPosition the current stream position
	 */
	public void setStreamPosition(long streamPosition);

	/**
	 * @exclude
	 */
	public IOPerformanceCounter getIOPerformanceCounter();
	
	public HTTPStreamerFileInfo getFileInfo(String path);

	public void putFileInfo(String path, HTTPStreamerFileInfo fi);

	public boolean isFileInfo(String path);

	public boolean isValidStreamDomainStr(String streamDomainStr);
	
	public String validStreamDomainToString();
	
	public boolean containsStreamDomainStr(String streamDomainStr);
	public void removeStreamDomainStr(String streamDomainStr);
	public void addStreamDomainStr(String streamDomainStr);
	public void addStreamDomainStrs(List<String> streamNameList);

	/**
	 * Returns the elapsed time for this session.
	 * @return the elapsed time
	 */
	public ElapsedTimer getElapsedTime();

	/**
	 * Returns the time running for this session.
	 * @return the time running
	 */
	public String getTimeRunning();

	/**
	 * Returns the time running for this session in seconds.
	 * @return the time running in seconds
	 */
	public double getTimeRunningSeconds();
	
	public WMSProperties getProperties();
	
	/**
	 * Returns the user query string
	 * @return the user query string
	 */
	public String getUserQueryStr();
	
	/**
	 * Sets the user query string for this session
	 * @param userQueryStr the user query string
	 */
	public void setUserQueryStr(String userQueryStr);
	
	/**
	 * Sets the DVR session information
	 * @param dvrSessionInfo the DVR session information
	 */
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);
	
	/**
	 * Returns the DVR session information
	 * @return the DVR session information
	 */
	public DvrSessionInfo getDvrSessionInfo();
	
	public void extractHTTPRequestInfo(IHTTPRequest req);

	public Map<String, String> getHTTPHeaderMap();

	public String getHTTPHeader(String name);

	public int getHTTPIntHeader(String name);

	public Set<String> getHTTPHeaderNames();

	/**
	 * Returns the start time of playback.
	 * @return the start time of playback
	 */
	public long getPlayStart();

	/**
	 * Sets the start time of playback.
	 * @param playStart the start time of playback
	 */
	public void setPlayStart(long playStart);
	
	/**
	 * Returns the duration of playback.
	 * @return the duration of playback
	 */
	public long getPlayDuration();
	
	/**
	 * Sets the duration of playback.
	 * @param playDuration the duration of playback
	 */
	public void setPlayDuration(long playDuration);
	
	/**
	 * @exclude
	 */
	public void setUserHTTPHeader(String key,String value);
	
	/**
	 * @exclude
	 */
	public Map<String, String> getUserHTTPHeaders();
	
	/**
	 * @exclude
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpRes);

	/**
	 * @exclude
	 */
	public void doSessionRedirect(IHTTPResponse httpRes);

	public boolean isRedirectSession();

	public void setRedirectSession(boolean isRedirectSession);

	public int getRedirectSessionCode();
	
	public void setRedirectSessionCode(int httpCode);
	
	public String getRedirectSessionURL();

	public void setRedirectSessionURL(String url);

	public void redirectSession(String url);

	public void redirectSession(String url, int httpCode);

	public byte[] getRedirectSessionBody();

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public String getRedirectSessionContentType();

	public void setRedirectSessionContentType(String redirectSessionBodyContentType);
}
