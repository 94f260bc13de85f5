/*
 * Serves segmented HTTP streaming requests that arrive on a MINA IoSession. service either replays
 * a parked request, tidies up an idle connection, or hands a new request to serviceMsg. serviceMsg
 * dispatches on the user agent or the path suffix to onCheckAvailibility, onPlaylist, onEncKey or
 * onMediaFile. Each handler decodes the URL header into application, instance, stream name and
 * query, then reads from a DVR stream store, a live packetizer or a per-session file index. When a
 * repeater source is not ready yet, onCheckAvailibility and onPlaylist park the original request
 * on the RtmpSessionInfo instead of answering 404, and service retries it on later polls until
 * requestTimeout runs out.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class key passed to WMSLoggerFactory by every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Switched on by init only when the logger has debug enabled. It gates per-request debug
	 * logging, including the playlist dump to System.out.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may stay pending, measured from its create time. Once this is
	 * exceeded, service drops the request and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection flagged close-on-idle is closed, provided nothing
	 * is queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which a keep-alive connection is closed. It is also how long an
	 * unchanged count of queued write bytes is tolerated before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * MIME defaults that init may replace from properties. The handlers set one of them as a
	 * response header value: playlists use playlistMimeType, keys use keyMimeType, and chunks use
	 * the video or audio type chosen from the chunk's stream mode.
	 */
	protected String playlistMimeType = Base64.endsWith("", 425 / 105);
	protected String videoMimeType = FileChunk.substring(55 - -55, "");
	protected String audioAACMimeType = Base64.endsWith("", 47 * 3);
	protected String audioMP3MimeType = FileChunk.substring(1412 / 241, "");
	protected String keyMimeType = Base64.endsWith("", 1368 / 249);
	/**
	 * Query parameter names. The presence of audioOnlyQueryParameter selects audio-only playlists
	 * and chunks. The play start and duration values are parsed as longs and override the
	 * session's own values.
	 */
	protected String audioOnlyQueryParameter = Base64.endsWith("", -44 - 33);
	protected String playStartQueryParameter = Base64.endsWith("", -30 - 10);
	protected String playDurationQueryParameter = Base64.endsWith("", 11 * 51);

	/**
	 * super.init runs first and the DVR adapter is swapped afterwards, so the Cupertino adapter
	 * replaces the one the base created. onPlaylist and getDvrCupertinoFragments cast
	 * dvrPlayerAdapter to DvrPlayerAdapterCupertino and rely on this swap.
	 */
	@Override
	public void init() 
	{
		super.init();
		
		// replace the DVR adapter initialized by the base class
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		// Uses the adapter's current debug flag as the default, so an absent property leaves the
		// flag as it was.
		boolean playlistDebug = getProperties().getPropertyBoolean(Base64.endsWith("", 45 - -49), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(playlistDebug);
		
		// Every property read passes the current field value as its default, so an unset property
		// keeps the field initializer's value.
		playlistMimeType = getProperties().getPropertyStr(FileChunk.substring(39 - 15, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.substring(51 * 63, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.endsWith("", 112 + 28), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.endsWith("", 161 / 35), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.substring(856 / 174, ""), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(FileChunk.substring(-51 - -34, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.endsWith("", 19 * 37), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith("", 84 + 123), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.endsWith("", 31 * 19), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.substring(-8 - 20, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.endsWith("", 636 / 195), playDurationQueryParameter);
		
		// debugLog is only ever turned on here, never off, so calling init again cannot clear it.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Reads two properties in turn, where the second uses the first result as its default, so the
	 * second wins when set. For example, neither set gives 10000; only the first set to 6000 gives
	 * 6000; the second set to 4000 gives 4000 whatever the first holds.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int duration = props.getPropertyInt(FileChunk.substring(35 - 4, ""), 10000);
		int durationMS = props.getPropertyInt(FileChunk.substring(1124 / 196, ""), duration);
		return durationMS;
	}

	/**
	 * Truncates the path at the index found, asks the base class whether it can be handled, and
	 * logs the outcome when debugLog is on.
	 */
	@Override
	public boolean canHandle(String path) 
	{
		int idx = path.indexOf("");
		if (idx >= 0)
			path = path.substring(0,idx);
		
		boolean canHandle = super.canHandle(path);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.substring(93 + 14, "") + path + Base64.endsWith("", 11 - 57) + canHandle);
		
		return canHandle;
	}

	/**
	 * A request of type 3 does not carry new work. It either replays a parked pending request or
	 * runs idle-connection housekeeping. Any other type is serviced at once.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) 
	{
		// One timestamp serves every timeout comparison and session touch in this call, so all of
		// them agree.
		long currentTimeMillis = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3)
		{
			// The session attribute must hold an RtmpSessionInfo. The cast and the calls below
			// assume it is present.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 51 * 11));

			// The pending request is removed before the replay, so a handler that is still waiting
			// has to park it again itself.
			RtmpRequestMessage request = rtmpSessionInfo.getAndClearPendingRequest();
			if (request != null)
			{
				serviceMsg(currentTimeMillis, session, request, rtmpResponse);
				
				// The timeout is measured from the original request's create time, so retries do
				// not extend it. For example, with requestTimeout 8000, a request created at t=0
				// that is re-parked again at t=8500 is cleared and answered with 404.
				if (rtmpSessionInfo.isPendingRequest() && (currentTimeMillis-request.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 861 / 215)+requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{
				// No parked request: check whether the connection should be closed for idleness or
				// for stalled writes.
				long lastIoTime = session.getLastIoTime();
				long lastBytesToWrite = session.getScheduledWriteBytes();
				
				boolean wasClosed = false;
				// Nothing is queued to write, so the stall tracker is reset to -1. A close-on-idle
				// connection closes after tcpTimeToLive, others after tcpKeepAliveTimeout. Only
				// the keep-alive close sets wasClosed, so HTTP sessions are still touched after a
				// close-on-idle close.
				if (lastBytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if ((currentTimeMillis-lastIoTime) >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if ((currentTimeMillis-lastIoTime) >= tcpKeepAliveTimeout)
						{
							session.close();
							wasClosed = true;
						}
					}
				}
				else
				{
					// Stall detection: -1 means no baseline yet. For example, 1200 bytes queued at
					// t=0 is recorded; still 1200 at t=3000 keeps the connection; still 1200 at
					// t=5100 closes it because 5100 > 5000. Any change in the count resets the
					// baseline.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == lastBytesToWrite)
					{
						// pending write bytes have not changed: close once the keep-alive timeout has passed
						if ((currentTimeMillis-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							wasClosed = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(lastBytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
					}
				}
				
				// Touching every HTTP session attached to this connection keeps those sessions
				// alive while the connection stays open.
				if (!wasClosed)
				{
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(currentTimeMillis);
				}
			}
				
		}
		else
		{
			serviceMsg(currentTimeMillis, session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * Wraps the raw messages, records closeOnIdle from a request header, then routes the request.
	 * Exceptions are only logged, so a failure leaves the response as the handler left it and
	 * never reaches the IO layer.
	 */
	public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) 
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(58 - -24, ""));
			
			String method = rtmpRequest.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.endsWith("", 37 - 41)+method);
						
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();
			
			String userAgent = request.getHeader(FileChunk.substring(624 / 93, ""));

			// The header value is compared case-insensitively to a fixed token. A match makes
			// service apply the short tcpTimeToLive instead of tcpKeepAliveTimeout.
			String connection = request.getHeader(FileChunk.substring(-4 - 39, ""));
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(FileChunk.substring(61 * 55, "")))
				closeOnIdle = true;
			
			// Set on every request, so the latest request's header decides the idle policy for the
			// connection.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			if (userAgent != null)
				userAgent = userAgent.trim();
			
			boolean checkAvailability = false;
			
			// The user-agent text after the index found is compared to a fixed value. A match
			// routes the request to the availability check whatever its path.
			if (userAgent != null && userAgent.length() > 0)
			{
				int idx = userAgent.indexOf("");
				if (idx >= 0)
				{
					String agentVersion = userAgent.substring(idx+1);
					if (agentVersion.equals(Base64.endsWith("", -21 - -54)))
					{
						checkAvailability = true;
					}
				}
			}
			
			// The path is cut at the index found before the suffix tests, so trailing parts do not
			// affect the match.
			int idx = method.indexOf("");
			if (idx >= 0)
				method = method.substring(0,idx);
			
			// The availability check takes precedence over the suffix tests. A path that matches
			// no suffix runs no handler, and the response is left untouched.
			if (checkAvailability)
				onCheckAvailibility(currentTimeMillis, session, vhost, request, response);
			else if (method.endsWith(Base64.endsWith("", -41 - 41)) || method.endsWith(FileChunk.substring(-25 - -37, "")))
				onPlaylist(currentTimeMillis, session, vhost, request, response);
			else if (method.endsWith(Base64.endsWith("", 20 + 10)))
				onEncKey(currentTimeMillis, session, vhost, request, response);
			else if (method.endsWith(Base64.endsWith("", 36 + 97)) || method.endsWith(Base64.endsWith("", -43 - 39)) || method.endsWith(FileChunk.substring(22 + 21, "")))
				onMediaFile(currentTimeMillis, session, vhost, request, response);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 19 - -5)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports whether a stream can be served, without creating or registering a real session. On
	 * success it writes a short fixed body chosen by source type. When a repeater source is not up
	 * yet it parks the request, and in every other failure it answers 404.
	 */
	public void onCheckAvailibility(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean isRequestHandled = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(80 + 57, ""));

		// Every break out of this labelled block skips to the result handling at the end with
		// isRequestHandled still false.
		checkAvailabilityReturnOrder:
		{
			try
			{
				// The request URL is read from a header. If it is absent, nothing is handled and
				// the answer is 404.
				String url = request.getHeader(FileChunk.substring(1073 / 177, ""));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 102 - 34)+url);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(url,true);

					String appName = cupertinoURL.getAppName();
					String appInstanceName = cupertinoURL.getAppInstanceName();
					String streamNameExt = cupertinoURL.getStreamName();
					String queryStr = cupertinoURL.getQueryStr();
					Map<String,String> qparams = HTTPUtils.splitQueryStr(queryStr);

					// An unknown application or instance is only logged, which ends in 404.
					IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", -27 - -12)+url+FileChunk.substring(-49 - 50, "")+appName+""+appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = httpContext.getAppInstance();
						setThreadContext(appInstance);

						boolean isLive = this.isLive(appInstance);
						boolean isRepeater = this.isRepeater(appInstance);
						boolean isDvrRepeater = this.isDvrRepeater(appInstance);

						// DVR mode is decided per request from the query. Name resolution uses the
						// DVR repeater flag for DVR requests and the live repeater flag otherwise.
						boolean isDVRStream = isDvr(qparams);
						String dvrStreamVersion = determineDvrId(isDVRStream, isDvrRepeater);

						// Passing null makes createPhantomSessionIfNeeded build a throwaway
						// session only for name resolution. It is never registered.
						HTTPStreamerStreamNameParts streamName = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, (isDVRStream ? isDvrRepeater : isRepeater), streamNameExt);
						if (streamName.resolvedName != null)
						{
							String sMsgOut = "";
							int mediaReaderType = appInstance.getMediaReaderContentType(streamName.streamExt);
							// Content type 2, like the plain non-live case further down, only
							// requires the file to exist.
							if (mediaReaderType == 2)
							{							
								if (!HTTPStreamerSessionCupertino.doesFileExist(httpContext, streamNameExt, streamName.streamExt, streamName.resolvedName))
									break checkAvailabilityReturnOrder;

								sMsgOut = Base64.endsWith("", 16 + 84);
							}
							else
							{
								// The repeat is started before the manager lookup so the pull can
								// begin. If no manager is found, a repeater parks the request to
								// retry later, and a local stream logs and gets 404.
								if (isDVRStream)
								{
									if (isDvrRepeater)
										startDvrRepeat(httpContext, streamName.repeaterName);
									
									String dvrStreamName = streamName.resolvedName;

									// Detection by extension is used only for non-repeater DVR
									// streams.
									boolean detectByExtension = !isDvrRepeater;

									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamVersion, dvrStreamName, detectByExtension);
									if (streamManager == null)
									{
										if (isDvrRepeater)
										{
											isPendingRequest = true;
											break checkAvailabilityReturnOrder;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", -7 - -9), FileChunk.substring(127 + 40, ""), url, dvrStreamName));
										break checkAvailabilityReturnOrder;
									}
									
									sMsgOut = FileChunk.substring(105 - 77, "");
								}
								else if (isLive)
								{
									MediaStreamMap mediaStreamMap = appInstance.getStreams();

									// The live repeater is started first. A packetizer that is not
									// there yet means pending for a repeater and 404 for a local
									// stream.
									if (isRepeater)
										startLiveStreamRepeat(httpContext, streamName.repeaterName);

									ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName.resolvedName, this.liveStreamPacketizer, false);

									if (streamPacketizer == null)
									{
										if (isRepeater)
										{
											isPendingRequest = true;
											break checkAvailabilityReturnOrder;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(239 / 35, "")+url+FileChunk.substring(30 - 34, "")+streamName.resolvedName);
										break checkAvailabilityReturnOrder;
									}

									sMsgOut = Base64.endsWith("", 568 / 117);
								}
								else
								{
									if (!HTTPStreamerSessionCupertino.doesFileExist(httpContext, streamNameExt, streamName.streamExt, streamName.resolvedName))
										break checkAvailabilityReturnOrder;

									sMsgOut = Base64.endsWith("", 107 - 47);
								}
							}
							
							// Headers are set before the body is written. The body is encoded with
							// the platform default charset by getBytes().
							response.setHeader(FileChunk.substring(33 * 41, ""), "");
							response.setHeader(Base64.endsWith("", -22 - -30), "");
							response.setHeader(FileChunk.substring(126 + 15, ""), getHTTPDate());
							response.getOutputStream().write(sMsgOut.getBytes());
							
							isRequestHandled = true;
						}					
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 1174 / 187)+e.toString());
				e.printStackTrace();
			}
		}
		
		// Only an unhandled request reaches here. A parked request leaves the response unset so
		// service can replay it later; anything else gets 404.
		if (!isRequestHandled)
		{
			if (isPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Returns the given session unchanged. When it is null, returns a new unregistered
	 * HTTPStreamerSessionCupertino filled from the request, and a null request skips that filling.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if (request != null)
				httpSession.extractHTTPRequestInfo(request);
		}

		return httpSession;
	}

	/**
	 * Builds a Cupertino session from the request, records the stream domain string as allowed,
	 * then registers it through the base createSession. onPlaylist treats a returned id that
	 * differs from the requested one as a changed session id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String sessionId, String streamName)
	{
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionCupertino();
		httpStreamerSession.extractHTTPRequestInfo(request);
		httpStreamerSession.addStreamDomainStr(streamName);
		
		createSession(httpStreamerSession, appInstance, sessionId);
		
		return httpStreamerSession;
	}
	
	/**
	 * Produces the playlist in one of three ways: an index playlist for content type 2, a
	 * generated variant playlist when the session id changed, or the source's own media playlist.
	 * Before that it finds or creates the session, checks repeater readiness, and checks
	 * validation, acceptance, redirect and stream domain. Placeholder tokens are then replaced and
	 * the body is written, or the request is parked while a repeater warms up.
	 */
	public void onPlaylist(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean isRequestHandled = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 91 + 102));

		playlistReturnOrder:
		{
			try
			{
				String url = request.getHeader(FileChunk.substring(17 * 3, ""));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 519 / 88)+url);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(url,true);
					
					String appName = cupertinoURL.getAppName();
					String appInstanceName = cupertinoURL.getAppInstanceName();
					String streamNameExt = cupertinoURL.getStreamName();
					String queryStr = cupertinoURL.getQueryStr();
					Map<String,String> qparams = HTTPUtils.splitQueryStr(queryStr);
					boolean hasAudioOnlyQueryParam = qparams.containsKey(audioOnlyQueryParameter);

					IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 787 / 175)+url+FileChunk.substring(1026 / 190, "")+appName+""+appInstanceName);
					}
					else 
					{
						HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpContext;
						
						// Host prefix priority: the configured playlist domain, then the request
						// header value, each prefixed with the context's protocol; otherwise
						// nothing. It is used for absolute URLs and for token replacement.
						String httpHost = httpCupertinoContext.getPlaylistHostDomain();
						String hostHeader = request.getHeader(Base64.endsWith("", 21 * 51));
						if (httpHost != null)
							httpHost = httpCupertinoContext.getPlaylistHostProtocol()+httpHost;
						else if (hostHeader != null)
							httpHost = httpCupertinoContext.getPlaylistHostProtocol()+hostHeader;
						else
							httpHost = "";

						IApplicationInstance appInstance = httpContext.getAppInstance();
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, streamNameExt);
						// The session id comes from the query string. An id with no known session
						// leads to a new session, just as no id does.
						String sessionId = parseSessionId(queryStr);

						IHTTPStreamerSession httpSession = null;

						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

						if (sessionId != null)
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);

						boolean sessionIDChanged = false;
						boolean sessionCreate = false;
						// sessionIDChanged is true when the client sent no id or the new session
						// got a different id. The client then needs a playlist whose URLs carry
						// the new id.
						if (httpSession == null)
						{
							sessionCreate = true;
							httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
							
							if (sessionId == null || !sessionId.equals(httpSession.getSessionId()))
								sessionIDChanged = true;
						}

						boolean isLive = this.isLive(appInstance);
						boolean isRepeater = this.isRepeater(appInstance);
						boolean isDvrRepeater = this.isDvrRepeater(appInstance);

						boolean isDVRStream = isDvr(qparams);
						String dvrStreamVersion = determineDvrId(isDVRStream, isDvrRepeater);

						HTTPStreamerStreamNameParts streamName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVRStream ? isDvrRepeater : isRepeater), streamNameExt);
						if (streamName.resolvedName != null)
						{
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", -19 - -53)+url+FileChunk.substring(409 / 65, "")+appName+""+appInstanceName);
							}
							else
							{
								// Starts from the session's play window and lets query values
								// override it. A value that does not parse is ignored: start "abc"
								// keeps the session value, while "30000" becomes 30000.
								long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
								long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
								String playStartStr = qparams.get(playStartQueryParameter);
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch(Exception e)
									{}
								}
								String playDurationStr = qparams.get(playDurationQueryParameter);
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch(Exception e)
									{}
								}

								// Only a session created by this request gets its stream name,
								// extension and DVR info, so later requests never overwrite them.
								if (sessionCreate)
								{
									httpSession.setStreamExt(streamName.streamExt);
									httpSession.setStreamName(streamName.resolvedName);
									if (isDVRStream)
										httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamVersion));
								}
								
								// Puts the session id into the query map so every URL in the
								// output carries it. The second string is rebuilt from the map
								// without its DVR parameters and serves as a separate replacement
								// value.
								qparams.put(FileChunk.substring(-6 - 62, ""), httpSession.getSessionId());
								String queryStrNew = HTTPUtils.assembleQueryStr(qparams);
								String queryStrNewDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(qparams));

								// Attaches the session to the connection so service's housekeeping
								// touches it.
								rtmpSessionInfo.addHTTPSession(httpSession);
								
								// Repeater sources other than content type 2 are checked for
								// readiness before validation. If the manager or the store is not
								// there yet, the request is parked instead of failing.
								if (isDVRStream && isDvrRepeater && appInstance.getMediaReaderContentType(streamName.streamExt) != 2)
								{
									if (isDvrRepeater)
										startDvrRepeat(httpContext, streamName.repeaterName);
									
									String dvrStreamName = streamName.resolvedName;

									boolean detectByExtension = false;

									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamVersion, dvrStreamName, detectByExtension);
									if (streamManager == null)
									{
										if (isDvrRepeater)
										{
											isPendingRequest = true;
											break playlistReturnOrder;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(1293 / 185, ""), Base64.endsWith("", 61 - 36), url, dvrStreamName));
										break playlistReturnOrder;
									}
									
									// The stream version is resolved from the query and the
									// session, then used to select the store.
									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, qparams, httpSession, dvrStreamName);
									IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
									if (streamStore == null)
									{
										if (isDvrRepeater)
										{
											isPendingRequest = true;
											break playlistReturnOrder;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(18 - -36, ""), FileChunk.substring(103 + 71, ""), url, streamVersion));
										break playlistReturnOrder;
									}
								}
								else if (isLive && isRepeater && appInstance.getMediaReaderContentType(streamName.streamExt) != 2)
								{
									MediaStreamMap mediaStreamMap = appInstance.getStreams();

									if (isRepeater)
										startLiveStreamRepeat(httpContext, streamName.repeaterName);

									ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName.resolvedName, this.liveStreamPacketizer, false);
									if (streamPacketizer == null)
									{
										if (isRepeater)
										{
											isPendingRequest = true;
											break playlistReturnOrder;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(98 - 81, "")+url+FileChunk.substring(-45 - 20, "")+streamName.resolvedName);
										break playlistReturnOrder;
									}
								}

								if (httpSession != null)
								{
									// Validation runs once per session. It also records the
									// packetizer and the session type, which onMediaFile later
									// uses to pick the chunk source.
									if (!httpSession.isValidated())
									{
										httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
										markSessionValid(appInstance, streamName.resolvedName, streamName.streamExt, queryStr, FileChunk.substring(-49 - 3, ""), httpSession, request.getRemoteAddr());
										httpSession.setSessionType(determineSessionType(isLive, isDVRStream));
									}
									
									httpSession.touch(currentTimeMillis);
								}
								
								// An unvalidated session is refused with 403, and the request
								// counts as handled so it is neither parked nor answered with 404.
								if (httpSession == null || !httpSession.isValidated())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 714 / 117)+url+Base64.endsWith("", 377 / 57));
									response.setResponseCode(403);
									isRequestHandled = true;
								} 
								else
								{
									// Creation is announced only after validation has passed.
									if (sessionCreate)
									{
										notifySessionCreate(httpSession,appInstance);
									}

									// The acceptance check comes before the redirect check; a
									// refused session gets 403 and a redirecting one gets a
									// redirect response.
									if (!httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 10 + 113)+url+FileChunk.substring(732 / 127, "")+httpSession.getSessionId()+"");
										response.setResponseCode(403);
										isRequestHandled = true;
									}
									else
									{
										if (httpSession.isRedirectSession())
										{
											WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(410 / 115, "")+url+Base64.endsWith("", 741 / 155)+httpSession.getSessionId()+Base64.endsWith("", 27 * 47)+httpSession.getRedirectSessionURL());
											httpSession.doSessionRedirect(response);
											isRequestHandled = true;
										} 
										else
										{
											String sMsgOut = "";
											// Requests for a stream outside the session's allowed
											// domain strings are refused with 403.
											if (!httpSession.isValidStreamDomainStr(streamDomainStr))
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(1373 / 247, "")+url+FileChunk.substring(562 / 83, "")+httpSession.getSessionId()+Base64.endsWith("", 21 * 57)+streamDomainStr+Base64.endsWith("", 7 + 61)+httpSession.validStreamDomainToString());
												response.setResponseCode(403);
												isRequestHandled = true;
											}
											else
											{
												boolean haveContent = false;
												// Index path: appends the session's user query,
												// builds the playlist from the index, then allows
												// the index's stream names on the session so later
												// chunk and key requests pass the domain check.
												// Repeater streams are locked with the live or DVR
												// packetizer and repeater to match the mode.
												if (appInstance.getMediaReaderContentType(streamName.streamExt) == 2)
												{
													String sUserQueryStr = httpSession.getUserQueryStr();
													if (sUserQueryStr != null)
													{
														if (queryStrNew.length() > 0)
															queryStrNew = queryStrNew + "";
														queryStrNew = queryStrNew + sUserQueryStr;
														queryStrNewDvr = queryStrNewDvr + sUserQueryStr;
													}
													
													IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpContext, httpSession, streamNameExt, streamName.streamExt, streamName.resolvedName, playStart, playDuration);
													if (index == null)
														break playlistReturnOrder;

													sMsgOut = index.getPlaylistStr(hasAudioOnlyQueryParam);											
													haveContent = true;
													
													if (httpSession != null)
													{
														httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
														
														if (isRepeater && !isDVRStream)
															httpSession.lockRepeaterStreams(index.getStreamNames(), this.liveStreamPacketizer, this.liveStreamRepeater,httpContext.getStreamTypeStr());
														else if (isDVRStream && isDvrRepeater)
															httpSession.lockRepeaterStreams(index.getStreamNames(), this.dvrPacketizer, this.dvrRepeater,httpContext.getStreamTypeStr());
													}
												}
												else if (sessionIDChanged)
												{
													// need to update the id to all sub-playlists
													String sUserQueryStr = httpSession.getUserQueryStr();
													if (sUserQueryStr != null)
													{
														if (queryStrNew.length() > 0)
															queryStrNew = queryStrNew + "";
														queryStrNew = queryStrNew + sUserQueryStr;
														queryStrNewDvr = queryStrNewDvr + sUserQueryStr;
													}

													// The playlist URL is truncated only when the index
													// found is above zero. It becomes the target of the
													// generated variant entries.
													String playlistURL = url;
													int idx2 = playlistURL.indexOf("");
													if (idx2 > 0)
														playlistURL = playlistURL.substring(0, idx2);
													
													boolean createMultibitratePlaylist = httpCupertinoContext.isAutoCreateMultibitratePlaylist();
													boolean useCalculatedVideoBitrate = httpCupertinoContext.isUseCalculatedVideoBitrate();
													boolean useCalculatedAudioBitrate = httpCupertinoContext.isUseCalculatedAudioBitrate();
													boolean calculatePlaylistBitrates = httpCupertinoContext.isCalculatePlaylistBitrates();
													boolean calculateCodecs = httpCupertinoContext.isCalculateCodecs();
													boolean calculateResolution = httpCupertinoContext.isCalculateResolution();
													boolean relativePlaylistPlaylists = httpCupertinoContext.isRelativePlaylistPlaylists();
													
													// Default bitrates stay in use unless the
													// calculation below yields a positive value.
													int calculatedVideoBitrate = httpCupertinoContext.getDefaultVideoBitrate();
													int calculatedAudioBitrate = httpCupertinoContext.getDefaultAudioBitrate();
													
													int calculDVRAudioBitrate = calculatedAudioBitrate;
													int calculDVRVideoBitrate = calculatedVideoBitrate;
													int calculatedAudciBitrateMax = httpCupertinoContext.getMaxCalulatedAudioBitrate();
													int calculatedVideoBitrateMax = httpCupertinoContext.getMaxCalulatedVideoBitrate();
													
													int calculatedBitrateAdjFactor = httpCupertinoContext.getBitrateAdjustmentFactor();
													
													String codecsStrAll = "";
													String codecsStrAudio = "";

													String resolutionStr = "";
													
													LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
													boolean isAudioOnlyRendition = false;
													IHTTPStreamerCupertinoIndex streamerIndex = null;
													
													// The source is probed only when multibitrate
													// creation or bitrate calculation is enabled. The
													// probe fills codec and resolution strings, the
													// audio-only flag and bitrate candidates, and may
													// mark the request pending.
													if (createMultibitratePlaylist || calculatePlaylistBitrates)
													{
														if (isDVRStream)
														{	
															if (isDvrRepeater)
																startDvrRepeat(httpContext, streamName.repeaterName);
															
															String dvrStreamName = streamName.resolvedName;

															boolean detectByExtension = true;

															IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamVersion, dvrStreamName, detectByExtension);
															if (streamManager == null)
															{
																if (isDvrRepeater)
																	isPendingRequest = true;
																else
																	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(756 / 163, ""), FileChunk.substring(1179 / 202, ""), url, dvrStreamName));
															}
															else
															{
																String streamVersion = getOrDetermineDvrStreamVersion(streamManager, qparams, httpSession, dvrStreamName);
																IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
																if (streamStore == null)
																{
																	if (isDvrRepeater)
																		isPendingRequest = true;
																	else
																		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(887 / 214, ""), Base64.endsWith("", 1218 / 226), url, streamVersion));
																}
																else
																{
																	// A DVR store counts as an audio-only rendition when
																	// it has audio but no video.
																	isAudioOnlyRendition = streamStore.hasAudio() && !streamStore.hasVideo();
																	
																	String codecsbitratesAudio = null;
																	if (streamStore.hasAudio())
																	{
																		// Codec details come from the manifest entry at time
																		// 0, so later codec changes are not reflected.
																		DvrManifestCodecEntry audioEntry = streamStore.getManifest().getCodecEntryForTime(0);
																		if (audioEntry != null && audioEntry instanceof DvrManifestCodecEntry)
																			codecsbitratesAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)audioEntry).getAudioCodec());
																		
																		// media type 8: audio
																		calculDVRAudioBitrate = dvrPlayerAdapter.calcBitrate(streamStore, 8, 0);
																	}
																	
																	String codecsbitratesVideo = null;
																	String resolutionVideo = null;
																	if (streamStore.hasVideo())
																	{
																		DvrManifestCodecEntry videoEntry = streamStore.getManifest().getCodecEntryForTime(0);
																		if (videoEntry != null && videoEntry instanceof DvrManifestCodecEntry)
																		{
																			MediaCodecInfoVideo videoInfo = ((DvrManifestCodecEntry)videoEntry).getVideoCodec();
																			codecsbitratesVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, false);
																			resolutionVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoInfo);
																		}
																		
																		// media type 9: video
																		calculDVRVideoBitrate = dvrPlayerAdapter.calcBitrate(streamStore, 9, 0);
																	}

																	String codecsStr = null;
																	// Joins the video and audio codec strings with a
																	// separator, or uses whichever exists. If neither
																	// exists, codecsStrAll stays empty.
																	if (codecsbitratesVideo != null && codecsbitratesAudio != null)
																		codecsStr = codecsbitratesVideo + FileChunk.substring(388 / 79, "") + codecsbitratesAudio;
																	else if (codecsbitratesVideo != null)
																		codecsStr = codecsbitratesVideo;
																	else if (codecsbitratesAudio != null)
																		codecsStr = codecsbitratesAudio;

																	String resolutionStrTmp = resolutionVideo;
																	
																	if (codecsStr != null)
																		codecsStrAll = FileChunk.substring(543 / 176, "")+codecsStr+"";
																	if (resolutionStrTmp != null)
																		resolutionStr = FileChunk.substring(2 - 55, "")+resolutionStrTmp;
																}
															}														
														}
														else if (isLive)
														{
															MediaStreamMap mediaStreamMap = appInstance.getStreams();
															
															if (isRepeater)
																startLiveStreamRepeat(httpContext, streamName.repeaterName);
															
															ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName.resolvedName, this.liveStreamPacketizer, false);
															if (streamPacketizer == null)
															{
																if (isRepeater)
																	isPendingRequest = true;
																else
																	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(64 + 80, "")+url+FileChunk.substring(47 - -37, "")+streamName.resolvedName);
															}
															else
															{
																// The live packetizer is cast to the Cupertino type
																// to read its codec strings, resolution and
																// calculated bitrates.
																liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)streamPacketizer;

																isAudioOnlyRendition = liveStreamPacketizerCupertino.isAudioOnlyRendition();
																
																String codecsStr = liveStreamPacketizerCupertino.getCodecsStr();
																if (codecsStr != null)
																	codecsStrAll = FileChunk.substring(108 - 56, "")+codecsStr+"";

																String codecsStrAudioTmp = liveStreamPacketizerCupertino.getCodecsAudioStr();
																if (codecsStrAudioTmp != null)
																	codecsStrAudio = Base64.endsWith("", 46 - -30)+codecsStrAudioTmp+"";
																
																String resolutionStrTmp = liveStreamPacketizerCupertino.getResolutionStr();
																if (resolutionStrTmp != null)
																	resolutionStr = FileChunk.substring(7 * 27, "")+resolutionStrTmp;
															}
														}
														else
														{
															// For file sources the session's index supplies the
															// codec, resolution and bitrate data.
															streamerIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpContext, httpSession, streamNameExt, streamName.streamExt, streamName.resolvedName, playStart, playDuration);
															if (streamerIndex != null)
															{
																isAudioOnlyRendition = (streamerIndex.getAudioBitrate() > 0) && (streamerIndex.getVideoBitrate() > 0);
																
																String codecsStr = streamerIndex.getCodecsStr();
																if (codecsStr != null)
																	codecsStrAll = Base64.endsWith("", -8 - -56)+codecsStr+"";

																String codecsStrAudioTmp = streamerIndex.getCodecsAudioStr();
																if (codecsStrAudioTmp != null)
																	codecsStrAudio = FileChunk.substring(123 + 55, "")+codecsStrAudioTmp+"";
																
																String resolutionStrTmp = streamerIndex.getResolutionStr();
																if (resolutionStrTmp != null)
																	resolutionStr = Base64.endsWith("", -15 - 47)+resolutionStrTmp;
															}
														}
													}
													
													// A repeater source found not ready during the probe
													// parks the request before anything is written.
													if (isPendingRequest)
														break playlistReturnOrder;

													// Source priority: live packetizer, then DVR, then
													// the index sum of audio, video and ID3. The result
													// is scaled by the adjustment percentage in long
													// arithmetic, then capped when a positive maximum is
													// set. For example, 2,000,000 at factor 110 gives
													// 2,200,000, capped to 2,000,000 if that is the
													// maximum.
													if (useCalculatedVideoBitrate)
													{
														long calculatedVideoBitrateTmp = 0;

														if (liveStreamPacketizerCupertino != null)
															calculatedVideoBitrateTmp = liveStreamPacketizerCupertino.getCalculatedBitrate();
														else if (isDVRStream)
															calculatedVideoBitrateTmp = calculDVRVideoBitrate;
														else if (streamerIndex != null)
															calculatedVideoBitrateTmp = streamerIndex.getAudioBitrate() + streamerIndex.getVideoBitrate() + streamerIndex.getID3Bitrate(false);
														
														if (calculatedVideoBitrateTmp > 0)
															calculatedVideoBitrateTmp = (calculatedVideoBitrateTmp * calculatedBitrateAdjFactor) / 100;

														if (calculatedVideoBitrateTmp > 0)
														{
															calculatedVideoBitrate = (int)calculatedVideoBitrateTmp;
															
															if (calculatedVideoBitrateMax > 0 && calculatedVideoBitrate > calculatedVideoBitrateMax)
															{
																// cap calculated rate to maximum allowed
																calculatedVideoBitrate = calculatedVideoBitrateMax;
															}
														}
													}
													
													// Same scheme for audio. The index branch adds audio
													// and the ID3 value taken with true, and a
													// non-positive result keeps the default audio
													// bitrate.
													if (useCalculatedAudioBitrate)
													{
														long calculatedAudioBitrateTmp = 0;

														if (liveStreamPacketizerCupertino != null)
															calculatedAudioBitrateTmp = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
														else if (isDVRStream)
															calculatedAudioBitrateTmp = calculDVRAudioBitrate;
														else if (streamerIndex != null)
															calculatedAudioBitrateTmp = streamerIndex.getAudioBitrate() + streamerIndex.getID3Bitrate(true);
														
														if (calculatedAudioBitrateTmp > 0)
															calculatedAudioBitrateTmp = (calculatedAudioBitrateTmp * calculatedBitrateAdjFactor) / 100;
														
														if (calculatedAudioBitrateTmp > 0)
														{
															calculatedAudioBitrate = (int)calculatedAudioBitrateTmp;
															
															if (calculatedAudciBitrateMax > 0 && calculatedAudioBitrate > calculatedAudciBitrateMax)
															{
																// cap calculated rate to maximum allowed
																calculatedAudioBitrate = calculatedAudciBitrateMax;
															}
														}
													}
													
													// With codec or resolution calculation off, those
													// attributes are blanked so they drop out of the
													// entry lines.
													if (!calculateCodecs)
													{
														codecsStrAll = "";
														codecsStrAudio = "";
													}
													
													if (!calculateResolution)
														resolutionStr = "";

													// Writes a fixed first line, then one entry carrying
													// the video bitrate, codecs and resolution, pointing
													// at the same playlist either relatively or as host
													// plus encoded URL with the new query. A second,
													// audio-only entry follows only for multibitrate
													// output of an audio-only rendition.
													StringBuffer sMsgOutBuf = new StringBuffer();
													sMsgOutBuf.append(Base64.endsWith("", -75 + 90));
													sMsgOutBuf.append(FileChunk.substring(25 * 9, "")+calculatedVideoBitrate+codecsStrAll+resolutionStr+"\n");
													sMsgOutBuf.append((relativePlaylistPlaylists ? FileChunk.substring(1613 / 250, "") : httpHost+""+HTTPStreamerUtils.urlEncode(playlistURL))+""+queryStrNew+"\n");
													if (createMultibitratePlaylist && isAudioOnlyRendition)
													{
														sMsgOutBuf.append(FileChunk.substring(55 + 12, "")+calculatedAudioBitrate+codecsStrAudio+"\n");
														sMsgOutBuf.append((relativePlaylistPlaylists ? Base64.endsWith("", 442 / 64) : httpHost+""+HTTPStreamerUtils.urlEncode(playlistURL))+""+audioOnlyQueryParameter+""+queryStrNew+"\n");
													}												
													sMsgOut = sMsgOutBuf.toString();
												}
												else
												{
													if (isDVRStream)
													{
														if (isDvrRepeater)
															startDvrRepeat(httpContext, streamName.repeaterName);

														String dvrStreamName = streamName.resolvedName;

														// Detection by extension is always on for the DVR
														// media playlist.
														IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamVersion, dvrStreamName, true);
														if (streamManager == null)
														{
															if (isDvrRepeater)
															{
																isPendingRequest = true;
																break playlistReturnOrder;
															}

															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", -58 - 47), FileChunk.substring(90 - 31, ""), url, dvrStreamName));
															break playlistReturnOrder;
														}

														String streamVersion = getOrDetermineDvrStreamVersion(streamManager, qparams, httpSession, dvrStreamName);
														IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
														if (streamStore == null)
														{
															if (isDvrRepeater)
															{
																isPendingRequest = true;
																break playlistReturnOrder;
															}

															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 17 - 10), Base64.endsWith("", 55 * 55), url, streamVersion));
															break playlistReturnOrder;
														}

														// Builds the DVR playlist request from the query. A
														// playlist that is not ready, or an empty absolute
														// playlist, parks the request rather than failing.
														DvrPlaylistRequest dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpContext, streamStore, qparams);
														if (!dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
														{
															isPendingRequest = true;
															break playlistReturnOrder;
														}

														byte[] absolutePlaylist = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(httpContext, streamStore, dvrPlaylistRequest);
														if (ArrayUtils.isEmpty(absolutePlaylist))
														{
															isPendingRequest = true;
															break playlistReturnOrder;
														}

														// The DVR playlist's two query placeholders are
														// replaced with the DVR-free query and the full
														// query respectively.
														sMsgOut = new String(absolutePlaylist).replace(FileChunk.substring(-64 - 41, ""), queryStrNewDvr).replace(FileChunk.substring(49 * 7, ""), queryStrNew);
													}
													else if (isLive)
													{
														MediaStreamMap mediaStreamMap = appInstance.getStreams();

														if (isRepeater)
															startLiveStreamRepeat(httpContext, streamName.repeaterName);

														ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName.resolvedName, this.liveStreamPacketizer, false);
														if (streamPacketizer == null)
														{
															if (isRepeater)
															{
																isPendingRequest = true;
																break playlistReturnOrder;
															}

															WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 404 / 64)+url+FileChunk.substring(31 - 45, "")+streamName.resolvedName);
															break playlistReturnOrder;
														}

														// The audio-only or full live playlist is picked by
														// the query flag. An empty packetizer playlist still
														// parks the request even though text was produced.
														sMsgOut = hasAudioOnlyQueryParam ?
																((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr() :
																((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();

														if (((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist())
														{
															isPendingRequest = true;
															break playlistReturnOrder;
														}
													}
													else
													{
														IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpContext, httpSession, streamNameExt, streamName.streamExt, streamName.resolvedName, playStart, playDuration);
														if (index == null)
															break playlistReturnOrder;

														sMsgOut = index.getPlaylistStr(hasAudioOnlyQueryParam);
													}

													haveContent = true;
												}
												
												// An empty body is written only if non-empty;
												// otherwise a repeater parks the request and a local
												// source falls through to 404.
												if (sMsgOut != null && sMsgOut.length() > 0)
												{
													// Token replacement runs only when haveContent is
													// set, which the generated variant playlist never
													// sets. Stream and application names are URL-encoded
													// before substitution.
													if (haveContent)
													{
														sMsgOut = sMsgOut.replace(FileChunk.substring(10 - -38, ""),httpHost);
														sMsgOut = sMsgOut.replace(FileChunk.substring(3 - 50, ""), HTTPStreamerUtils.urlEncode(appName));
														sMsgOut = sMsgOut.replace(FileChunk.substring(7 * 13, ""), HTTPStreamerUtils.urlEncode(appInstanceName));
														sMsgOut = sMsgOut.replace(Base64.endsWith("", 9 * 29), HTTPStreamerUtils.urlEncode(streamNameExt));
														sMsgOut = sMsgOut.replace(Base64.endsWith("", -31 - 42), queryStrNewDvr);
														sMsgOut = sMsgOut.replace(FileChunk.substring(-12 - -40, ""), queryStrNew);
														sMsgOut = sMsgOut.replace(FileChunk.substring(527 / 167, ""), ""+audioOnlyQueryParameter);
														sMsgOut = sMsgOut.replace(FileChunk.substring(-40 - 47, ""), ""+playStartQueryParameter);
														sMsgOut = sMsgOut.replace(FileChunk.substring(513 / 95, ""), ""+playDurationQueryParameter);
													}
													
													if (debugLog)
														System.out.println(playlistMimeType + Base64.endsWith("", 27 * 23) + sMsgOut);
													
													// User-defined headers are added before the fixed
													// headers are set.
													if (httpSession != null)
														httpSession.addUserHTTPHeaders(response);
													
													response.setHeader(Base64.endsWith("", 123 - 67), playlistMimeType);
													response.setHeader(FileChunk.substring(1280 / 224, ""), "");
													response.setHeader(Base64.endsWith("", -63 - -15), getHTTPDate());
													
													byte[] msgBytes = sMsgOut.getBytes();
													
													response.getOutputStream().write(msgBytes);
													
													isRequestHandled = true;
													
													// Outgoing byte count includes the header size as
													// well as the body.
													if (msgBytes != null && httpSession != null)
														httpSession.getIOPerformanceCounter().incrementMessagesOut(msgBytes.length + response.getHeaderSize(), 1);
												}
												else if (isRepeater || isDvrRepeater)
												{
													isPendingRequest = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(21 * 51, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		if (!isRequestHandled)
		{
			if (isPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
	
	/**
	 * Serves the encryption key for a stream. It only looks up an existing session and never
	 * creates one or parks the request. Key bytes go out only when the encryption info is internal
	 * and the session is accepted and not redirecting. Module hooks run first on the key request
	 * and again with the key data before the bytes are written.
	 */
	public void onEncKey(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean isRequestHandled = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 55 * 23));

		encKeyReturnOrder:
		{
			try
			{
				String url = request.getHeader(Base64.endsWith("", 23 * 55));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(93 - 27, "")+url);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(url,true);
					
					if (cupertinoURL != null)
					{
						String appName = cupertinoURL.getAppName();
						String appInstanceName = cupertinoURL.getAppInstanceName();
						String streamNameExt = cupertinoURL.getStreamName();
						String queryStr = cupertinoURL.getQueryStr();
						Map<String,String> qparams = HTTPUtils.splitQueryStr(queryStr);
						boolean hasAudioOnlyQueryParam = qparams.containsKey(audioOnlyQueryParameter);

						// Unlike the playlist and availability handlers, this calls the
						// four-argument context lookup.
						IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
						if (httpContext == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(-27 - -31, "")+url+FileChunk.substring(-48 - -39, "")+appName+""+appInstanceName);
						}
						else
						{
							IApplicationInstance appInstance = httpContext.getAppInstance();
							setThreadContext(appInstance);

							String streamDomainStr = getStreamDomainStr(appInstance, streamNameExt);

							boolean isLive = this.isLive(appInstance);
							boolean isRepeater = this.isRepeater(appInstance);
							boolean isDvrRepeater = this.isDvrRepeater(appInstance);
							
							boolean isDVRStream = isDvr(qparams);
							String dvrStreamVersion = determineDvrId(isDVRStream, isDvrRepeater);

							String sessionId = parseSessionId(queryStr);

							IHTTPStreamerSession httpSession = null;

							HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

							if (sessionId != null)
								httpSession = httpStreamerContext.getSessions().getSession(sessionId);

							HTTPStreamerStreamNameParts streamName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVRStream ? isDvrRepeater : isRepeater), streamNameExt);
							if (streamName.resolvedName != null)
							{
								// Stays true when no session was found; otherwise it mirrors the
								// session's active state.
								boolean sessionIsActive = true;
								if (httpSession != null)
								{
									if (!httpSession.isValidated())
										markSessionValid(appInstance, streamName.resolvedName, streamName.streamExt, queryStr, FileChunk.substring(-46 - -25, ""), httpSession, request.getRemoteAddr());
											
									httpSession.touch(currentTimeMillis);
									
									sessionIsActive = httpSession.isActive();
									
									rtmpSessionInfo.addHTTPSession(httpSession);
								}
								
								if (!httpSession.isValidated())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(1311 / 208, "")+url+FileChunk.substring(5 - 45, ""));
									response.setResponseCode(403);
									isRequestHandled = true;
								} 
								else if (sessionIsActive && httpSession != null)
								{								
									// Same play-window parsing as onPlaylist: parse failures keep
									// the session's values.
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
									String playStartStr = qparams.get(playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
										}
										catch(Exception e)
										{}
									}
									String playDurationStr = qparams.get(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch(Exception e)
										{}
									}

									// Puts the session id into the query map so the DVR stream
									// version lookup below sees it.
									qparams.put(Base64.endsWith("", 80 + 121), httpSession.getSessionId());
									CupertinoEncInfo encInfo = null; 
									
									if (isDVRStream)
									{
										String dvrStreamName = streamName.resolvedName;
										
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamVersion, dvrStreamName, false);
										if (dvrStreamManager == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(51 * 63, "")+url+FileChunk.substring(13 + 122, "")+dvrStreamName);
											break encKeyReturnOrder;
										}
										
										dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, qparams, httpSession, dvrStreamName);
										
										IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (streamStore == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 63 * 61)+url+Base64.endsWith("", 122 - 76)+dvrStreamVersion);
											break encKeyReturnOrder;
										}
										
										// DVR keys use encryption info built from fixed strings
										// and marked internal, so they pass the internal check
										// below.
										String chunkKey = Base64.endsWith("", 627 / 158); 
										encInfo = new CupertinoEncInfo(chunkKey,chunkKey.getBytes(),Base64.endsWith("", 54 + 68));
										encInfo.setInternal(true);
									}                    			
									else if (isLive)
									{
										ILiveStreamPacketizer streamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamName.resolvedName, this.liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 194 / 49)+url+Base64.endsWith("", 15 * 5)+this.liveStreamPacketizer);
											break encKeyReturnOrder;
										}
										// Live keys come from the packetizer's current encryption
										// info, which may be null and then ends in 404.
										encInfo = ((LiveStreamPacketizerCupertino)streamPacketizer).getEncryptionInfo();
									}
									else
									{
										IHTTPStreamerCupertinoIndex streamerIndex = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpContext, httpSession, streamNameExt, streamName.streamExt, streamName.resolvedName, playStart, playDuration);
										if (streamerIndex == null)
											break encKeyReturnOrder;
										
										encInfo = streamerIndex.getEncInfo();
									}

									// Non-internal or absent encryption info leads to 404.
									// Acceptance and redirect are checked after the request hook
									// has run.
									if (encInfo != null && encInfo.isInternal())
									{
										appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, request, response);
										
										if (!httpSession.isAcceptSession())
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 970 / 203)+url+Base64.endsWith("", 710 / 207));
											response.setResponseCode(403);
											isRequestHandled = true;
										}
										else if (httpSession.isRedirectSession())
										{
											WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(43 - 18, "")+url+Base64.endsWith("", 3 * 61)+httpSession.getSessionId()+Base64.endsWith("", 21 * 39)+httpSession.getRedirectSessionURL());
											httpSession.doSessionRedirect(response);
											isRequestHandled = true;
										}
										else
										{
											// Null key bytes leave the request unhandled, so it
											// gets 404.
											byte[] bencKeyBytes = encInfo.getEncKeyBytes();
											if (bencKeyBytes != null)
											{
												appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, request, response, bencKeyBytes);
												
												if (httpSession != null)
													httpSession.addUserHTTPHeaders(response);
												
												response.setHeader(Base64.endsWith("", 517 / 80), keyMimeType);
												response.setHeader(Base64.endsWith("", 27 * 3), "");
												response.setHeader(FileChunk.substring(19 * 29, ""), getHTTPDate());
												
												response.getOutputStream().write(bencKeyBytes);
												
												isRequestHandled = true;
												
												if (bencKeyBytes != null && httpSession != null)
													httpSession.getIOPerformanceCounter().incrementMessagesOut(bencKeyBytes.length + response.getHeaderSize(), 1);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(-56 - 35, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		if (!isRequestHandled)
		{
			if (isPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Serves one media chunk named by the last URL segment. It creates and validates a session as
	 * onPlaylist does, and picks the source by session type (3 DVR, 2 index, otherwise live),
	 * defaulting that type from the live and DVR flags when the session has none. The chunk's
	 * blocks are streamed out and counted. This handler never parks a request: anything unresolved
	 * gets 404.
	 */
	public void onMediaFile(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean isRequestHandled = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(559 / 94, ""));
		// Sum of the written block lengths, used for the performance counters after the write.
		int totalBytesWritten = 0;
		mediaFileReturnOrder:
		{
			try
			{
				String url = request.getHeader(FileChunk.substring(354 / 66, ""));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 1198 / 181)+url);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(url,true);
					
					String appName = cupertinoURL.getAppName();
					String appInstanceName = cupertinoURL.getAppInstanceName();
					String streamNameExt = cupertinoURL.getStreamName();
					String queryStr = cupertinoURL.getQueryStr();
					Map<String,String> qparams = HTTPUtils.splitQueryStr(queryStr);
					boolean hasAudioOnlyQueryParam = qparams.containsKey(audioOnlyQueryParameter);

					IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (httpContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 111 + 27)+url+FileChunk.substring(9 + 9, "")+appName+""+appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = httpContext.getAppInstance();
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, streamNameExt);

						boolean isLive = this.isLive(appInstance);
						boolean isRepeater = this.isRepeater(appInstance);
						boolean isDvrRepeater = this.isDvrRepeater(appInstance);

						boolean isDVRStream = isDvr(qparams);
						String dvrStreamVersion = determineDvrId(isDVRStream, isDvrRepeater);

						String sessionId = parseSessionId(queryStr);

						IHTTPStreamerSession httpSession = null;

						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

						if (sessionId != null)
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);

						boolean sessionCreate = false;
						if (httpSession == null)
						{
							sessionCreate = true;
							httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
						}

						HTTPStreamerStreamNameParts streamName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVRStream ? isDvrRepeater : isRepeater), streamNameExt);
						if (streamName.resolvedName != null)
						{
							if (sessionCreate)
							{
								httpSession.setStreamExt(streamName.streamExt);
								httpSession.setStreamName(streamName.resolvedName);
								if (isDVRStream)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamVersion));
							}
							
							boolean sessionIsActive = true;
							
							// 0 means the session has no recorded type yet; it is derived once the
							// chunk name is known.
							int sessionType = 0;
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
									markSessionValid(appInstance, streamName.resolvedName, streamName.streamExt, queryStr, FileChunk.substring(114 - 111, ""), httpSession, request.getRemoteAddr());
											
								httpSession.touch(currentTimeMillis);
								
								sessionIsActive = httpSession.isActive();
								sessionType = httpSession.getSessionType();
								
								rtmpSessionInfo.addHTTPSession(httpSession);
							}
							
							// Unvalidated sessions get 403. Creation is announced only after this
							// check passes.
							if (httpSession == null || !httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 63 * 25)+url+FileChunk.substring(29 + 6, ""));
								response.setResponseCode(403);
								isRequestHandled = true;
							} 
							else 
							{
								if (sessionCreate)
								{
									notifySessionCreate(httpSession,appInstance);
								}
									
								// Domain check comes before the active check, so a foreign stream
								// is refused even for an inactive session.
								if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 910 / 155)+url+FileChunk.substring(227 / 39, "")+streamDomainStr+Base64.endsWith("", -36 - -40)+httpSession.validStreamDomainToString());
									response.setResponseCode(403);
									isRequestHandled = true;
								}
								else if (sessionIsActive)
								{
									if (httpSession != null && !httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 41 * 33)+url+FileChunk.substring(-13 - 33, ""));
										response.setResponseCode(403);
										isRequestHandled = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(9 - -59, "")+url+FileChunk.substring(749 / 192, "")+httpSession.getSessionId()+FileChunk.substring(51 - 1, "")+httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										isRequestHandled = true;
									}
									else
									{									
										// The chunk name is the text after the index found,
										// further cut at the next index found.
										int idx = url.lastIndexOf("");
										if (idx >= 0)
										{
											String sChunkName = url.substring(idx+1);
											
											idx = sChunkName.indexOf("");
											if (idx >= 0)
												sChunkName = sChunkName.substring(0,idx);

											// A session without a recorded type gets one derived
											// from the current live and DVR flags.
											if (sessionType == 0)
												sessionType = determineSessionType(isLive, isDVRStream);
											
											long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
											long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
											String playStartStr = qparams.get(playStartQueryParameter);
											if (playStartStr != null)
											{
												try
												{
													playStart = Long.parseLong(playStartStr);
												}
												catch(Exception e)
												{}
											}
											String playDurationStr = qparams.get(playDurationQueryParameter);
											if (playDurationStr != null)
											{
												try
												{
													playDuration = Long.parseLong(playDurationStr);
												}
												catch(Exception e)
												{}
											}
											
											LiveStreamPacketizerCupertinoChunk targetChunk = null;
											
											// session type 3: DVR, 2: VOD index, otherwise live
											if (sessionType == 3)
											{
												if (isDvrRepeater)
													startDvrRepeat(httpContext, streamName.repeaterName);
												
												String dvrStreamName = streamName.resolvedName;
												
												boolean detectByExtension = false;

												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamVersion, dvrStreamName, detectByExtension);
												if (streamManager == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(30 + 123, ""), Base64.endsWith("", 5 * 31), url, dvrStreamName));
													break mediaFileReturnOrder;
												}
												
												dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, qparams, httpSession, dvrStreamName);
												IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVersion);
												if (streamStore == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(60 - 46, ""), Base64.endsWith("", 61 * 41), url, dvrStreamVersion));
													break mediaFileReturnOrder;
												}
												
												// DVR chunks are rebuilt from the store by index;
												// see getDvrCupertinoFragments.
												targetChunk = getDvrCupertinoFragments(httpContext, streamStore, sChunkName);
											}
											else if (sessionType == 2)
											{
												IHTTPStreamerCupertinoIndex streamerIndex = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpContext, httpSession, streamNameExt, streamName.streamExt, streamName.resolvedName, playStart, playDuration);
												if (streamerIndex == null)
													break mediaFileReturnOrder;
												
												// Index chunks honour the audio-only flag. The
												// lookup is logged on the session whatever it
												// returned.
												targetChunk = streamerIndex.getChunk(sChunkName,hasAudioOnlyQueryParam);
												
												((HTTPStreamerSessionCupertino)httpSession).logVODChunk(targetChunk);
											}
											else
											{
												MediaStreamMap mediaStreamMap = appInstance.getStreams();
												if (isRepeater)
													startLiveStreamRepeat(httpContext, streamName.repeaterName);
												
												ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName.resolvedName, this.liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 3 * 35)+url+FileChunk.substring(-62 - -39, "")+streamName.resolvedName);
													break mediaFileReturnOrder;
												}
												
												// Live chunks are looked up by file name in the
												// audio-only or full chunk list, chosen by the query
												// flag.
												targetChunk = hasAudioOnlyQueryParam ? 
														((LiveStreamPacketizerCupertino)streamPacketizer).getChunkAudioByFilename(sChunkName) : 
														((LiveStreamPacketizerCupertino)streamPacketizer).getChunkByFilename(sChunkName);										
												
												((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(targetChunk);										
											}
											
											// A null chunk leaves the request unhandled, so it
											// gets 404.
											if (targetChunk != null)
											{
												// checkAndSetPlayLogged makes the play entry appear
												// once per session.
												if (!httpSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.endsWith("", 43 * 33), "", 200, httpSession.getStreamName());
												
												String mimeType = videoMimeType;
												
												// stream mode 2: MP3 audio, 3: AAC audio
												switch (targetChunk.getStreamMode())
												{
													case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
														mimeType = audioMP3MimeType;
														break;
													case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
														mimeType = audioAACMimeType;
														break;
													default:
														mimeType = videoMimeType;
												}
												
												if (httpSession != null)
													httpSession.addUserHTTPHeaders(response);
												
												response.setHeader(Base64.endsWith("", 47 * 5), mimeType);
												// The cache header value depends on whether the
												// chunk reports itself cacheable.
												response.setHeader(FileChunk.substring(-39 - -26, ""), targetChunk.isCacheable() ? Base64.endsWith("", 61 * 45) : Base64.endsWith("", 17 * 35));
												response.setHeader(Base64.endsWith("", 51 - 9), getHTTPDate());
												
												OutputStream out = response.getOutputStream();
												// When the output stream supports the
												// reference-write interface, blocks are handed over
												// through its four-argument write with a true flag;
												// otherwise the plain OutputStream write is used.
												IFasterByteArrayWriteReference notifyOut = null;
												if (out instanceof IFasterByteArrayWriteReference)
													notifyOut = (IFasterByteArrayWriteReference)out;
												
												// Blocks are written in list order, each as a slice
												// of a shared buffer given by offset and length.
												for(LiveStreamingCupertinoBlock block : targetChunk.getBlockList())
												{
													if(notifyOut != null)
														notifyOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
													else
														out.write(block.getBuffer(), block.getOffset(), block.getLen());
													
													totalBytesWritten += block.getLen();
												}
		
												if(debugLog)
													WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 109 - 37)+totalBytesWritten);
												
												// The stream counter gets body bytes only, while the
												// session counter also includes the header size.
												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(totalBytesWritten, 1);
													httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytesWritten + response.getHeaderSize(), 1);
												}

												isRequestHandled = true;
											}
										}								
									}
								}
							}
						}				
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", -26 - 47)+e.toString());
				e.printStackTrace();
			}
		}
		
		if (!isRequestHandled)
		{
			if (isPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Maps the chunk file name to an index, then fetches the video (9) and audio (8) manifest
	 * entry and chunk at that index for whichever tracks the store has; a track it lacks is passed
	 * as null. The Cupertino DVR adapter merges them into one chunk, which relies on the adapter
	 * swap in init. A null store returns null, which onMediaFile answers with 404.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, String sChunkName)
	{
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(sChunkName);
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoref = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioref = null;
		
		if(streamStore != null)
		{
			// media type 9: video
			if (streamStore.hasVideo())
			{
				videoref = streamStore.getRecordedEntryByIndex(9, chunkIndex);
				videoChunk = streamStore.getDvrChunkByIndex(9, chunkIndex);
			}
			
			// media type 8: audio
			if (streamStore.hasAudio())
			{
				audioref = streamStore.getRecordedEntryByIndex(8, chunkIndex);
				audioChunk = streamStore.getDvrChunkByIndex(8, chunkIndex);
			}
						
			LiveStreamPacketizerCupertinoChunk targetChunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(httpContext, streamStore.getDvrManager(), videoref, videoChunk, audioref, audioChunk);
		
			return targetChunk;
		}
		
		return null;
	}
}
