/*
 * Maps Java values to AMF data recursively: convertParams converts each array element, and
 * convertParam picks a form by runtime type, descending into maps, lists and arrays through
 * convertArray.
 */
package com.lanteza.util;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

/**
 * Turns plain Java call arguments into AMF values.
 */
public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return null;

		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	@SuppressWarnings("rawtypes")
	public static AMFData convertParam(Object param)
	{
		// Null becomes an empty AMFDataItem, so convertParam never returns null and a converted
		// array never holds a null element.
		if (param == null)
			return new AMFDataItem();
		// Values already in AMF form are returned as the same object, not copied.
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// Order matters: Integer, Short and Byte become int items and Long a long item before the
		// general Number case, so Float 1.5f or a BigDecimal becomes a double.
		if (param instanceof Integer || param instanceof Short || param instanceof Byte)
			return new AMFDataItem(((Number)param).intValue());
		if (param instanceof Long)
			return new AMFDataItem(((Long)param).longValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			Iterator iter = ((Map)param).entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				// Keys of any type become their String.valueOf text, so Integer 3 becomes "3" and
				// a null key becomes "null".
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			}
			return obj;
		}
		if (param instanceof List)
			return convertArray(((List)param).toArray());
		if (param instanceof Object[])
			return convertArray((Object[])param);
		// Any other type falls back to its toString text.
		return new AMFDataItem(param.toString());
	}

	private static AMFDataArray convertArray(Object[] items)
	{
		AMFDataArray array = new AMFDataArray();
		for (int i = 0; i < items.length; i++)
			array.add(convertParam(items[i]));
		return array;
	}
}
