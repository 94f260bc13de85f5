/*
 * Forwards each write to the RTPUDPListener passed to init, and silently drops writes until init
 * has been given a non-null listener.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public RTPUDPTransportSession()
	{
		super();
	}
	
	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buf, int offset, int length, SocketAddress socketAddr)
	{
		if (listener != null)
			listener.write(buf, offset, length, socketAddr);
	}

}
