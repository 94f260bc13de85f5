/*
 * Opens outbound TCP sessions for media casters through one MINA socket connector, which is
 * created on the first connect and reused after that. Each connect builds a fresh connector config
 * from the vhost's media caster host and port settings. It then blocks until the attempt finishes
 * and returns the open session, or null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.Executors;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * The vhost's outbound TCP connections of its media casters (MINA socket connector, set up from
 * the vhost's media caster settings).
 */
public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	/**
	 * Guards the lazy creation in getConnector, so that two threads making their first connect at
	 * the same time still share one connector.
	 */
	private Object lock = new Object();

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	private final SocketConnector getConnector()
	{
		synchronized (lock)
		{
			if (connector == null)
			{
				// The settings are read only when the connector is first built. A positive
				// processor count sizes the connector's I/O processors and gives it a cached
				// thread pool. Zero or a negative count leaves the connector's defaults.
				int processorCount = vhost.getMediaCasterSettings().getMediaCasterProcessorCount();
				if (processorCount > 0)
					connector = new SocketConnector(processorCount, Executors.newCachedThreadPool());
				else
					connector = new SocketConnector();
			}
			return connector;
		}
	}

	/**
	 * Connects and waits for the connection; timeout in seconds. Returns null when the
	 * connection fails.
	 */
	public IoSession connect(IoHandler handler, String host, int port, int timeout)
	{
		return connect(handler, host, port, timeout, null);
	}

	/**
	 * When localIP is not null, the local end is bound to that address with port 0, so the
	 * operating system picks the local port.
	 */
	public IoSession connect(IoHandler handler, String host, int port, int timeout, String localIP)
	{
		IoSession session = null;
		try
		{
			SocketConnector socketConnector = getConnector();
			SocketConnectorConfig config = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(config);
			// A timeout of 0 or below keeps the config's default connect timeout.
			if (timeout > 0)
				config.setConnectTimeout(timeout);

			ConnectFuture connectFuture = null;
			if (localIP != null)
				connectFuture = socketConnector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localIP, 0), handler, config);
			else
				connectFuture = socketConnector.connect(new InetSocketAddress(host, port), handler, config);
			// join blocks the calling thread until the attempt ends either way, and isConnected
			// tells success from failure. A refused connection returns null without logging; only
			// exceptions are logged.
			connectFuture.join();
			if (connectFuture.isConnected())
				session = connectFuture.getSession();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).warn("MediaCasterConnection.connect[" + host + ":" + port + "]: " + e.toString());
		}
		return session;
	}
}
