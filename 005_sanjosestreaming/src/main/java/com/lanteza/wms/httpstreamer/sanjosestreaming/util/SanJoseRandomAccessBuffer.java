/*
 * Collects bytes in a growable in-memory array and exposes a file-like pointer, so box writers can
 * note where a box starts and later patch its size. The caller writes a four-byte placeholder,
 * writes the body, then calls writeAtomSize with the saved start.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		buffer = new byte[size];
	}

	private final void ensureCapacity(int len)
	{
		if (pos + len > buffer.length)
		{
			// The new length is double the old one or just enough, whichever is larger: length 10,
			// pos 8 and a 5-byte write give max(20, 13) = 20.
			byte[] newBuffer = new byte[Math.max(buffer.length << 1, pos + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, pos);
			buffer = newBuffer;
		}
	}

	public void write(int value)
	{
		ensureCapacity(1);
		buffer[pos++] = (byte)value;
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len)
	{
		ensureCapacity(len);
		System.arraycopy(buf, offset, buffer, pos, len);
		pos += len;
	}

	public long getFilePointer()
	{
		return pos;
	}

	// writes the size of the box that starts at atomStart and ends at the current position
	public void writeAtomSize(long atomStart)
	{
		BufferUtils.longToByteArray(pos - atomStart, buffer, (int)atomStart, 4);
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[pos];
		System.arraycopy(buffer, 0, ret, 0, pos);
		return ret;
	}

	public void close()
	{
	}
}
