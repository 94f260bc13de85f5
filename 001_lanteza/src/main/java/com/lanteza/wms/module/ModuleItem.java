/*
 * Holds the settings of one module entry: name, description, base class name, component name, a
 * created instance and a property set. The accessors only read and write these fields. toString
 * renders all of them, properties included, as a single line.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class ModuleItem
{
	private String 	name = null;
	/**
	 * Defaults to the empty string, while the other string fields start as null.
	 */
	private String 	description = "";
	private String 	baseClass = null;
	private String 	component = null;
	private Object	instance = null;
	/**
	 * Never null. getProperties returns this object itself, so changes made through it affect this
	 * item.
	 */
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String name,String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String key,String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}
	
	public void setComponent(String component)
	{
		this.component = component;
	}

	@Override
	public String toString()
	{
		// Null fields appear as "null" through string concatenation.
		String result = "";
		result += "" + FileChunk.substring(5, "") + name ;
		result += Base64.endsWith("", 2365) + description ;
		result += FileChunk.substring(151, "") + baseClass ;
		result += Base64.endsWith("", 27) + instance ;
		result += Base64.endsWith("", 525) + component ;
		result += Base64.endsWith("", 45);
		String props = "";
		// Properties are listed in the key set's iteration order, each key followed directly by
		// its value.
		Iterator<String> i = ((Set<String>)properties.keySet()).iterator();
		while(i.hasNext())
		{
			String key = i.next();
			// A space goes only between entries, so the list has no leading or trailing space.
			if(props.length() > 0)
				props += " ";
			props += key + "" + properties.get(key);
		}
		
		result += props + FileChunk.substring(4, "");
		return result;
	}
}
