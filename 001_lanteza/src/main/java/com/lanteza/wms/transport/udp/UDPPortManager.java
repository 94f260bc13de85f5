/*
 * Both acquire methods and the release method share the usedPorts set under the object's monitor.
 * A pair from the range is found by a rotating scan that starts where the previous scan stopped.
 */
package com.lanteza.wms.transport.udp;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out even/odd UDP port pairs (RTP on the even port, RTCP on the next) from the range
 * that the server assigns on its own. Ports outside the range are ports that a client or an SDP
 * asked for (UDPPortSharingManager shares those). No setting gives the range (an application's
 * DatagramPortRange only filters the ports that incoming RTP may come from): it is the range
 * that RTP servers commonly hand out, from 6970 up.
 */
public class UDPPortManager
{
	private int portStart = 6970;
	private int portEnd = 9999;
	private int nextPort = portStart;
	private Set<Integer> usedPorts = new HashSet<Integer>();

	public UDPPortManager()
	{
	}

	public boolean isPortAutoAssigned(int port)
	{
		return port >= portStart && port <= portEnd;
	}

	/**
	 * Returns the RTP port of a free pair from the range, or -1 when the range is full.
	 */
	public synchronized int acquirePortPair()
	{
		// The range 6970 to 9999 holds (9999 - 6970 + 1) / 2 = 1515 pairs, so the scan checks each
		// pair once before returning -1.
		int count = (portEnd - portStart + 1) / 2;
		for (int i = 0; i < count; i++)
		{
			int port = nextPort;
			nextPort += 2;
			// A pair must fit whole. After 9998/9999, nextPort becomes 10000; since 10001 is past
			// the end, it wraps to 6970.
			if (nextPort + 1 > portEnd)
				nextPort = portStart;
			if (!usedPorts.contains(port) && !usedPorts.contains(port + 1))
			{
				usedPorts.add(port);
				usedPorts.add(port + 1);
				return port;
			}
		}
		return -1;
	}

	/**
	 * Marks the pair that starts at the given port as used; returns -1 when it is taken.
	 */
	public synchronized int acquirePortPair(int port)
	{
		// Pairs inside the range can be claimed here too, and the rotating scan then skips them
		// because it checks the same set.
		if (usedPorts.contains(port) || usedPorts.contains(port + 1))
			return -1;
		usedPorts.add(port);
		usedPorts.add(port + 1);
		return port;
	}

	/**
	 * Frees the port, and its RTCP partner when the port is an even RTP port.
	 */
	public synchronized void releasePortPair(int port)
	{
		usedPorts.remove(port);
		// An odd port frees only itself; for example, releasing 7001 leaves 7000 marked as used.
		if ((port % 2) == 0)
			usedPorts.remove(port + 1);
	}
}
