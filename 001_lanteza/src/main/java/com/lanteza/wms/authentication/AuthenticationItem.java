/*
 * Holds a method's name, the class name used to build its handler, an optional description and its
 * own properties.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

public class AuthenticationItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	/**
	 * Starts empty for each item; getProperties returns this same map, so callers fill it in
	 * place.
	 */
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String baseClass)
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
