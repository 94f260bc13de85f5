/*
 * Serializes handling of incoming UDP messages. handleMessage queues each message and submits this
 * runner to the executor only if no drain is already scheduled. run takes messages in arrival
 * order under the lock, calls each handler outside it, and clears the flag when the queue is
 * empty. At most one drain therefore runs at a time per runner. setExecutor must be called before
 * the first handleMessage, or execute throws NullPointerException.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	private long packetCount = 0;
	private boolean scheduled = false;
	private List<UDPMessage> messages = new ArrayList<UDPMessage>();
	private Executor executor = null;
	
	public UDPRunner()
	{
	}

	public long incPacketCount()
	{
		return ++packetCount;
	}
	
	public synchronized void handleMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
	{
		messages.add(new UDPMessage(socketAddr, handler, message));
		if (!scheduled)
		{
			scheduled = true;
			executor.execute(this);
		}
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void run()
	{
		while(true)
		{
			UDPMessage message = null;
			synchronized(this)
			{
				int size = messages.size();
				int pos = 0;
				if (size > 0)
					message = messages.remove(pos);
				else
				{
					// The flag is cleared in the same locked block that found the queue empty, so
					// a message added right afterwards schedules a new run instead of being
					// stranded.
					scheduled = false;
					return;
				}
			}
			
			if (message != null)
			{
				message.handler.handleMessage(message.socketAddr, message.message);
			}
		}
	}
	
	class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;
		
		public UDPMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
		{
			this.socketAddr = socketAddr;
			this.handler = handler;
			this.message = message;
		}
		
	}
}
