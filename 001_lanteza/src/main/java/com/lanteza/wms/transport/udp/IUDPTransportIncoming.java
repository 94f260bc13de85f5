/*
 * Contract of an incoming UDP pool. It is initialized with a count and the vhost, then binds a
 * local host and port with a datagram config and a message handler. The returned connection is
 * later passed to unbind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

/**
 * A pool of UDP acceptors that binds local ports for incoming datagrams.
 */
public interface IUDPTransportIncoming
{
	public void init(int count, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String localHostName, int localPort);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
