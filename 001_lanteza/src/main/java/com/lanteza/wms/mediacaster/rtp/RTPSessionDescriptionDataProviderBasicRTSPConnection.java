/*
 * Opens outbound TCP sessions through Apache MINA for the RTSP handlers. A single shared instance
 * from getInstance lazily builds one SocketConnector and one SocketConnectorConfig, and the config
 * takes the reuse-address and keep-alive settings set in the constructor. connect writes the
 * caller's timeout into that shared config and can bind a local IP. It then blocks until the
 * attempt finishes and returns the session, or null if MINA reports an I/O failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Created on the first getInstance call while instanceLock is held, so every getInstance
	 * caller receives the same object.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	
	/**
	 * Builds the connector and its config on first use. connect calls this before touching
	 * connectorConfig, so the config exists when the timeout is written into it.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String host, int port, int timeout, String localIP)
	{
		IoSession ioSession=null;
		ConnectFuture connectFuture = null;
		
		try
		{
			SocketConnector connector=getConnector();
			connectorConfig.setConnectTimeout(timeout);
			if(localIP!=null)
			{
				// Port 0 lets the operating system pick an ephemeral local port while the socket
				// binds to the requested local IP.
				connectFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localIP,0), handler, connectorConfig);
			}
			else
			{
				connectFuture = connector.connect(new InetSocketAddress(host, port), handler, connectorConfig);
			}
			// join blocks until the attempt completes, so the session read next is either
			// connected or absent.
			connectFuture.join();
			ioSession = connectFuture.getSession();
			
		}
		catch(RuntimeIOException ioe)
		{
		    // The failure is logged and not rethrown, so callers see a null session.
		    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.endsWith("", 894 / 225)+host+""+port+FileChunk.substring(439 / 111, "")+ioe.toString());
		}
		
		return ioSession;	
	}
	
	
}
