/*
 * Describes one DVR recorder definition: a name and base class fixed at construction, plus a
 * description and a property set filled in later.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

public class DvrRecorderItem
{
	private String name = null;
	private String baseClass = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The property object itself is returned, so callers fill it in place;
	 * LiveStreamDvrRecorderBase.init copies these entries into the recorder's own properties.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return name + " " + baseClass + " " + description + " " + properties;
	}
}
