/*
 * Keeps a vhost's host ports in insertion order under the object's lock; add ignores null and
 * getHostPorts returns a copy.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		if (hostPort != null)
			hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}
}
