/*
 * Adapts MINA I/O events for one UDP binding into calls on an IUDPMessageHandler. Each opened
 * session is wrapped in an RTPUDPTransportMinaSession, stored as a session attribute and handed to
 * the handler. Received datagrams are copied and passed on, and a close is reported with the
 * stored wrapper. One lock guards the handler, the current session, the accepting flag and the
 * list of sessions. After any close or unbind, later sessions are killed through the context's
 * transport manager, and unbind also detaches the handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";

	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private InetSocketAddress bindAddress = null;
	private Object lock = new Object();
	/**
	 * Read once in the constructor, so a later change of log level does not turn these debug
	 * messages on or off.
	 */
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and only ever goes false, in sessionClosed or unbind.
	 */
	private boolean acceptingSessions = true;
	private RTPContext context = null;
	/**
	 * Holds every session passed to sessionCreated, accepted or not; entries are removed only in
	 * sessionClosed.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress bindAddress, RTPContext context)
	{
		this.debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(lock)
		{
			this.messageHandler = handler;
		}
		this.bindAddress = bindAddress;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith("",518/80)+handler);
	}

	public InetSocketAddress getBindAddress()
	{
		return bindAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	public long incSentPacketCount()
	{
		return sentPacketCount.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		IoSession result = null;
		synchronized(lock)
		{
			result = session;
		}
		return result;
	}
	
	public void sessionCreated(IoSession session)
	{
		boolean killSession = false;
		synchronized(lock)
		{
			if (acceptingSessions)
			{
				this.session = session;			
			}
			else
			{
				killSession = true;
			}
			// The session is listed even when it is about to be killed, so sessionClosed can later
			// remove it.
			sessions.add(session);
		}

		// once the handler stops accepting sessions, newly created ones are killed
		if (killSession && context != null)
		{
			context.getUDPTransportManager().killSession(session);
		}
		if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith("",62-(-9)));
	}

	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.substring(86+57,"")+handler);
		// After unbind the handler is null, so a session opened then gets no wrapper and the
		// handler never hears of it.
		if (handler != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);

			session.setAttribute(FileChunk.substring(1-(-32),""), transportSession);
			handler.sessionOpened(transportSession);
		}
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith("",113-14));
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
			// A close of any session stops further sessions from being accepted and clears the
			// current one.
			acceptingSessions = false;
			this.session = null;
			sessions.remove(session);
		}
		if (handler != null)
		{
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession) session.getAttribute(FileChunk.substring(44-56,""));
			if (transportSession != null)
			{
				handler.sessionClosed(transportSession);
			}
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		// A copy is returned so callers can iterate without holding the lock while sessions come
		// and go.
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized(lock)
		{
			sessions.addAll(this.sessions);
		}

		return sessions;
	}
	
	public IoSession unbind()
	{
		IoSession result = null;
		if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith("",59*11));
		synchronized(lock)
		{
			result = this.session;
			// Nulling the handler makes messageReceived, sessionOpened and sessionClosed ignore
			// later events; the returned session is left for the caller to handle.
			this.messageHandler = null;
			this.acceptingSessions = false;
			this.session = null;
		}
		return result;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		if (handler != null)
		{
			SocketAddress remoteAddress = session.getRemoteAddress();
			
			// MINA releases its buffer when this returns, the handlers' runners read the datagram later
			if (message instanceof ByteBuffer)
			{
				byte[] data = new byte[((ByteBuffer)message).remaining()];
				((ByteBuffer)message).get(data);
				message = ByteBuffer.wrap(data);
			}
			handler.handleMessage(remoteAddress, message);

			// log when we first start receiving data and its recorded in the transport figures
			if (receivedPacketCount.incrementAndGet() == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("",541/109)+bindAddress+FileChunk.substring(585/157,"")+(remoteAddress == null?Base64.endsWith("",49*45):remoteAddress.toString()));
			}
		}
	}	
	
    public void exceptionCaught( IoSession session, Throwable cause )
    {
        // Without debug logging, exceptions reported by MINA are dropped with no other action.
        if (debugEnabled)
            WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.endsWith("",11*23)+cause.toString()+FileChunk.substring(16-(-11),"")+(cause.getCause() != null?cause.getCause().toString():Base64.endsWith("",755/121)));        
    }
}
