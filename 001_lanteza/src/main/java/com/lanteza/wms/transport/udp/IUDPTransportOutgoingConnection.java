/*
 * Handle to one connected destination, which reports whether it is still open.
 */
package com.lanteza.wms.transport.udp;

/**
 * One remote destination of an IUDPTransportOutgoing.
 */
public interface IUDPTransportOutgoingConnection
{
	public boolean isOpen();
}
