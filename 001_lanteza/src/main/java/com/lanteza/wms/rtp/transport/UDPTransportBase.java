/*
 * Holds settings shared by the UDP transports: the RTP context, multicast TTL and interface, and a
 * prefix for log lines. The socket helpers delegate to the RTP context for the lock and for
 * reserving and releasing socket addresses. With no context, acquire and release report success
 * and the lock is null. copyContext copies all four settings from another transport, which must be
 * a UDPTransportBase or the cast throws ClassCastException.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

public class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = ""; // $NON-NLS-1$
	
	public UDPTransportBase()
	{
	}
	
	public void copyContext(IUDPTransport source)
	{
		rtpContext = ((UDPTransportBase)source).rtpContext;
		timeToLive = ((UDPTransportBase)source).timeToLive;
		multicastInterfaceAddress = ((UDPTransportBase)source).multicastInterfaceAddress;
		loggingContextStr = ((UDPTransportBase)source).loggingContextStr;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}
	
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	/**
	 * Requires a non-null context. The executor comes from the virtual host's transport thread
	 * pool.
	 */
	protected Executor getExecutor()
	{
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		Object lock = null;

		if (rtpContext != null)
			lock = rtpContext.getLock();

		return lock;
	}

	protected boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		boolean aquired = true;

		if (rtpContext != null)
			aquired = rtpContext.acquireSocketAddress(socketAddr);

		return aquired;
	}
	
	protected boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		boolean released = true;

		if (rtpContext != null)
			released = rtpContext.releaseSocketAddress(socketAddr);

		return released;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}
	
	/**
	 * The default counters always return 0; the Mina transport overrides both.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddr)
	{
		return 0;
	}
	
	public long getSentPacketCount(InetSocketAddress socketAddr)
	{
		return 0;
	}
}
