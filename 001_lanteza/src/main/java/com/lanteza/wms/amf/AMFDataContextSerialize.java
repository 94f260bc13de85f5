/*
 * Holds the per-write state shared by the AMF writers: the current and target encodings plus the
 * AMF3 reference tables. Objects are matched by identity and strings by equality. As a result, two
 * equal but distinct objects are both written inline, while equal strings share one table entry.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Serialize state: the encoding in use (0 AMF0, 3 AMF3), the encoding the receiver takes (target) and the AMF3
 * string and object reference tables. A new set of tables starts with each switch from AMF0 to AMF3.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	private Map<String, Integer> strings = new HashMap<String, Integer>();
	/**
	 * Because this is an IdentityHashMap, only the very same instance is written as a reference.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Only a change from AMF0 to AMF3 starts new tables, so references never point into an
		// earlier AMF3 run.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			strings.clear();
			objects.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * The index of an object already written in this AMF3 run, or -1 after adding it to the table.
	 */
	public int getObjectReference(Object obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// Indexes are handed out in first-write order (0, 1, 2), matching the order in which
		// readers add objects to their table.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (no marker): a reference to an earlier equal string, or its length and UTF-8 bytes.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// Null and empty strings are written inline and never get an index, matching
		// deserializeString, which does not add them.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		// The first new string gets index 0 and a repeat of it is written as header 0. A third
		// distinct string repeats as header 4.
		strings.put(str, Integer.valueOf(strings.size()));
		byte[] bytes = AMFData.toBytes(str);
		// The length counts UTF-8 bytes, not chars. For example, 3 bytes gives header 7.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
