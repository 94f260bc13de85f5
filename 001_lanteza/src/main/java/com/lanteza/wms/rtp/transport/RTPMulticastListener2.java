/*
 * Shares one MulticastSocket on a port among several groups. The constructor opens and configures
 * the socket. bind joins a group and registers its handler with its own UDPRunner, and unbind
 * leaves the group. run(), started as a thread, gives every datagram to all registered handlers.
 * The handlers map is the lock for both maps, which always hold the same keys, and quit ends the
 * thread by closing the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

/**
 * One multicast socket per port that joins any number of groups. Every datagram that arrives on
 * the port goes to the handlers of all joined groups (a datagram does not carry the group it was
 * sent to).
 */
public class RTPMulticastListener2 extends Thread
{
	private RTPUDPDatagramConfig config = null;
	private int port = 0;
	private MulticastSocket socket = null;
	private Map<String, IUDPMessageHandler> handlers = new HashMap<String, IUDPMessageHandler>();
	private Map<String, UDPRunner> runners = new HashMap<String, UDPRunner>();
	private Executor executor = null;
	private boolean quitRequested = false;
	private RTPMulticastTransportSession session = new RTPMulticastTransportSession();

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		// A null config falls back to the defaults.
		this.config = config == null ? new RTPUDPDatagramConfig() : config;
		this.port = port;
		this.executor = executor;
		try
		{
			// If opening fails, socket stays null: bind still registers handlers without joining,
			// and run() returns at once.
			socket = new MulticastSocket(port);
			socket.setReuseAddress(this.config.isReuseAddress());
			socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
			socket.setSoTimeout(this.config.getMulticastTimeout());
			if (this.config.getMulticastInterfaceAddress() != null)
				socket.setInterface(InetAddress.getByName(this.config.getMulticastInterfaceAddress()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener2.class).error("multicast bind[" + port + "]: " + e.toString());
			socket = null;
		}
	}

	public void bind(String groupAddress, IUDPMessageHandler handler)
	{
		try
		{
			synchronized (handlers)
			{
				// A group is joined only the first time it is bound; binding it again replaces its
				// handler and runner. Names that are not multicast are registered without a join.
				if (!handlers.containsKey(groupAddress) && socket != null)
				{
					InetAddress address = InetAddress.getByName(groupAddress);
					if (address.isMulticastAddress())
						socket.joinGroup(address);
				}
				handlers.put(groupAddress, handler);
				UDPRunner runner = new UDPRunner();
				runner.setExecutor(executor);
				runners.put(groupAddress, runner);
			}
			// Called outside the lock, and again on every rebind, so a slow handler does not hold
			// up delivery in run().
			handler.sessionOpened(session);
		}
		catch (Exception e)
		{
			// A new group whose name does not resolve throws before the put, so its handler is
			// never registered or opened.
			WMSLoggerFactory.getLogger(RTPMulticastListener2.class).error("multicast join[" + groupAddress + ":" + port + "]: " + e.toString());
		}
	}

	/**
	 * Leaves the group and returns the number of groups still joined.
	 */
	public int unbind(String groupAddress)
	{
		IUDPMessageHandler handler = null;
		int count = 0;
		synchronized (handlers)
		{
			handler = handlers.remove(groupAddress);
			runners.remove(groupAddress);
			count = handlers.size();
			try
			{
				InetAddress address = InetAddress.getByName(groupAddress);
				// The group is left only when it had a handler.
				if (handler != null && socket != null && address.isMulticastAddress())
					socket.leaveGroup(address);
			}
			catch (Exception e)
			{
			}
		}
		if (handler != null)
			handler.sessionClosed(session);
		return count;
	}

	public void unbindAll()
	{
		String[] groups = null;
		synchronized (handlers)
		{
			// Copies the keys under the lock and then unbinds each one, because unbind changes the
			// map and iterating it directly would throw ConcurrentModificationException.
			groups = handlers.keySet().toArray(new String[0]);
		}
		for (String group : groups)
			unbind(group);
	}

	public synchronized void quit()
	{
		quitRequested = true;
		// Closing makes a blocked receive throw, so run() ends.
		if (socket != null)
			socket.close();
	}

	private synchronized boolean isQuitRequested()
	{
		return quitRequested;
	}

	@Override
	public void run()
	{
		MulticastSocket readSocket = socket;
		if (readSocket == null)
			return;

		int maxLen = config.getDatagramMaximumPacketSize();
		while (!isQuitRequested())
		{
			try
			{
				// A fresh array for each datagram. Every handler gets its own ByteBuffer over the
				// same array, so positions are separate but the bytes are shared.
				byte[] data = new byte[maxLen];
				DatagramPacket packet = new DatagramPacket(data, maxLen);
				readSocket.receive(packet);
				if (packet.getLength() <= 0)
					continue;

				// Delivery holds the lock, so bind and unbind wait until the datagram has reached
				// every runner.
				synchronized (handlers)
				{
					for (Map.Entry<String, IUDPMessageHandler> entry : handlers.entrySet())
					{
						UDPRunner runner = runners.get(entry.getKey());
						runner.handleMessage(packet.getSocketAddress(), entry.getValue(), ByteBuffer.wrap(data, 0, packet.getLength()));
					}
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Other errors are ignored and reading goes on, unless the socket has been closed.
				if (readSocket.isClosed())
					break;
			}
		}
	}
}
