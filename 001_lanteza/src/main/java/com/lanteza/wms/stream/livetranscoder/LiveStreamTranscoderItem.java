/*
 * Describes one transcoder definition: a name and engine mode fixed at construction, plus a
 * description and properties filled in later. toString joins all four with spaces.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String engineMode = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String engineMode)
	{
		this.name = name;
		this.engineMode = engineMode;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The property object itself is returned; LiveStreamTranscoderBase.init copies it into the
	 * transcoder's own properties.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return name + " " + engineMode + " " + description + " " + properties;
	}
}
