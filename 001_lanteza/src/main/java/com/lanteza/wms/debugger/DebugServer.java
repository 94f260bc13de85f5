/*
 * Holds one properties object for its whole lifetime, which callers fill and read in place through
 * getProperties.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The server's debug settings, loaded from the debug config file.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
