/*
 * Declares the callbacks a UDP listener drives: sessionOpened before its receive loop,
 * handleMessage for each datagram, and sessionClosed when the loop ends.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Receives the datagrams of a bound UDP port; a message is an org.apache.mina.common.ByteBuffer.
 */
public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, Object message);
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
}
