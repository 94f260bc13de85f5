/*
 * Runs a thread that owns one plain DatagramSocket, hands each received datagram to a UDPRunner
 * for the message handler, and sends replies that other threads queue with write. run opens the
 * socket, reports a session to the handler and then loops on receive. The socket timeout makes
 * receive return periodically, so queued sends are flushed and a quit request is noticed. A failed
 * open, or a socket closed by unbind, ends the loop; the handler is then told the session closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress configuredAddress = null;
	private InetSocketAddress boundAddress = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingSends = new ArrayList<SendMessage>();
	private SocketAddress lastSenderAddress = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress inetSocketAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.configuredAddress = inetSocketAddress;
		// boundAddress may be replaced by the wildcard fallback in openSocket, while
		// configuredAddress keeps the original for log messages.
		this.boundAddress = inetSocketAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String errorMessage = Base64.endsWith("", 22-46);
			try
			{
				this.socket = new DatagramSocket(boundAddress);
			}
			catch (Exception ex)
			{
				errorMessage = ex.toString();
			}

			// If binding fails and the address names a specific host, the same port is retried on
			// the wildcard address; for example, a failed bind on port 6000 is retried as all
			// interfaces on port 6000.
			if (socket == null)
			{
				if (boundAddress.getAddress() != null)
				{
					this.boundAddress = new InetSocketAddress(boundAddress.getPort());	
					try
					{
						this.socket = new DatagramSocket(boundAddress);
					}
					catch (Exception ex)
					{
						errorMessage = ex.toString();
					}
				}
			}
			if (this.socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("",-64-6)+boundAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.substring(111-81,"")+this.configuredAddress.toString()+""+boundAddress.toString()+Base64.endsWith("",1641/248)+errorMessage);
			}
			// With no socket none of these options are set, and run's loop exits on its first
			// pass.
			if (this.socket != null)
			{
		        this.socket.setTrafficClass(config.getTrafficClass());
				this.socket.setReceiveBufferSize(config.getReceiveBufferSize());
				this.socket.setSendBufferSize(config.getSendBufferSize());
				this.socket.setReuseAddress(config.isReuseAddress());
				this.socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.substring(-60-13,"") + ex.toString());			
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}	
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive in run throw; unless quit was requested, the loop
	 * goes round once more, sees the null socket and ends.
	 */
	public synchronized int unbind()
	{
		int result = -1;
		
		try
		{
			if (socket != null)
			{
    			socket.close();
			}
			this.socket = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.substring(57+124,"") + ex.toString());			
		}
		
		return result;
	}
	
	public void write(byte[] buffer, int offset, int len, SocketAddress remoteAddress)
	{
		SendMessage msg = new SendMessage();
		// The buffer is kept by reference, not copied, so its contents at the moment run sends it
		// are what goes out.
		msg.buffer = buffer;
		msg.offset = offset;
		msg.len = len;
		msg.destination = remoteAddress;
		
		synchronized(pendingSends)
		{
			pendingSends.add(msg);
		}
	}
	
	private final void sendPendingMessages()
	{
		List<SendMessage> messages = null;
		synchronized(pendingSends)
		{
			if (pendingSends.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(pendingSends);
				pendingSends.clear();
			}
		}
		
		if (messages == null)
			return;
		
		Iterator<SendMessage> it = messages.iterator();
		while (it.hasNext())
		{
			SendMessage msg = it.next();
			
			// A null destination means reply to the sender of the last datagram; if nothing has
			// arrived yet, the message is discarded.
			if (msg.destination == null)
			{
				msg.destination = lastSenderAddress;
			}
			
			if (msg.destination == null)
				continue;
			
			// Send failures are ignored so one bad destination does not stop the rest of the
			// batch.
			try
			{
	            DatagramPacket packet = new DatagramPacket(msg.buffer, msg.offset, msg.len, msg.destination);
	            socket.send(packet);
			}
			catch (Exception ex)
			{}
		}
	}
	
	@Override
	public void run()
	{
		this.openSocket();
		
		int maxLen = this.config.getDatagramMaximumPacketSize();
		byte[] data = null;
		RTPUDPTransportSession session = new RTPUDPTransportSession();
		session.init(this);
		// The handler is told a session opened even if openSocket failed; the loop then exits at
		// once and sessionClosed follows.
		messageHandler.sessionOpened(session);
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				// A new array per datagram, because the wrapped ByteBuffer shares it and the
				// runner may still be reading the previous one.
				data = new byte[maxLen];
				DatagramPacket packet = new DatagramPacket(data, maxLen);
				socket.receive(packet);
				int len = packet.getLength();
				// Zero-length datagrams are neither forwarded nor counted, and do not change the
				// reply address.
				if (len > 0)
				{
					ByteBuffer bb = ByteBuffer.wrap(data,0,len);
					lastSenderAddress = packet.getSocketAddress();
					runner.handleMessage(lastSenderAddress, messageHandler, bb);
	
					// log when we first start receiving data and its recorded in the transport figures
					if (receivedPacketCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(29*61,"")+boundAddress.toString());
					}
				}
				
				// Queued sends also go out after each received datagram, so replies are not held
				// back until a timeout under steady traffic.
				sendPendingMessages();
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException ex)
			{
				sendPendingMessages();
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception ex)
			{
				// Other receive errors, such as a socket closed by unbind, end the loop only if
				// quit was requested; otherwise the null-socket check at the top decides.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (session != null)
			{
				messageHandler.sessionClosed(session);
			}
			synchronized(this)
			{
    			if (socket != null)
    			{
        			socket.close();
    			}
    			socket = null;
			}
		}
		catch (Exception ex)
		{}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.substring(13-(-12),"")+(configuredAddress == null?"":configuredAddress.toString()));

	}	
}
