/*
 * Lets several UDPTransportShared instances use one underlying UDP transport per local address.
 * The first bind for an address creates a multicast or MINA unicast transport, copies the
 * requester's context into it, and binds it with a SharedPort as its message handler. Later binds
 * for the same address only register their handler on that SharedPort. Each incoming datagram is
 * passed to every registered handler through that handler's own UDPRunner and executor. When
 * unbind removes the last handler, the address leaves the map and the underlying transport is
 * unbound.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Null until init runs, so init must be called before isPortAutoAssigned.
	 */
	private UDPPortManager portManager = null;
	/**
	 * Keyed by the requested local address and guarded by lock; an entry is added only after its
	 * transport bound successfully, and it is removed when unbind takes out its last handler.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public UDPPortSharingManager()
	{
	}
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}

	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call builds a fresh transport bound to this manager; bind later reads its multicast
	 * flag to choose the underlying transport class.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this,isMulticast);
		
		return transport;
	}
	
	/**
	 * Returns localSocket itself rather than the address the underlying transport reported, and
	 * returns null only when creating a new port fails. The config argument is used only by the
	 * first binder of an address; for later binders it is ignored.
	 */
	public InetSocketAddress bind(UDPTransportShared transport, InetSocketAddress localSocket, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(localSocket);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				InetSocketAddress boundAddress = null;
				try
				{
					// Only the first binder's multicast flag counts; a later binder with a
					// different flag joins the existing port unchanged.
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					sharedPort.transport.copyContext(transport);
					// SharedPort is given as the handler, so every datagram on this socket reaches
					// SharedPort.handleMessage.
					boundAddress = sharedPort.transport.bind(config,sharedPort,localSocket.getHostName(),localSocket.getPort(),null,-1,1);
				}
				catch(Exception e)
				{
    				WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.substring(117 - 93, "")+transport.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.substring(96 - 40, "")+localSocket.toString()+FileChunk.substring(119 + 108, "")+e.toString());
				}
				
				// Nothing is stored on failure, so the next bind for this address tries to create
				// the port again.
				if (boundAddress == null)
					return null;
				
				sharedPorts.put(localSocket, sharedPort);
			}
			
			// Registering inside the lock keeps unbind from removing a freshly created port before
			// it has a handler. Binding the same transport twice replaces its earlier handler.
			sharedPort.addHandler(transport,handler,executor);
		}

		// Called outside the lock; the handler gets the SharedPort as its session, so its writes
		// go through the shared socket.
		handler.sessionOpened(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.endsWith("", 97 - 56)+transport.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.substring(63 * 55, "")+localSocket.toString());
		
		return localSocket;
	}

	/**
	 * An unknown address or an unregistered transport changes nothing apart from the info log, and
	 * sessionClosed then is not called.
	 */
	public void unbind(UDPTransportShared transport, InetSocketAddress localSocket)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(localSocket);
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(transport);
				// The port is closed only when its last handler leaves; it is removed from the map
				// first, so a later bind creates a new one.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(localSocket);
					try
					{
						sharedPort.transport.unbind(localSocket);
					}
					catch(Exception e)
					{
	    				WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.substring(1069 / 155, "")+transport.getLoggingContextStr()+""+(sharedPort!=null)+Base64.endsWith("", 764 / 239)+localSocket.toString()+Base64.endsWith("", -13 - -45)+e.toString());
					}
				}
			}
		}

		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.substring(26 - 23, "")+transport.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.substring(47 * 39, "")+localSocket.toString());
		
	}
	
	/**
	 * Acts both as the handler of the underlying transport and as the session handed to each
	 * sharing handler.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private IUDPTransportSession session = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write array, so handleMessage can iterate without taking lock; it is rebuilt on
		 * every add and remove.
		 */
		private AtomicReference<SharedHandler[]> handlerSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		@Override
		public void handleMessage(SocketAddress remoteAddress, Object msg)
		{
			// A message that arrives during an add or remove goes to either the old list or the
			// new one, never to a half-changed one.
			SharedHandler[] sharedHandlers = handlerSnapshot.get();
			if (sharedHandlers != null)
			{
				for(int i=0;i<sharedHandlers.length;i++)
				{
					sharedHandlers[i].runner.handleMessage(remoteAddress,sharedHandlers[i].handler,msg);
				}
			}
		}

		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
			// Until this is set, write drops data without error.
			this.session = session;
		}
		
		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
			
		}

		@Override
		public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
		{
			if (session != null)
				session.write(data, offset, length, remoteAddress);
		}
		
		/**
		 * Must be called while holding lock, because it reads the HashMap.
		 */
		private final void refreshHandlerSnapshot()
		{
			SharedHandler[] newSharedHandlers = handlers.values().toArray(new SharedHandler[0]);
			handlerSnapshot.set(newSharedHandlers);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(transport, new SharedHandler(transport,handler,executor));
				refreshHandlerSnapshot();
			}
		}
		
		public boolean isEmpty()
		{
			boolean ret = false;
			synchronized(lock)
			{
				ret = handlers.isEmpty();
			}
			
			return ret;
		}
		
		/**
		 * Returns null if the transport had no handler here; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler ret = null;
			synchronized(lock)
			{
				ret = handlers.remove(transport);
				refreshHandlerSnapshot();
			}
			
			return ret;
		}
	}
	
	/**
	 * One per sharing transport; its runner dispatches messages on the executor that was given to
	 * bind.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;	
			runner.setExecutor(executor);
		}
	}
}
