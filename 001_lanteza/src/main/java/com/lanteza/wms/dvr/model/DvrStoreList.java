/*
 * Registry of store definitions keyed by name.
 */
package com.lanteza.wms.dvr.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map, so callers fill the registry through it.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}
	
	/**
	 * Copies the keys into a new list whose order follows the HashMap and is not defined.
	 */
	public List<String> getDvrStoreNames()
	{
		return new ArrayList<String>(dvrStoreDefs.keySet());
	}
	
	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}
	
	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}
}
