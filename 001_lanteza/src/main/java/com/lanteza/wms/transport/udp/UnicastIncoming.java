/*
 * Spreads unicast UDP listening sockets across a fixed-size array of MINA DatagramAcceptors that
 * are created lazily. init sizes the array and takes the vhost transport executor. bind picks an
 * acceptor, builds a config whose events run on that executor, wraps the handler in an
 * RTPUDPHandler and binds, falling back to the wildcard address. unbind reverses the counters and
 * releases the address. All bookkeeping is guarded by lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Load threshold per acceptor: an acceptor below it is reused before any later slot is tried.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
	}

	@Override
	public void init(int count, IVHost vhost)
	{
		this.connectorCount = count;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		// bind and findConnectorIndex rely on the array and executor set here, so init must come
		// first.
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Takes the first slot that is empty (creating its acceptor) or that holds fewer than
	 * MINCONNECTIONS connections; otherwise it takes the least-loaded slot. With counts [20, 25]
	 * and a null third slot, it returns 2 and creates it. With counts [25, 22, 30] it returns 1.
	 * Caller must hold lock.
	 */
	private final int findConnectorIndex()
	{
		int index = 0;
		int leastCount = Integer.MAX_VALUE;

		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(new ExecutorExecutor(executor)));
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
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig,IUDPMessageHandler handler, String localHostName,int localPort)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized (lock)
			{
				int connectorIndex = findConnectorIndex();

				ConnectorHolder holder = connectors[connectorIndex];

				InetSocketAddress localAddr = null;
				if (localHostName == null)
					localAddr = new InetSocketAddress(localPort);
				else
					localAddr = new InetSocketAddress(localHostName,localPort);
				
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				// With ThreadModel.MANUAL, this filter is what moves session events onto the vhost
				// transport pool.
				config.getFilterChain().addLast(Base64.endsWith("",5 * 27),new ExecutorFilter( new ExecutorExecutor(executor)));

				IoSessionConfig sessionConfig = config.getSessionConfig();
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler,localAddr,null);
				
				boolean success = false;
				String exceptionStr = Base64.endsWith("",(88-68));
				try
				{
					holder.acceptor.bind(localAddr, handlerAdapter, config);
					success = true;
				}
				catch(Exception e)
				{							
					exceptionStr = e.toString();
				}
				// Retry only when the first attempt failed and the address resolved; the same port
				// is tried on the wildcard address with a new adapter bound to it.
				if (!success && localAddr.getAddress() != null)
				{
					// retry on the wildcard address with the same port
					localAddr = new InetSocketAddress(localAddr.getPort());

					handlerAdapter = new RTPUDPHandler(handler,localAddr,null);

					try
					{
						holder.acceptor.bind(localAddr, handlerAdapter, config);
						success = true;							
					}
					catch(Exception e)
					{					
						exceptionStr = e.toString();
					}
				}

				if (success)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("",842 / 139)+localAddr.toString());							
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith("",(49 * 61))+localAddr.toString()+Base64.endsWith("",(650 / 139))+exceptionStr);

				// The connection is created and counted even when both bind attempts failed; only
				// the log level differs.
				connection = new UnicastIncomingConnection(this,holder.acceptor,connectorIndex,handlerAdapter);
				
				connections.add(connection);
				
				holder.count++;
				
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			// An exception outside the bind attempts is logged, and null is returned with no
			// counters changed.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.substring(1 - 6, "")+e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection incomingConnection = null;

		try
		{			
			synchronized (lock)
			{
				if (connection instanceof UnicastIncomingConnection)
				{
					// A connection already removed or not made here is ignored, so a repeated
					// unbind does nothing.
					if (!connections.contains(connection))
						return;
					
					incomingConnection = (UnicastIncomingConnection)connection;
					
					int connectorIndex = incomingConnection.connectorIndex;
					
					connectors[connectorIndex].count--;
	
					connectionCount--;
					
					connections.remove(incomingConnection);
				}
			}
			
			if (incomingConnection != null)
			{
				// The adapter and the acceptor are released outside lock, so other binds are not
				// held up by the socket close.
				synchronized (incomingConnection)
				{
					incomingConnection.handlerAdapter.unbind();
	
					incomingConnection.acceptor.unbind(incomingConnection.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.substring(1 + 22, "")+e.toString());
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
	 * Pairs an acceptor with the number of live connections that findConnectorIndex balances on.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
}
