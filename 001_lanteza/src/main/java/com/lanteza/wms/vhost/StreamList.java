/*
 * Thread-safe registry of stream type definitions keyed by name.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamList
{
	/**
	 * Insertion order is kept. Putting an existing name replaces its item but keeps its place in
	 * the order, and getStreamTypeNames returns a copy in that order.
	 */
	private Map<String, StreamItem> streamDefs = new LinkedHashMap<String, StreamItem>();

	public synchronized void put(String name, StreamItem streamItem)
	{
		streamDefs.put(name, streamItem);
	}

	public synchronized StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	public synchronized List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}
}
