/*
 * Contract of an outgoing UDP pool. It is initialized with a count and the vhost, then connects to
 * a remote host and port with a datagram config. The returned connection is later passed to
 * disconnect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

/**
 * A pool of UDP connectors that sends datagrams to remote ports.
 */
public interface IUDPTransportOutgoing
{
	public void init(int count, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String remoteHostName, int remotePort);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
