/*
 * Holds socket options as nullable wrappers and copies them onto MINA acceptor or connector
 * configs. configureSocketAcceptor applies the backlog and reuse address to the acceptor and the
 * rest to its session config; configureSocketConnector applies the connect timeout and the same
 * session options. Options set after a configure call do not reach configs already configured.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/**
 * Socket settings of a host port; only the settings that were set are handed to MINA.
 */
public class HostPortConfig
{
	private Integer acceptorBackLog = null;
	private Boolean reuseAddress = null;
	private Integer receiveBufferSize = null;
	private Integer sendBufferSize = null;
	private Integer trafficClass = null;
	private Boolean keepAlive = null;
	private Boolean oobInline = null;
	private Integer soLinger = null;
	private Boolean tcpNoDelay = null;
	private Integer connectionTimeout = null;

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = new Integer(acceptorBackLog);
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = Boolean.valueOf(reuseAddress);
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = new Integer(receiveBufferSize);
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = new Integer(sendBufferSize);
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = new Integer(trafficClass);
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = Boolean.valueOf(keepAlive);
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = Boolean.valueOf(oobInline);
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = new Integer(soLinger);
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = Boolean.valueOf(tcpNoDelay);
	}

	// milliseconds
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = new Integer(connectionTimeout);
	}

	/**
	 * Shared by both configure methods; the cast throws ClassCastException if getSessionConfig
	 * returns another type.
	 */
	private final void configureSession(SocketSessionConfig sessionConfig)
	{
		if (reuseAddress != null)
			sessionConfig.setReuseAddress(reuseAddress.booleanValue());
		if (receiveBufferSize != null)
			sessionConfig.setReceiveBufferSize(receiveBufferSize.intValue());
		if (sendBufferSize != null)
			sessionConfig.setSendBufferSize(sendBufferSize.intValue());
		if (trafficClass != null)
			sessionConfig.setTrafficClass(trafficClass.intValue());
		if (keepAlive != null)
			sessionConfig.setKeepAlive(keepAlive.booleanValue());
		if (oobInline != null)
			sessionConfig.setOobInline(oobInline.booleanValue());
		if (soLinger != null)
			sessionConfig.setSoLinger(soLinger.intValue());
		if (tcpNoDelay != null)
			sessionConfig.setTcpNoDelay(tcpNoDelay.booleanValue());
	}

	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		if (acceptorBackLog != null)
			acceptorConfig.setBacklog(acceptorBackLog.intValue());
		// Reuse address is applied both to the acceptor here and to its session config in
		// configureSession.
		if (reuseAddress != null)
			acceptorConfig.setReuseAddress(reuseAddress.booleanValue());
		configureSession((SocketSessionConfig)acceptorConfig.getSessionConfig());
	}

	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		if (connectionTimeout != null)
			connectorConfig.setConnectTimeout(Math.max(1, (connectionTimeout.intValue() + 999) / 1000));
		configureSession((SocketSessionConfig)connectorConfig.getSessionConfig());
	}
}
