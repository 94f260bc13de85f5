/*
 * Immutable vhost list entry; isSame tells whether a reload changed it.
 */
package com.lanteza.wms.vhost;

/**
 * One entry of the server's vhost list: the vhost's name, its home folder and its connection limit.
 */
public class VHostItem
{
	private String name = null;
	private String configDir = null;
	private int connectionLimit = 0;

	public VHostItem(String name, String configDir, int connectionLimit)
	{
		this.name = name;
		this.configDir = configDir;
		this.connectionLimit = connectionLimit;
	}

	public String getName()
	{
		return name;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public boolean isSame(VHostItem item)
	{
		// Equal only when name, config folder and limit all match. Two null strings count as
		// equal, and a null item is never the same.
		return item != null && equalStr(name, item.name) && equalStr(configDir, item.configDir) && connectionLimit == item.connectionLimit;
	}

	private static boolean equalStr(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}
}
