/*
 * Output of serialize: a header slice and a data slice, each given as an array, offset and length,
 * plus the timecode and message type. The arrays are kept by reference, and data is null with
 * length 0 when the item has no payload.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

// a repeater item as the bytes of one message: a header and the data that follows it
public class CupertinoRepeaterHolderSerialized
{
	private byte[] header = null;
	private int hoffset = 0;
	private int hlen = 0;
	private byte[] data = null;
	private int doffset = 0;
	private int dlen = 0;
	private long timecode = 0;
	private int type = 0;

	public CupertinoRepeaterHolderSerialized(byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type)
	{
		this.header = header;
		this.hoffset = hoffset;
		this.hlen = hlen;
		this.data = data;
		this.doffset = doffset;
		this.dlen = dlen;
		this.timecode = timecode;
		// This is the message type serialize passes, not the repeater type.
		this.type = type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
