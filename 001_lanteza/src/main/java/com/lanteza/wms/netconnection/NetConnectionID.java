/*
 * Hands out consecutive ids from the start value, locked so concurrent callers never share one.
 */
package com.lanteza.wms.netconnection;

/**
 * Hands out the ids of a vhost's NetConnections.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int start)
	{
		this.netConnectionId = start;
	}

	public synchronized int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
