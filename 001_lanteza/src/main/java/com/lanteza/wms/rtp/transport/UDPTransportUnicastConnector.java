/*
 * Bundles a vhost with a new MINA DatagramConnector and an ExpiringSessionRecycler. Only
 * newInstance sets the fields, because the class has no setters and its implicit constructor
 * leaves them null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One MINA datagram connector of the vhost's outgoing unicast RTP pool, with the session
 * recycler that its connections share.
 */
public class UDPTransportUnicastConnector
{
	private IVHost vhost = null;
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	/**
	 * The shared recycler lets the connections of this connector reuse one session for each remote
	 * address until it expires.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector unicastConnector = new UDPTransportUnicastConnector();
		unicastConnector.vhost = vhost;
		unicastConnector.connector = new DatagramConnector();
		unicastConnector.recycler = new ExpiringSessionRecycler();
		return unicastConnector;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
