/*
 * Supplies the fields behind isOpen, isMulticast and getParent; a subclass implements sendMessage
 * and sets these protected fields itself, since nothing here assigns them.
 */
package com.lanteza.wms.transport.udp;

/**
 * State shared by the outgoing UDP connections: the owning transport and whether the connection
 * is open and multicast.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	/**
	 * Starts true, so a connection counts as open until a subclass clears it.
	 */
	protected boolean isOpen = true;
	protected boolean isMulticast = false;

	public abstract void sendMessage(byte[] data, int offset, int length);

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}
}
