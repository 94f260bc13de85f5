/*
 * Every access method locks the map itself, so a caller can also lock the object to make several
 * calls act as one; cloneProperties does this on the source. The typed getters return the default
 * for a missing name or for a string that does not parse.
 */
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Named settings. Values are kept as they were put (strings from the config, or typed objects);
 * the typed getters convert a string value on the way out.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public static void cloneProperties(WMSProperties src, WMSProperties dest)
	{
		if (src == null || dest == null)
			return;
		// The source is locked for the whole copy; dest.putAll takes the lock on dest on its own.
		synchronized (src)
		{
			dest.putAll(src);
		}
	}

	public synchronized Object getProperty(String name)
	{
		return get(name);
	}

	public synchronized void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public synchronized String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public synchronized String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		if (value == null)
			return defaultValue;
		// Values that are not strings are turned into text with toString.
		return value.toString();
	}

	public synchronized int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		if (value == null)
			return defaultValue;
		// Number values are converted directly, so 3.9 gives 3. Strings are trimmed and parsed, so
		// " 42 " gives 42 while "4.2" gives the default.
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number)value).longValue();
		try
		{
			return Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized double getPropertyDouble(String name, double defaultValue)
	{
		Object value = get(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		try
		{
			return Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Only "true", in any case, gives true; any other text, such as "yes", gives false rather
		// than the default.
		return Boolean.parseBoolean(value.toString().trim());
	}

	/**
	 * These overrides add the lock, so direct map use through get, put, putAll and remove is also
	 * synchronized.
	 */
	@Override
	public synchronized Object get(Object name)
	{
		return super.get(name);
	}

	@Override
	public synchronized Object put(String name, Object value)
	{
		return super.put(name, value);
	}

	@Override
	public synchronized void putAll(Map<? extends String, ? extends Object> map)
	{
		super.putAll(map);
	}

	@Override
	public synchronized Object remove(Object name)
	{
		return super.remove(name);
	}
}
