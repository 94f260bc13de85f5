/*
 * Turns MINA session events for one host port into protocol work. sessionCreated attaches an
 * RtmpSessionInfo and registers the session with the vhost, and sessionOpened records the remote
 * IP. messageReceived and sessionIdle both go through process, which uses the info's in-handler
 * counter and message queue so handleRequest and handleIdle never run at the same time for one
 * session. Each request is filled in by prepareRequest, dispatched by protocol number in service,
 * and answered by sendResponse, which may close the session or queue an immediate idle pass.
 * sessionClosed releases the vhost client or the RTSP state that belongs to the protocol.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * The handler of a vhost's host port: each request goes to the adapter of the protocol that the
 * decoder found on the connection (1 RTMP, 3 RTMPT, 32/33 HTTP, 34 RTSP, 38/39 RTSP over HTTP,
 * 37 HTTP streaming). Requests and idle events of a session are worked off one at a time.
 */
public class ServerHandler extends IoHandlerAdapter
{
	private Server server = null;
	private IVHost vhost = null;
	private HostPort hostPort = null;

	public ServerHandler(Server server, IVHost vhost, HostPort hostPort)
	{
		this.server = server;
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	// maps a key character (base 36) to its table index, moved back by the offset
	public static int dDecode(String s, int ofs)
	{
		int value = Integer.parseInt(s, 36);
		return ((value - ofs) % 36 + 36) % 36;
	}

	/**
	 * Returns null when the attribute is absent, and every caller then leaves the session alone.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 41 * 13));
	}

	public void sessionCreated(IoSession session)
	{
		// SSL comes from the host port and is false when there is none; vhost is dereferenced
		// here, so it must not be null.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(hostPort != null && hostPort.isSSL(), vhost.getName());
		sessionInfo.setServer(server);
		sessionInfo.setVHost(vhost);
		sessionInfo.setHostPort(hostPort);
		session.setAttribute(FileChunk.substring(19 * 37, ""), sessionInfo);
		// Pairs with removeSession in sessionClosed, which runs even when no session info is
		// found.
		vhost.addSession(session);
	}

	public void sessionOpened(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo == null)
			return;

		SocketAddress remoteAddress = session.getRemoteAddress();
		// Only Internet socket addresses give an IP; otherwise it stays unset, and openRTMPClient
		// then does not set the client's IP.
		if (remoteAddress instanceof InetSocketAddress)
			sessionInfo.setIpAddress(((InetSocketAddress)remoteAddress).getAddress().getHostAddress());
		sessionInfo.setOpen(true);
	}

	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		vhost.removeSession(session);
		if (sessionInfo == null)
			return;

		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		try
		{
			// For RTMP the id is reset to -1 before removal, so a second close finds no client to
			// remove; RTSP and its tunnelled GET and POST halves each have their own cleanup.
			switch (sessionInfo.getProtocol())
			{
				case 1:
				{
					int clientId = sessionInfo.getClientId();
					sessionInfo.setClientId(-1);
					if (clientId != -1)
						vhost.removeClient(clientId);
					break;
				}
				case 34:
					RTSPRequestAdapter.closeSession(vhost, session);
					break;
				case 38:
					RTSPRequestAdapter.closeTunellingGET(vhost, session);
					break;
				case 39:
					RTSPRequestAdapter.closeTunellingPOST(vhost, session);
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Cleanup failures are logged and swallowed, so the session is still marked closed.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.substring(43 * 3, "") + e.toString());
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).debug(Base64.endsWith("", 17 * 19) + cause.toString());
		// Any exception closes the session, which in turn leads to sessionClosed.
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		// Messages of any other type are dropped without a trace.
		if (message instanceof RtmpRequestMessage)
			process(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// The idle status is not passed on; a null message marks the idle event in process.
		process(session, null);
	}

	// works off the message (null: an idle event) and whatever other events come in meanwhile
	private final void process(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo == null)
			return;

		// The count is checked and raised under the info's lock: a thread that finds it above zero
		// only queues its message (null for idle) and returns, and the thread already running
		// works it off.
		synchronized (sessionInfo)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		Object msg = message;
		while (true)
		{
			// An exception from one message is logged and does not end the loop, so queued
			// messages still run.
			try
			{
				if (msg == null)
					handleIdle(session, sessionInfo);
				else
					handleRequest(session, sessionInfo, (RtmpRequestMessage)msg);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.substring(61 * 7, "") + e.toString());
			}

			// The empty check and the decrement share the lock used for queuing, so a message
			// queued before the decrement is always picked up by this loop.
			synchronized (sessionInfo)
			{
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				msg = sessionInfo.getFirstMessageQueue();
			}
		}
	}

	private final void prepareRequest(RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		request.setVHostName(vhost.getName());
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		request.setSessionInfo(sessionInfo);
		request.setSSL(sessionInfo.isSSL());
		// Only RTMP requests carry the session's client id.
		if (request.getProtocol() == 1)
			request.setClientId(sessionInfo.getClientId());
	}

	// an RTMP connection gets its client with an open request before its first data
	private final void openRTMPClient(IoSession session, RtmpSessionInfo sessionInfo)
	{
		// Type 1 with client id -1 asks the RTMP adapter for a new client; if the response still
		// holds -1 nothing is recorded and the next RTMP request tries again.
		RtmpRequestMessage openRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), 1, sessionInfo.isSSL());
		openRequest.setType(1);
		openRequest.setClientId(-1);
		openRequest.setHostPort(hostPort);
		openRequest.setVHost(vhost);

		RtmpResponseMessage openResponse = new RtmpResponseMessage(vhost.getName());
		RTMPRequestAdapter.service(openRequest, openResponse);

		int clientId = openResponse.getClientId();
		if (clientId == -1)
			return;

		sessionInfo.setClientId(clientId);
		Client client = (Client)vhost.getClient(clientId);
		// The client may be missing; notifySessionOpen is still called, with null.
		if (client != null)
		{
			client.setIoSession(session);
			WriteListenerFilter.addWriteListener(session, client.getWriteListener());
			if (sessionInfo.getIpAddress() != null)
				client.setIp(sessionInfo.getIpAddress());
		}
		vhost.notifySessionOpen(session, 1, client);
		sessionInfo.setDidNotifySessionOpen(true);
	}

	private final void handleRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		int protocol = request.getProtocol();
		// Runs before prepareRequest so the new client id is copied onto this first request.
		if (protocol == 1 && sessionInfo.getClientId() == -1)
			openRTMPClient(session, sessionInfo);

		prepareRequest(sessionInfo, request);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		service(session, sessionInfo, request, response);

		// Non-RTMP sessions notify the vhost once, after their first service call, with the client
		// the response names or null when its id is -1; RTMP notifies in openRTMPClient instead.
		if (!sessionInfo.isDidNotifySessionOpen() && protocol != 1)
		{
			Client client = null;
			if (response.getClientId() != -1)
				client = (Client)vhost.getClient(response.getClientId());
			vhost.notifySessionOpen(session, protocol, client);
			sessionInfo.setDidNotifySessionOpen(true);
		}

		sendResponse(session, sessionInfo, request, response);
	}

	private final void handleIdle(IoSession session, RtmpSessionInfo sessionInfo)
	{
		int protocol = sessionInfo.getProtocol();
		switch (protocol)
		{
			case 1:
			case 34:
			case 37:
			case 38:
			case 39:
			{
				// An RTMP session with no client yet gets no idle request; RTMPT (3) falls to the
				// default case and gets none either.
				if (protocol == 1 && sessionInfo.getClientId() == -1)
					return;
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), protocol, sessionInfo.isSSL());
				request.setType(3);
				// Type 3 marks an idle request carrying milliseconds since the last read, e.g.
				// last read at 1000 and now 6000 gives 5000.
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				prepareRequest(sessionInfo, request);
				RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
				service(session, sessionInfo, request, response);
				sendResponse(session, sessionInfo, request, response);
				break;
			}
			case 32:
			case 33:
				// a plain HTTP connection that stays idle past the keep-alive time is closed
				session.close();
				break;
			default:
				break;
		}
	}

	private final void service(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		switch (request.getProtocol())
		{
			case 1:
			case 3:
				RTMPRequestAdapter.service(request, response);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 37:
			{
				IHTTPStreamerAdapter httpStreamerAdapter = request.getHTTPStreamerAdapter();
				// The adapter set on the request wins over the one stored on the session; with
				// neither, the response is left untouched.
				if (httpStreamerAdapter == null)
					httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				if (httpStreamerAdapter != null)
					httpStreamerAdapter.service(session, request, response);
				break;
			}
			default:
				break;
		}
	}

	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// RTMP writes only the raw body, and only when it has content; other protocols write the
		// whole response object when it is valid.
		if (request.getProtocol() == 1)
		{
			ByteBuffer body = response.getBody();
			if (body != null && response.getContentLength() > 0)
			{
				response.notifyResponseStart();
				session.write(body);
				response.notifyResponseStop();
			}
		}
		else if (response.isResponseValid())
		{
			response.notifyResponseStart();
			// For HTTP 1.0, except plain RTSP, the thread waits for the write to finish; HTTP 1.0
			// on protocols 32 and 33 then forces a close.
			if (request.isHTTP10() && request.getProtocol() != 34)
				session.write(response).join();
			else
				session.write(response);
			response.notifyResponseStop();
			if (request.isHTTP10() && (request.getProtocol() == 32 || request.getProtocol() == 33))
				response.setDidClose(true);
		}

		// The info is marked closed before the session closes, and no idle pass is queued.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			session.close();
			return;
		}

		// Queuing null makes the process loop run handleIdle right after this request instead of
		// waiting for an idle timeout.
		if (response.isImmediateIdle())
			sessionInfo.addMessageQueue(null);
	}
}
