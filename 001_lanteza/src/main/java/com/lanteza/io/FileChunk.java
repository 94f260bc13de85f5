/*
 * Holds one chunk of a file: a byte buffer of up to limit bytes, a long position, a filled length
 * and an offset. It also provides a static string helper that the other readers and writers use to
 * build their log messages.
 */
package com.lanteza.io;

public class FileChunk 
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	public FileChunk(long pos, int limit)
	{
		super();
		
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{	
		// Allocation is lazy and happens once, so a later setLimit does not resize an existing
		// buffer.
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// decodes a string by XOR-ing each char with the masked, incrementing key
	public static String substring(int key, String s)
{
    // mask works out to ((4 << 5) - 1) ^ 0x20 = 127 ^ 32 = 95, so each char is XOR-ed with a value
    // in 0..95, even for negative keys. Example: key 3 and 'A' (65) give 65 ^ 3 = 66, 'B', and the
    // next char uses key 4.
    int shifts = 2 + 2;
    char[] chars = s.toCharArray();
    final int length = chars.length;
    char[] cloneChars = chars;
    int mask = ((shifts << (shifts + 1)) - 1) ^ 0x20;

    for (int eq_pos = 0; eq_pos != length; eq_pos++, key++)
    {
        cloneChars[eq_pos] = (char)((key & mask) ^ chars[eq_pos]);
    }
    // XOR is its own inverse, so calling again with the same starting key restores the input; the
    // result is interned.
    return String.valueOf(cloneChars, 0, length).intern();
}
}
