/*
 * Connects each network session to one media caster and feeds that session's incoming data to a
 * data receiver. When a session is created, three attributes are set on it: a new list, the caster
 * and a false Boolean. When it opens, it records the peer address, registers the session with the
 * caster's vhost and notifies both. Messages for one session are delivered one at a time. A
 * message that arrives while another thread is already delivering for that session goes into a
 * list from the session's attributes, and that thread takes it afterwards.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Sessions that some thread is currently delivering messages for; it is only read or changed
	 * while holding this handler's monitor.
	 */
	private Set activeSessions = new HashSet();
	/**
	 * May be null, in which case deliverData drops every message.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(FileChunk.substring(-59 - -57, ""), new ArrayList());
		session.setAttribute(FileChunk.substring(29 * 23, ""), mediaCaster);
		session.setAttribute(FileChunk.substring(37 - 14, ""), new Boolean(false));
	}

	public void sessionOpened(IoSession session)
	{
		String peerAddress = Base64.endsWith("", 29 - 23);
		SocketAddress remoteAddress = session.getRemoteAddress();
		// Other address types keep the default value computed just above.
		if (remoteAddress instanceof InetSocketAddress)
			peerAddress = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");
		session.setAttribute(FileChunk.substring(110 + 66, ""), peerAddress);
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The vhost registers the session before the caster's sessionOpened and the vhost open
		// notification run; sessionClosed undoes these steps in the reverse order.
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void processMessage(IoSession session, Object msg)
	{
		deliverData(session, msg);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.substring(122 + 111, ""));
		session.close();
	}

	public void messageReceived(IoSession session, Object msg)
	{
		// The list is fetched outside the lock, but it is only added to or removed from while
		// holding this handler's monitor.
		List queueList = (List) session.getAttribute(Base64.endsWith("", -38 - 45));
		synchronized (this)
		{
			// If we're already processing this session's requests, don't start another.
			if (activeSessions.contains(session))
			{
				queueList.add(msg);
				return;
			}
			activeSessions.add(session);
		}

		while (true)
		{
			// A null message closes the session, but the loop still goes on to drain anything
			// already queued.
			if (msg == null)
				closeSession(session);
			else
				processMessage(session, msg);

			synchronized (this)
			{
				// The queue check and the removal from activeSessions happen under the same lock
				// as the enqueue check above. A concurrent message is therefore either queued and
				// picked up here, or finds the session inactive and starts its own loop, so none
				// is left in the queue.
				if (queueList.size() > 0)
					msg = queueList.remove(0);
				else
				{
					activeSessions.remove(session);
					break;
				}
			}
		}
	}

	/**
	 * Errors are logged at debug level with the cause's text, and the session is closed.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.substring(9 + 71, "") + cause.toString());
		session.close();
	}

	/**
	 * The message is cast to a MINA ByteBuffer, so any other message type throws
	 * ClassCastException.
	 */
	private final void deliverData(IoSession session, Object msg)
	{
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer) msg);
	}
}
