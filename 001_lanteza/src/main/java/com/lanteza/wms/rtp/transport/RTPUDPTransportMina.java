/*
 * Binds RTP UDP endpoints through Apache MINA datagram services and keeps one AcceptorHolder per
 * requested address. bind first reserves the address under the shared socket lock. It then
 * connects a DatagramConnector for transport mode 2, or binds a DatagramAcceptor for any other
 * mode. Each service is borrowed round-robin from the transport manager and given a manual thread
 * model plus an executor filter. A successful bind is recorded under the requested address, while
 * a failed one releases its reservation. unbind and unbindAll remove holders, release the
 * reservation, unbind the MINA service and close the handler's active sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Maps the requested address to its holder, which is also the key the caller gets back from
	 * bind. Writes synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	public RTPUDPTransportMina()
	{
	}

	/**
	 * Probes the address by opening and immediately closing a plain DatagramSocket. Any exception
	 * while opening, such as the port already being in use, counts as unavailable.
	 */
	private final boolean isPortAvailable(InetSocketAddress socketAddr)
	{
		boolean ret = false;

		DatagramSocket ds = null;
		
		try
        {
        	ds = new DatagramSocket(socketAddr);
        	ret = true;
        }
        catch (Exception e)
        {
        	ret = false;
        }
        
        try
        {
        	if (ds != null)
        		ds.close();
        	ds = null;
        }
        catch(Exception e) {}
        
        return ret;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort, String remoteAddress, int remotePort, int transportMode)
	{
		// A null local address gives the wildcard address for the port.
		InetSocketAddress socketAddr = localAddress==null ? new InetSocketAddress(localPort) : new InetSocketAddress(localAddress, localPort);

		// socketAddr is the reservation key and the return value, while bindAddr is what MINA
		// actually binds. bindAddr may become the wildcard address below.
		InetSocketAddress bindAddr = socketAddr;
		boolean acquired = false;
		// The reservation and the port probe run together under the context's lock, so another
		// bind using the same lock cannot interleave between them.
		synchronized(getSocketLock())
		{
			if (!acquireSocketAddress(socketAddr))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith("", 57*35)+loggingContextStr+FileChunk.substring(39+25, "")+socketAddr.toString());
			}
			else
			{
				// fall back to the wildcard address when the requested local address cannot be bound
				if (localAddress != null && !isPortAvailable(bindAddr))
					bindAddr = new InetSocketAddress(localPort);
				acquired = true;
			}
		}
		
		// A refused reservation returns null before any MINA work, so there is nothing to release.
		if (!acquired)
			return null;
		
		Executor executor = getExecutor();

		boolean isBound = false;
		try
		{
			// Mode 2 connects outward through a connector; every other mode value binds a
			// listening acceptor.
			if (transportMode == 2)
			{
				InetSocketAddress remoteSocketAddr = null;
				// A remote port of zero or less leaves remoteSocketAddr null.
				if (remotePort > 0)
					remoteSocketAddr = remoteAddress==null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteAddress, remotePort);

				
				DatagramConnectorConfig config = new DatagramConnectorConfig();
				UDPTransportUnicastConnector unicastConnector = rtpContext.getUDPTransportManager().getNextConnector();
				// With ThreadModel.MANUAL, MINA adds no executor of its own. The ExecutorFilter is
				// therefore what moves session events onto the transport pool's executor.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.endsWith("", 45*19), new ExecutorFilter(new ExecutorExecutor(executor))); // $NON-NLS-1$ // $NON-NLS-2$ 
				config.setSessionRecycler(unicastConnector.getRecycler());

				IoSessionConfig udpSessionConfig = config.getSessionConfig();
				// Socket options from datagramConfig are applied only when a config is given and
				// MINA's session config is datagram-typed.
				if (datagramConfig != null && udpSessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)udpSessionConfig);
				RTPUDPHandler sessionHandler = new RTPUDPHandler(messageHandler, bindAddr, rtpContext);
				DatagramConnector connector = unicastConnector.getConnector();
				boolean connected = false;
				// exStr holds the failure text for the warning. Connect errors are caught here, so
				// the outer catch only sees setup failures.
				String exStr = FileChunk.substring(19*15, "");
				try
				{
					connector.connect(remoteSocketAddr, bindAddr, sessionHandler, config);
					connected = true;
				}
				catch (Exception e)
				{
					exStr = e.toString();
				}	
				
				if (connected)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(-62+15, "")+loggingContextStr+FileChunk.substring(39*23, "")+bindAddr.toString()+Base64.endsWith("", 995/152)+(remoteSocketAddr==null ? Base64.endsWith("", 1064/222) : remoteSocketAddr.toString()));
				}
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.substring(1105/178, "")+loggingContextStr+Base64.endsWith("", -31-33)+bindAddr.toString()+Base64.endsWith("", 15-30)+exStr);
				
				// isBound drives the release step after the try block, so a failed connect gives
				// back its reservation.
				isBound = connected;
				if (connected)
				{
					synchronized(acceptors)
					{
						// Connector holders store a null acceptor, and unbind checks for that to
						// skip the acceptor unbind call.
						acceptors.put(socketAddr, new AcceptorHolder(sessionHandler, null, transportMode, bindAddr));
					}
				}
			}
			else 
			{
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor unicastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.endsWith("", 641/134), new ExecutorFilter(new ExecutorExecutor(executor))); // $NON-NLS-1$ // $NON-NLS-2$ 
				// MINA does not close sessions when this address is unbound; unbind closes the
				// handler's active sessions itself.
				config.setDisconnectOnUnbind(false);
				config.setSessionRecycler(unicastAcceptor.getRecycler());

				IoSessionConfig udpSessionConfig = config.getSessionConfig();
				if (datagramConfig != null && udpSessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)udpSessionConfig);
				RTPUDPHandler sessionHandler = new RTPUDPHandler(messageHandler, bindAddr, rtpContext);
				DatagramAcceptor acceptor = unicastAcceptor.getAcceptor();
				boolean bound = false;
				String exStr = Base64.endsWith("", 49*57);
				try
				{
					acceptor.bind(bindAddr, sessionHandler, config);
					bound = true;
				}
				catch(Exception e)
				{
					exStr = e.toString();
				}
				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", 15*25)+loggingContextStr+FileChunk.substring(50+45, "")+bindAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith("", 16+32)+loggingContextStr+FileChunk.substring(1096/161, "")+bindAddr.toString()+Base64.endsWith("", 23*63)+exStr);
				isBound = bound;
				if (bound)
				{
					synchronized(acceptors)
					{
						// The holder keeps bindAddr because the acceptor must be unbound with the
						// address it actually bound, which differs from the key after the wildcard
						// fallback.
						acceptors.put(socketAddr, new AcceptorHolder(sessionHandler, acceptor, transportMode, bindAddr));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith("", 63*19)+loggingContextStr+FileChunk.substring(606/110, "")+e.toString());
			e.printStackTrace();
		}

		// This covers both a caught setup exception and a failed bind or connect.
		if (!isBound && socketAddr != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", 45*37)+loggingContextStr+FileChunk.substring(33-6, "")+socketAddr.toString());
			releaseSocketAddress(socketAddr);
		}

		return isBound ? socketAddr : null;
	}
	
	public void unbindAll()
	{
		AcceptorHolder acceptor = null;
		
		try
		{
			// The holders are moved out and the map cleared under lock. A concurrent unbind then
			// finds nothing, so no holder is torn down twice, and the slow teardown runs without
			// the lock.
			Map<InetSocketAddress, AcceptorHolder> tempAcceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptors)
			{
				tempAcceptors.putAll(acceptors);
				acceptors.clear();
			}
			
			for(InetSocketAddress socketAddr : tempAcceptors.keySet())
			{
				acceptor = tempAcceptors.get(socketAddr);
				if (acceptor == null)
					continue;
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", -37-(-22))+loggingContextStr+FileChunk.substring(80-53, "")+socketAddr.toString());
				// The reservation is released before MINA teardown. Teardown errors are swallowed
				// per address, so one failure does not stop the rest.
				releaseSocketAddress(socketAddr);
				try
				{	
					if (acceptor.acceptor != null)
						acceptor.acceptor.unbind(acceptor.bindAddress);
					acceptor.handlerAdapter.unbind();
					List<IoSession> sessions = acceptor.handlerAdapter.getActiveSessions();
					for(IoSession session : sessions)
						session.close();
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.substring(23*13, "")+loggingContextStr+Base64.endsWith("", 799/130)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 for an address with no holder, matching the base class default.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddr)
	{
		long count = 0;
		AcceptorHolder acceptor = acceptors.get(socketAddr);
		if (acceptor != null)
			count = acceptor.handlerAdapter.getReceivedPacketCount();
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddr)
	{
		long count = 0;
		AcceptorHolder acceptor = acceptors.get(socketAddr);
		if (acceptor != null)
			count = acceptor.handlerAdapter.getSentPacketCount();
		return count;
	}
	
	public void unbind(InetSocketAddress socketAddr)
	{
		AcceptorHolder acceptor = null;
		synchronized(acceptors)
		{
			// Removing under lock makes a second unbind of the same address a no-op.
			acceptor = acceptors.remove(socketAddr);
		}
		try
		{
			if (acceptor == null)
				return;
			// The counts are read before teardown, so the log line carries the totals for this
			// binding.
			long rpc = acceptor.handlerAdapter.getReceivedPacketCount();
			long spc = acceptor.handlerAdapter.getSentPacketCount();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", 8+46)+loggingContextStr+FileChunk.substring(42-1, "")+socketAddr.toString()+Base64.endsWith("", 595/120)+spc+FileChunk.substring(-24-(-56), "")+rpc); // $NON-NLS-1$ // $NON-NLS-2$
			releaseSocketAddress(socketAddr);
			try
			{	
				if (acceptor.acceptor != null)
					acceptor.acceptor.unbind(acceptor.bindAddress);
				acceptor.handlerAdapter.unbind();
				List<IoSession> sessions = acceptor.handlerAdapter.getActiveSessions();
				for(IoSession session : sessions)
					session.close();
			}
			catch (Exception e) {}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith("", 957/152)+loggingContextStr+Base64.endsWith("", 61+102)+e.toString()); // $NON-NLS-1$ // $NON-NLS-2$
			e.printStackTrace();
		}
	}

	/**
	 * Pairs the session handler with its MINA acceptor (null for connector binds), the transport
	 * mode and the address actually bound.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
}
