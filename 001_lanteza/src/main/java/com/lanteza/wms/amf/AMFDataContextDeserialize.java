/*
 * Carries the per-read state that the AMF readers share. AMF0 and AMF3 object references index
 * separate lists, chosen by the current encoding, while strings and traits exist only for AMF3.
 * The int data is a one-shot slot: setIntData stores a header and clearIntData hands it over and
 * empties the slot.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Deserialize state: the encoding in use, the AMF0 object reference table, the AMF3 string, object and traits
 * tables, and a U29 header already read by the caller (the "int data") for the object that reads on.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private boolean intDataSet = false;
	private int intData = 0;

	public void setObjectEncoding(int objectEncoding)
	{
		// Only a change from AMF0 to AMF3 empties the AMF3 tables. The AMF0 list keeps its
		// entries, so AMF0 references before and after an AMF3 value still line up.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objects.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			amf0Objects.add(obj);
		else
			objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> list = isAMF0() ? amf0Objects : objects;
		// An index past the end throws IndexOutOfBoundsException from the list.
		return list.get(index);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return strings.get(index);
	}

	/**
	 * AMF3 traits: { class name, Boolean dynamic, String[] sealed member names }.
	 */
	public void addTraits(Object[] objTraits)
	{
		traits.add(objTraits);
	}

	public Object[] getTraits(int index)
	{
		return traits.get(index);
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	public int clearIntData()
	{
		// Returns the stored value even when none was set, which is 0 or a stale header.
		// AMFDataArray therefore checks isIntData first.
		intDataSet = false;
		return intData;
	}
}
