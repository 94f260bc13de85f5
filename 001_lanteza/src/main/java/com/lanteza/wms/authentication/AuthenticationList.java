/*
 * Maps method names to items in insertion order, with every access locked on the list; putting a
 * name that is already present replaces its item.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		authenticationItems.put(name, authenticationItem);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}
}
