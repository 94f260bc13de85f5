/*
 * Returns fields as longs through FastBufferBase.getValue, so an 8-byte dataSize keeps all its
 * bits, unlike the int variants.
 */
package com.lanteza.util;

/**
 * An IFastLongBuffer whose table stays in the file and is read through a window of bufferSize bytes.
 */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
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
