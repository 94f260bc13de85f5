/*
 * Opens outgoing RTMP socket connections for one vhost through a single MINA SocketConnector. The
 * connector is built on first use, configured from the vhost's host-port settings and given a
 * codec filter that decodes and encodes RTMP messages. Every connect call reuses that connector
 * and its config, blocks until the connection completes or the timeout passes, and returns the
 * session or null.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * The socket connector of a vhost's outgoing RTMP connections, with the RTMP codec.
 */
public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Lazy and synchronized, so concurrent first callers build only one connector; connectorConfig
	 * is created here too, so connect must call this before it touches the config.
	 */
	private synchronized SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(RtmpRequestDecoder.class);
			codecFactory.register(RtmpResponseEncoder.class);
			connectorConfig.getFilterChain().addLast(ProtocolCodecFilter.class.getName(), new ProtocolCodecFilter(codecFactory));
		}
		return connector;
	}

	/**
	 * Connects and waits up to timeout milliseconds; null when no connection is made.
	 */
	public IoSession connect(String host, int port, int timeout, IoHandler handler)
	{
		try
		{
			SocketConnector socketConnector = getConnector();
			if (timeout > 0)
			{
				synchronized (this)
				{
					// The connector's timeout is in whole seconds, so milliseconds are rounded up:
					// 1500 gives 2 and 1 gives 1.
					connectorConfig.setConnectTimeout((timeout + 999) / 1000);
				}
			}
			ConnectFuture future = socketConnector.connect(new InetSocketAddress(host, port), handler, connectorConfig);
			// A timeout of zero or less waits with no limit.
			if (timeout > 0)
				future.join(timeout);
			else
				future.join();
			if (future.isConnected())
				return future.getSession();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).error("NetConnectionConnection.connect[" + host + ":" + port + "]: " + e.toString());
		}
		return null;
	}
}
