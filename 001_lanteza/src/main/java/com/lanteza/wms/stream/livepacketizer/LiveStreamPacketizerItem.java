/*
 * Holds one live packetizer definition: its name, description, implementing class name, repeater
 * flag, player and receiver class names, and a property set. LiveStreamPacketizerBase.init reads
 * the repeater flag and copies these properties. toString builds a one-line summary of the fields
 * followed by the properties.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * The getter returns this same object, so changes made through it alter the definition itself.
	 * setProperties replaces the reference rather than merging.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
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
	public void setProperties(WMSProperties props)
	{
		this.properties = props;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String packetizerClass)
	{
		this.baseClass = packetizerClass;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
	
	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.endsWith("", 13 * 37) + name;
		ret += FileChunk.substring(17 * 45, "") + description;
		ret += Base64.endsWith("", 125 - 61) + baseClass;
		ret += FileChunk.substring(109 + 109, "") + repeater;
		ret += Base64.endsWith("", 15 * 9) + liveRepeaterPlayerClass;
		ret += Base64.endsWith("", 27 * 61) + liveRepeaterReceiverClass;
		ret += FileChunk.substring(47 - 41, "");
		
		// Unchecked cast: it assumes every property key is a String. A non-String key would make
		// the loop below throw ClassCastException.
		Set<String> keys = (Set<String>) properties.keySet();
		String s = "";
		for(String key : keys)
		{
			// A space is added only between entries, so an empty property set adds nothing before
			// the closing text.
			if (s.length() > 0)
				s += " ";
			s += key + "" + properties.get(key);
		}

		ret += s + Base64.endsWith("", 21 * 9);

		return ret;
	}
}
