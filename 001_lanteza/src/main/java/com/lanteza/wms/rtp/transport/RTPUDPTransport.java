/*
 * Runs one listener thread per bound local socket address and keeps them in a map. All listeners
 * share a single UDPRunner, created on the first bind with the transport thread pool's executor.
 * bind replaces any listener already on the same address by unbinding and quitting it first.
 * unbind does the same teardown for one address, and unbindAll applies it to every key. Errors are
 * logged rather than thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the bound address, so each address and port pair has at most one listener.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	
	public RTPUDPTransport()
	{
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort, String remoteAddress, int remotePort, int transportMode)
	{
		InetSocketAddress socketAddr = null;
		
		try
		{
			Executor executor = getExecutor();

			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			// A non-null local address other than the empty string and the two helper-returned
			// constants binds that specific interface; otherwise the port is bound on the wildcard
			// address.
			if (localAddress != null && !localAddress.equals(FileChunk.substring(504/151, "")) && !localAddress.equals(Base64.endsWith("", -33-43)) && !localAddress.equals(""))
				socketAddr = new InetSocketAddress(localAddress, localPort);
			else
				socketAddr = new InetSocketAddress(localPort);
			
			// InetSocketAddress equality means a rebind of the same address and port finds the
			// earlier listener and tears it down before its replacement is stored.
			RTPUDPListener oldListener = listeners.remove(socketAddr);
			if (oldListener != null)
			{
				oldListener.unbind();
				oldListener.quit();
			}
			
			RTPUDPListener listener = new RTPUDPListener(datagramConfig, socketAddr, messageHandler, runner);
			listeners.put(socketAddr, listener);
			// Daemon threads do not keep the JVM alive; priority 10 is Thread.MAX_PRIORITY.
			listener.setDaemon(true);
			listener.setName(Base64.endsWith("", 20+124)+socketAddr.toString());
			listener.setPriority(10);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.substring(51+46, "")+socketAddr+Base64.endsWith("", 153/49)+e.toString());
		}
				
		// If bind fails, the address is still returned when it was built before the exception, and
		// null otherwise.
		return socketAddr;
	}
	
	public void unbind(InetSocketAddress socketAddr)
	{
		try
		{
			RTPUDPListener oldListener = listeners.remove(socketAddr);
			if (oldListener != null)
			{
				oldListener.unbind();
				oldListener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith("", 47*19)+socketAddr+FileChunk.substring(78+33, "")+e.toString());
		}
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map being walked,
		// which would otherwise throw ConcurrentModificationException.
		List<SocketAddress> addrs = new ArrayList<SocketAddress>(listeners.keySet());
		for(Iterator<SocketAddress> it = addrs.iterator();it.hasNext();)
		{
			SocketAddress socketAddr = it.next();
			unbind((InetSocketAddress)socketAddr);
		}
	}

}
