/*
 * Same look-up as FastIntBuffer: fields are cast to int, keeping their low 32 bits.
 */
package com.lanteza.util;

/**
 * An IFastIntBuffer whose table is handed over as a byte array (setData).
 */
public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		return (int)getValue(entry, field);
	}
}
