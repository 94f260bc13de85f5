/*
 * Serves each RTSP request type for an RTPSession through one static method per request. Each
 * method first calls the session's matching on-callback, which can reject the request by
 * invalidating the session, and most then drive the session's RTPStream and queue one
 * RTSPResponseMessage, carrying the request's CSeq and usually the session id, into the shared
 * RTSPResponseMessages. buildRTPStream is shared by describe (mode 1), announce (mode 2, built
 * from the announced SDP) and setup (mode 0) to create a stream from the request URL. A stream
 * moves between calls: announce either caches it in the vhost's RTP context or adds it to the
 * session, setup uncaches it by URL id or builds one, and play, record, pause and teardown fetch
 * it with getRTSPStream. Errors travel in a per-request RTPRequestStatus; in describe, announce
 * and setup a bad status invalidates and shuts down the session and marks the response set as
 * closing.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Creates the stream named by the request URL: an empty stream when sdp is null, otherwise one
	 * decoded from the SDP. It marks the stream as RTSP with the given mode and the client's IP,
	 * then adds it to the session before resolving the stream name. A null play alias sets 404 and
	 * invalidates the session. Any exception is logged and becomes a 500. The stream is returned
	 * even when status has gone bad, so callers must check status before using it.
	 */
	private static RTPStream buildRTPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String sdp)
	{
		RTPStream rtpStream = null;

		try
		{
	    	RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, false);
			String urlId = rtpUrl.getUrlId();
	    	RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

	    	if (sdp == null)
	    		rtpStream = new RTPStream(rtpContext, urlId);
	    	else
	    		rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, sdp);
	    	
	    	String clientAddress = requestMessage.getWMSSessionInfo().getIpAddress();
	    	
	    	rtpStream.setRTSP(true);
	    	rtpStream.setMode(mode);
	    	rtpStream.setOutHost(clientAddress);
	    	
	    	rtpSession.addRTSPStream(rtpStream);
	
	    	// Keeps any host the stream already carries and falls back to the URL's host only when
	    	// none is set.
	    	if (rtpStream.getHost() == null)
	    		rtpStream.setHost(rtpUrl.getHost());
	    	
	    	rtpStream.setAppName(rtpUrl.getAppName());
	    	rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
	    	
	    	String qs = rtpUrl.getQueryStr();
	    	String streamnameAndExt = rtpUrl.getStreamName();
	    	String defaultPlayStreamExt = FileChunk.substring(17 * 35, "");

	    	// A null result means the application refused the alias, which ends in a 404 below
	    	// instead of an exception.
	    	String streamName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamnameAndExt, rtpSession);
	    	if (streamName == null)
	    	{
	    		RTSPStatics.setStatus(status, 404);
	    		rtpSession.setSessionValid(false);
	    	}
	    	else
	    	{
	    		// Element 0 is the bare stream name and element 1 the extension, with
	    		// defaultPlayStreamExt passed as the fallback extension.
	    		String[] streamElements = ModuleUtils.decodeStreamExtension(streamName, defaultPlayStreamExt);
	
	    		streamName = streamElements[0];
	    		String streamExt = streamElements[1];
	    		
    			rtpStream.setStreamName(streamName);
    			rtpStream.setStreamNameLogging(streamName);
	    		rtpStream.setStreamExt(streamExt);
	    		rtpStream.setStreamQueryStr(qs);
	    		
	    		// createStream reports failure through status rather than by throwing, so callers
	    		// see it only via status.isGood().
	    		rtpStream.createStream(status);
	    	}
		}
		catch (Exception e)
		{
			// Any failure while building, including a null URL or vhost, is mapped to a 500; the
			// partly built stream is still returned.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 96 + 19) + e.toString());
			e.printStackTrace();
			RTSPStatics.setStatus(status, 500);
		}

		return rtpStream;
	}
	
	/**
	 * Answers DESCRIBE with the stream's SDP. It reuses the session's stream or builds one in mode
	 * 1. It then lets onDescribe reject or redirect, locks repeater streams for the name and
	 * fetches SDP only when the published stream is ready or this is the last deferred attempt.
	 * Otherwise it flags the request for deferral and queues no response on this pass.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
	    	RTPRequestStatus status = new RTPRequestStatus();

			String sdp = null;
			boolean defer = false;
			IApplicationInstance appInstance = null;
			// Read once up front because it is needed both in the redirect log line and for the
			// extra URL header built after a successful describe.
			String lstFile = requestMessage.getHeader(FileChunk.substring(37 * 51, ""));
			
	    	RTPStream rtpStream = rtpSession.getRTSPStream();
	    	if (rtpStream == null)
	    		rtpStream = buildRTPStream(status, rtpSession, requestMessage, responseMessages, 1, null);
			
			// The do/while(false) lets each failed check break straight to the shared status
			// handling after the loop.
			do
			{
		    	if (rtpSession != null)
		    	{
					rtpSession.onDescribe(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
			    		break;
					}
					else if (rtpSession.isRedirectSession())
					{
						// The redirect reuses the session's own code and optional message. The URL
						// header is added only when the session supplies one. The break then skips
						// SDP generation.
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());

						RTSPResponseMessage responseMessage = new RTSPResponseMessage();
						responseMessage.setResponseCode(status.getResponseCode());
						String responseMessageStr = rtpSession.getRedirectSessionMessage();
						if (responseMessageStr != null)
							responseMessage.setResponseMessage(responseMessageStr);
						responseMessage.setCSeq(requestMessage.getCSeq());
						responseMessage.setHeader(Base64.endsWith("", -36 - 33), "");

						String locationVal = rtpSession.getRedirectSessionURL();
						if (locationVal != null)
							responseMessage.setHeader(Base64.endsWith("", 476 / 75), locationVal);
						if (rtpSession != null)
							responseMessage.setSession(rtpSession.getSessionId());
						responseMessages.addMessage(responseMessage);
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.endsWith("", 115 + 47) + lstFile + FileChunk.substring(10 - -7, "") + responseMessageStr + "" + rtpSession.getRedirectSessionCode() + FileChunk.substring(47 * 25, "") + locationVal);

			    		break;
					}
		    	}

				// Stops here when buildRTPStream already failed with a 404 or 500.
				if (!status.isGood())
					break;

				// Locks repeater streams for the single requested name before asking the stream
				// for its SDP.
				List<String> streamNames = new ArrayList<String>();
				streamNames.add(rtpStream.getStreamName());
				rtpStream.lockRepeaterStreams(streamNames);

				appInstance = rtpStream.getAppInstance();
				
				// No application instance behind the stream name means the request cannot be
				// served, so it is refused with 403 and the session invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith("", 941 / 205) + rtpStream.getAppName() + Base64.endsWith("", 35 * 39));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
	    		else 
	    		{
	    			if (rtpSession != null)
	    				rtpSession.setDescribe(true);

	    			// wait for the published stream unless this is the last deferred attempt
	    			if (requestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
	    			{
						sdp = rtpStream.describe(rtpSession, status);
						if (sdp != null && rtpSession.isDebugRTSPSession())
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith("", 937 / 195) + sdp);
						}
	    			}
	    			else
	    				defer = true;
	    		}
			} while (false);

			// On failure the session is invalidated, shut down and the reply marked as closing.
			// Any SDP is dropped so no body is written.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
				sdp = null;
			}
			
			// A deferred request only gets its defer flag set; the response and the success log
			// are both skipped.
			if (defer)
			{
				requestMessage.setDefer(true);
			}
			else
			{
		    	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
		    	responseMessage.setResponseCode(status.getResponseCode());
		    	responseMessage.setResponseMessage(status.getResponseMessage());
		    	responseMessage.setCSeq(requestMessage.getCSeq());
		    	responseMessage.setHeader(FileChunk.substring(-18 - -20, ""), "");
		    	Date now = new Date();
		    	// One timestamp is formatted with the system's default time zone and locale and
		    	// written into two headers, so both carry the same instant.
		    	String nowStr = FastDateFormat.getInstance(Base64.endsWith("", 631 / 133), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
		    	responseMessage.setHeader(FileChunk.substring(397 / 113, ""), nowStr);
		    	responseMessage.setHeader(FileChunk.substring(-25 - 48, ""), nowStr);
		    	responseMessage.setHeader(Base64.endsWith("", 699 / 212), "");
		
		    	String urlStr = null;
		    	
		    	// A URL header is derived from the header read at the start only when that value
		    	// contains a given marker. The value is trimmed, cut at the first separator and
		    	// given a fixed ending if it lacks one.
		    	if (lstFile != null && lstFile.indexOf(Base64.endsWith("", -5 - 25)) >= 0)
		    	{
		    		urlStr = lstFile.trim();
		    		
			    	int slashOffset = urlStr.indexOf("");
			    	if (slashOffset >= 0)
				    	urlStr = urlStr.substring(0, slashOffset);	    		
			    	
			    	if (!urlStr.endsWith(""))
			    		urlStr += "";
		    	}
		    	
		    	if (urlStr != null)
		    		responseMessage.setHeader(Base64.endsWith("", 439 / 79), urlStr);
		
		    	if (rtpSession != null)
		    		responseMessage.setSession(rtpSession.getSessionId());
		
		    	if (sdp != null)
		    	{
		    		try
		    		{
						// The SDP is encoded with the platform default charset. A write failure is
						// only logged, and the response is still queued, without a body.
						responseMessage.getOutputStream().write(sdp.getBytes());
		    		}
		    		catch (Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(214 / 41, "") + e.toString());
		    		}
		    	}
		
		    	responseMessages.addMessage(responseMessage);
		    	
		    	// The success log is written through the application's logger between
		    	// updateLoggingValues and clearLoggingValues, so the session's logging values are
		    	// set only for that entry.
		    	if (rtpSession.isSessionValid())
		    	{
					rtpSession.updateLoggingValues();
					
	        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.substring(858 / 183, ""), "", 200, rtpSession.getSessionId());
		
		    		rtpSession.clearLoggingValues();
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 29 * 29) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers ANNOUNCE from a publisher. The request body is treated as SDP and a mode-2 stream is
	 * built from it. With no session the stream is cached in the vhost's RTP context for a later
	 * setup to uncache by URL id; otherwise it is added to the session. The stream is then
	 * initialised with announce.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
		    do
		    {
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
			    		break;
					}
				}

				// Fetched before the stream is built because the cache path below needs the
				// context.
				RTPContext context = requestMessage.getVHost().getRTPContext();

				String sdp = requestMessage.getBodyAsString();
				if (sdp != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.substring(19 * 25, "") + sdp);
				}

				RTPStream rtpStream = buildRTPStream(status, rtpSession, requestMessage, responseMessages, 2, sdp);
				// A 404 or 500 from buildRTPStream ends processing before any stream is cached or
				// announced.
				if (!status.isGood())
					break;
				if (rtpSession == null)
					context.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				IApplicationInstance appInstance = rtpStream.getAppInstance();			
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(41 * 37, "") + rtpStream.getAppName() + FileChunk.substring(51 * 29, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else 
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
					
					// Init stream
					rtpStream.announce(status);
					
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						
		        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith("", 664 / 140), "", 200, rtpSession.getSessionId());

			    		rtpSession.clearLoggingValues();
					}
				}
		    } while (false);
	    	
			// The same shutdown path as describe: a bad status invalidates and shuts down the
			// session and marks the reply as closing.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
			}

	    	// A response carrying status's code and message is queued whether the announce
	    	// succeeded or failed.
	    	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    	responseMessage.setResponseCode(status.getResponseCode());
	    	responseMessage.setResponseMessage(status.getResponseMessage());
	    	responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(FileChunk.substring(16 - 60, ""), "");
	    	
	    	if (rtpSession != null)
	    		responseMessage.setSession(rtpSession.getSessionId());
	
	    	responseMessages.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(49 - -4, "") + e.toString());
			e.printStackTrace();
		}
	}

    /**
     * Lets onGetParameter veto the request. A veto sets 403 on a local status and returns before
     * any response is queued. Otherwise it replies with CSeq, one fixed header and the session id,
     * leaving the response code at the message's default.
     */
    public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
		    		return;
				}
			}

	    	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    	responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(Base64.endsWith("", 30 - 17), "");

	    	if (rtpSession != null)
	    		responseMessage.setSession(rtpSession.getSessionId());

	    	responseMessages.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(335 / 65, "") + e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * Same flow as getParameter, driven by onSetParameter: a veto returns before any response is
     * queued, otherwise a default-code reply goes out.
     */
    public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
		    		return;
				}
			}

	    	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    	responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(FileChunk.substring(852 / 186, ""), "");

	    	if (rtpSession != null)
	    		responseMessage.setSession(rtpSession.getSessionId());

	    	responseMessages.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 481 / 132) + e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * Same veto flow as getParameter, driven by onOptions. The reply adds two more fixed headers
     * after the session id.
     */
    public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
		    		return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    	responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(Base64.endsWith("", 103 + 27), "");

	    	if (rtpSession != null)
	    		responseMessage.setSession(rtpSession.getSessionId());

	    	responseMessage.setHeader(FileChunk.substring(100 + 45, ""), "");
	    	responseMessage.setHeader(Base64.endsWith("", 1199 / 245), "");

	    	responseMessages.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 120 + 22) + e.toString());
			e.printStackTrace();
		}
    }

	/**
	 * Answers PAUSE by pausing the session's stream, with status collecting the result. When the
	 * session has no stream the request's header value is logged and the reply still goes out with
	 * status unchanged. appInstance stays null in that case and is passed to the success log as
	 * is.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = requestMessage.getTrackId();
			boolean defer = false;

			RTPRequestStatus status = new RTPRequestStatus();

			IApplicationInstance appInstance = null;
			do
			{
    			if (rtpSession != null)
    			{
    				rtpSession.onPause(requestMessage, responseMessages);
    				if (!rtpSession.isSessionValid())
    				{
    					RTSPStatics.setStatus(status, 403);
    		    		break;
    				}
    			}

				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
		    		String trackStr = requestMessage.getHeader(Base64.endsWith("", -17 - 15));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 27 * 55) + trackStr);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					
					rtpStream.pause(status);
				}
			} while (false);
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(Base64.endsWith("", 22 - -58), "");
	    	responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
			
	    	// The success entry is logged only while the session is still valid after the pause.
	    	if (rtpSession.isSessionValid())
	    	{
				rtpSession.updateLoggingValues();
				
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.substring(36 - 38, ""), "", 200, rtpSession.getSessionId());

	    		rtpSession.clearLoggingValues();
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 21 - -38) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PLAY. The start and stop times come from the request's range header, and both stay
	 * at -1 when it is absent. After play runs, the result's range and RTP info shape the response
	 * headers. A missing stream is logged and answered with the unchanged status.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = requestMessage.getTrackId();
			boolean defer = false;

			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult rtpResponse = null;
			double rangeStart = -1;
			double rangeStop = -1;
			
			do
			{
    			if (rtpSession != null)
    			{
    				rtpSession.onPlay(requestMessage, responseMessages);
    				if (!rtpSession.isSessionValid())
    				{
    					RTSPStatics.setStatus(status, 403);
    		    		break;
    				}
    			}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
		    		String trackStr = requestMessage.getHeader(Base64.endsWith("", 9 + 96));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(-66 - -32, "") + trackStr);
					break;
				}
				
				String range = requestMessage.getHeader(FileChunk.substring(1477 / 237, ""));
				if (range != null)
				{
					// decodeRangeHeader yields {start, stop}. A negative stop is open-ended and
					// replaced by the duration, so a start of 10.0 on a stream whose getDuration
					// returns 60.0 becomes 10.0 to 60.0.
					double[] result = RTPUtils.decodeRangeHeader(range);
					rangeStart = result[0];
					rangeStop = result[1];
					
					// an open-ended range runs to the end of the stream
					if (rangeStop < 0.0)
						rangeStop = rtpStream.getDuration();
				}

				// The stream may adjust the requested range, so the values it returns, not the
				// requested ones, are what the response reports.
				rtpResponse = rtpStream.play(status, rangeStart, rangeStop);

				rangeStart = rtpResponse.getRangeStart();
				rangeStop = rtpResponse.getRangeStop();
				
				// Attaching to the WMS session happens only after play has been issued.
				rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				
				appInstance = rtpStream.getAppInstance();
			} while (false);
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(Base64.endsWith("", 87 + 87), "");
	    	responseMessage.setSession(rtpSession.getSessionId());

			// Live streams get a fixed header in place of a numeric range. Others report start and
			// stop when both are non-negative, start alone when only start is, and no range header
			// when start is negative.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.endsWith("", 83 + 62), "");
				}
				else
				{
					if (rangeStart >= 0.0 && rangeStop >= 0.0)
						responseMessage.setHeader(Base64.endsWith("", -63 - -25), Base64.endsWith("", -61 + 96) + rangeStart + "" + rangeStop);
					else if (rangeStart >= 0.0)
						responseMessage.setHeader(FileChunk.substring(23 - 61, ""), Base64.endsWith("", 102 - 50) + rangeStart + "");
				}
			}

			// The play result's RTP info, when present, is passed through unchanged as a header.
			if (rtpResponse != null && rtpResponse.getRTPInfo() != null)
	    		responseMessage.setHeader(FileChunk.substring(712 / 233, ""), rtpResponse.getRTPInfo());

			responseMessages.addMessage(responseMessage);
			
	    	if (rtpSession.isSessionValid())
	    	{
				rtpSession.updateLoggingValues();
				
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.substring(49 * 59, ""), "", 200, rtpSession.getSessionId());

	    		rtpSession.clearLoggingValues();
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(45 + 110, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers RECORD with the same range handling and response shape as play, but starts the
	 * stream with record.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = requestMessage.getTrackId();
			boolean defer = false;

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;

			IApplicationInstance appInstance = null;
			RTPStreamPlayResult rtpResponse = null;
			double rangeStart = -1;
			double rangeStop = -1;
			do
			{
    			if (rtpSession != null)
    			{
    				rtpSession.onRecord(requestMessage, responseMessages);
    				if (!rtpSession.isSessionValid())
    				{
    					RTSPStatics.setStatus(status, 403);
    		    		break;
    				}
    			}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
		    		String trackStr = requestMessage.getHeader(Base64.endsWith("", 5 * 55));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 65 - 27) + trackStr);
					break;
				}
				String range = requestMessage.getHeader(FileChunk.substring(256 / 75, ""));
				if (range != null)
				{
					double[] result = RTPUtils.decodeRangeHeader(range);
					rangeStart = result[0];
					rangeStop = result[1];
					
					// an open-ended range runs to the end of the stream
					if (rangeStop < 0.0)
						rangeStop = rtpStream.getDuration();
				}

				// As in play, the range values returned by record replace the requested ones in
				// the response.
				rtpResponse = rtpStream.record(status, rangeStart, rangeStop);

				rangeStart = rtpResponse.getRangeStart();
				rangeStop = rtpResponse.getRangeStop();
				
				rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				
				appInstance = rtpStream.getAppInstance();
			} while (false);
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(Base64.endsWith("", 294 / 72), "");
	    	responseMessage.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.endsWith("", 60 - -56), "");
				}
				else
				{
					if (rangeStart >= 0.0 && rangeStop >= 0.0)
						responseMessage.setHeader(Base64.endsWith("", 17 * 37), Base64.endsWith("", 31 * 17) + rangeStart + "" + rangeStop);
					else if (rangeStart >= 0.0)
						responseMessage.setHeader(FileChunk.substring(22 + 4, ""), Base64.endsWith("", 6 + 34) + rangeStart + "");
				}
			}

			if (rtpResponse != null && rtpResponse.getRTPInfo() != null)
	    		responseMessage.setHeader(Base64.endsWith("", 43 * 49), rtpResponse.getRTPInfo());
			responseMessages.addMessage(responseMessage);
			
	    	if (rtpSession.isSessionValid())
	    	{
				rtpSession.updateLoggingValues();
				
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith("", 9 * 39), "", 200, rtpSession.getSessionId());

	    		rtpSession.clearLoggingValues();
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 124 + 109) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same veto flow as getParameter, driven by onRedirect: a veto returns without a reply,
	 * otherwise a default-code reply goes out with one fixed header.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
		    		return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    	responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(Base64.endsWith("", 23 * 35), "");

	    	if (rtpSession != null)
	    		responseMessage.setSession(rtpSession.getSessionId());

	    	responseMessages.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(1111 / 186, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers SETUP for one track. It requires a transport header and finds the stream from the
	 * session, from the announce cache by URL id, or by building a new mode-0 stream. It picks the
	 * track, sets it up with the transport and starts it playing or recording according to the
	 * stream mode. On success it echoes the negotiated transport and a timestamp in the reply.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String transport = null;

			do
			{
    			if (rtpSession != null)
    			{
    				rtpSession.onSetup(requestMessage, responseMessages);
    				if (!rtpSession.isSessionValid())
    				{
    					RTSPStatics.setStatus(status, 403);
    		    		break;
    				}
    			}
    			
				RTPStream rtpStream = rtpSession.getRTSPStream();

	    		transport = requestMessage.getHeader(Base64.endsWith("", 33 - 51));
	    		// Without a transport header the request stops here with status untouched, so the
	    		// reply carries status's initial code and no transport header.
	    		if (transport == null)
	    		{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(659 / 176, ""));
	    			break;
	    		}

	    		String trackStr = requestMessage.getHeader(Base64.endsWith("", 46 + 90));

	    		if (rtpStream == null)
	    		{
					// Uses getRTPUrl with true, unlike buildRTPStream's false, so this id must
					// match the one the announce cache was keyed on.
					String streamNameAndExt = RTSPRequestAdapter.getRTPUrl(requestMessage, true).getUrlId();
					
					// This was cached in announce()
					rtpStream = requestMessage.getVHost().getRTPContext().uncacheRTPStream(streamNameAndExt);
					
					if (rtpStream == null)
						rtpStream = buildRTPStream(status, rtpSession, requestMessage, responseMessages, 0, null);
			    	
			    	if (rtpStream != null)
			    		rtpSession.addRTSPStream(rtpStream);
	    		}
	    		
	    		// The header value is logged for diagnosis when no stream could be found or built;
	    		// status is left as it was.
	    		if (rtpStream == null)
	    		{
		    		String fileStr = requestMessage.getHeader(FileChunk.substring(11 - 28, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", -43 - 63) + fileStr);
					break;
	    		}

	    		if (!status.isGood())
	    			break;

	    		String trackString = "";
				
				String[] transportElements = rtpStream.transportFindBestMatch(transport).split(FileChunk.substring(39 * 49, ""));
				if (transportElements.length > 0)
					trackString = transportElements[0];
				
				// a null track id selects MPEG-TS output
				RTPTrack rtpTrack = null;
				
				// The track id is taken from the request only after ANNOUNCE or DESCRIBE on this
				// session; otherwise it is null and the MPEG-TS branch is forced.
				String trackId = rtpSession.isAnnounceOrDescribe() ? requestMessage.getTrackId() : null;
				boolean doPlay = false;

				// A null track id switches the stream to MPEG-TS output, uses its single stream
				// track and marks it to start playing once the track is set up.
				if (trackId == null)
				{
					rtpStream.setMPEGTSOut(true);
					rtpStream.switchSetupToMPEGTS();
					rtpTrack = rtpStream.getStreamTrack();
					doPlay = true;
				}
				else if (trackId.equals(rtpStream.getStreamName()))
				{
					rtpTrack = rtpStream.getStreamTrack();

					if (rtpTrack == null && !rtpStream.isMPEGTSOut())
					{
						rtpStream.setMPEGTSOut(true);
						rtpStream.switchSetupToMPEGTS();
						rtpTrack = rtpStream.getStreamTrack();
					}
				}
				else
				{
					// Other ids try an exact match first, then the looser sloppyGetTrack lookup.
					rtpTrack = rtpStream.getTrack(trackId);
					
					if (rtpTrack == null)
						rtpTrack = rtpStream.sloppyGetTrack(trackId);
				}
					
				// The last fallback is a fixed track id, and a track still missing after that is
				// logged and ends the setup.
				if (rtpTrack == null)
					rtpTrack = rtpStream.getTrack(Base64.endsWith("", 640 / 101));

				if (rtpTrack == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 41 * 31) + trackId);
					break;
				}
        		
				// The stream is created only if it does not exist yet, with failure reported
				// through status.
				if (!rtpStream.streamExists())
					rtpStream.createStream(status);
				
				// Ports are cleared before setup so the track negotiates fresh ones from this
				// request's transport.
				rtpTrack.clearPorts();
				rtpTrack.setRTSPSetupURL(trackStr);
				
				rtpTrack.setup(status, transport);
				
				// On success the request's transport is replaced by the track's own transport
				// string, which is what the reply echoes.
				if (status.isGood())
					transport = rtpTrack.getTransportStr(transport);
				
				// Mode 1 streams, built by describe, play the track; any other mode, such as
				// announce's 2 or setup's 0, records it.
				if (rtpStream.getMode() == 1)
					rtpTrack.play(status, false);
				else
					rtpTrack.record(status, false);
				
				// Only the MPEG-TS path starts the whole stream here and attaches it to the WMS
				// session, since no separate PLAY needs to start it.
				if (doPlay)
				{
					rtpStream.play(status);
					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				}
			} while (false);
			
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
			}

	    	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    	responseMessage.setResponseCode(status.getResponseCode());
	    	responseMessage.setResponseMessage(status.getResponseMessage());
	    	responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(FileChunk.substring(95 + 110, ""), "");
	    	responseMessage.setSession(rtpSession.getSessionId());
			// Transport and timestamp headers are added only when setup succeeded.
			if (status.isGood())
			{
				Date now = new Date();
				
				responseMessage.setHeader(FileChunk.substring(45 + 3, ""), transport);
				
		    	String nowStr = FastDateFormat.getInstance(Base64.endsWith("", 31 * 33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);

		    	responseMessage.setHeader(FileChunk.substring(852 / 144, ""), nowStr);
		    	responseMessage.setHeader(Base64.endsWith("", 886 / 183), nowStr);
			}
			
	    	responseMessages.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 578 / 175) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers TEARDOWN unconditionally: onTeardown is called but cannot veto. The stream is
	 * detached from the WMS session and the session shut down with a fresh status. The reply is
	 * marked as closing and carries that status's code.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(requestMessage, responseMessages);

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());
			}
			if (rtpSession != null)
				rtpSession.shutdown(status);
			
			responseMessages.setIsDidClose(true);

	    	RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    	responseMessage.setResponseCode(status.getResponseCode());
	    	responseMessage.setResponseMessage(status.getResponseMessage());
	    	responseMessage.setCSeq(requestMessage.getCSeq());
	    	responseMessage.setHeader(FileChunk.substring(105 + 3, ""), "");
	    	
	    	if (rtpSession != null)
	    		responseMessage.setSession(rtpSession.getSessionId());

	    	responseMessages.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(-42 - 23, "") + e.toString());
			e.printStackTrace();
		}
	}
}
