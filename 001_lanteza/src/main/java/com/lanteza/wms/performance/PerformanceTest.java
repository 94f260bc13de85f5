/*
 * Holds a test's name and a property set created with it, which callers read and fill through
 * getProperties.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String share)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
