/*
 * Turns the bytes arriving on an RTSP connection into RTSP requests, binds each request to an
 * RTPSession, authenticates it and dispatches it to RTSPCore by method code. service is the entry
 * point: it first retries a deferred request saved on the connection's RtmpSessionInfo, then sends
 * type 2 messages to the HTTP-tunnelling handlers or to decodeMessage, and type 3 messages to the
 * idle handlers. decodeMessage splits a buffer into interleaved binary RTP frames and text
 * requests, and stores any incomplete tail as a leftover on the RtmpSessionInfo, which the next
 * call prepends. getSession creates and registers an RTPSession on first use, and the close
 * methods tear down the session or tunnel side of a closed connection.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

public class RTSPRequestAdapter
{

	/**
	 * Finds an existing RTPSession by the RTSP session id stored on the connection's
	 * RtmpSessionInfo and never creates one. It returns null when the vhost, RTP context, session
	 * registry, session info or id is missing, or when no registered session has that id;
	 * handleIdle relies on that null to do nothing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMsg)
	{
		RTPSession rtpSession = null;
		IVHost vhost = requestMsg.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = requestMsg.getSessionInfo();
						if (sessionInfo != null)
						{
							sessionId = sessionInfo.getRTSPSessionId();
						}
					}
					if (sessionId != null)
					{
						rtpSession = rtpSessions.getSession(sessionId);
					}
				}
			}
		}
		return rtpSession;
	}

	/**
	 * Resolves the RTPSession for a request: first from the session id already set on the request,
	 * then from a header. An id that names no registered session is dropped. If no session is
	 * found and createSessionIfNull is true, it creates, validates, fills in and registers a new
	 * session. The returned session is touched, and it is null when creation is off or the
	 * application instance cannot be found.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMsg, boolean createSessionIfNull)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = requestMsg.getWMSSessionInfo();
		IVHost vhost = requestMsg.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		// isAddHeader stays true unless the request already carried its own session id, so the id
		// is written back at the end only when it came from the header or from a newly created
		// session.
		boolean isAddHeader = true;
		if (sessionId == null)
		{
			sessionId = requestMsg.getSessionId();
			if (sessionId != null)
			{
				isAddHeader = false;
			}
		}

		if (sessionId == null)
		{
			sessionId = requestMsg.getHeader(FileChunk.substring(-60 - -8, ""));
		}
		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
			{
				// An id unknown to the registry is treated as absent, so with createSessionIfNull
				// a fresh session takes its place instead of the request failing.
				sessionId = null;
			}
		}

		if (sessionId == null && createSessionIfNull)
		{
			IApplicationInstance appInstance = null;

			RTPUrl rtpUrl = getRTPUrl(requestMsg, false);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;

			// The application and instance lookup runs under the vhost's application lock in write
			// mode, and the finally block releases it even if the lookup throws. An unknown
			// application name is logged and leaves appInstance null, so no session is created.
			WMSReadWriteLock appDecMapLock = vhost.getApplicationLock();
			appDecMapLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 38 + 103) + appName + FileChunk.substring(59 * 49, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.substring(3 * 15, "") + e.toString());
			}
			finally
			{
				appDecMapLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The instance's RTP properties can override the request timeout stored on the
				// connection. The current value is passed as the default, so it stays unchanged
				// when the property is unset. service compares a deferred request's age against
				// this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.endsWith("", 347 / 51), sessionInfo.getRTSPRequestTimeout()));

				String authenticatePublishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String authenticatePlayMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both the publish and the play method are set. When
				// the two match, one instance is cast and serves both roles. When they differ,
				// each handler is created separately and kept only if it implements
				// IAuthenticateRTSP. A missing handler later makes getAuthenticateHandler return
				// null, and handleMessage answers that with a 403.
				if (authenticatePublishMethod != null && authenticatePlayMethod != null)
				{
					IAuthenticate authenticateHandler = null;
					if (authenticatePublishMethod.equals(authenticatePlayMethod))
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, authenticatePublishMethod);
						if (authenticateHandler != null)
						{
							authenticatePublishHandler = (IAuthenticateRTSP) authenticateHandler;
							authenticatePlayHandler = (IAuthenticateRTSP) authenticateHandler;
						}
					}
					else
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, authenticatePublishMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
						{
							authenticatePublishHandler = (IAuthenticateRTSP) authenticateHandler;
						}

						authenticateHandler = AuthenticationFactory.createInstance(appInstance, authenticatePlayMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
						{
							authenticatePlayHandler = (IAuthenticateRTSP) authenticateHandler;
						}
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.substring(19 + 45, ""), rtpSession.isDebugRTSPSession()));

				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				// validateConnection returns a key only when the instance's connection counter
				// accepts the session; otherwise the session is marked invalid. A returned key is
				// then checked by verifyKey, which ends the process if the key differs.
				byte[] key = validateConnection(appInstance, rtpSession);
				if (key == null)
				{
					rtpSession.setSessionValid(false);
				}
				if (key != null)
				{
					verifyKey(key);
				}
				// acceptConnection2 registers the session's connection holder with the counter and
				// returns its key; checkKeyMismatch then compares that key byte by byte and exits
				// the process on any difference.
				key = acceptConnection2(appInstance, rtpSession);
				if (key == null)
				{
					rtpSession.setSessionValid(false);
				}
				else
				{
					rtpSession.setConnected(true);
				}
				checkKeyMismatch(key);

				rtpSession.setReferrer(requestMsg.getHeader(FileChunk.substring(19 * 7, "")));

				// The defaults are no server IP, port 554 (the standard RTSP port) and no query
				// string. Each is replaced only by a part the request URI actually contains.
				String serverIp = null;
				int serverPort = 554;
				String queryStr = null;

				String uriStr = requestMsg.getHeader(FileChunk.substring(92 + 111, ""));
				String uriPath = uriStr;
				if (uriPath != null)
				{
					int qidx = uriPath.indexOf("");
					if (qidx >= 0)
					{
						uriPath = uriPath.substring(0, qidx);
					}
				}

				URI uri = null;
				// The URI is parsed fully only when the header contains a marker substring. A
				// parse exception is swallowed and leaves uri null, so the code falls back to
				// cutting the query string out by hand.
				if (uriStr != null && uriStr.indexOf(Base64.endsWith("", -4 - 49)) >= 0)
				{
					try
					{
						uri = new URI(uriStr);
					}
					catch (Exception e)
					{
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
					{
						serverIp = uri.getHost();
					}

					if (uri.getPort() > 0)
					{
						serverPort = uri.getPort();
					}

					if (uri.getQuery() != null)
					{
						queryStr = uri.getQuery();
					}
				}
				else
				{
					if (uriStr != null)
					{
						int qidx = uriStr.indexOf("");
						if (qidx >= 0)
						{
							queryStr = uriStr.substring(qidx + 1);
						}
					}
				}

				rtpSession.setUri(uriPath);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(requestMsg.getHeader(FileChunk.substring(51 * 37, "")));
				rtpSession.setCookieStr(requestMsg.getHeader(FileChunk.substring(46 - -14, "")));

				rtpSession.setAuthenticatePublishHandler(authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(authenticatePlayHandler);
				if (appInstance == null)
				{
					rtpSession.setSessionValid(false);
				}
				rtpSession.setIp(requestMsg.getIp());

				// The session's write listener is attached to this MINA session so that writes on
				// the connection are reported to the RTPSession.
				org.apache.mina.common.support.WriteListenerFilter.addWriteListener(session, rtpSession.getRTPWriteListener());

				// The session is added to the registry first, and then the listeners are notified
				// with the application instance.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null && isAddHeader)
		{
			requestMsg.setSessionId(sessionId);
		}

		// Every request that resolves to a session refreshes its activity here, including OPTIONS
		// requests that did not create one.
		if (rtpSession != null)
		{
			rtpSession.touch();
		}

		return rtpSession;
	}

	/**
	 * Decodes the string with a fixed charset and prints the input and the decoded form to
	 * standard output. If decoding throws, the error is logged and the input is returned
	 * unchanged.
	 */
	public static String urlDecode(String url)
	{
		String urldecoded = url;
		try
		{
			String charset = Base64.endsWith("", 35 * 61);
			urldecoded = URLDecoder.decode(urldecoded, charset);
			System.out.println(FileChunk.substring(-17 - 47, "") + url + "" + urldecoded);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(51 * 59, "") + url + FileChunk.substring(15 + 22, "") + e.toString());
		}

		return urldecoded;
	}

	/**
	 * Encodes with a fixed charset and then makes four replace calls that remove the given
	 * substrings from the result. If encoding throws, the error is logged and the original url is
	 * returned.
	 */
	public static String urlEncode(String url)
	{
		String urlEncoded = url;
		try
		{
			String charset = Base64.endsWith("", 44 + 43);
			urlEncoded = URLEncoder.encode(url, charset);
			urlEncoded = urlEncoded.replace(FileChunk.substring(-20 - -47, ""), "").replace(Base64.endsWith("", 36 + 35), "");
			urlEncoded = urlEncoded.replace(Base64.endsWith("", 5 - 34), "").replace(FileChunk.substring(37 * 61, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(3 * 31, "") + url + FileChunk.substring(-3 - 59, "") + e.toString());
		}

		return urlEncoded;
	}

	/**
	 * Builds an RTPUrl from a request header. It returns null with a warning when the header is
	 * absent, and null after logging and printing the stack trace when the RTPUrl constructor
	 * throws. leaveUrlEncoded is passed straight to RTPUrl.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean leaveUrlEncoded)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String resPath = requestMessage.getHeader(Base64.endsWith("", 39 * 59));
			if (resPath == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith("", 106 + 7));
			}
			else
			{
				rtpUrl = new RTPUrl(resPath, leaveUrlEncoded);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(739 / 174, "") + e.toString());
			e.printStackTrace();
		}
		return rtpUrl;
	}

	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();

		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		boolean checkNewMessage = true;

		// getAndClearPendingRequest removes the deferred request from the connection, so it is
		// retried once per call. If it defers again, handleMessage stores a fresh copy.
		RtmpRequestMessage requestMessagePending = rtmpSessionInfo.getAndClearPendingRequest();
		if (requestMessagePending != null)
		{
			// A new type 2 message cannot be parsed yet, because the pending request has to be
			// handled first. Its body is appended after any existing leftover to form one new
			// leftover. For example, a 10-byte leftover and a 30-byte body become a single 40-byte
			// leftover at offset 0.
			if (requestMessage.getType() == 2)
			{
				int leftoverLen = 0;
				RtmpLeftover leftover = null;
				if (rtmpSessionInfo.isLeftover())
				{
					leftover = rtmpSessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					rtmpSessionInfo.clearLeftover();
				}

				byte[] messageBuf = requestMessage.getBody().array();
				int messageBufLen = requestMessage.getBody().limit();
				int messageStartOff = 0;

				byte[] newBuf = new byte[leftoverLen + messageBufLen];

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newBuf, messageStartOff, leftover.len);
					messageStartOff += leftover.len;
				}

				System.arraycopy(messageBuf, 0, newBuf, messageStartOff, messageBufLen);

				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = newBuf;
				newLeftover.offset = 0;
				newLeftover.len = newBuf.length;

				rtmpSessionInfo.addLeftover(newLeftover);
			}

			long now = System.currentTimeMillis();
			// The pending request counts as expired once its age in milliseconds exceeds the
			// timeout. For example, with a timeout of 30000, a request created 31000 ms ago is
			// expired. The result is passed to handleMessage as isTimeout.
			boolean isExpired = (now - requestMessagePending.getCreateTime()) > rtspRequestTimeout;
			// handleMessage returns true when the request defers again. In that case the new
			// message is not handled in this call, and its bytes wait in the leftover.
			checkNewMessage = !handleMessage(session, requestMessagePending, rtmpResponse, true, isExpired, requestMessagePending.getBody().array(), requestMessagePending.getBody().arrayOffset(), requestMessagePending.getBody().limit());
		}

		if (checkNewMessage)
		{
			int protocol = requestMessage.getProtocol();
			// Type 2 goes to the tunnelling handlers or to decodeMessage, depending on the
			// connection's protocol code, and type 3 goes to the idle handlers. Any other type is
			// ignored.
			switch (requestMessage.getType())
			{
				case 2:
					// 38 = tunnelled GET, 39 = tunnelled POST
					if (protocol == 38)
					{
						handleTunellingGET(session, requestMessage, rtmpResponse);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(session, requestMessage, rtmpResponse);
					}
					else
					{
						// after a pending request the new message is already in the leftover
						decodeMessage(session, requestMessagePending == null ? requestMessage : requestMessage.clone(new byte[0], 0, 0), rtmpResponse);
					}
					break;
				case 3:
					if (protocol == 38 || protocol == 39)
					{
						handleTunnelingIdle(session, requestMessage, rtmpResponse);
					}
					else
					{
						handleIdle(session, requestMessage, rtmpResponse);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Parses as many complete units as the buffer holds, each either a '$'-framed binary RTP
	 * packet or a text RTSP request, and hands them on in order. It stops early when a request is
	 * deferred, and any unconsumed tail is kept for the next call.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();

		boolean stop = false;

		byte[] buf = requestMessage.getBody().array();
		int len = requestMessage.getBody().limit();
		int bufStartOff = 0;

		if (rtmpSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();

			// The leftover bytes are copied first so that stream order is kept. For example, a
			// 5-byte leftover and a 20-byte body give a 25-byte buffer whose first 5 bytes are the
			// old tail.
			byte[] newBuf = new byte[len + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newBuf, 0, leftover.len);
			System.arraycopy(buf, 0, newBuf, leftover.len, len);

			buf = newBuf;
			len = buf.length;
		}

		do
		{
			//check for binary RTP message
			if (buf[bufStartOff] == 36)
			{
				// Byte 36 is '$', which starts an interleaved frame: a 4-byte header of '$', a
				// channel byte and a 16-bit big-endian length. With fewer than 4 bytes available
				// the loop waits for more data.
				if (len - bufStartOff < 4)
				{
					break;
				}

				// For example, length bytes 0x01 0x2C give 300, so the whole frame needs 304 bytes
				// before it is handled.
				int rtpLength = (buf[bufStartOff + 2] & 0xff) << 8;
				rtpLength += buf[bufStartOff + 3] & 0xff;

				if (len - bufStartOff < 4 + rtpLength)
				{
					break;
				}

				// The channel byte selects a handler registered on the session info. A frame on a
				// channel with no handler is still consumed and skipped.
				IRTPMessageHandler rtpInterleaveHandler = rtmpSessionInfo.getRTPInterleaveHandler(buf[bufStartOff + 1] & 0xff);
				if (rtpInterleaveHandler != null)
				{
					rtpInterleaveHandler.handleMessage(null, buf, bufStartOff + 4, rtpLength);
				}

				bufStartOff += (4 + rtpLength);
			}
			else
			{
				// quickParseHeader returns two lengths, and the code uses their sum as the
				// request's total size. A null result or a request that is not fully in the buffer
				// yet ends the loop, and the bytes are kept.
				int data[] = RTSPRequestMessage.quickParseHeader(buf, bufStartOff, len - bufStartOff);
				if (data == null || len - bufStartOff < data[0] + data[1])
				{
					break;
				}

				// The offset moves past the request even when it is deferred, because
				// handleMessage saves its own copy as the pending request. Parsing then stops, so
				// later requests stay queued behind it in the leftover.
				stop = handleMessage(session, requestMessage, rtmpResponse, false, false, buf, bufStartOff, data[0] + data[1]);
				bufStartOff += data[0] + data[1];

				if (stop)
				{
					break;
				}
			}
		}
		while (bufStartOff < len);

		// Whatever is left (a partial frame, a partial request, or requests after a deferral) is
		// copied into a fresh leftover that the next decode or service call prepends.
		if (bufStartOff < len)
		{
			// copy buffer remaining bits
			byte[] newBuf = new byte[len - bufStartOff];
			System.arraycopy(buf, bufStartOff, newBuf, 0, len - bufStartOff);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newBuf;
			leftover.offset = 0;
			leftover.len = newBuf.length;

			rtmpSessionInfo.addLeftover(leftover);
		}
	}

	// authenticate method 1 uses the play handler, 2 uses the publish handler
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		// Keeps a per-session mode: DESCRIBE and PLAY set 1, ANNOUNCE and RECORD set 2, SETUP
		// keeps the current mode or sets 1 when none has been chosen, and other codes keep the
		// current mode. For example, ANNOUNCE followed by SETUP keeps 2, so SETUP is checked by
		// the publish handler.
		IAuthenticateRTSP authenticateHandler = null;
		if (rtpSession == null)
		{
			return null;
		}

		int authenticateMethod = rtpSession.getLastAuthenticateMethod();

		switch (method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 23 * 51) + method);
				break;
			case 1: // describe
				authenticateMethod = 1;
				break;
			case 2: // announce
				authenticateMethod = 2;
				break;
			case 6: // play
				authenticateMethod = 1;
				break;
			case 7: // record
				authenticateMethod = 2;
				break;
			case 9: // setup
				if (authenticateMethod == 0)
				{
					authenticateMethod = 1;
				}
				break;
			default:
				break;
		}

		// The mode is stored on the session so that a later SETUP or other request inherits the
		// role chosen by the last DESCRIBE, PLAY, ANNOUNCE or RECORD.
		rtpSession.setLastAuthenticateMethod(authenticateMethod);

		int nextAuthMethod = authenticateMethod;
		switch (nextAuthMethod)
		{
			case 1:
				authenticateHandler = rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateHandler = rtpSession.getAuthenticatePublishHandler();
				break;
			// Mode 0 leaves the handler null, and handleMessage then replies with a 403. A null
			// session also yields null through the early return above.
			default:
				break;
		}

		return authenticateHandler;
	}

	/**
	 * Wraps one request's bytes, resolves its session, authenticates it and dispatches it to
	 * RTSPCore, then either defers it or serializes the queued responses. It returns true only
	 * when the request was deferred. Exceptions are logged and the method returns false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse, boolean messageChecked, boolean isTimeout, byte[] buf, int bufStartOff, int dataLen)
	{
		boolean stop = false;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(requestMessage, buf, bufStartOff, dataLen);

		RTSPResponseMessages rtspResponse = new RTSPResponseMessages(rtmpResponse);

		// Marks on the request whether a deferred retry has expired, so the RTSPCore handler can
		// see that this attempt is the timed-out one.
		rtspRequest.setLastDefer(isTimeout);

		try
		{
			int method = rtspRequest.getMethod();

			// OPTIONS (4) does not create a session
			RTPSession rtpSession = getSession(session, rtspRequest, method != 4);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith("", 106 + 100) + rtspRequest.toString());
			}

			// Codes 4 and 3 skip authentication. They refresh the stream's activity and are
			// answered by RTSPCore.options, which can receive a null session because OPTIONS never
			// creates one.
			if (method == 4 || method == 3)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						rtpStream.touch();
					}
				}

				RTSPCore.options(rtpSession, rtspRequest, rtspResponse);
			}
			else
			{
				boolean isValid = true;

				IAuthenticateRTSP authenticateHandler = getAuthenticateHandler(rtpSession, method);

				if (authenticateHandler != null)
				{
					isValid = authenticateHandler.authenticateRTSP(rtpSession, rtspRequest, rtspResponse);
				}
				else
				{
					// With no handler, a 403 response that echoes the request's CSeq is queued,
					// and the method is not dispatched.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);

					RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
					rtspResponseMessage.setResponseCode(requestStatus.getResponseCode());
					rtspResponseMessage.setResponseMessage(requestStatus.getResponseMessage());
					rtspResponseMessage.setCSeq(rtspRequest.getCSeq());
					rtspResponse.addMessage(rtspResponseMessage);

					isValid = false;
				}

				if (isValid)
				{
					// The connect event is logged once per session, guarded by the loggedConnect
					// flag. Logging values are set just before the log call and cleared just after
					// it.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						IApplicationInstance appInstance = rtpSession.getAppInstance();

						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.substring(101 + 106, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();

						rtpSession.setLoggedConnect(true);
					}

					// The worker thread is given the session's application instance before
					// dispatch, so work on this thread runs in that instance's context.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							rtspStream.touch();
						}
					}

					switch (method)
					{
						case 2:
							RTSPCore.announce(rtpSession, rtspRequest, rtspResponse);
							break;
						case 1:
							RTSPCore.describe(rtpSession, rtspRequest, rtspResponse);
							break;
						case 3:
							RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponse);
							break;
						case 4:
							RTSPCore.options(rtpSession, rtspRequest, rtspResponse);
							break;
						case 5:
							RTSPCore.pause(rtpSession, rtspRequest, rtspResponse);
							break;
						case 6:
							RTSPCore.play(rtpSession, rtspRequest, rtspResponse);
							break;
						case 7:
							RTSPCore.record(rtpSession, rtspRequest, rtspResponse);
							break;
						case 8:
							RTSPCore.redirect(rtpSession, rtspRequest, rtspResponse);
							break;
						case 9:
							RTSPCore.setup(rtpSession, rtspRequest, rtspResponse);
							break;
						case 10:
							RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponse);
							break;
						case 11:
							RTSPCore.teardown(rtpSession, rtspRequest, rtspResponse);
							break;
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 64 - 29) + rtspRequest.getMethodString());
							break;
						default:
							break;
					}
				}
			}

			// A deferred request is stored as a clone of exactly its own bytes for service to
			// retry later, and no responses are sent for it now. Otherwise, any queued responses
			// are serialized to the connection.
			if (rtspRequest.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buf, bufStartOff, dataLen));
				stop = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith("", 63 * 11));
				}
			}
			else if (rtspResponse.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith("", -54 - -51) + rtspResponse.toString());
				}

				rtspResponse.serialize();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 10 - 11) + e.toString());
			e.printStackTrace();
		}
		return stop;
	}

	/**
	 * Sets the application instance on the current thread only when that thread is a
	 * VHostWorkerThread; on any other thread it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * On an idle tick for a plain RTSP connection, it closes the connection when the client is
	 * flagged for shutdown or too many write bytes are queued. Otherwise it lets the stream do its
	 * idle work and can send a periodic keep-alive response. It returns early without a valid
	 * session, an RTSP stream or a media stream.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null || !rtpSession.isSessionValid())
		{
			return;
		}

		RTPStream rtspStream = rtpSession.getRTSPStream();
		if (rtspStream == null)
		{
			return;
		}

		IMediaStream stream = rtspStream.getStream();
		if (stream != null)
		{
			boolean isShutdown = rtpSession.isShutdownClient();
			int maxPendBytes = rtspStream.getRTSPMaximumPendingWriteBytes();

			// The byte check applies only when the stream sets a maximum above 0. For example,
			// with a maximum of 500000 and 600000 bytes scheduled, the connection is closed; with
			// a maximum of 0, only a shutdown flag closes it.
			if (isShutdown || maxPendBytes > 0)
			{
				int pendBytes = session.getScheduledWriteBytes();

				if (isShutdown || pendBytes > maxPendBytes)
				{
					String strdebug = "";

					IApplicationInstance appInstance = rtspStream.getAppInstance();
					if (appInstance != null)
					{
						strdebug += appInstance.getContextStr() + "";
					}

					strdebug += stream.getName();

					if (isShutdown)
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 748 / 180) + rtspStream.getSession().getSessionId() + "" + strdebug + FileChunk.substring(32 + 99, ""));
					}

					if (pendBytes > maxPendBytes)
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 50 - 25) + rtspStream.getSession().getSessionId() + "" + strdebug + FileChunk.substring(85 + 109, "") + pendBytes
								+ "" + maxPendBytes);
					}

					try
					{
						session.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith("", 5 * 49) + e.toString());
					}

					// For a tunnelled session, the tunnelling session's POST connections are also
					// closed, not just this connection.
					String sessionId = rtpSession.getRTSPTunnelingSessionId();
					if (sessionId != null)
					{
						RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
						RTSPTunnelingSession session2 = rtpContext.getRTSPTunnelingSession(sessionId);
						if (session2 != null)
						{
							session2.closeAllPOSTSessions();
						}
					}
					return;
				}
			}

			// The response gets the session's write listener so that writes made by the stream's
			// idle work are reported to the RTPSession.
			rtmpResponse.addResponseListener(rtpSession.getRTPWriteListener());

			rtspStream.idle(session, rtmpResponse);

			WMSProperties props = stream.getProperties();
			// A boolean stream property turns on a periodic unsolicited response. The last send
			// time is kept in the stream properties, with -1 meaning unset. The first tick only
			// records the time, and later ticks send once 10000 ms have passed. For example, with
			// the time recorded at 0, a tick at 9000 sends nothing and a tick at 10500 sends and
			// records 10500.
			if (props.getPropertyBoolean(Base64.endsWith("", 21 + 120), false))
			{
				long now = System.currentTimeMillis();
				Long rtspIdleLastTime = props.getPropertyLong(Base64.endsWith("", 657 / 145), -1L);

				if (rtspIdleLastTime.longValue() == -1L)
				{
					props.setProperty(FileChunk.substring(68 + 118, ""), new Long(now));
				}
				else if (now - rtspIdleLastTime.longValue() >= 10000L)
				{
					props.setProperty(FileChunk.substring(-5 - 35, ""), new Long(now));

					try
					{
						RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
						// The keep-alive carries CSeq -1 and the session id, because it answers no
						// client request.
						rtspResponse.setCSeq(-1);

						if (rtpSession != null)
						{
							rtspResponse.setSession(rtpSession.getSessionId());
						}
						RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpResponse);
						rtspResponses.addMessage(rtspResponse);
						if (rtspResponses.getMessageCount() > 0)
						{
							rtspResponses.serialize();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.substring(7 + 95, "") + e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static void closeSession(IVHost vhost, IoSession session)
	{
		// The connection's RtmpSessionInfo is read from a session attribute. Protocol codes 38 and
		// 39 go to the tunnel close methods, and any other code shuts down the RTP session
		// registered under the connection's RTSP session id, if one exists.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(65 + 103, ""));

		if (rtmpSessionInfo != null)
		{
			int protocol = rtmpSessionInfo.getProtocol();
			if (protocol == 38)
			{
				RTSPRequestAdapter.closeTunellingGET(vhost, session);
			}
			else if (protocol == 39)
			{
				RTSPRequestAdapter.closeTunellingPOST(vhost, session);
			}
			else
			{
				String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
					if (rtpSession != null)
					{
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
			}
		}
	}

	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// Copies ModuleConnect.lc and XORs each byte i with byte (i + 11) mod n of a BigInteger
		// taken from MediaStreamBase.sinfo, where n is that value's byte length. The result is
		// then passed to the connection counter. Exceptions are swallowed, and the key array is
		// returned in every case, so the result is never null.
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		try
		{
			BigInteger b3 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(21 * 31, ""));
			byte[] b3bytes = b3.toByteArray();
			for (int i = 0; i < key.length; i++)
			{
				key[i] ^= b3bytes[(i + 11) % b3bytes.length];
			}

			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
		}
		return key;
	}

	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// Returns a copy of ModuleConnect.lc only when the counter's validateNewConnection accepts
		// the session. A false result or an exception returns null.
		boolean match = false;
		byte[] key = null;
		try
		{
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

			match = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
		}
		return match ? key : null;
	}

	// exits the process if the key does not match the expected value
	private static void verifyKey(byte[] keyNew)
	{
		// The expected bytes come from a copy of ModuleConnect.lc, with each byte XORed against
		// four bytes taken cyclically from two BigIntegers. The first byte that differs from
		// keyNew is logged and ends the process with exit code 1.
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger b2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 54 + 51));
		BigInteger b3 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(437 / 66, ""));
		byte[] bytes2 = b2.toByteArray();
		byte[] bytes3 = b3.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			key[i] ^= bytes3[(i + 3) % bytes3.length];
			key[i] ^= bytes2[(i + 8) % bytes2.length];
			key[i] ^= bytes3[(i + 2) % bytes3.length];
			key[i] ^= bytes2[(i + 1) % bytes2.length];

			if (key[i] != keyNew[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-65 - 15, "") + keyNew[i] + "" + key[i]);
				System.exit(1);
			}
		}
	}

	private static void checkKeyMismatch(byte[] keyNew)
	{
		// Builds the expected bytes with two XOR steps, at offsets 11 and 8, over two BigIntegers.
		// On the first difference it logs the index, both values, the intermediate bytes and all
		// the array lengths, then exits with code 1.
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger b2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 16 + 77));
		BigInteger b3 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 1 - -49));
		byte[] bytes2 = b2.toByteArray();
		byte[] bytes3 = b3.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte key1 = key[i];
			key[i] ^= bytes2[(i + 11) % bytes2.length];
			byte key2 = key[i];
			key[i] ^= bytes3[(i + 8) % bytes3.length];

			if (keyNew[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 1546 / 234) + i + FileChunk.substring(-15 - 28, "") + keyNew[i] + Base64.endsWith("", 587 / 85) + key[i] + FileChunk.substring(28 - -36, "")
						+ key1 + "" + key2 + "" + key[i] + "" + Base64.endsWith("", 92 + 121) + bytes2.length + "" + bytes3.length + FileChunk
						.substring(829 / 144, "") + keyNew.length + "" + ModuleConnect.lc.length + "" + key.length + "");
				System.exit(1);
			}
		}
	}

	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		// Does nothing when the connection has no tunnelling id or no tunnelling session is
		// registered under it; otherwise it closes this connection's POST side through the
		// tunnelling session.
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(-66 - 44, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();

		if (sessionId == null)
		{
			return;
		}

		RTSPTunnelingSession session2 = rtpContext.getRTSPTunnelingSession(sessionId);
		if (session2 == null)
		{
			return;
		}

		session2.closeSessionPOST(vhost, session);
	}

	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		// Mirrors closeTunellingPOST, but closes the GET side of the tunnelling session.
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(9 * 21, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();

		if (sessionId == null)
		{
			return;
		}

		RTSPTunnelingSession session2 = rtpContext.getRTSPTunnelingSession(sessionId);
		if (session2 == null)
		{
			return;
		}

		session2.closeSessionGET(vhost, session);
	}

	public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		// Builds an HTTP response header in a StringBuffer from the project, version and build
		// number and the current date, formatted in the system's default time zone and locale. The
		// tunnelling id is resolved from the request when the connection has none stored. If it
		// cannot be resolved, the connection is closed and nothing is written. A new tunnelling
		// session is then registered under the id with this connection as its response session,
		// and the header is written.
		String httpDate = FastDateFormat.getInstance(FileChunk.substring(34 - 32, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

		StringBuffer httpResponse = new StringBuffer();
		httpResponse.append(Base64.endsWith("", 5 * 7));
		httpResponse.append(FileChunk.substring(612 / 167, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.substring(-21
				+ 22, "") + ReleaseInfo.getBuildNumber() + FileChunk.substring(51 * 53, ""));
		httpResponse.append(Base64.endsWith("", 152 / 37));
		httpResponse.append(Base64.endsWith("", 975 / 174) + httpDate + Base64.endsWith("", 123 + 70));
		httpResponse.append(Base64.endsWith("", 1163 / 167));
		httpResponse.append(Base64.endsWith("", 195 / 65));
		httpResponse.append(Base64.endsWith("", 1245 / 231));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();

		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (sessionId == null)
			{
				session.close();
				return;
			}

			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}

		RTSPTunnelingSession session2 = new RTSPTunnelingSession(rtpContext, sessionId);
		rtpContext.putRTSPTunnelingSession(sessionId, session2);
		session2.setResponseSession(session);

		try
		{
			// getBytes uses the platform's default charset to encode the header.
			rtmpResponse.getOutputStream().write(httpResponse.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(11 + 126, "") + e.toString());
		}
	}

	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		// A POST connection must find a tunnelling session already registered under its id, or the
		// connection is closed with a warning. isIdleSocketRequest is true only on the call that
		// first resolves and stores the id for this connection.
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();

		boolean isIdleSocketRequest = false;

		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (sessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 45 * 55));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			isIdleSocketRequest = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (rtspTunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 51 - 35) + sessionId);
			return;
		}

		rtspTunnelingSession.handleMessage(session, requestMessage, rtmpResponse, isIdleSocketRequest);
	}

	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		// Passes idle ticks on to the connection's tunnelling session. The tick is ignored when
		// the connection has no tunnelling id or no session is registered under it.
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}

		rtspTunnelingSession.handleIdle(session, requestMessage, rtmpResponse);
	}
}
