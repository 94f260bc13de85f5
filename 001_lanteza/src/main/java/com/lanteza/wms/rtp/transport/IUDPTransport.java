/*
 * Declares how RTP code takes and releases UDP ports. bind returns the socket address it bound,
 * and unbind takes that address back; unbindAll releases every port. copyContext and the setters
 * give the transport its RTP context, multicast TTL, interface and log prefix.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Binds UDP ports for RTP and RTCP. The mode of bind() is 1 to receive on the local address and
 * 2 to send to the remote address.
 */
public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort, String remoteAddress, int remotePort, int transportMode);
	public void unbind(InetSocketAddress socketAddr);
	public void unbindAll();
	public void copyContext(IUDPTransport source);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
}
