/*
 * Holds the addresses for one channel and, after bind, the transport and the bound address. The
 * transport calls back sessionOpened, handleMessage and sessionClosed. setTrack must come before
 * bind, which reads the track's stream, context and vhost, and messages that arrive before
 * setHandler are dropped. shutdown unbinds and forgets the session, so sendResponse does nothing
 * afterwards.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

/**
 * The UDP port of one RTP or RTCP channel of a track. bind() takes the stream's UDP transport
 * and binds the local port (mode 1, to receive a published stream) or the local port towards
 * the client's port (mode 2, to send a played stream). Datagrams go to the track's message
 * handler; sendResponse() writes through the port.
 */
public class RTPPort implements IUDPMessageHandler
{
	private String bindAddress = null;
	private int inPort = -1;
	private String outHost = null;
	private int outPort = -1;
	private boolean isMulticast = false;
	/**
	 * The TTL is pushed to the transport on each bind, so setTTL takes effect only at the next
	 * bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;

	private RTPTrack track = null;
	private IRTPMessageHandler handler = null;
	private IUDPTransport transport = null;
	private InetSocketAddress boundAddress = null;
	/**
	 * Set by the transport's sessionOpened callback; sendResponse writes only while it is set.
	 */
	private IUDPTransportSession transportSession = null;

	public RTPPort(String bindAddress, int inPort, String outHost, int outPort, boolean isMulticast)
	{
		this.bindAddress = bindAddress;
		this.inPort = inPort;
		this.outHost = outHost;
		this.outPort = outPort;
		this.isMulticast = isMulticast;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public int getInPort()
	{
		return inPort;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void bind(int mode)
	{
		try
		{
			RTPStream rtpStream = track.getRTPStream();
			transport = rtpStream.getUDPTransport(isMulticast);
			// Without a transport for the stream the port stays unbound, and boundAddress stays
			// null, so shutdown has nothing to unbind.
			if (transport == null)
				return;
			// A context already on the transport is kept; only a missing one is filled in from the
			// track.
			if (transport.getRTPContext() == null)
				transport.setRTPContext(track.getRTPContext());
			transport.setTimeToLive(ttl);

			RTPUDPDatagramConfig datagramConfig = null;
			IVHost vhost = track.getVHost();
			if (vhost != null)
				datagramConfig = (mode == 1) ? vhost.getRTPDatagramConfigIncoming() : vhost.getRTPDatagramConfigOutgoing();
			if (isMulticast && datagramConfig != null && datagramConfig.getMulticastInterfaceAddress() != null)
				transport.setMulticastInterfaceAddress(InetAddress.getByName(datagramConfig.getMulticastInterfaceAddress()));

			boundAddress = transport.bind(datagramConfig, this, bindAddress, inPort, outHost, outPort, mode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error("RTPPort.bind[" + bindAddress + ":" + inPort + "]: " + e.toString());
		}
	}

	public void shutdown()
	{
		try
		{
			if (transport != null && boundAddress != null)
				transport.unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error("RTPPort.shutdown[" + boundAddress + "]: " + e.toString());
		}
		// Both fields are cleared even if unbind threw, so a later shutdown does not try again.
		boundAddress = null;
		transportSession = null;
	}

	public void sendResponse(byte[] buffer, int offset, int length, SocketAddress address)
	{
		// The field is read once into a local, so a sessionClosed on another thread between the
		// check and the write cannot cause a null dereference.
		IUDPTransportSession session = transportSession;
		if (session != null)
			session.write(buffer, offset, length, address);
	}

	public void handleMessage(SocketAddress remoteAddress, Object message)
	{
		IRTPMessageHandler messageHandler = handler;
		if (messageHandler == null)
			return;

		byte[] data = null;
		int len = 0;
		if (message instanceof ByteBuffer)
		{
			ByteBuffer buffer = (ByteBuffer)message;
			// A MINA ByteBuffer is copied from its position to its limit through a duplicate, so
			// the original buffer's position does not move.
			len = buffer.remaining();
			data = new byte[len];
			buffer.duplicate().get(data);
		}
		else if (message instanceof byte[])
		{
			// A byte array is passed on as it is, without copying.
			data = (byte[])message;
			len = data.length;
		}
		// Empty datagrams and other message types are dropped.
		if (data != null && len > 0)
			messageHandler.handleMessage(remoteAddress, data, 0, len);
	}

	public void sessionOpened(IUDPTransportSession session)
	{
		this.transportSession = session;
	}

	public void sessionClosed(IUDPTransportSession session)
	{
		// Only the session this port currently uses is cleared, so a late close of an older
		// session leaves a newer one in place.
		if (this.transportSession == session)
			this.transportSession = null;
	}
}
