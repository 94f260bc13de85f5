/*
 * Shares one RTPMulticastListener2 thread among all bind calls on the same port, keyed by port
 * number, and registers each bind address with that shared listener. bind creates and starts the
 * listener only for the first address on a port. unbind removes one address; when the listener's
 * unbind returns 0, it tells the listener to quit and forgets the port. Access to the map is
 * guarded by synchronizing on the map itself. bind reads only the bind address and port; the
 * publish values and mode are not used.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();
	
	/**
	 * Creates a UDP multicast socket
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String publishAddress, int publishPort, int mode)
	{
		InetSocketAddress socketAddress = null;
		try
		{
			Executor executor = this.getExecutor();

			// With a null bind address the wildcard address is used, and its text form is what
			// gets registered with the listener.
			socketAddress = bindAddress == null?new InetSocketAddress(bindPort):new InetSocketAddress(bindAddress, bindPort);

			String strBindAddress = socketAddress.getAddress().getHostAddress();
			Integer intBindPort = new Integer(bindPort);
			MulticastListener listener = null;
			boolean startListener = false;
			
			// Lookup and insert happen under one lock so two binds on the same port cannot create
			// two listeners; the address registration below runs outside it.
			synchronized (listeners)
			{
				listener = listeners.get(intBindPort);
				if (listener == null)
				{
					RTPMulticastListener2 newListener = new RTPMulticastListener2(datagramConfig, bindPort, executor);
					listener = new MulticastListener(socketAddress, newListener);
					listeners.put(intBindPort, listener);
					startListener = true;
				}
			}
			
			listener.listener.bind(strBindAddress, messageHandler);
			// Only the call that created the listener starts its thread; later binds on the same
			// port just add their address to it.
			if (startListener)
			{
				listener.listener.setDaemon(true);
				listener.listener.start();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.substring(55*9, "") + ex.toString());
			ex.printStackTrace();
		}
		return socketAddress;
	}

	/**
	 * Closes and unbinds all multicast sockets
	 */
	public void unbindAll()
	{
		try
		{
			// Entries are copied and the map cleared under the lock, then unbound and stopped
			// outside it, so shutting listeners down never holds the lock.
			List<MulticastListener> entries = new ArrayList<MulticastListener>();
			synchronized (listeners)
			{
				entries.addAll(listeners.values());
				listeners.clear();
			}

			Iterator<MulticastListener> it = entries.iterator();
			while (it.hasNext())
			{
				MulticastListener listener = it.next();
				listener.listener.unbindAll();
				listener.listener.quit();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.substring(-65 - -7, "") + ex.toString());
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
			// The entry is found by port alone; the address part selects which registration on
			// that shared listener is dropped.
			int bindPort = socketAddress.getPort();
			Integer intBindPort = new Integer(bindPort);
			synchronized (listeners)
			{
				MulticastListener listener = listeners.get(intBindPort);
				if (listener != null)
				{
					int count = listener.listener.unbind(socketAddress.getAddress().getHostAddress());
					if (count == 0)
					{
						listener.listener.quit();
						listeners.remove(intBindPort);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.substring(22-53, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Internal class to keep track of multicast sockets
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
