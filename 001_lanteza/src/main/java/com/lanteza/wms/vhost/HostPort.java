/*
 * Describes one listening address and port of a vhost: bind address, SSL settings, processor
 * count, socket options in a HostPortConfig, and the HTTP providers and streamer adapter IDs
 * attached to it. The two lists are guarded by the object's lock and handed out as copies, so
 * callers can iterate while others add; the other fields have plain unsynchronized accessors.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.http.IHTTPProvider;

import java.util.ArrayList;
import java.util.List;

public class HostPort
{
	private String ipAddress = null;
	private String domainName = null;
	private int port = 0;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	private int processorCount = 0;
	/**
	 * Created with the HostPort and never replaced here, so callers change socket options on the
	 * object returned by getConfiguation.
	 */
	private HostPortConfig configuation = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();
	private boolean suspended = false;

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	// the address to bind to: the IP address, else the domain name; null binds all addresses
	public String getAddressStr()
	{
		String address = (ipAddress != null) ? ipAddress : domainName;
		// An empty string counts as unset: an ipAddress of "" yields null and does not fall
		// through to domainName.
		if (address != null && address.length() == 0)
			address = null;
		return address;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public boolean isSSL()
	{
		// SSL when either an SSL config object is set or a non-empty factory class name is given.
		return sslConfig != null || (sslFactoryClass != null && sslFactoryClass.length() > 0);
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public HostPortConfig getConfiguation()
	{
		return configuation;
	}

	public synchronized void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public synchronized List<IHTTPProvider> getHttpProviders()
	{
		return new ArrayList<IHTTPProvider>(httpProviders);
	}

	public synchronized void addHTTPStreamerAdapterID(String adapterId)
	{
		httpStreamerAdapterIDs.add(adapterId);
	}

	public synchronized List<String> getHTTPStreamerAdapterIDs()
	{
		return new ArrayList<String>(httpStreamerAdapterIDs);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
}
