/*
 * Same look-up as FastLongBuffer: full long fields, and generateIndex preloads only when no array
 * was set.
 */
package com.lanteza.util;

/**
 * An IFastLongBuffer whose table is handed over as a byte array (setData).
 */
public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	public long get(int entry, int field)
	{
		return getValue(entry, field);
	}

	/**
	 * Reads the first window of a file-held table, so that the first look-ups need no file access.
	 */
	public synchronized void generateIndex()
	{
		if (data == null && reader != null)
			loadWindow(0);
	}
}
