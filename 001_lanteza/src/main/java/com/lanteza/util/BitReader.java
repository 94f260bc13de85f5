/*
 * Tracks bit offsets from the start of the array: startBit and endBit mark the byte range given,
 * and bitPos moves forward through getBit, on which getInt, getIntSigned and readExpGolomb are all
 * built.
 */
package com.lanteza.util;

/**
 * Reads bit fields, most significant bit first, from a byte array. Counts are in bits.
 */
public class BitReader
{
	private byte[] data;
	private int startBit;
	private int endBit;
	private int bitPos;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int off, int len)
	{
		this.data = data;
		this.startBit = off << 3;
		this.endBit = (off + len) << 3;
		this.bitPos = this.startBit;
	}

	public int getBit()
	{
		if (bitPos >= endBit)
			throw new ArrayIndexOutOfBoundsException(bitPos);
		// bitPos >> 3 picks the byte and 7 - (bitPos & 7) the shift, so bitPos 10 reads the third
		// bit from the top of byte 1.
		int bit = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01;
		bitPos++;
		return bit;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Two's complement sign extension: 4 bits 1101 read as 13 give 13 - 16 = -3. At 32 bits,
		// getInt's result already carries the sign.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	/**
	 * Unsigned Exp-Golomb code, ue(v) of H.264.
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getBit() == 0)
			leadingZeros++;
		// For bits 00101: two zeros, the 1 ends the loop, then getInt(2) reads 01, giving (1 << 2)
		// - 1 + 1 = 4.
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	public void skip(int bits)
	{
		// No bounds check; moving past endBit fails only at the next getBit.
		bitPos += bits;
	}

	public int count()
	{
		return bitPos - startBit;
	}

	public int remaining()
	{
		return endBit - bitPos;
	}
}
