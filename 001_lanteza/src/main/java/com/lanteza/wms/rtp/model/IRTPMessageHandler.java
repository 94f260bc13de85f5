/*
 * Receives one datagram's bytes and its sender; RTPPort calls it only for nonempty data, always
 * starting at offset 0.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] buffer, int offset, int length);
}
