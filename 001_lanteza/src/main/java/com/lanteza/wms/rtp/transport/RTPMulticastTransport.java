/*
 * Starts one RTPMulticastListener thread per bind call and keeps it in a map keyed by the socket
 * address that bind returns. That same address is the handle for unbind and for the packet-count
 * queries. bind picks the address by mode, configures the listener, records it and then starts it
 * as a daemon thread. unbind and unbindAll stop the recorded listeners and drop them from the map.
 * Errors in bind and unbind are logged and swallowed, not thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Lookups use InetSocketAddress equality, so callers must pass back exactly the value bind
	 * returned to reach an entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	
	/**
	 * Creates a UDP multicast socket
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String publishAddress, int publishPort, int mode)
	{
		InetSocketAddress socketAddress = null;
		try
		{
			// Mode 1 binds the given bind address; any other mode binds the publish address
			// instead. For example, mode 0 with a null publish address and publish port 5004
			// yields the wildcard address on port 5004.
			if (mode == 1)
			{
				socketAddress = bindAddress == null?new InetSocketAddress(bindPort):new InetSocketAddress(bindAddress, bindPort);
			}
			else
			{
				// The bind parameters are overwritten so the listener below binds the same address
				// and port that becomes the map key.
				bindAddress = publishAddress;
				bindPort = publishPort;
				socketAddress = publishAddress == null?new InetSocketAddress(publishPort):new InetSocketAddress(publishAddress, publishPort);
			}
			
			RTPMulticastListener newListener = new RTPMulticastListener();
			Executor executor = this.getExecutor();
			newListener.setLoggingContextStr(loggingContextStr);
			newListener.bind(datagramConfig, executor, messageHandler, bindAddress, bindPort, mode);
			listeners.put(socketAddress, new MulticastListener(socketAddress, newListener));
			// These settings are applied after the listener's bind but before start, so they are
			// in place when its thread begins.
			newListener.setTimeToLive(this.timeToLive);
			newListener.setInterfaceAddress(multicastInterfaceAddress);
			newListener.setDaemon(true);
			newListener.setPriority(Thread.MAX_PRIORITY);
			newListener.start();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.endsWith("", 22-53) + ex.toString());
			ex.printStackTrace();
		}
		// If an exception is thrown after the address was built, that address is still returned
		// even though no listener may have been recorded for it.
		return socketAddress;
	}

	/**
	 * Closes and unbinds all multicast sockets
	 */
	public void unbindAll()
	{
		try
		{
			for (InetSocketAddress socket : listeners.keySet())
			{
				MulticastListener listener = listeners.get(socket);
				if (listener != null)
				{
					listener.listener.unbind();
				}
			}

			listeners.clear();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.substring(27-41, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Closes and unbinds the multicast socket
	 * 
	 * @param socketAddress
	 */
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			MulticastListener listener = listeners.remove(socketAddress);
			if (listener != null)
			{
				listener.listener.unbind();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.substring(49*63, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * @return the number of packets received on this socket
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long result = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			result = listener.listener.getReceivedPacketCount();

		return result;
	}

	/**
	 * @return the number of packets sent on this socket
	 */
	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long result = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			result = listener.listener.getSentPacketCount();

		return result;
	}

	/**
	 * Internal class to keep track of multicast sockets
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
