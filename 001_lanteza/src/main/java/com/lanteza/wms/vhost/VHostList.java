/*
 * Each update builds a new map from the given list and swaps it in, so the old map is never
 * changed in place. The difference is worked out under the object's lock. Listeners are called
 * afterwards, outside both locks, from a copy of the listener list, and they see the new map
 * already in place.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's vhost list. A reload hands in the new entries; listeners hear of each entry
 * that was added, changed or dropped.
 */
public class VHostList
{
	private Map<String, VHostItem> vhostMap = new LinkedHashMap<String, VHostItem>();
	private List<IVHostItemNotify> vhostItemListeners = new ArrayList<IVHostItemNotify>();

	public synchronized Map<String, VHostItem> getVHostMap()
	{
		return new LinkedHashMap<String, VHostItem>(vhostMap);
	}

	public void update(List<VHostItem> items)
	{
		List<VHostItem> created = new ArrayList<VHostItem>();
		List<VHostItem> updated = new ArrayList<VHostItem>();
		List<VHostItem> destroyed = new ArrayList<VHostItem>();

		synchronized (this)
		{
			Map<String, VHostItem> newMap = new LinkedHashMap<String, VHostItem>();
			// Map order follows the given list. If a name appears twice, the later item stays in
			// the map, but each copy is compared against the old entry.
			for (VHostItem item : items)
			{
				newMap.put(item.getName(), item);
				VHostItem oldItem = vhostMap.get(item.getName());
				if (oldItem == null)
					created.add(item);
				else if (!oldItem.isSame(item))
					updated.add(item);
			}
			for (VHostItem oldItem : vhostMap.values())
			{
				if (!newMap.containsKey(oldItem.getName()))
					destroyed.add(oldItem);
			}
			vhostMap = newMap;
		}

		// Each listener gets all destroys first, then creates, then updates, before the next
		// listener starts.
		for (IVHostItemNotify listener : getListeners())
		{
			for (VHostItem item : destroyed)
				listener.onVHostItemDestroy(item);
			for (VHostItem item : created)
				listener.onVHostItemCreate(item);
			for (VHostItem item : updated)
				listener.onVHostItemUpdate(item);
		}
	}

	private final List<IVHostItemNotify> getListeners()
	{
		synchronized (vhostItemListeners)
		{
			return new ArrayList<IVHostItemNotify>(vhostItemListeners);
		}
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (vhostItemListeners)
		{
			vhostItemListeners.add(listener);
		}
		// A new listener is first told of every current entry as a create, taken from a snapshot
		// of the map.
		for (VHostItem item : getVHostMap().values())
			listener.onVHostItemCreate(item);
	}
}
