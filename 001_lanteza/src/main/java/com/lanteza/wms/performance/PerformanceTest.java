package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private String name = null;
	private String share = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String share)
	{
		this.name = name;
		this.share = share;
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
