/*
 * Counts the bytes of one response. incSize adds queued bytes to both the total and the unsent
 * count, decRemaining subtracts bytes as they are written, and getSent is the difference. The
 * packet count goes up for each queued write and down for each completed one, which lets the write
 * listener tell when the response's last packet is done.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the socket writes of one response of a client: what the players put in it (by
 * stream), the bytes queued and the bytes already written.
 */
public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	synchronized long incSize(int len)
	{
		size += len;
		remaining += len;
		return size;
	}

	synchronized void decRemaining(long len)
	{
		remaining -= len;
		// Clamping at zero keeps getSent from exceeding getSize when more bytes are reported
		// written than were queued. This happens with the final full-size decrement that follows
		// partial ones.
		if (remaining < 0)
			remaining = 0;
	}

	synchronized int incPacketCount()
	{
		return ++packetCount;
	}

	synchronized int decPacketCount()
	{
		return --packetCount;
	}

	public synchronized long getSize()
	{
		return size;
	}

	// bytes of this response that are written to the socket
	public synchronized long getSent()
	{
		// For example, 1500 bytes queued with 1000 still remaining gives 500 sent.
		return size - remaining;
	}
}
