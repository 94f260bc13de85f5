/*
 * Opens outgoing unicast UDP sessions across a fixed-size array of MINA DatagramConnectors that
 * are created lazily and balanced by connection count. connect picks a connector, builds a config
 * that runs events on the vhost transport executor, starts an asynchronous connect and records the
 * connection together with its ConnectFuture. disconnect reverses the counters, then marks the
 * connection closed and closes the session taken from that future. All bookkeeping is guarded by
 * lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Load threshold per connector: a connector below it is reused before any later slot is tried.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public UnicastOutgoing()
	{
	}

	@Override
	public void init(int count, IVHost vhost)
	{
		this.connectorCount = count;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Same choice as for incoming sockets: the first slot that is empty or under MINCONNECTIONS,
	 * else the least-loaded one. With counts [30, 21] and slot 2 empty, it returns 2 and creates
	 * its connector. Caller must hold lock.
	 */
	private final int findConnectorIndex()
	{
		int index = 0;
		int leastCount = Integer.MAX_VALUE;

		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(new ExecutorExecutor(executor)));
				index = i;
				break;				
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				index = i;
				break;				
			}
			else if (connectors[i].count < leastCount)
			{
				leastCount = connectors[i].count;
				index = i;
			}
		}
		return index;
	}

	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig,String remoteHostName, int remotePort)
	{
		UnicastOutgoingConnection connection = null;

		try
		{			
			synchronized (lock)
			{
				int connectorIndex = findConnectorIndex();

				ConnectorHolder holder = connectors[connectorIndex];

				InetSocketAddress remoteAddr = null;

				// A null host gives the wildcard address on remotePort.
				if (remoteHostName == null)
					remoteAddr = new InetSocketAddress(remotePort);
				else
					remoteAddr = new InetSocketAddress(remoteHostName,remotePort);

				DatagramConnectorConfig config = new DatagramConnectorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.endsWith("",-25 - -45),new ExecutorFilter( new ExecutorExecutor(executor)));
				config.setSessionRecycler(new ExpiringSessionRecycler(0));

				IoSessionConfig sessionConfig = config.getSessionConfig();
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				// The adapter gets no message handler, only the remote address.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null,remoteAddr,null);

				// connect does not wait here; the connection keeps the future, and disconnect
				// reads its session later.
				ConnectFuture connectFuture = holder.connector.connect(remoteAddr, handlerAdapter, config);
								
				connection = new UnicastOutgoingConnection(this,holder.connector,connectorIndex,handlerAdapter,connectFuture);
				
				connections.add(connection);

				holder.count++;
				
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and null is returned; counters change only after connect
			// returned a future.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.substring(360 / 87, "")+e.toString());
			e.printStackTrace();
		}

		return connection;
	}


	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session = null;

		UnicastOutgoingConnection outgoingConnection = null;

		try
		{
			synchronized (lock)
			{
				if (connection instanceof UnicastOutgoingConnection)
				{
					// A connection already removed or not made here is ignored, so a repeated
					// disconnect does nothing.
					if (!connections.contains(connection))
						return;
					
					outgoingConnection = (UnicastOutgoingConnection)connection;
					
					int connectorIndex = outgoingConnection.connectorIndex;
					
					connectors[connectorIndex].count--;
	
					connectionCount--;
		
					ConnectFuture cf = outgoingConnection.connectFuture;
					session = cf.getSession();	
					
					connections.remove(outgoingConnection);
				}
			}
			
			if (outgoingConnection != null)
			{
				// isOpen is cleared and the session closed under the connection's own monitor,
				// outside lock.
				synchronized (outgoingConnection)
				{
					outgoingConnection.isOpen = false;
					
					// If the future has no session, only isOpen is cleared.
					if (session != null)
					{
						session.close();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.substring(-55 - -5, "")+e.toString());
			e.printStackTrace();			
		}

	}

	@Override
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
	
	/**
	 * Pairs a connector with the number of live connections that findConnectorIndex balances on.
	 */
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
}
