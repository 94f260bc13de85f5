/*
 * Definition of one stream type. Its name, base class and play class are fixed at construction;
 * the description starts empty and can be replaced.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

public class StreamItem
{
	private String name = null;
	private String baseClass = null;
	private String playClass = null;
	private String description = "";
	/**
	 * Each item creates its own properties, and getProperties returns this same object, so callers
	 * fill this item's properties in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
