package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

/**
 * One local port bound by an IUDPTransportIncoming.
 */
public interface IUDPTransportIncomingConnection
{
	public SocketAddress getAddress();
}
