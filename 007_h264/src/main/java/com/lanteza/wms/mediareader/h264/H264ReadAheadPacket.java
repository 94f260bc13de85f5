/*
 * Describes one sample to fetch: its file offset, size and sample description, and, once its bytes
 * are read, the buffer that holds them and the offset within it.
 */
package com.lanteza.wms.mediareader.h264;

// one sample of a read ahead request: its place in the file and, once read, in the request's buffer
public class H264ReadAheadPacket
{
	public long foffset = 0;
	public long size = 0;
	public long sampleDesc = 0;
	public int boffset = 0;
	public byte[] buffer = null;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	/**
	 * The copy points at the same buffer array rather than a copy of its bytes, so bytes written
	 * through either packet show up in both.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.boffset = boffset;
		packet.buffer = buffer;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}
}
