/*
 * Items are stored in a LinkedHashMap, so iteration keeps insertion order. Every method locks the
 * list, so callers on several threads do not interleave.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The vhost's depacketizers by name, in the order the config file lists them.
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public RTPDePacketizerList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		// An item put under a name that is already present replaces the old item but keeps the old
		// item's position in the order.
		items.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		if (name == null)
			return null;
		return items.get(name);
	}

	public synchronized List<RTPDePacketizerItem> getItems()
	{
		// Returns a copy, so callers can iterate without holding the lock while others add items.
		return new ArrayList<RTPDePacketizerItem>(items.values());
	}
}
