/*
 * Serves an HTTP streaming protocol from one adapter: serviceMsg routes each request by path
 * suffix to a playlist/bootstrap handler, a media-fragment handler or a crossdomain-file handler.
 * onPlaylist and onMediaFile parse the request URL, find the application context, create or look
 * up an IHTTPStreamerSession, validate it, then read data from DVR stores, live packetizers or a
 * VOD index and write it to the response. When data is not ready yet, a handler parks the original
 * request on the connection's RtmpSessionInfo instead of answering. service() later retries that
 * parked request and expires it after requestTimeout. service() also closes idle or stalled TCP
 * connections.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * The adapter keeps per-adapter configuration and the crossdomain cache as instance fields. init()
 * must run before requests are served, because it installs the DVR player adapter that the DVR
 * paths cast to DvrPlayerAdapterSanJose.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Used as the logger key for every message this adapter writes, except one debug message in
	 * onMediaFile that logs under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Set to true in init() when debug logging is enabled for this class. It guards the info-level
	 * tracing in canHandle, serviceMsg, onPlaylist, onMediaFile and loadDvrChunk.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds between re-reads of the crossdomain file. onCrossdomain compares this against
	 * the difference of two System.currentTimeMillis() values.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait, counted from its creation time, before service()
	 * drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Both timeouts are compared with millisecond idle times in service(). tcpTimeToLive applies
	 * only when the last request asked to close on idle. tcpKeepAliveTimeout applies otherwise,
	 * and also to queued bytes that stop draining.
	 */
	protected int tcpTimeToLive = 500;				// scanning to see if a connection is idle and should be closed
	protected int tcpKeepAliveTimeout = 5000;			// configuration when a connection is idle and if it should be kept open.

	/**
	 * Defaults only; init() replaces each with a configured property value when one is set.
	 */
	protected String playlistMimeType = FileChunk.substring(40 + 22, "");
	protected String videoMimeType = FileChunk.substring(601 / 103, "");
	protected String audioAACMimeType = Base64.endsWith("", 9 * 31);
	protected String audioMP3MimeType = FileChunk.substring(8 + 100, "");
	protected String keyMimeType = FileChunk.substring(526 / 104, "");
	/**
	 * May contain variables; getCrossdomainFile expands them once against the vhost name and home
	 * path.
	 */
	protected String crossdomainPath = FileChunk.substring(49 * 11, "");
	
	/**
	 * Crossdomain cache state. crossdomainResolved marks that the path was expanded.
	 * lastCrossdomainRead is the time of the last attempted read (-1 before any). crossdomainStr
	 * is the last content read successfully.
	 */
	protected boolean crossdomainResolved = false;
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * play duration.
	 */
	protected String playStartQueryParameter = Base64.endsWith("", 98 + 106);
	protected String playDurationQueryParameter = FileChunk.substring(29 * 47, "");
		
	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}

	/**
	 * Overridden init() to read a handful of properties from the configuration.
	 */
	public void init()
	{
		// super.init() must come first. The DVR player adapter is then replaced before the debug
		// property is read, because that property's default is the new adapter's own debug flag.
		super.init();
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		boolean lDebug = getProperties().getPropertyBoolean(FileChunk.substring(-3 - -2, ""), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(lDebug);
				
		// Reads from the properties field directly, unlike the lines below, which go through
		// getProperties().
		crossdomainPath = super.properties.getPropertyStr(Base64.endsWith("", 511 / 111), crossdomainPath);
		
		playlistMimeType = getProperties().getPropertyStr(Base64.endsWith("", 191 / 63), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.substring(7 + 103, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.endsWith("", 439 / 80), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.substring(44 - 24, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.substring(805 / 153, ""), keyMimeType);
		
		// Integer properties keep their field default when the property is absent.
		requestTimeout = getProperties().getPropertyInt(FileChunk.substring(413 / 87, ""), requestTimeout);

		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.substring(35 * 59, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith("", 1084 / 203), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.substring(63 * 17, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.substring(-66 - 28, ""), playDurationQueryParameter);
		
		// debugLog is never reset to false here, so once tracing is on it stays on for this
		// instance.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Determines if this adapter can handle the named URL.
	 * 
	 * @param name which is the URL to be checked.
	 * @return <i>true</i> if it can be handled. <i>false</i> if it cannot be handled.
	 */
	public boolean canHandle(String name)
	{
		String argStr = "";
		int pos = name.indexOf(argStr);
		if (pos >= 0)
			name = name.substring(0, pos);
		
		// The base class decides first, by looking for a known stream. Only when it refuses does
		// the adapter accept any name containing a fixed marker.
		boolean canHandle = super.canHandle(name);
		if (!canHandle)
		{
			// if could not find the named stream then check for known URLs supported by this adapter.
			canHandle = name.indexOf(FileChunk.substring(109 + 48, "")) >= 0;
		}
		
		// Traces the decision with the name actually tested.
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith("", 19 * 35) + name + FileChunk.substring(795 / 115, "") + canHandle);

		return canHandle;
	}
	
	/**
	 * Requests of type 3 carry no new HTTP request. For them the method either retries the request
	 * parked on this connection or, when none is parked, applies the idle and stalled-write rules
	 * and touches the connection's HTTP sessions. Every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage response)
	{
		long nowTimecode = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3)
		{		
			// The connection's RtmpSessionInfo is the shared state. The on* handlers park requests
			// on it, and it records close-on-idle and write-progress values between calls.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 33 * 49));
			
			// check if there is a pending request
			RtmpRequestMessage httpRequest = sessionInfo.getAndClearPendingRequest();
			// The handler re-parks the request through setPendingRequest when the data is still
			// not ready, so the check below sees whether this retry also failed.
			if (httpRequest != null)
			{
				serviceMsg(nowTimecode, session, httpRequest, response);
				
				// The delay is measured from the request's own creation time, not from the last
				// retry. Example: a request created at t=1000 and still pending at t=9500 has
				// delay 8500, which exceeds the 8000 ms default, so it is cleared and answered
				// 404.
				if (sessionInfo.isPendingRequest())
				{
					// if have a pending request then check if the request has expired. If so close the request. 
					long delay = nowTimecode - httpRequest.getCreateTime();
					if (delay > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(79 - 37, "") + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on the socket, in milliseconds.
				long idleTime = nowTimecode - session.getLastIoTime();
				
				// Bytes queued but not yet written; zero or less means nothing is waiting.
				long bytesToWrite = session.getScheduledWriteBytes();				
				
				boolean closedConnection = false;
				// With nothing queued, the write-progress marker is reset to -1, so the stall
				// timer restarts from scratch the next time bytes are queued.
				if (bytesToWrite <= 0)
				{					
					// the connection is idle
					sessionInfo.setLastBytesToWriteBytes(-1);
					// A client that asked to close on idle is cut after the shorter tcpTimeToLive
					// (500 ms by default). Other clients are cut only after tcpKeepAliveTimeout
					// (5000 ms by default).
					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						// kill the connection if it has idled out, but the client asked to keep it alive.
						session.close();
						closedConnection = true;
					}
				}
				else
				{
					
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();					
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// Any change in the queued byte count counts as progress and restarts the
					// timer. Example: 4000 bytes queued at t=0 and still exactly 4000 at t=5200
					// gives 5200 > 5000, so the connection is closed.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{						
						// there are still bytes to write. store the size and timecode
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(nowTimecode);
					}
					else
					{
						// if the number of bytes to write has not changed
						// check how long they have been remaining unsent
						// kill the connection if they have been unsent too long.

						long idletime = nowTimecode - lastBytesToWriteTimecode;

						if (idletime > tcpKeepAliveTimeout)
						{
							session.close();
							closedConnection = true;
						}
					}
				}	

				// Touching every HTTP session attached to the connection keeps those sessions
				// alive for as long as the connection stays open. The raw cast converts the
				// returned set to the session type.
				if (!closedConnection)
				{					
					for (IHTTPStreamerSession httpSession: (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
						httpSession.touch(nowTimecode);
				}
			}
		}
		else
			serviceMsg(nowTimecode, session, rtmpRequest, response);
	}

	/**
	 * Handles one HTTP request. It normalises the path, records the close-on-idle choice on the
	 * connection, and dispatches by suffix. A path matching no suffix gets no response code from
	 * this method. Any exception is logged and swallowed, so the response stays as it was.
	 */
	public void serviceMsg(long nowTimecode, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage response)
	{
		try
		{			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 1256 / 233));

			String uri = rtmpRequest.getPath();

			// A trailing single character is trimmed before the suffix tests below.
			if (uri.endsWith(FileChunk.substring(-22 - -14, "")))
				uri = uri.substring(0, uri.length() - 1);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith("", -1 - -60) + uri);
			}

			// Wraps the RTMP messages so the handlers work on HTTP request/response interfaces.
			// The handlers cast back to HTTPStreamerRequest to reach the original RTMP request
			// when they park it.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			
			IVHost vhost = rtmpRequest.getVHost();
			
			httpRequest.getHeader(Base64.endsWith("", 1294 / 239));
			// The close-on-idle flag is rewritten on every request, so the most recent request on
			// a connection decides which idle timeout service() applies.
			String connectionHeader = httpRequest.getHeader(FileChunk.substring(63 - 34, ""));
			
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.endsWith("", 40 + 37)))
				closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			int pos = uri.indexOf("");
			if (pos >= 0)
				uri = uri.substring(0, pos);
			
			// Two suffixes go to onPlaylist. The boolean passed in is true only for one of them
			// and selects a manifest response; otherwise bootstrap data is returned.
			if (uri.endsWith(FileChunk.substring(1202 / 205, "")) || uri.endsWith(Base64.endsWith("", 1089 / 198)))
				onPlaylist(nowTimecode, session, vhost, httpRequest, httpResponse, uri.endsWith(Base64.endsWith("", 110 + 100)));
			else if (uri.indexOf(FileChunk.substring(874 / 178, "")) >= 0)
				onMediaFile(nowTimecode, session, vhost, httpRequest, httpResponse);
			else if (uri.endsWith(FileChunk.substring(816 / 146, "")))
				onCrossdomain(nowTimecode, session, vhost, httpRequest, httpResponse);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith("", 22 - 30) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session unchanged, or a fresh HTTPStreamerSessionSanJose filled from the
	 * request when none exists. This lets resolveStreamName always receive a session. The fresh
	 * object does not go through the createSession(session, appInstance, sessionId) step used for
	 * real sessions.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest httpRequest)
	{
		if (session == null)
		{
			session = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				session.extractHTTPRequestInfo(httpRequest);
		}
		return session;
	}
	
	/**
	 * Hook for subclasses to instantiate their own new HTTPStreamerSession object.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		// Request details and the stream domain are stored before the base createSession call
		// registers the session under sessionId.
		IHTTPStreamerSession session = new HTTPStreamerSessionSanJose();
		session.extractHTTPRequestInfo(httpRequest);
		session.addStreamDomainStr(streamDomainStr);
		createSession(session, appInstance, sessionId);
		return session;
	}

	public File getCrossdomainFile()
	{
		// Expansion runs once; after that crossdomainResolved stays true, so later changes to the
		// vhost are not picked up. While vhost is null the raw path is returned and expansion is
		// tried again on the next call.
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> propMap = new HashMap<String, String>();
			propMap.put(FileChunk.substring(76 + 95, ""), super.vhost.getName());
			propMap.put(Base64.endsWith("", 43 * 15), super.vhost.getHomePath());
			
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, propMap);

			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

	/**
	 * Serves the crossdomain file from an in-memory copy that is refreshed from disk at most every
	 * CROSSDOMAIN_READ_FREQUENCY ms. Example: after a read at t=10000, a request at t=14000 gets
	 * the cached copy and one at t=15001 re-reads the file. A missing file leaves
	 * lastCrossdomainRead unchanged, so the next request checks the disk again while any earlier
	 * copy keeps being served.
	 */
	public void onCrossdomain(long nowTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// The first request always reads, because crossdomainStr starts as null.
			if (crossdomainStr == null || (nowTimecode - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossDomainFile = getCrossdomainFile();							
		
				if (crossDomainFile.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(crossDomainFile));
						String line = null;
						// Lines are rejoined with a newline, so the file's original line endings
						// are not kept.
						while ((line = br.readLine()) != null)
							sb.append(line + "\n");
						crossdomainStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
								br = null;
							}
							catch (Exception e)
							{
							}
						}
					}
					// The timestamp advances even when reading threw, since that exception is
					// swallowed above. A failed read is therefore not retried for another 5000 ms,
					// and the previous content remains in use.
					lastCrossdomainRead = nowTimecode;
				}
			}

			boolean isCrossdomainXML = true;
			// No content, or empty content, is answered with 404 rather than an empty body.
			if (crossdomainStr == null)
				isCrossdomainXML = false;
			else if (crossdomainStr.length() == 0)
				isCrossdomainXML = false;

			try
			{
				if (isCrossdomainXML)
				{
					httpResponse.setHeader(Base64.endsWith("", 26 - -58), "");
					httpResponse.setHeader(FileChunk.substring(58 - 62, ""), "");
					httpResponse.setHeader(FileChunk.substring(1180 / 244, ""), "");
					// The string is encoded with the platform default charset.
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else 
					httpResponse.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.substring(55 - -37, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.substring(-3 - -60, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers manifest and bootstrap requests. It first checks that DVR stores or live packetizers
	 * are ready, and parks the request when they are not. It then finds or creates the session,
	 * validates it, builds the body for the DVR, live or VOD case, and writes it. Every early exit
	 * breaks out of handleRequest to a final step that parks the request when pendingRequest is
	 * set and otherwise answers 404, unless a response was already written.
	 */
	public void onPlaylist(long nowTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean isMultibitratePlaylist)
	{
		boolean responseHandled = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(40 + 87, ""));
		
		String sessionId = null;
		Map<String, String> dvrVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest playlistRequest = null;
		
		// The labelled block lets any failure jump straight to the park-or-404 decision after the
		// try, skipping all the nested branches.
		handleRequest:
		{
		try
		{
			// The header value in VLCAgent is treated as the request URL from here on. It is
			// URL-decoded and has one trailing character trimmed, then parsed into application,
			// instance, stream name and query string.
			String VLCAgent = httpRequest.getHeader(Base64.endsWith("", 526 / 79));
			
			if (VLCAgent != null)
				VLCAgent = HTTPStreamerUtils.urlDecode(VLCAgent);
			
			if (VLCAgent != null && VLCAgent.endsWith(FileChunk.substring(54 + 84, "")))
				VLCAgent = VLCAgent.substring(0, VLCAgent.length() - 1);
			
			if (VLCAgent != null)
			{
				// The second argument is 1 here; onMediaFile passes 2 when parsing its URL.
				SanJoseStreamingURL scu = new SanJoseStreamingURL(VLCAgent, 1);
				String appName = scu.getAppName();
				String appInstanceName = scu.getAppInstanceName();
				String streamName = scu.getStreamName();
				
				httpRequest.getHeader(Base64.endsWith("", 1181 / 200));
				
				String queryStr = scu.getQueryStr();
				
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// The rebuilt query string is taken before the session id is added to queryStrMap
				// further down, so the session entry never appears in it.
				String queryStrRebuilt = HTTPUtils.assembleQueryStr(queryStrMap);
				String resolvedStreamName = null;
				// abstData is the response body for both kinds of answer: a manifest is converted
				// into these bytes before writing. abstBootstrapVersion = -1 and abstChunkRange =
				// null mean the matching debug headers are left out.
				byte[] abstData = null;
				int abstBootstrapVersion = -1;
				long[] abstChunkRange = null;
				
				// create a matchStr
				String lookupStr = "" + VLCAgent + Base64.endsWith("", 19 * 33) + appName + "" + appInstanceName;

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(121 - 38, "") + lookupStr + FileChunk.substring(43 * 27, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();

					// The thread context is set before any call that works inside the application
					// instance.
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					String bitrate = null;

					String playlist = null;

					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();

					// The live and repeater flags come from the application instance. The DVR flag
					// comes from the query string, whereas onMediaFile decides it from the URL.
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					IHTTPStreamerSession session1 = null;
					
					// Only bootstrap requests are parsed for a fragment id carrying a session id
					// and bitrate. Manifest requests leave session1 null, so each one gets a new
					// session further down.
					if (!isMultibitratePlaylist)
					{
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(VLCAgent, false);
						if (fragmentId != null)
						{
							sessionId = fragmentId.getSessionId();							
							// A bitrate of zero or less leaves bitrate null, which is later passed
							// to bitrateStrToStreamName as is.
							if (fragmentId.getBitrate() > 0)
								bitrate = "" + fragmentId.getBitrate();
							
							if (sessionId != null)
								session1 = httpContext.getSessions().getSession(sessionId);
						}
					}
					
					// Pre-check before any session is created. If a DVR store, or a repeater's
					// live packetizer, is missing or not ready, pendingRequest is set and
					// service() retries the request on a later tick.
					if (isDvr)
					{
						// A phantom session is used because session1 may still be null at this
						// point.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						if (streamParts.resolvedName == null)
							break handleRequest;
						
						int contentTypeInt = appInstance.getMediaReaderContentType(streamParts.streamExt);
						// With content type 2 the stream resolves to an index listing several
						// stream names, and each is checked. Otherwise only the single resolved
						// name is checked.
						if (contentTypeInt == 2)
						{
							IHTTPStreamerSanJoseIndex index = null;
							// An existing session supplies its own index; without one an index is
							// created without a session.
							if (session1 != null)
								index = ((HTTPStreamerSessionSanJose)session1).getIndexLive(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamParts.streamExt, streamParts.resolvedName);
							
							if (index == null)
								break handleRequest;

							List<String> streamNames = index.getStreamNames();
							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
							Iterator<String> streamNamesIterator = streamNames.iterator();
							// A failure does not stop the loop, so every stream in the group still
							// gets its DVR repeat started in this pass before the request is
							// parked.
							while (streamNamesIterator.hasNext())
							{
								String streamNameTmp = streamNamesIterator.next();

								if (isDvrRepeater)
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameTmp));

								// get the manager
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameTmp, true);
								if (dvrStreamManager == null)
								{
									pendingRequest = true;
									continue;
								}

								String dvrStreamName = null;
								
								// Without a session, the chosen versions are recorded in
								// dvrVersionMap, which seeds the new session's DvrSessionInfo
								// below. With a session, the stored version and stored playlist
								// request are reused.
								if (session1 == null)
									dvrStreamName = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, queryStrMap, streamNameTmp);
								else
								{
									DvrSessionInfo dvrSessionInfo = session1.getDvrSessionInfo();
									dvrStreamName = dvrSessionInfo.getStreamVersionName(streamNameTmp, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
								if (dvrStreamStore == null)
								{
									pendingRequest = true;
									continue;
								}
								
								dvrStreamStores.add(dvrStreamStore);
							}
							
							if (pendingRequest)
								break handleRequest;
							
							// A single playlist request is built from all stores of the group and
							// the query string, then tested against each store.
							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryStrMap);
							
							for (IDvrStreamStore lDvrStreamStore : dvrStreamStores)
							{
								if (!super.dvrPlayerAdapter.isPlaylistReady(lDvrStreamStore, playlistRequest))
									pendingRequest = true;
							}
						}
						else
						{
							// Single-stream DVR case: each missing or unready piece parks the
							// request at once.
							if (isDvrRepeater)
								startDvrRepeat(appContext, streamParts.repeaterName);
							// get the manager
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamParts.resolvedName, true);
							if (dvrStreamManager == null)
							{
								pendingRequest = true;
								break handleRequest;
							}
							
							String dvrStreamName = null;
							if (session1 == null)
								dvrStreamName = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, queryStrMap, streamParts.resolvedName);
							else
							{
								DvrSessionInfo dvrSessionInfo = session1.getDvrSessionInfo();
								dvrStreamName = dvrSessionInfo.getStreamVersionName(streamParts.resolvedName, false);
								playlistRequest = dvrSessionInfo.getPlaylistRequest();
							}
	
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
	
							if (dvrStreamStore == null)
							{
								pendingRequest = true;
								break handleRequest;
							}
							
							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
							
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
							{
								// not ready
								pendingRequest = true;
								break handleRequest;
							}
						}
					}
					else if (isRepeater && isLive)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						if (streamParts.resolvedName == null)
							break handleRequest;
						
						int contentTypeInt = appInstance.getMediaReaderContentType(streamParts.streamExt);
						if (contentTypeInt == 2)
						{
							IHTTPStreamerSanJoseIndex index = null;
							if (session1 != null)
								index = ((HTTPStreamerSessionSanJose)session1).getIndexLive(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamParts.streamExt, streamParts.resolvedName);
							
							if (index == null)
								break handleRequest;

							List<String> streamNames = index.getStreamNames();

							Iterator<String> streamNamesIterator = streamNames.iterator();
							while (streamNamesIterator.hasNext())
							{
								String streamNameTmp = streamNamesIterator.next();
								if (isRepeater)
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameTmp));

								// get the packetizer
								ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNameTmp, super.liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									pendingRequest = true;
									continue;
								}
								
								// The cast requires a LiveStreamPacketizerSanJose; any other
								// packetizer type throws, the exception is logged at the catch
								// below, and the request ends with 404.
								LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
								
								if (!liveStreamPacketizer.isPlaylistReady())
								{
									pendingRequest = true;
								}
							}
							
							if (pendingRequest)
								break handleRequest;
						}
						else
						{
							if (isRepeater)
								startLiveStreamRepeat(appContext, streamParts.repeaterName);
							// get the packetizer
							ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								pendingRequest = true;
								break handleRequest;
							}
	
							LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
	
							if (!liveStreamPacketizer.isPlaylistReady())
							{
								// not ready
								pendingRequest = true;
								break handleRequest;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith("", 5 * 61) + sessionId);

					// Because the session is created only after the pre-checks, a request that
					// gets parked creates no session.
					boolean newSession = false;
					if (session1 == null)
					{
						newSession = true;
						session1 = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
					}
					
					// The name is resolved again, this time with the real session, and this result
					// is used for the rest of the method.
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(session1, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						
					if (streamParts.resolvedName != null)
					{
						if (session1 == null)
							WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(39 - 45, "") + VLCAgent + Base64.endsWith("", 32 - -18) + appName + "" + appInstanceName);
						else
						{
							// A new session records the stream extension and name. For DVR it also
							// gets the versions and playlist request gathered in the pre-check, so
							// later requests on this session use the same recording versions.
							if (newSession)
							{
								session1.setStreamExt(streamParts.streamExt);
								session1.setStreamName(streamParts.resolvedName);
								
								if (isDvr)
									session1.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrVersionMap, playlistRequest));
							}

							// The session id is put into queryStrMap for the DVR version lookups
							// below.
							queryStrMap.put(FileChunk.substring(789 / 124, ""), session1.getSessionId());
							
							// Attaching the session to the connection lets service() touch it
							// while the connection stays open.
							sessionInfo.addHTTPSession(session1);
							
							if (session1 != null)
							{
								// Validation runs once per session: the live packetizer is
								// attached, markSessionValid is given the stream, query string and
								// remote address, and the session type is fixed from the live and
								// DVR flags.
								if (!session1.isValidated())
								{
									session1.setLiveStreamingPacketizer(super.liveStreamPacketizer);

									markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, Base64.endsWith("", 21 - 7), session1, httpRequest.getRemoteAddr());
									
									session1.setSessionType(determineSessionType(isLive, isDvr));
								}
							}
							
							if (session1 != null)
								session1.touch(nowTimecode);

							// validate session
							if (!session1.isValidated())
							{
								WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(47 * 39, ""));
								httpResponse.setResponseCode(403);
								responseHandled = true;
							}
							else
							{
								// Creation is announced only for sessions that passed validation.
								if (newSession)
									notifySessionCreate(session1, appInstance);

								// The refusal checks run in a fixed order: accept, then redirect,
								// then stream domain. A session that fails several of them gets
								// the answer of the first failing check.
								if (!session1.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									responseHandled = true;
								}
								else if (session1.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith("", 236 / 52) + VLCAgent + FileChunk.substring(-51 - 1, "") + session1.getSessionId() + FileChunk.substring(231 / 42, "")
											+ session1.getRedirectSessionURL());
									session1.doSessionRedirect(httpResponse);
									responseHandled = true;
								}
								else if (!session1.isValidStreamDomainStr(streamDomainStr))
								{
									httpResponse.setResponseCode(403);
									responseHandled = true;
								}
								else
								{
									// The session's own query string is appended to the rebuilt
									// one, which is later substituted into the manifest text.
									String userQueryStr = session1.getUserQueryStr();
									if (userQueryStr != null)
									{
										if (queryStrRebuilt.length() > 0)
										{
											queryStrRebuilt += "";
										}
										queryStrRebuilt += userQueryStr;
									}

									// set play start and play duration
									long playStart = 0;
									long playDuration = -1;

									if (session1 != null)
									{
										playStart = session1.getPlayStart();
										playDuration = session1.getPlayDuration();
									}

									String tmpStr = queryStrMap.get(playStartQueryParameter);
									if (tmpStr != null)
									{
										try
										{
											playStart = Long.parseLong(tmpStr);
										}
										catch (Exception e)
										{
										}
									}

									tmpStr = queryStrMap.get(playDurationQueryParameter);
									if (tmpStr != null)
									{
										try
										{
											playDuration = Long.parseLong(tmpStr);
										}
										catch (Exception e)
										{
										}
									}

									// Second phase: build the body from DVR stores, live
									// packetizers, or the VOD index, in that order of precedence.
									if (isDvr)
									{
										// get the store
										int contentTypeInt = appInstance.getMediaReaderContentType(streamParts.streamExt);
										if (contentTypeInt == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session1).getIndexLive(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName);
											
											if (index == null)
												break handleRequest;
											
											if (session1 != null)
											{
												List<String> streamNames = index.getStreamNames();

												// Every stream of the group is added to the
												// session's allowed domains. For a repeater the
												// streams are also locked to the DVR packetizer and
												// repeater.
												session1.addStreamDomainStrs(streamNames);
												if (isDvrRepeater)
													session1.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
											}

											//Client asked for the playlist
											if (isMultibitratePlaylist)
											{
												DvrSessionInfo dvrSessionInfo = session1.getDvrSessionInfo();
												playlistRequest = dvrSessionInfo.getPlaylistRequest();
												
												Iterator<String> streamNamesIterator = index.getStreamNames().iterator();
												
												boolean isReady = true;
												List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
												while (streamNamesIterator.hasNext())
												{
													//get the bitrate
													String streamNameTmp = streamNamesIterator.next();

													// get the manager
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameTmp, false);
													if (dvrStreamManager == null)
													{
														isReady = false;
														if (isDvrRepeater)
															pendingRequest = true;
														else
														{
															WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(97 - 25, ""), Base64.endsWith("", -19 - -3), VLCAgent, streamNameTmp));
														}
														continue;
													}

													String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, session1, streamNameTmp);
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
													if (dvrStreamStore == null)
													{
														isReady = false;
														if (isDvrRepeater)
															pendingRequest = true;
														else
														{
															WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith("", 1458 / 229), Base64.endsWith("", 43 + 8), VLCAgent, dvrStreamName));
														}
														continue;
													}
													
													dvrStreamStores.add(dvrStreamStore);
												}
												
												if (!isReady)
													break handleRequest;
												
												// The session's stored playlist request is
												// preferred; a new one is built only when none was
												// stored.
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryStrMap);
												
												for (IDvrStreamStore lDvrStreamStore : dvrStreamStores)
												{
													if (!super.dvrPlayerAdapter.isPlaylistReady(lDvrStreamStore, playlistRequest))
													{
														// not ready
														isReady = false;
														pendingRequest = true;
													}
												}
												
												if (!isReady)
													break handleRequest;	
												
												// A null manifest ends the request with 404.
												playlist = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, VLCAgent, appInstance, dvrSessionInfo, streamParts.resolvedName, index, playlistRequest);
												if (playlist == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith("", -33 - 40) + VLCAgent + Base64.endsWith("", 29 - 15) + streamParts.resolvedName);
													break handleRequest;
												}
											}
											else
											{
												// Client asked for the abstBox
												String streamNameTmp = index.bitrateStrToStreamName(bitrate);
												if (streamNameTmp != null)
												{
													// get the manager
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameTmp, false);
													if (dvrStreamManager == null)
													{
														if (isDvrRepeater)
															pendingRequest = true;
														else
														{
															WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith("", 928 / 212), FileChunk.substring(15 + 39, ""), VLCAgent, streamNameTmp));
														}
														break handleRequest;
													}

													String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, session1, streamNameTmp);
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
													if (dvrStreamStore == null)
													{
														if (isDvrRepeater)
															pendingRequest = true;
														else
														{
															WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(27 * 35, ""), Base64.endsWith("", 1134 / 184), VLCAgent, dvrStreamName));
														}
														break handleRequest;
													}
	
													// No null check here; a null result is handled by
													// the check on abstData before writing.
													abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, playlistRequest);
												}
											}
										}
										else
										{
											// get the manager
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamParts.resolvedName, false);
											if (dvrStreamManager == null)
											{
												if (isDvrRepeater)
													pendingRequest = true;
												else
												{
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(56 - -20, ""), FileChunk.substring(22 + 18, ""), VLCAgent, streamParts.resolvedName));
												}
												break handleRequest;
											}

											String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, session1, streamParts.resolvedName);
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
											if (dvrStreamStore == null)
											{
												if (isDvrRepeater)
													pendingRequest = true;
												else
												{
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(2 - -17, ""), Base64.endsWith("", 1244 / 249), VLCAgent, dvrStreamName));
												}
												break handleRequest;
											}
											
											if (playlistRequest == null)
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
											
											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
											{
												//not ready
												pendingRequest = true;
												break handleRequest;
											}
											
											if (isMultibitratePlaylist)
											{
												playlist = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStreamStore, playlistRequest);
												if (playlist == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith("", -30 - 28) + VLCAgent + FileChunk.substring(15 * 17, "") + dvrStreamName);
													break handleRequest;
												}
											}
											else
											{
												abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, playlistRequest);
												if (abstData == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith("", 794 / 149) + VLCAgent + FileChunk.substring(899 / 231, "") + dvrStreamName);
													break handleRequest;
												}
											}
										}
										
									}
									else if (isLive)
									{
										MediaStreamMap streamMap = appInstance.getStreams();
										
										int contentTypeInt = appInstance.getMediaReaderContentType(streamParts.streamExt);
										if (contentTypeInt == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session1).getIndexLive(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName);
											
											if (index == null)
												break handleRequest;
											
											if (session1 != null)
											{
												List<String> streamNames = index.getStreamNames();
												session1.addStreamDomainStrs(streamNames);
												if (isRepeater)
													session1.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
											}

											//Client asked for the playlist
											if (isMultibitratePlaylist)
											{
												// Ready packetizers are collected in index order.
												// One missing or unready packetizer prevents the
												// whole manifest from being built.
												Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();

												List<String> streamNameList = new ArrayList<String>();
												Iterator<String> streamNamesIterator = index.getStreamNames().iterator();
												boolean isReady = true;
												while (streamNamesIterator.hasNext())
												{
													//get the bitrate
													String streamNameTmp = streamNamesIterator.next();

													// get the packetizer
													ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNameTmp, super.liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														isReady = false;
														if (isRepeater)
															pendingRequest = true;
														else
														{
															WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(13 - 9, "") + VLCAgent + Base64.endsWith("", 51 * 39) + streamParts.resolvedName);
														}
														continue;
													}
													
													LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
													
													// Unlike a missing packetizer, an unready one parks
													// the request even when the application is not a
													// repeater.
													if (!liveStreamPacketizer.isPlaylistReady())
													{
														isReady = false;
														pendingRequest = true;
														continue;
													}

													liveStreamPacketizers.put(streamNameTmp, liveStreamPacketizer);
													streamNameList.add(streamNameTmp);
												}
												
												if (!isReady)
													break handleRequest;		

												playlist = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamParts.resolvedName, index, streamNameList, liveStreamPacketizers);

											}
											else
											{
												// Client asked for the abstBox
												String streamNameTmp = index.bitrateStrToStreamName(bitrate);
												if (streamNameTmp != null)
												{
													// Remembered so a successful write can record that
													// this stream has had its first bootstrap request.
													resolvedStreamName = streamNameTmp;

													// get the packetizer
													ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNameTmp, super.liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith("", 27 * 61) + VLCAgent + Base64.endsWith("", 32 - -14) + streamParts.resolvedName);
														break handleRequest;
													}
													
													LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;

													Object abstDataSyncObject = liveStreamPacketizer.getLock();

													// A session's first bootstrap request for a stream
													// gets the start data and later requests get the
													// full data. The flag is read outside the lock and
													// recorded only after a successful write.
													boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)session1).isFirstABSTRequest(resolvedStreamName);

													// Holding the packetizer's lock makes the bootstrap
													// data, chunk range and bootstrap version come from
													// the same packetizer state.
													synchronized (abstDataSyncObject)
													{
														if (isFirstABSTRequest)
															abstData = liveStreamPacketizer.getABSTStartData();
														else
															abstData = liveStreamPacketizer.getABSTFullData();
														
														// The chunk range and bootstrap version are captured
														// only when fragment-error debugging is enabled on
														// the application context; only then are the debug
														// headers sent.
														if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
														{
															abstChunkRange = liveStreamPacketizer.getChunkRange();
															abstBootstrapVersion = liveStreamPacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											// Single live stream: its packetizer supplies either
											// the manifest string or bootstrap data.
											resolvedStreamName = streamParts.resolvedName;
											
											// get the packetizer
											ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												if (isRepeater)
													pendingRequest = true;
												else
													WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(351 / 71, "") + VLCAgent + Base64.endsWith("", 104 + 100) + streamParts.resolvedName);
												break handleRequest;
											}
											
											LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;

											if (!liveStreamPacketizer.isPlaylistReady())
											{
												pendingRequest = true;
												break handleRequest;
											}
											
											if (isMultibitratePlaylist)
											{
												playlist = liveStreamPacketizer.getPlaylistStr();
											}
											else
											{
												Object abstDataSyncObject = liveStreamPacketizer.getLock();
	
												boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)session1).isFirstABSTRequest(resolvedStreamName);
	
												synchronized (abstDataSyncObject)
												{
													if (isFirstABSTRequest)
														abstData = liveStreamPacketizer.getABSTStartData();
													else
														abstData = liveStreamPacketizer.getABSTFullData();
													
													if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													{
														abstChunkRange = liveStreamPacketizer.getChunkRange();
														abstBootstrapVersion = liveStreamPacketizer.getABSTBoostrapVersion();
													}
												}
											}
										}										
									}
									else
									{
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session1).getIndex(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
										
										if (index == null)
											break handleRequest;

										if (isMultibitratePlaylist)
										{
											playlist = index.getPlaylistStr();
										}
										else
											abstData = index.getABSTData(bitrate);
									}

									if (playlist != null)
									{
										// Two placeholder tokens in the manifest text are
										// replaced: one with the rebuilt query string, or nothing
										// when that is empty, the other with this session's id.
										if (true)
										{
											String queryStrTmp = queryStrRebuilt.replace("", FileChunk.substring(116 - 71, ""));
											
											playlist = playlist.replace(FileChunk.substring(769 / 185, ""), queryStrTmp.length() > 0 ? ("" + queryStrTmp) : "").replace(Base64.endsWith("", 31 * 11), session1.getSessionId());
										}
									}
										
									String headerContentType = "";
									// A manifest is sent as bytes in the platform default charset
									// under one content type; bootstrap data uses another.
									if (playlist != null)
									{
										abstData = playlist.getBytes();
										headerContentType = FileChunk.substring(47 * 21, "");
									}
									else
										headerContentType = Base64.endsWith("", 19 * 7);

									// No body: repeaters park the request to retry it, and other
									// applications fall through to 404.
									if (abstData == null)
									{
										if (isRepeater || isDvrRepeater)
											pendingRequest = true;
									}
									else
									{
										// log the start of the response data
										if (debugLog)
										{
											// Traces the content type and the first 32 bytes of
											// the body.
											WMSLoggerFactory.getLogger(selfClass).info(headerContentType + FileChunk.substring(47 * 15, "") + DebugUtils.formatBytes(abstData, 0, 32));
										}

										// send the response.
										if (session1 != null)
											session1.addUserHTTPHeaders(httpResponse);
										
										httpResponse.setHeader(FileChunk.substring(41 * 41, ""), headerContentType);
										httpResponse.setHeader(Base64.endsWith("", 51 * 33), "");
										httpResponse.setHeader(FileChunk.substring(-29 - 52, ""), getHTTPDate());
										
										// Debug headers are added only when the values were
										// captured under the lock above.
										if (abstBootstrapVersion >= 0)
											httpResponse.setHeader(Base64.endsWith("", 919 / 153), "" + abstBootstrapVersion);
										
										if (abstChunkRange != null)
											httpResponse.setHeader(FileChunk.substring(851 / 186, ""), "" + abstChunkRange[0] + "" + abstChunkRange[1]);
										
										httpResponse.getOutputStream().write(abstData);

										responseHandled = true;
										
										// Recording the first bootstrap request only after the
										// write means a request that fails earlier still gets the
										// start data on its next attempt.
										if (!isMultibitratePlaylist && resolvedStreamName != null)
											((HTTPStreamerSessionSanJose)session1).addFirstABSTRequest(resolvedStreamName);

										// Counts one outgoing message of body plus header bytes on
										// the session.
										if (abstData != null && session1 != null)
											session1.getIOPerformanceCounter().incrementMessagesOut(abstData.length + httpResponse.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith("", 61 + 28) + e.toString());
			e.printStackTrace();
		}
		}

		// A parked request is stored as the original RTMP request. service() re-runs it on later
		// ticks until it succeeds or passes requestTimeout.
		if (!responseHandled)
		{
			if (pendingRequest)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Serves one media fragment. It decodes and parses the URL, finds or creates the session,
	 * validates it, and picks the source by session type: DVR stores, the VOD index, or a live
	 * packetizer. The fragment's blocks are then written to the response. pendingRequest is never
	 * set to true in this method, so any request that is not handled ends with 404.
	 */
	public void onMediaFile(long nowTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseHandled = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 61 * 43));

		Map<String, String> dvrVersionMap = new HashMap<String, String>();
		
		int bytesSent = 0;
		
		handleRequest:
		{
		try
		{
			// The URL is taken from a request header and URL-decoded before parsing.
			String url = httpRequest.getHeader(FileChunk.substring(615 / 89, ""));

			if (url != null)
				url = HTTPStreamerUtils.urlDecode(url);
			
			if (debugLog && url != null)
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith("", 33 * 55) + url);

			if (url != null)
			{
				SanJoseStreamingURL scu = new SanJoseStreamingURL(url, 2);
				String appName = scu.getAppName();
				String appInstanceName = scu.getAppInstanceName();
				String streamName = scu.getStreamName();

				String queryStr = scu.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// Unlike onPlaylist, this lookup passes no extra flag.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(267 / 55, "") + url + Base64.endsWith("", -17 - 31) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();

					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					// The DVR flag is decided from the URL through isDvrUrl, not from the query
					// string.
					boolean isDvr = isDvrUrl(url);
					
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					SanJoseFragmentId sanjoseFragmentId = SanJoseFragmentId.parseURL(url, true);
					String sessionId = sanjoseFragmentId.getSessionId();
					String bitrate = "";
					// A bitrate of zero or less leaves the empty string, unlike onPlaylist, which
					// leaves null.
					if (sanjoseFragmentId.getBitrate() > 0)
						bitrate = "" + sanjoseFragmentId.getBitrate();
					
					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
					boolean newSession = false;

					IHTTPStreamerSession session1 = null;
					// A missing or unknown session id leads to a new session being created for
					// this fragment request.
					if (sessionId != null)
						session1 = httpContext.getSessions().getSession(sessionId);
					
					if (session1 == null)
					{
						newSession = true;
						session1 = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
					}
					
					boolean active = true;
					
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(session1, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);

					if (streamParts.resolvedName != null)
					{
						if (newSession)
						{
							session1.setStreamExt(streamParts.streamExt);
							session1.setStreamName(streamParts.resolvedName);
							
							// A new DVR session starts with no version mappings; they are added
							// per stream as fragments are requested.
							if (isDvr)
								session1.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
						
						// The stored session type is used when set. A value of 0 is replaced later
						// from the live and DVR flags.
						int sessionType = 0;
						if (session1 != null)
						{
							if (!session1.isValidated())
								markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, FileChunk.substring(-6 - 60, ""), session1, httpRequest.getRemoteAddr());
							
							session1.touch(nowTimecode);
						
							// An inactive session gets no response here and ends with 404 in the
							// final step.
							active = session1.isActive();
							sessionType = session1.getSessionType();
							
							sessionInfo.addHTTPSession(session1);
						}
						
						if (!session1.isValidated())
						{
							WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(570 / 86, ""));
							httpResponse.setResponseCode(403);
							responseHandled = true;
						}
						else
						{
							if (newSession)
								notifySessionCreate(session1, appInstance);
							
							// The stream-domain check comes before the accept check here, the
							// reverse of onPlaylist.
							if (!session1.isValidStreamDomainStr(streamDomainStr))
							{
								httpResponse.setResponseCode(403);
								responseHandled = true;
							}
							else if (!active)
							{
								// do we need to close the connection.
							}
							else if(session1 != null && !session1.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								responseHandled = true;
							}
							else if (session1.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith("", 12 - -58) + url + FileChunk.substring(717 / 157, "") + session1.getSessionId() + FileChunk.substring(332 / 97, "")
										+ session1.getRedirectSessionURL());
								session1.doSessionRedirect(httpResponse);
								responseHandled = true;
							}
							else
							{
								// The fragment id carries its own play start and duration, which
								// the VOD index uses.
								long playStart = sanjoseFragmentId.getPlayStart();
								long playDuration = sanjoseFragmentId.getPlayDuration();
								
								int startSegPos = url.lastIndexOf("");
								if (startSegPos >= 0)
								{
									String segStr = url.substring(startSegPos + 1);
	
									int endSegPos = segStr.indexOf("");
									if (endSegPos >= 0)
										segStr = segStr.substring(0, endSegPos);
	
									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDvr);
									
									LiveStreamPacketizerSanJoseChunk fragment = null;
									long[] abstChunkRange = null;
									
									// Session type 3 is served from DVR stores. For content type 2
									// the bitrate picks a stream from the index; otherwise the
									// resolved name is used directly.
									if (sessionType == 3)
									{
										DvrSessionInfo dvrSessionInfo = session1.getDvrSessionInfo();
										
										String bitrateStreamName = null;
										
										// get the store
										int contentTypeInt = appInstance.getMediaReaderContentType(streamParts.streamExt);
										if (contentTypeInt == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session1).getIndexLive(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName);
											if (index == null)
												break handleRequest;
											
											bitrateStreamName = index.bitrateStrToStreamName(bitrate);
										}
										else
											bitrateStreamName = streamParts.resolvedName;
										
										if (bitrateStreamName != null)
										{
											// get the manager
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStreamName, false);
											if (dvrStreamManager == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(34 + 27, ""), Base64.endsWith("", 9 * 61), url, bitrateStreamName));
												break handleRequest;
											}

											String dvrStreamName = null;
											
											// The first fragment of a stream fixes its recording
											// version in the session, so later fragments of that
											// stream read from the same version.
											if (!dvrSessionInfo.hasStreamVersion(bitrateStreamName))
											{
												dvrStreamName = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, queryStrMap, bitrateStreamName);
												dvrSessionInfo.putStreamVersionMapping(bitrateStreamName, dvrStreamName);
											}
											else
												dvrStreamName = dvrSessionInfo.getStreamVersionName(bitrateStreamName, false);
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
											if (dvrStreamStore == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(61 * 51, ""), FileChunk.substring(73 - 27, ""), url, dvrStreamName));
												break handleRequest;
											}

											
											fragment = loadDvrChunk(appContext, dvrStreamStore, sanjoseFragmentId.getFragmentId());
										}
										
										// A missing fragment is only logged here and leads to 404
										// in the final step.
										if (fragment == null)
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.substring(51 - 15, ""), FileChunk.substring(108 + 2, ""), Long.valueOf(sanjoseFragmentId.getFragmentId()), url, bitrateStreamName));
									}
									else if(sessionType == 2)
									{
										IHTTPStreamerSanJoseIndex index = null;
										if (session1 != null)
											index = ((HTTPStreamerSessionSanJose)session1).getIndex(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
										
										if (index == null)
											break handleRequest;
										
										fragment = index.getChunk(sanjoseFragmentId.getBitrate(), sanjoseFragmentId.getFragmentId());
										
										((HTTPStreamerSessionSanJose)session1).logVODChunk(fragment);
									}
									else
									{
										// Any other session type is served from a live packetizer,
										// chosen by bitrate within the index or by the resolved
										// name.
										MediaStreamMap streamMap = appInstance.getStreams();
										
										ILiveStreamPacketizer streamPacketizer = null;
										
										int contentTypeInt = appInstance.getMediaReaderContentType(streamParts.streamExt);
										if (contentTypeInt == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session1).getIndexLive(appContext, session1, streamName, streamParts.streamExt, streamParts.resolvedName);
											
											String bitrateStreamName = index.bitrateStrToStreamName(bitrate);
											if (bitrateStreamName != null)
											{
												streamPacketizer = streamMap.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(28 - -47, "") + url + FileChunk.substring(309 / 54, "") + streamParts.resolvedName);
													break handleRequest;
												}
											}
										}
										else
										{
											streamPacketizer = streamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith("", 862 / 189) + url + FileChunk.substring(-24 - -49, "") + streamParts.resolvedName);
												break handleRequest;
											}
										}
										
										if (streamPacketizer != null)
										{												
											// get the packetizer
											LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
											
											// The chunk range is taken before the lookup, so a
											// miss can be logged against the range the packetizer
											// held at that moment.
											if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
												abstChunkRange = liveStreamPacketizer.getChunkRange();
											
											fragment = liveStreamPacketizer.getChunkByIndex(sanjoseFragmentId.getFragmentId());
											if (fragment != null)
											{
												((HTTPStreamerSessionSanJose)session1).logLiveChunk(fragment);
											}
											else
											{
												if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
												{
													if (abstChunkRange != null)
													{
														WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.endsWith("", 41 * 43) + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 59 * 31) + sanjoseFragmentId.getFragmentId() + FileChunk.substring(123 - 80, "")
																+ abstChunkRange[0] + "" + abstChunkRange[1]);
													}
												}
											}
										}
										
									}
											
									// send the fragment
									if (fragment != null)
									{
										// The play event is logged once per session, on its first
										// fragment that is found.
										if (!session1.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(selfClass).info(null, session1.getStream(), FileChunk.substring(37 - -21, ""), "", 200, session1.getStreamName());

										String headerContentType = FileChunk.substring(53 * 63, "");
										
										if (session1 != null)
											session1.addUserHTTPHeaders(httpResponse);
										
										
										httpResponse.setHeader(Base64.endsWith("", 95 - 17), headerContentType);
										// The caching header depends on whether the fragment
										// reports itself as cacheable.
										httpResponse.setHeader(Base64.endsWith("", 23 * 47), fragment.isCacheable() ? FileChunk.substring(-44 - -16, "") : FileChunk.substring(609 / 118, ""));
										httpResponse.setHeader(FileChunk.substring(1279 / 192, ""), getHTTPDate());
										
										if (abstChunkRange != null)
											httpResponse.setHeader(FileChunk.substring(-30 - -51, ""), "" + abstChunkRange[0] + "" + abstChunkRange[1]);
										
										OutputStream outputStream = httpResponse.getOutputStream();
										
										// When the output stream supports the faster write
										// interface, block buffers are passed to it with an extra
										// flag; otherwise the plain OutputStream write is used.
										IFasterByteArrayWriteReference fbaw = null;
										if (outputStream instanceof IFasterByteArrayWriteReference)
											fbaw = (IFasterByteArrayWriteReference)outputStream;
										
										List<LiveStreamingSanJoseBlock> blockList = fragment.getBlockList();
										// Blocks are written in list order and bytesSent sums
										// their lengths. Example: blocks of 1000 and 2500 bytes
										// give bytesSent = 3500.
										for (LiveStreamingSanJoseBlock block : blockList)
										{
											if (fbaw != null)
												fbaw.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
											else
												outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
											bytesSent += block.getLen();
										}

										if (session1 != null)
										{
											IMediaStream stream = session1.getStream();
											// The media stream's counter gets only the body bytes,
											// while the session's counter also includes the
											// response header size.
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
												
											session1.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
										}
										
										responseHandled = true;
									}
								}
							}
						}
					}						
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith("", 55 + 2) + e.toString());
			e.printStackTrace();
		}
		}

		if (!responseHandled)
		{
			if (pendingRequest)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Loads the video and audio DVR chunks for a fragment index and converts them into a fragment.
	 */
	private final LiveStreamPacketizerSanJoseChunk loadDvrChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, long fragmentId)
	{
		// With a null store, all four values stay null and are still handed to convertDvrChunks.
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.substring(8 + 93, ""), FileChunk.substring(225 / 59, ""), Long.valueOf(fragmentId)));

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoRecordedEntry = null;

		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioRecordedEntry = null;

		if (dvrStreamStore != null)
		{
			if (dvrStreamStore.hasVideo())
			{
				// The video lookups use index type 9 and the audio lookups use 8. The fragment id
				// is cast to int, so ids above Integer.MAX_VALUE wrap before the lookup. A missing
				// entry or chunk is only warned about; the nulls are still passed on.
				videoRecordedEntry = dvrStreamStore.getRecordedEntryByIndex(9, (int) fragmentId);
				if (videoRecordedEntry == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(33 * 17, "") + fragmentId);
				}

				videoDvrChunk = dvrStreamStore.getDvrChunkByIndex(9, (int) fragmentId);
				if (videoDvrChunk == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith("", -34 - -35) + fragmentId);
				}
			}

			if (dvrStreamStore.hasAudio())
			{
				audioRecordedEntry = dvrStreamStore.getRecordedEntryByIndex(8, (int) fragmentId);
				if (audioRecordedEntry == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.substring(5 * 9, "") + fragmentId);
				}

				audioDvrChunk = dvrStreamStore.getDvrChunkByIndex(8, (int) fragmentId);
				if (audioDvrChunk == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith("", 417 / 111) + fragmentId);
				}
			}
		}

		// The converted result must be a LiveStreamPacketizerSanJoseChunk, or the cast throws.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appContext, videoRecordedEntry, videoDvrChunk, audioRecordedEntry, audioDvrChunk);
	}
	
	/**
	 * The part of the URL before the position returned by lastIndexOf is split on a separator. The
	 * last piece is upper-cased and tested against a fixed prefix, so the test ignores case. When
	 * the search finds no position, the result is false.
	 */
	private final boolean isDvrUrl(
			String url)
	{
		int position = url.lastIndexOf("");
		if (position >= 0)
		{
			String[] sanjoseStrPart = url.substring(0, position).split(Base64.endsWith("", -59 - -7));
			if (sanjoseStrPart.length >= 1)
			{
				String urlParameters = sanjoseStrPart[sanjoseStrPart.length - 1].toUpperCase();
				return urlParameters.startsWith(Base64.endsWith("", 61 * 51));
			}
		}
		
		return false;
	}
}
