/*
 * Returns fields through FastBufferBase.getValue cast to int, so a dataSize over 4 keeps only the
 * low 32 bits.
 */
package com.lanteza.util;

/**
 * An IFastIntBuffer whose table stays in the file and is read through a window of bufferSize bytes.
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		return (int)getValue(entry, field);
	}
}
