/*
 * Hands out shared MINA unicast acceptors and connectors round-robin, creating each pool slot for
 * the virtual host set by init the first time it is needed. The processor-count settings bound
 * each cursor's cycle and so set how far each pool grows. killSession only queues a session, and
 * doIdle later closes everything queued. Both pools and their cursors share one lock, while the
 * kill queue has its own.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	/**
	 * Defaults are two acceptors for incoming unicast and four connectors for outgoing. The
	 * multicast counts are only stored and reported here.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The session is not closed here; it stays queued until the next doIdle call closes it.
	 */
	public void killSession(IoSession session)
	{
		
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
		
	}
	
	public void doIdle()
	{
		List<IoSession> temp = new ArrayList<IoSession>();
		
		// The queue is swapped into a local list under lock, so closes run without blocking new
		// kill requests. Close errors are ignored per session.
		synchronized(sessionsToKill)
		{
			temp.addAll(sessionsToKill);
			sessionsToKill.clear();
		}

		for(IoSession session : temp)
		{
			try
			{
				session.close();
			}
			catch(Exception e){}
		}
		
		temp.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized(lock)
		{
			// A slot is created the first time the cursor reaches it. With a count of 2, calls
			// return slots 0, 1, 0, 1. If the count is raised later, new slots are appended as the
			// cursor reaches them. If it is lowered, the cursor wraps earlier and higher slots go
			// unused. A count of zero makes the modulo throw ArithmeticException.
			if (acceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			
			acceptor = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex+1) % unicastIncomingProcessorCount;
		}

		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized(lock)
		{
			// Uses the same lazy round-robin as getNextAcceptor, bounded by the outgoing count.
			// With the default of 4, the slots go 0, 1, 2, 3, 0.
			if (connectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			connector = unicastConnectors.get(connectorIndex);
			connectorIndex = (connectorIndex+1) % unicastOutgoingProcessorCount;
		}

		return connector;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of the four processor counts.
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.substring(63*17, ""));
		sb.append(FileChunk.substring(204/34, "")+unicastIncomingProcessorCount+""); // $NON-NLS-1$ // $NON-NLS-2$
		sb.append(FileChunk.substring(369/109, "")+unicastOutgoingProcessorCount+""); // $NON-NLS-1$ // $NON-NLS-2$
		sb.append(Base64.endsWith("", -27-(-7))+multicastIncomingProcessorCount+""); // $NON-NLS-1$ // $NON-NLS-2$
		sb.append(FileChunk.substring(20+83, "")+multicastOutgoingProcessorCount+""); // $NON-NLS-1$ // $NON-NLS-2$
		sb.append(""); // $NON-NLS-1$
		return sb.toString();
	}
}
