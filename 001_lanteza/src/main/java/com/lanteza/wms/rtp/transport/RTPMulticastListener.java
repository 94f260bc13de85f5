/*
 * Wraps one MulticastSocket and its receive thread. bind must run before start: it opens and
 * configures the socket from RTPUDPDatagramConfig and joins the group in mode 1. run() then tells
 * the handler the session opened and reads datagrams until unbind, passing each one to the handler
 * through a UDPRunner on the given executor. When the loop ends it reports the close. write sends
 * on the same socket, and the counters are atomic because the reader thread and the writers update
 * them at the same time.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * One multicast socket with its own receive thread. In mode 1 it joins the group and passes the
 * datagrams to the message handler; in mode 2 it sends to the group (and still reads what comes
 * back on the port).
 */
public class RTPMulticastListener extends Thread
{
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private InetSocketAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	/**
	 * Mode 1 receives on the bound port, and any other mode only sends from a free port. A TTL of
	 * 63 applies unless setTimeToLive changes it, before or after bind.
	 */
	private int mode = 1;
	private int timeToLive = 63;
	/**
	 * Set only after a successful joinGroup, so unbind leaves only a group that was really joined.
	 */
	private boolean joined = false;
	/**
	 * Read and written under this object's lock, because unbind runs on another thread than the
	 * receive loop.
	 */
	private boolean quitRequested = false;
	private String loggingContextStr = "";
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	/**
	 * Created with this listener and passed to the handler in sessionOpened and sessionClosed.
	 */
	private RTPMulticastTransportSession session = new RTPMulticastTransportSession();

	public RTPMulticastListener()
	{
		session.init(this);
	}

	public void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, int mode)
	{
		// A null config falls back to the defaults, so run() and the setters never see a null
		// config after bind.
		this.config = config == null ? new RTPUDPDatagramConfig() : config;
		this.messageHandler = messageHandler;
		this.mode = mode;
		this.runner.setExecutor(executor);
		// A null bindAddress gives the wildcard address, which is not multicast, so no group is
		// joined.
		this.groupAddress = bindAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindAddress, bindPort);

		try
		{
			// Mode 1 binds to the group address itself only when the config asks for it, and
			// otherwise to the port on every address; other modes take a free port (0) because
			// they only send.
			if (mode == 1 && this.config.isMulticastBindToAddress() && groupAddress.getAddress() != null)
				socket = new MulticastSocket(groupAddress);
			else
				socket = new MulticastSocket(mode == 1 ? bindPort : 0);

			socket.setReuseAddress(this.config.isReuseAddress());
			socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
			socket.setSendBufferSize(this.config.getSendBufferSize());
			if (this.config.getTrafficClass() > 0)
				socket.setTrafficClass(this.config.getTrafficClass());
			// The receive timeout (50 ms by default) makes receive return often, so run() sees
			// quitRequested soon after unbind.
			socket.setSoTimeout(this.config.getMulticastTimeout());

			// An interface given through setInterfaceAddress before bind wins over the config's.
			if (interfaceAddress == null && this.config.getMulticastInterfaceAddress() != null)
				interfaceAddress = InetAddress.getByName(this.config.getMulticastInterfaceAddress());
			if (interfaceAddress != null)
				socket.setInterface(interfaceAddress);
			// Set here so that a TTL given before bind still reaches the socket.
			socket.setTimeToLive(timeToLive);

			if (mode == 1 && groupAddress.getAddress() != null && groupAddress.getAddress().isMulticastAddress())
			{
				socket.joinGroup(groupAddress.getAddress());
				joined = true;
			}
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(loggingContextStr + " multicast bind: " + groupAddress);
		}
		catch (Exception e)
		{
			// After any failure socket is null: write then does nothing, and run() returns at once
			// without calling sessionOpened.
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(loggingContextStr + " multicast bind[" + groupAddress + "]: " + e.toString());
			socket = null;
		}
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
		try
		{
			if (socket != null)
				socket.setTimeToLive(timeToLive);
		}
		catch (Exception e)
		{
		}
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		// A null address is ignored, so the interface set earlier stays.
		if (interfaceAddress == null)
			return;
		this.interfaceAddress = interfaceAddress;
		try
		{
			if (socket != null)
				socket.setInterface(interfaceAddress);
		}
		catch (Exception e)
		{
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress remoteAddress)
	{
		// Reads the field once, so the null check and the send use the same socket even if another
		// thread changes the field.
		MulticastSocket sendSocket = socket;
		if (sendSocket == null)
			return;
		try
		{
			// A null remote address sends to the address given to bind.
			SocketAddress destination = remoteAddress != null ? remoteAddress : groupAddress;
			sendSocket.send(new DatagramPacket(buffer, offset, len, destination));
			sentPacketCount.incrementAndGet();
		}
		catch (Exception e)
		{
		}
	}

	public synchronized void unbind()
	{
		// The flag is set before the socket closes; closing makes a blocked receive throw, so the
		// loop ends without waiting for the timeout.
		quitRequested = true;
		if (socket != null)
		{
			try
			{
				if (joined)
					socket.leaveGroup(groupAddress.getAddress());
			}
			catch (Exception e)
			{
			}
			socket.close();
		}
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

		if (messageHandler != null)
			messageHandler.sessionOpened(session);

		int maxLen = config.getDatagramMaximumPacketSize();
		while (!isQuitRequested())
		{
			try
			{
				// A new array for each datagram, because the wrapped buffer goes to another
				// thread; reusing the array would let the next receive overwrite bytes the handler
				// has not read yet. A 1400-byte datagram gives a buffer with limit 1400 over a
				// 4096-byte array.
				byte[] data = new byte[maxLen];
				DatagramPacket packet = new DatagramPacket(data, maxLen);
				readSocket.receive(packet);
				if (packet.getLength() > 0 && messageHandler != null)
				{
					receivedPacketCount.incrementAndGet();
					runner.handleMessage(packet.getSocketAddress(), messageHandler, ByteBuffer.wrap(data, 0, packet.getLength()));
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

		// Called whether the loop ended through the flag or through a closed socket.
		if (messageHandler != null)
			messageHandler.sessionClosed(session);
	}
}
