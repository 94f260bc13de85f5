/*
 * The body array is sized to size up front, or on the first addData, and fill counts the bytes
 * written so far. getMissing is size minus fill. addData grows both the array and size when more
 * bytes arrive than declared. addDataEx writes at a given offset and only ever moves fill forward.
 * clone copies the body array, so the copy can be changed on its own.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message (FLV tag body): type (8 audio, 9 video, 18/15 data), stream id (src), timecodes and
 * the body bytes, filled in one or more addData calls.
 */
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	private int fill = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * Appends body bytes and returns the bytes still missing (0 once the packet is complete).
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		// After the no-argument constructor, size is 0, so the first addData makes an empty array
		// and then grows it to exactly len.
		if (data == null)
			data = new byte[size];
		// Example: size 100, fill 90, len 20 gives a new 110-byte array, size becomes 110, and
		// getMissing returns 0.
		if (fill + len > data.length)
		{
			byte[] newData = new byte[fill + len];
			System.arraycopy(data, 0, newData, 0, fill);
			data = newData;
			size = data.length;
		}
		System.arraycopy(buf, offset, data, fill, len);
		fill += len;
		return getMissing();
	}

	/**
	 * Copies bytes to a given place in the body.
	 */
	public void addDataEx(byte[] buf, int offset, int dataOffset, int len)
	{
		// Nothing grows here; data must already be allocated and large enough for dataOffset +
		// len.
		System.arraycopy(buf, offset, data, dataOffset, len);
		// Fill is a high-water mark: with fill 50, writing 10 bytes at offset 20 leaves fill at
		// 50.
		if (dataOffset + len > fill)
			fill = dataOffset + len;
	}

	public int getMissing()
	{
		return size - fill;
	}

	public void truncatePacket(int newSize)
	{
		// Only shrinks; a size equal to or above the current size leaves the packet unchanged.
		if (newSize >= size)
			return;
		byte[] newData = new byte[newSize];
		System.arraycopy(data, 0, newData, 0, newSize);
		data = newData;
		size = newSize;
		if (fill > size)
			fill = size;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// The view starts at 0 and ends at size, even if fewer bytes have been filled.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.fill = this.size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// Reading through a duplicate leaves the source buffer's position where it was.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public int getFirstByte()
	{
		// Returns the byte as 0 to 255, or 0 when there is no such byte.
		return (data == null || size < 1) ? 0 : data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return (data == null || size < 2) ? 0 : data[1] & 0xFF;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setType(byte type)
	{
		// Masking makes a negative byte such as (byte)0x80 give 128 instead of -128.
		this.type = type & 0xFF;
	}

	public int getSrc()
	{
		return src;
	}

	public int getSize()
	{
		return size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	@Override
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.fill = fill;
		if (data != null)
			packet.data = data.clone();
		return packet;
	}
}
