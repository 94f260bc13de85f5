/*
 * Holds one time map record in public fields and converts it to and from a byte layout. The layout
 * is a version byte, four 8-byte longs, a 2-byte name length and the name bytes. getSerializeSize
 * gives the exact count that serialize writes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

/**
 * Maps a DVR time to the packet time (milliseconds and 90kHz) and the wall clock time at which it was recorded.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long packetTimecode90 = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long packetTimecode90, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		this.utcTimecode = utcTimecode;
	}

	private final byte[] nameBytes()
	{
		// A null or empty name writes length 0 and reads back as null.
		if (name == null || name.length() == 0)
			return null;
		return name.getBytes();
	}

	public int getSerializeSize()
	{
		byte[] bytes = nameBytes();
		// The fixed part is 35 bytes; a 5-byte name gives 40.
		return 1 + 4 * 8 + 2 + (bytes == null ? 0 : bytes.length);
	}

	public int serialize(byte[] buf, int pos)
	{
		// deserialize skips this byte.
		buf[pos] = 1; // version
		pos++;
		BufferUtils.longToByteArray(dvrTime, buf, pos, 8); pos += 8;
		BufferUtils.longToByteArray(packetTimecode, buf, pos, 8); pos += 8;
		BufferUtils.longToByteArray(packetTimecode90, buf, pos, 8); pos += 8;
		BufferUtils.longToByteArray(utcTimecode, buf, pos, 8); pos += 8;

		byte[] bytes = nameBytes();
		int len = bytes == null ? 0 : bytes.length;
		BufferUtils.intToByteArray(len, buf, pos, 2); pos += 2;
		if (len > 0)
		{
			System.arraycopy(bytes, 0, buf, pos, len);
			pos += len;
		}
		// Returns the position just past the record; buf must have getSerializeSize() bytes free
		// from pos.
		return pos;
	}

	public void deserialize(byte[] buf, int offset, int len)
	{
		int pos = offset + 1; // version
		dvrTime = BufferUtils.byteArrayToLong(buf, pos, 8); pos += 8;
		packetTimecode = BufferUtils.byteArrayToLong(buf, pos, 8); pos += 8;
		packetTimecode90 = BufferUtils.byteArrayToLong(buf, pos, 8); pos += 8;
		utcTimecode = BufferUtils.byteArrayToLong(buf, pos, 8); pos += 8;

		name = null;
		// A record of only 33 bytes, ending after the longs, reads back with no name.
		if (pos + 2 <= offset + len)
		{
			int nameLen = BufferUtils.byteArrayToInt(buf, pos, 2); pos += 2;
			if (nameLen > 0)
				name = new String(buf, pos, nameLen);
		}
	}
}
