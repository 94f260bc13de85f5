/*
 * Joins the HTTP connections of one RTSP-over-HTTP tunnel. The GET connection is stored as the
 * response session. Each POST connection's data passes through handleMessage, which buffers base64
 * across messages and decodes whole quads. It replays them as RTSP requests through
 * RTSPRequestAdapter against the GET connection and writes any answer there. The RTSP session id
 * seen there is kept for later requests; closing GET closes the POSTs, removes the tunnel from the
 * RTPContext and shuts down its RTP session.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * RTSP over HTTP: the GET connection carries the server's answers and the media, the POST
 * connections carry the client's RTSP requests in base64. Both sides name the tunnel with the
 * same session cookie.
 */
public class RTSPTunnelingSession
{
	// the header that names the tunnel; hidden, in the form of RTSPCore's header names
	public static final String HEADER_SESSIONCOOKIE = "";

	private RTPContext rtpContext = null;
	private String sessionId = null;
	private IoSession responseSession = null;
	private List<IoSession> postSessions = new ArrayList<IoSession>();
	/**
	 * Non-whitespace characters not yet decoded; fewer than four remain between calls.
	 */
	private StringBuffer pendingBase64 = new StringBuffer();
	private String rtspSessionId = null;
	/**
	 * Guards responseSession, postSessions and pendingBase64, which different connections' threads
	 * reach.
	 */
	private Object lock = new Object();

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.sessionId = sessionId;
	}

	/**
	 * The tunnel name: the session cookie header of the HTTP request that opened the connection.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage requestMessage)
	{
		ByteBuffer body = requestMessage.getBody();
		// An empty body gives no tunnel name.
		if (body == null || body.limit() <= 0)
			return null;
		Map<String, String> headers = RTSPRequestMessage.fullParseHeader(body.array(), body.arrayOffset(), body.limit());
		// The cookie header is looked up by its lower-case name.
		String cookie = headers.get(HEADER_SESSIONCOOKIE.toLowerCase());
		if (cookie == null || cookie.trim().length() == 0)
			return null;
		return cookie.trim();
	}

	public void setResponseSession(IoSession responseSession)
	{
		synchronized (lock)
		{
			this.responseSession = responseSession;
		}
	}

	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return responseSession;
		}
	}

	/**
	 * A POST connection sent data (isIdleSocketRequest: its first message, behind the HTTP header):
	 * decodes the complete base64 quads, runs the RTSP requests and writes the answers on the GET
	 * connection.
	 */
	public void handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse, boolean isIdleSocketRequest)
	{
		IoSession getSession = null;
		byte[] decoded = null;
		synchronized (lock)
		{
			// A POST connection is recorded on its first data, so closeAllPOSTSessions can close
			// it later.
			if (!postSessions.contains(session))
				postSessions.add(session);
			getSession = responseSession;

			ByteBuffer body = requestMessage.getBody();
			if (body != null)
			{
				// the first message of a POST connection begins with its HTTP header
				int start = 0;
				// The first element of quickParseHeader's result is taken as the offset where the
				// HTTP header ends; a null result starts decoding at 0.
				int[] header = isIdleSocketRequest ? RTSPRequestMessage.quickParseHeader(body.array(), body.arrayOffset(), body.limit()) : null;
				if (header != null)
					start = header[0];
				String text = new String(body.array(), body.arrayOffset() + start, body.limit() - start);
				for (int i = 0; i < text.length(); i++)
				{
					char c = text.charAt(i);
					// Whitespace is dropped, because base64 text may be broken into lines.
					if (!Character.isWhitespace(c))
						pendingBase64.append(c);
				}
			}
			// With 10 characters buffered, 8 are decoded and 2 wait for the rest of their quad in
			// the next message.
			int usable = (pendingBase64.length() / 4) * 4;
			if (usable > 0)
			{
				try
				{
					decoded = Base64.decode(pendingBase64.substring(0, usable));
				}
				catch (Exception e)
				{
					// The characters are deleted even when decoding fails, so one bad quad does
					// not block later ones. decoded stays null, so nothing runs.
					WMSLoggerFactory.getLogger(RTSPTunnelingSession.class).warn("RTSPTunnelingSession.handleMessage[" + sessionId + "]: " + e.toString());
				}
				pendingBase64.delete(0, usable);
			}
		}

		// the answers to the client go out on the GET connection only
		rtmpResponse.setSendHeader(false);

		// Data that arrives while there is no GET connection is decoded and then dropped.
		if (decoded == null || decoded.length == 0 || getSession == null)
			return;

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		// Copies the tunnel's RTSP session id into this POST connection's session info, so the
		// request reaches the session set up earlier.
		if (rtspSessionId != null && sessionInfo.getRTSPSessionId() == null)
			sessionInfo.setRTSPSessionId(rtspSessionId);

		// The clone carries the decoded bytes, so the adapter sees a plain RTSP request with the
		// POST request's context.
		RtmpRequestMessage tunneledRequest = requestMessage.clone(decoded, 0, decoded.length);
		RtmpResponseMessage tunneledResponse = new RtmpResponseMessage(requestMessage.getVHostName());
		tunneledResponse.setSendHeader(false);

		// Runs against the GET connection, so the RTSP session and its media belong to it.
		RTSPRequestAdapter.decodeMessage(getSession, tunneledRequest, tunneledResponse);

		if (sessionInfo.getRTSPSessionId() != null)
			rtspSessionId = sessionInfo.getRTSPSessionId();

		// Writes to GET only when the adapter produced bytes.
		if (tunneledResponse.getBodyLength() > 0)
			getSession.write(tunneledResponse);
		if (tunneledResponse.isDidClose())
		{
			// The POST connections are closed first, then GET.
			closeAllPOSTSessions();
			getSession.close();
		}
	}

	/**
	 * Idle of the GET connection: it carries the RTSP session's media.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		// Idle events of POST connections are ignored.
		if (session != getResponseSession())
			return;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		if (rtspSessionId != null && sessionInfo.getRTSPSessionId() == null)
			sessionInfo.setRTSPSessionId(rtspSessionId);
		RTSPRequestAdapter.handleIdle(session, requestMessage, rtmpResponse);
	}

	/**
	 * The GET connection closed: the tunnel and its RTSP session end.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		synchronized (lock)
		{
			// A close of a GET connection that is no longer the response session does nothing.
			// Clearing the field first makes later POST data find no GET and be dropped.
			if (session != responseSession)
				return;
			responseSession = null;
		}
		closeAllPOSTSessions();
		rtpContext.removeRTSPTunnelingSession(sessionId);

		// Shuts down the RTP session named by the last RTSP session id seen, if the context still
		// has it.
		RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
		if (rtpSession != null)
			rtpContext.shutdownRTPSession(rtpSession);
	}

	/**
	 * A POST connection closed; clients may open a new one for their next request.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		synchronized (lock)
		{
			// Only this connection is dropped; the tunnel and its GET connection stay.
			postSessions.remove(session);
		}
	}

	public void closeAllPOSTSessions()
	{
		List<IoSession> sessions = null;
		synchronized (lock)
		{
			// The list is copied and cleared under the lock, and the connections are closed
			// outside it. A failed close does not stop the others.
			sessions = new ArrayList<IoSession>(postSessions);
			postSessions.clear();
		}
		for (IoSession session : sessions)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
