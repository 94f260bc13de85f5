/*
 * Bundles a vhost with a new MINA DatagramAcceptor and an ExpiringSessionRecycler. Only
 * newInstance sets the fields, because the class has no setters and its implicit constructor
 * leaves them null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One MINA datagram acceptor of the vhost's incoming unicast RTP pool, with the session recycler
 * that its bindings share.
 */
public class UDPTransportUnicastAcceptor
{
	private IVHost vhost = null;
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	/**
	 * The shared recycler lets the bindings of this acceptor reuse one session for each remote
	 * address until it expires.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor unicastAcceptor = new UDPTransportUnicastAcceptor();
		unicastAcceptor.vhost = vhost;
		unicastAcceptor.acceptor = new DatagramAcceptor();
		unicastAcceptor.recycler = new ExpiringSessionRecycler();
		return unicastAcceptor;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
