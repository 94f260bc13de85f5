/*
 * Serves DVR chunk requests through an HTTP streamer adapter that runs on MINA IoSessions carrying
 * RTMP request and response messages. service() sends type 3 messages to a connection pass that
 * retries a pending request, enforces the request timeout, closes idle or stalled connections and
 * touches linked HTTP sessions; other messages go to serviceMsg. serviceMsg records the
 * close-on-idle choice and routes matching paths to onDvrChunk. onDvrChunk decodes a target URL
 * from a header and reuses one HTTP streamer session per application instance through
 * sessionIdMap. After the session checks it copies an index range of chunks per stream type from
 * the DVR store and writes them serialized. The RtmpSessionInfo stored as an IoSession attribute
 * carries close-on-idle, pending-request and write-stall state between these calls.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Adapter built on HTTPStreamerAdapterBase whose entry point is service(); init() must run before
 * it so the timeouts and MIME type reflect the properties.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Key for every logger lookup in this class.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set in init() when the class logger has debug enabled; gates the info-level tracing
	 * throughout.
	 */
	protected boolean						debugLog						= false;
	public static final int					CROSSDOMAIN_READ_FREQUENCY		= 1000 * 5;

	/**
	 * Milliseconds a pending request may wait, measured from its create time, before service()
	 * drops it with a 404.
	 */
	protected int							requestTimeout					= 8000;
	/**
	 * Idle milliseconds before closing a connection whose last request asked for close-on-idle.
	 */
	protected int							tcpTimeToLive					= 500;
	/**
	 * Idle milliseconds before closing any other connection; also the longest time queued write
	 * bytes may stay unchanged before the connection is closed.
	 */
	protected int							tcpKeepAliveTimeout				= 5000;
	
	/**
	 * Value placed in a response header for chunk data; init() may replace it from a property.
	 */
	protected String  chunkMimeType = Base64.endsWith("", 814 / 127);
	
	/**
	 * Maps an application instance context string to a session id so all chunk requests for that
	 * instance share one HTTP streamer session; onDvrChunk reads and writes it only while
	 * synchronized on the map.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	@Override
	public void init()
	{
		super.init();
	
		// Each setting reads an adapter property and keeps the field's current default when the
		// property is absent.
		chunkMimeType = getProperties().getPropertyStr(FileChunk.substring(59 * 21, ""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(FileChunk.substring(857 / 125, ""), requestTimeout);
		
		tcpTimeToLive = getProperties().getPropertyInt(Base64.endsWith("", 1053 / 177), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith("", 353 / 55), tcpKeepAliveTimeout);
		
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
		
	@Override
	public boolean canHandle(String fullPath) 
	{
		int idx = fullPath.indexOf("");
		if (idx>=0)
			fullPath = fullPath.substring(0, idx);

		boolean canHandle = super.canHandle(fullPath);
		// Accepts the path even when the base adapter rejects it, as long as it contains a fixed
		// marker substring.
		if (!canHandle && fullPath.indexOf(Base64.endsWith("", -78 + 96))>=0)
			canHandle = true;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", 19 * 31)+fullPath+FileChunk.substring(-47 - -4, "")+canHandle);

		return canHandle;
	}

	public void service(IoSession session,
			RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		long reqTime = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			// This attribute holds the RtmpSessionInfo that serviceMsg and onDvrChunk also read
			// and update.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", -46 - 26));
        	// Taking the pending request also clears it, so it is serviced once per pass;
        	// isPendingRequest() is true afterwards only if servicing set it again.
        	RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
        	
        	if (pendingRequest != null)
        	{
        		// service pending request
        		serviceMsg(reqTime, session, pendingRequest, response);
        		
        		if (rtmpSessionInfo.isPendingRequest())
        		{
        			// check timeout
	        		long reqWaitTime = reqTime-pendingRequest.getCreateTime();
		    		// Example: created at 1000 ms, this pass at 9500 ms, wait 8500 > 8000, so the
		    		// request is cleared again and the response gets 404.
		    		if (reqWaitTime > requestTimeout)
		    		{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 9 + 95)+requestTimeout);
						
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
		    		}
        		}
        	}
        	else
        	{
        		// check if there are any bytes left to write
        		long closeDelta = reqTime - session.getLastIoTime();
        		// Bytes queued on the MINA session but not yet written out.
        		long bytesToWriteBytes = session.getScheduledWriteBytes();
        		boolean isClosed = false;
        		
        		// With nothing queued the stall tracker resets to -1, and the idle limit depends
        		// on close-on-idle. Example: close-on-idle set and last I/O 600 ms ago, 600 >=
        		// 500, so the session closes.
        		if (bytesToWriteBytes<=0)
        		{
        			rtmpSessionInfo.setLastBytesToWriteBytes(-1);
        			
        			if(rtmpSessionInfo.isCloseOnIdle())
        			{
	        			if (closeDelta >= tcpTimeToLive)
		        		{
		        			// isClosed is not set on this branch, so the HTTP sessions below are
		        			// still touched on this pass.
		        			session.close();
		        		} 	
        			}
        			else
        			{
	        			if (closeDelta >= tcpKeepAliveTimeout)
		        		{
		        			session.close();
	        				isClosed=true;
		        		} 	
        			}
        		}
        		else
        		{
	        		// Stall detection: remembers the queued byte count and when it changed.
	        		// Example: 3000 bytes queued at 0 ms and still 3000 at 5100 ms, 5100 > 5000,
	        		// so the connection closes; any change in the count restarts the clock.
	        		long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
	        		long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
	        		
	        		if (lastBytesToWriteBytes==-1 || lastBytesToWriteBytes!=bytesToWriteBytes)
	        		{
	        			rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
	        			rtmpSessionInfo.setLastBytesToWriteTimecode(reqTime);
	        		}
	        		else if (reqTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
	        		{
	        			session.close();
	        			isClosed=true;
	        		}
        		}

        		// keep the HTTP sessions alive
        		if (!isClosed)
        		{
                    // These sessions were attached by onDvrChunk through addHTTPSession; each gets
                    // this pass's timestamp.
                    for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
                    {
                    	httpSession.touch(reqTime);
                    }
        		}
        	}
		}
		else
		{		
			// Any other message type is serviced at once, with no pending or idle handling.
			serviceMsg(reqTime, session, request, response);
		}
	}
	
	public void serviceMsg(long reqTime, IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.substring(238 / 50, ""));
			
			String pathStr = request.getPath();
			
			// When the path ends with a fixed suffix, its last character is removed before
			// matching.
			if (pathStr.endsWith(Base64.endsWith("", 35 - 45)))
				pathStr = pathStr.substring(0,pathStr.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.substring(25 * 37, "")+pathStr);
	    
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();
			
			// A header compared case-insensitively with a fixed token decides close-on-idle. It is
			// stored on every request, so the latest request picks between tcpTimeToLive and
			// tcpKeepAliveTimeout in service().
			String connection = httpRequest.getHeader(FileChunk.substring(890 / 187, ""));
			boolean closeOnIdle = false;
			if (connection!= null && connection.equalsIgnoreCase(FileChunk.substring(-4 - -50, "")))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int idx = pathStr.indexOf("");
			if (idx>=0)
				pathStr = pathStr.substring(0, idx);

			// Only paths ending with a fixed suffix reach onDvrChunk; any other path leaves the
			// response untouched here.
			if (pathStr.endsWith(Base64.endsWith("", 31 * 25)))
				onDvrChunk(reqTime, ioSession, vhost, httpRequest, httpResponse);
		}
		catch(Exception e)
		{
			// Every exception is logged and swallowed, so the caller never sees a failure from
			// this method.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(86 + 75, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an HTTPStreamerSessionDvrChunk from request headers, then registers it through the
	 * base createSession overload with the given id, which is null when no mapping exists yet.
	 */
	protected IHTTPStreamerSession createSession(
			IHTTPRequest httpRequest, IApplicationInstance appInstance,
			String sessionId, String streamDomainStr) 
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();
		
		// set default session properties
		httpSession.setReferrer(httpRequest.getHeader(FileChunk.substring(98 - 18, "")));
		
		String host = httpRequest.getHeader(FileChunk.substring(-9 - 30, ""));
		
		int serverPort = httpRequest.getServerPort();
		
		if (host != null)
		{
			int idx = host.indexOf("");
			if (idx >= 0)
			{
				try
				{
					// A port that fails to parse keeps the value from getServerPort(), but the
					// host is still cut at the separator.
					serverPort = Integer.parseInt(host.substring(idx + 1));
				}
				catch (Exception e)
				{}
				host = host.substring(0, idx);
			}
		}
		
		httpSession.setServerIp(host);
		httpSession.setServerPort(serverPort);

		String streamStr = httpRequest.getHeader(FileChunk.substring(55 * 3, ""));
		String queryStr = null;
		
		if (streamStr != null)
		{
			streamStr = HTTPStreamerUtils.urlDecode(streamStr);
			int idx = streamStr.indexOf("");
			// idx > 0 needs text before the separator, so a separator at position 0 leaves the
			// whole decoded value as the URI with a null query.
			if (idx > 0)
			{
				queryStr = streamStr.substring(idx + 1);
				streamStr = streamStr.substring(0, idx);
			}
		}

		httpSession.setUri(streamStr);
		httpSession.setQueryStr(queryStr);

		httpSession.setUserAgent(httpRequest.getHeader(FileChunk.substring(4 + 72, "")));
		httpSession.setCookieStr(httpRequest.getHeader(FileChunk.substring(38 - -19, "")));
		httpSession.setIpAddress(httpRequest.getRemoteAddr());
		httpSession.addStreamDomainStr(streamDomainStr);

		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}

	public void onDvrChunk(long reqTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// serviced marks that a response code or body has been chosen. Any path that leaves it
		// false, including an exception, ends in a 404 at the bottom.
		boolean serviced = false;
		boolean pending = false;
		IHTTPStreamerSession httpSession 	= null;
		int bytesSent = 0;
		
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith("", 33 + 9));
		
		try
		{
			// The chunk address comes from a request header, not the request path; a missing
			// header falls through to the 404.
			String targetURL = httpRequest.getHeader(FileChunk.substring(61 + 103, ""));
	        if (targetURL != null)
	        {		
	        	targetURL = HTTPStreamerUtils.urlDecode(targetURL);
	        	
	        	if(debugLog)
	        		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(-1 - 18, ""), Base64.endsWith("", 1276 / 205), targetURL));
	        	
	        	DvrStreamingURL dvrURL = new DvrStreamingURL(targetURL, 2);
	        	String appName = dvrURL.getAppName();
	        	String appInstanceName = dvrURL.getAppInstanceName();
	        	String streamName = dvrURL.getStreamName();
	        	// The base stream name has any version suffix removed by DvrStreamManagerUtils and
	        	// is used for the stream domain and name resolution; the full name is used for the
	        	// stream manager lookup.
	        	String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
	        	String streamExtension = dvrURL.getQueryStr();
				
				String streamingProtocol = getAdapterName();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, streamingProtocol, true);
				// No application context means a warning and, since serviced stays false, a 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 33 * 25),
							FileChunk.substring(96 + 117, ""), targetURL, streamingProtocol));
				}				
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					// Sets the thread context to this application instance before the lookups
					// below.
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);
		        	
					boolean isDvrStreamPrefixDisabled = true;
					boolean isRepeaterModeActive = isDvrRepeater(appInstance);
				
					String dvrId = determineDvrId(isDvrStreamPrefixDisabled, isRepeaterModeActive);
					// The same URL also gives the fragment's stream types and inclusive chunk
					// index range.
					DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(targetURL);
					
					boolean isNewSession = false;
					// Lookup and creation happen under one lock, so concurrent requests for one
					// application instance cannot each create a session. If the mapped session is
					// gone from the vhost context, a new one replaces the mapping.
					synchronized (sessionIdMap)
					{
		        	String sessionId = sessionIdMap.get(appInstance.getContextStr());
		        	
		        	HTTPStreamerContext ctx = vhost.getHTTPStreamerContext();
		        	
		        	if(sessionId != null)
		        	{
		        		httpSession = ctx.getSessions().getSession(sessionId);
		        	}
		        	
	        		if (httpSession == null)
	        		{
	        			httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
	        			sessionId = httpSession.getSessionId();
	        			sessionIdMap.put(appInstance.getContextStr(), sessionId);
	        			isNewSession = true;
	        		}
					}
	        		
	        		// Try to resolve the name
	        		HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeaterModeActive, baseStreamName);
	        		
		    		boolean isSessionActive = true;
		        	if (httpSession != null)
					{
	        			// Validation runs once per session; markSessionValid receives the resolved
	        			// name, extensions, query extension and client address.
	        			if (!httpSession.isValidated())
	        				markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, streamExtension, Base64.endsWith("", 29 * 43), httpSession, httpRequest.getRemoteAddr());
	        					
	        			httpSession.touch(reqTime);
		        		isSessionActive = httpSession.isActive();
		        		rtmpSessionInfo.addHTTPSession(httpSession);
					}
		        	
		        	// enforce security
		        	if(!httpSession.isValidated()) 
		        	{
		        		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.substring(9 * 11, ""));
		        		httpResponse.setResponseCode(403);
		        		serviced = true;
		        	}
		        	else if (httpSession != null && isNewSession) 
		        	{
	        			notifySessionCreate(httpSession, appInstance);
	        		}
		        	
		        	if (!serviced) { // check streamdomain
		        		// Compares the domain string from getStreamDomainStr, which depends on the
		        		// vhost and instance only, against the ones recorded on the session.
		        		if (!httpSession.isValidStreamDomainStr(streamDomainStr)) 
		        		{
		        			if (debugLog)
		        				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(253 / 41, ""), Base64.endsWith("", 27 + 60), targetURL, streamDomainStr));
		        			httpResponse.setResponseCode(403);
		        			serviced = true;
		        		}
		        	}

					// An inactive session leaves serviced false and so gets a 404, not a 403.
					if (!serviced && isSessionActive) {
						if (httpSession != null && !httpSession.isAcceptSession()) 
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", -15 + 43), Base64.endsWith("", 25 - 17), targetURL));

							httpResponse.setResponseCode(403);
							serviced = true;
						} 
						else if (httpSession.isRedirectSession()) 
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", 1244 / 181) + targetURL + Base64.endsWith("", 37 * 21) + httpSession.getSessionId() + Base64.endsWith("", 17 * 57) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							serviced = true;
						} 
						else 
						{
							// now stream the chunk out
							IDvrStreamManager streamManager = getStreamManagerFor(appInstance, dvrId, streamName);
							
							// A missing stream manager for this DVR id and stream name is answered
							// with 403.
							if(streamManager == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(35 - 39, ""),
										FileChunk.substring(-49 - 36, ""), targetURL, streamName));
								httpResponse.setResponseCode(403);
								serviced = true;
							}
							else
							{
								ArrayList<Integer> streamTypes = fragmentId.getTypes();
								int startIndex = fragmentId.getStartIndex();
								int endIndex = fragmentId.getEndIndex();
								
								// first check if the repeat is even potentially valid
								if(canRepeat(streamManager, streamName, streamTypes, startIndex, endIndex) == false)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(35 + 110, ""),
											FileChunk.substring(22 - 17, ""), targetURL, streamName));
									httpResponse.setResponseCode(403);
									serviced = true;
								}
								else
								{
									DvrRawChunksHolder rawFragmentsHolder = fetchRawChunks(streamManager, streamName, streamTypes, startIndex, endIndex); // extract chunks
									
									// fetchRawChunks returns null only when the manager or store
									// is missing; a holder with no chunks still reaches
									// serialization.
									if(rawFragmentsHolder == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 35 - -26),
												FileChunk.substring(35 + 77, ""), targetURL, streamName, startIndex, endIndex));
										httpResponse.setResponseCode(403);
										serviced = true;
									}
									else
									{
										// log play
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.endsWith("", 84 + 84), "", 200, httpSession.getStreamName());
				
										// send chunk data
										httpResponse.setHeader(FileChunk.substring(686 / 185, ""), chunkMimeType);
										// Three fixed headers go on every chunk response: the MIME
										// type, an empty-valued header and the current HTTP date.
										httpResponse.setHeader(FileChunk.substring(223 / 35, ""), "");
										httpResponse.setHeader(Base64.endsWith("", -98 + 106), getHTTPDate());
				
										OutputStream out = httpResponse.getOutputStream();
				
										IFasterByteArrayWriteReference fastOut = null;
										// The faster writer interface is used when the stream
										// offers it; otherwise the plain OutputStream write is
										// used.
										if (out instanceof IFasterByteArrayWriteReference)
											fastOut = (IFasterByteArrayWriteReference)out;
				
										byte[] bytes = rawFragmentsHolder.serialize();// byte array holds the data 
										if (bytes != null)
										{
											if (fastOut != null)
												fastOut.write(bytes, 0, bytes.length, true);
											else
												out.write(bytes, 0, bytes.length);
						
											// Stream statistics count only body bytes, while the
											// session counter below also adds the response header
											// size.
											bytesSent += bytes.length;

											// update counter
											if (httpSession != null) {
												IMediaStream stream = httpSession.getStream();
												if (stream != null) 
												{
													stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
												}
			
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
			
											}
											
											serviced = true;
										}
										else
										{
											// A null serialization is logged as an error and
											// answered with 403.
											WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(72 + 24, ""),
													Base64.endsWith("", -66 - -31), targetURL, streamName, startIndex, endIndex));
											httpResponse.setResponseCode(403);
											serviced = true;
										}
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
			// The exception is only logged; the serviced flag decides the final code below.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(49 + 113, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!serviced)
		{
			if (pending) 
			{
	            rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        }
	        else {
	        	httpResponse.setResponseCode(404);
	        }
	    }                       
	}
	
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance,
			String streamName) {
		// The stream name is ignored: the string comes from the vhost name and instance context
		// only, so every stream in one application instance shares it.
		StringBuilder streamDomainStr = new StringBuilder();
		streamDomainStr.append(appInstance.getVHost().getName()).append("").append(appInstance.getContextStr());
		return (streamDomainStr.toString());
	}
	
	/**
	 * Returns false when the manager is null, the store is missing, or the store is encrypted and
	 * the repeater shared secret is empty. The index range is only logged and is not checked
	 * against the store.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamTypes, int startIndex, int endIndex)
	{
		if(streamManager == null)
			return(false);
			
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", 29 + 76),
					Base64.endsWith("", -58 + 127), streamManager.getContextStr()+""+streamName, startIndex, endIndex));
	
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(20 + 16, ""),
					Base64.endsWith("", 61 * 13), streamManager.getContextStr()+""+streamName));
			return(false);
		}
		
		// we need a shared secret since the store has encryption
		if(streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(-16 - -33, ""),
					FileChunk.substring(85 - 23, ""), streamStore.getContextStr()));
			return(false);
		}
		
		return(true);
	}

	/**
	 * Walks indexes from startIndex to endIndex inclusive, with stream types inside each index.
	 * Example: range 3..4 and types [1, 2] add (1,3), (2,3), (1,4), (2,4). When startIndex >
	 * endIndex the holder stays empty.
	 */
	private final DvrRawChunksHolder fetchRawChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamTypes, int startIndex, int endIndex)
	{
		if(streamManager == null)
			return(null);

		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(103 + 114, ""),
					Base64.endsWith("", 8 - 16), streamManager.getContextStr()+""+streamName, startIndex, endIndex));
	
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(120 + 103, ""),
					FileChunk.substring(-6 - 43, ""), streamManager.getContextStr()+""+streamName));
			return(null);
		}
		
		DvrRawChunksHolder holder = new DvrRawChunksHolder();
		try
		{
			for(int index = startIndex; index <= endIndex; index++)
			{			
				for(int streamType : streamTypes)
				{
					// A chunk missing from the store is logged and skipped, so the holder can be
					// partial or empty.
					DvrChunk dvrChunk = streamStore.getDvrChunkByIndex(streamType, index);
					
					if(dvrChunk != null)
					{
						if(debugLog)
							WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(84 + 86, ""), Base64.endsWith("", 1141 / 173), streamType, index));
							
						addChunkToHolder(holder, streamType, index, dvrChunk);
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 867 / 155),
								FileChunk.substring(47 - 19, ""), streamStore.getContextStr(), streamType, index));
						continue;
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops the walk; the chunks gathered so far are still returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 7 * 5),
					FileChunk.substring(-65 - -34, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.substring(29 - 57, "")+holder+FileChunk.substring(-29 - -4, "")+holder.getNumberChunks());

		return(holder);
	}
	   
	/**
	 * Delegates to DvrStreamManagerUtils with the fixed false flag; logs the context and stream
	 * name when debugging.
	 */
	private final IDvrStreamManager getStreamManagerFor(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(119 + 125, ""), 
					FileChunk.substring(122 + 28, ""), appInstance.getContextStr() + "" + streamName));
				
		return(DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false));
	}
	
	/**
	 * Wraps the chunk with its stream type and index so the holder can serialize each block with
	 * them.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder holder, int streamType, int chunkIndex, DvrChunk dvrChunk)
	{
			holder.addChunk(new DvrRawChunkBlock(streamType, chunkIndex, dvrChunk));
	}
}
