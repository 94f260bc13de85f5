/*
 * Adapts a MINA IoSession to the transport session interface. write wraps the byte range in a MINA
 * ByteBuffer. It sends to the given destination only when one is supplied and the session is a
 * BroadcastIoSession; otherwise it sends to the session's own peer. Each write without an
 * exception bumps the handler's sent-packet count, which the Mina transport reports. Errors are
 * logged, not thrown, and writes before init do nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}

	public void write(byte[] buf, int offset, int length, SocketAddress socketAddr)
	{
		try
		{
			if (session != null)
			{
				if (socketAddr != null && session instanceof BroadcastIoSession)
					((BroadcastIoSession)session).write(ByteBuffer.wrap(buf, offset, length), socketAddr);
				else
					session.write(ByteBuffer.wrap(buf, offset, length));
				// MINA writes are asynchronous, so the count records queued writes, not confirmed
				// sends.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.substring(43*43, "")+e.toString());
		}
	}

}
