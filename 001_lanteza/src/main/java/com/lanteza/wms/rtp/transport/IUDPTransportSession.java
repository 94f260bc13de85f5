/*
 * Lets a handler send through the port it was opened on; RTPMulticastListener.write has this shape
 * and sends to the group when the address is null.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * The sending side of a bound UDP port, handed to the message handler when the port opens.
 */
public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress remoteAddress);
}
