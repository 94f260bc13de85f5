/*
 * A plain holder. RTPDePacketizerFactory reads the class name and properties from it, and
 * RTPContext skips any item whose instance is unset when it picks a track's depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * One depacketizer from the RTP config file: its name, class, description and properties, and the
 * shared instance that answers canHandle() when a track's depacketizer is chosen.
 */
public class RTPDePacketizerItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	/**
	 * Never null; since no setter replaces this map, callers fill the returned map in place.
	 */
	private WMSProperties properties = new WMSProperties();
	private IRTPDePacketizer instance = null;

	public RTPDePacketizerItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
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

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	@Override
	public String toString()
	{
		// The description part is left out when none was set, e.g. name a and class b give [a:b],
		// and adding description c gives [a:b:c].
		return "[" + name + ":" + className + (description == null ? "" : ":" + description) + "]";
	}
}
