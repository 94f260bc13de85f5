/*
 * Connects MINA session events to one net connection. On creation it stores a session-info object
 * and the connection as session attributes, and registers the session with the virtual host. On
 * open it records the remote address and sends a first response. Received messages and idle events
 * pass through a per-session queue that lets only one thread handle them at a time. Every response
 * goes through sendResponse, which services the request through NetConnectionAdapter, writes the
 * result, notifies the host once and closes the session when asked to.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection connection = null;
	private String vhostName = "";

	/**
	 * The connection must already have an app instance with a virtual host, because its name is
	 * read here and passed to every response.
	 */
	public NetConnectionSessionHandler(INetConnection nc)
	{
		connection = nc;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.substring(209 / 35, ""));
		vhostName = connection.getAppInstance().getVHost().getName();
	}

	@SuppressWarnings("rawtypes")
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 27 * 27));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.substring(55 * 61, ""));

		// The session info created here is read back by the open, idle, message and exception
		// handlers, so this must run before any of them.
		session.setAttribute(Base64.endsWith("", 25 * 53), new RtmpSessionInfo(false, FileChunk.substring(49 * 51, "")));
		session.setAttribute(FileChunk.substring(17 * 25, ""), connection);

		VHost vhost = (VHost) connection.getAppInstance().getVHost();
		vhost.addSession(session);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) connection.getAppInstance().getVHost();
		vhost.removeSession(session);

		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(connection, session);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.substring(31 - -17, ""));

		String ipAddress = Base64.endsWith("", 312 / 80);
		SocketAddress sessionAddress = session.getRemoteAddress();
		// Only an InetSocketAddress yields an address; any other address type keeps the default
		// value.
		if (sessionAddress instanceof InetSocketAddress)
		{
			ipAddress = ((InetSocketAddress) sessionAddress).getAddress().toString().replace("", "");
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(57 * 53, ""));
		// Protocol 1 makes sendResponse write just the response body instead of the whole message
		// object.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);

		sendResponse(session, sessionInfo, null, new RtmpResponseMessage(vhostName));

		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(connection, session);
	}

	private final void handleRequest(IoSession session, Object message)
	{
		sendResponse(session, (RtmpSessionInfo) session.getAttribute(FileChunk.substring(-42 - 22, "")), (RtmpRequestMessage) message,
				new RtmpResponseMessage(vhostName));
	}

	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(connection, session);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", -62 - 5));

		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		// The idle request is built as type 3 and carries the time since the last read. For
		// example, a last read at 1000 ms and a current time of 4000 ms gives 3000.
		RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), 1, false);

		requestMessage.setType(3);
		requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

		sendResponse(session, sessionInfo, requestMessage, responseMessage);

	}

	@SuppressWarnings("rawtypes")
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		Object msg;

		// The inHandler counter, guarded by this handler's monitor, decides whether this thread
		// claims processing or only queues its event.
		synchronized (this)
		{
			if (sessionInfo.getInHandler() > 0)
			{

				// A queued null stands for an idle event, so the thread that drains the queue
				// calls handleIdle for it.
				sessionInfo.addMessageQueue(null);
				return;
			}
			else
			{
				// no handler running: take over processing
				sessionInfo.incInHandler();
				msg = null;
			}
		}

		// handle all messages
		while (true)
		{
			if (msg == null)
			{
				handleIdle(session);
			}
			else
				handleRequest(session, msg);

			synchronized (this)
			{
				// are there any additional messages in the messageQueue
				boolean wasNull = (msg == null);
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				msg = sessionInfo.getFirstMessageQueue();
				// Processing also stops when a null is taken right after an idle event was
				// handled, so consecutive idle entries collapse into one. The counter is released
				// on both exits.
				if (msg == null && wasNull)
				{
					sessionInfo.decInHandler();
					break;
				}
			}

		}
	}

	@SuppressWarnings("rawtypes")
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		Object msg;

		synchronized (this)
		{
			// Uses the same claim-or-queue scheme as sessionIdle, but queues the received message
			// itself.
			if (sessionInfo.getInHandler() > 0)
			{

				sessionInfo.addMessageQueue(message);
				return;
			}
			else
			{
				// no handler running: take over processing
				sessionInfo.incInHandler();
				msg = message;
			}
		}

		// handle all messages
		while (true)
		{
			if (msg == null)
			{
				handleIdle(session);
			}
			else
				handleRequest(session, msg);

			synchronized (this)
			{
				// are there any additional messages in the messageQueue
				boolean wasNull = (msg == null);
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				msg = sessionInfo.getFirstMessageQueue();
				if (msg == null && wasNull)
				{
					sessionInfo.decInHandler();
					break;
				}
			}

		}
	}

	@SuppressWarnings("rawtypes")
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.substring(118 + 50, "") + cause.toString());
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(35 * 7, ""));
		// The session is marked closed and its client id reset before the socket is closed.
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	@SuppressWarnings({ "rawtypes" })
	private final void sendResponse(IoSession session, RtmpSessionInfo requestSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		NetConnectionAdapter.service(connection, request, response);

		// The write mode comes from the caller's session info, while the notify-once flag below
		// comes from the session attribute.
		int responseProtocol = requestSessionInfo.getProtocol();
		if (response.getContentLength() > 0)
		{
			if (responseProtocol == 1)
			{
				session.write(response.getBody());
			}
			else
			{
				// join blocks until the write of the full message object completes.
				session.write(response).join();
			}
		}
		// The virtual host is notified only on the first response of a session.
		if (!sessionInfo.isDidNotifySessionOpen())
		{
			VHost vhost = (VHost) connection.getAppInstance().getVHost();
			vhost.notifySessionOpen(session, 17, null);
			sessionInfo.setDidNotifySessionOpen(true);
		}

		// The adapter can request a close through the response, which marks the session closed in
		// the same way as exceptionCaught.
		if (response.isDidClose())
		{
			requestSessionInfo.setOpen(false);
			requestSessionInfo.setClosed(true);
			requestSessionInfo.setClientId(-1);
			session.close();
		}

	}
}
