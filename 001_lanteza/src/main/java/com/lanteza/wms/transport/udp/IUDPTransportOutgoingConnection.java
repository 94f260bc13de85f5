package com.lanteza.wms.transport.udp;

/**
 * One remote destination of an IUDPTransportOutgoing.
 */
public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] data, int offset, int length);
	public boolean isOpen();
	public boolean isMulticast();
	public IUDPTransportOutgoing getParent();
}
