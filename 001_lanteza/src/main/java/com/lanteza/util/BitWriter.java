/*
 * Writes from bit 0 of the array onward, setting or clearing each target bit so earlier contents
 * are overwritten; only the array's own bounds are checked.
 */
package com.lanteza.util;

/**
 * Writes bit fields, most significant bit first, into a byte array. Counts are in bits.
 */
public class BitWriter
{
	private byte[] data;
	private int bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int mask = 0x80 >> (bitPos & 7);
			if (((value >> i) & 0x01) != 0)
				data[index] |= mask;
			else
				data[index] &= ~mask;
			bitPos++;
		}
	}

	public int count()
	{
		return bitPos;
	}
}
