/*
 * Callers fill in the header fields as chunk headers arrive and read them back to fill the next
 * compressed header. The absolute timecode either grows by deltas or is rebuilt from a 3-byte
 * timestamp, which carries over into the bits above 24 when the timestamp wraps. The body is built
 * up by calling addChunk and then incByteContainerLevel for each chunk. It counts as full once the
 * level reaches size; getChunks hands it out, and clearByteContainer readies the stream for the
 * next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one RTMP chunk stream (id = chunk stream id): the last message header (stream id, size, type,
 * timestamp or delta), the absolute timecode, and the body of the message being reassembled from its chunks.
 * Writers use the same header state to compress the headers they send.
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int src = 0;
	private int size = 0;
	private int type = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;

	/**
	 * Grows as chunks arrive; byteContainerLevel counts the valid bytes at its front.
	 */
	private byte[] byteContainer = null;
	private int byteContainerLevel = 0;

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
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

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits from a 3 byte timestamp, keeping the bits above and counting a wrap of the 24 bits.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Example: absTimecode 0x01FFFFF0 with new timecode 0x10. Low is 0xFFFFF0, which lies more
		// than 0x800000 above 0x10, so high goes from 0x01000000 to 0x02000000 and the result is
		// 0x02000010. A smaller backward step keeps high unchanged.
		long high = absTimecode & ~0xFFFFFFL;
		long low = absTimecode & 0xFFFFFFL;
		if (timecode < low && low - timecode > 0x800000)
			high += 0x1000000;
		this.absTimecode = high + (timecode & 0xFFFFFF);
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Copies a chunk's bytes in behind the bytes held so far (the level moves with incByteContainerLevel).
	 */
	public void addChunk(byte[] buf, int offset, int len)
	{
		// The array is made at least size long, so a message of size 300 whose first chunk is 128
		// bytes gets all 300 bytes at once.
		int need = byteContainerLevel + len;
		if (byteContainer == null || byteContainer.length < need)
		{
			byte[] newContainer = new byte[Math.max(need, size)];
			if (byteContainer != null)
				System.arraycopy(byteContainer, 0, newContainer, 0, byteContainerLevel);
			byteContainer = newContainer;
		}
		// The level is not moved here; the caller must follow with incByteContainerLevel(len), or
		// the next chunk lands on the same bytes.
		System.arraycopy(buf, offset, byteContainer, byteContainerLevel, len);
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 the container counts as full before any chunk.
		return byteContainerLevel >= size;
	}

	/**
	 * The body held so far, as one piece.
	 */
	public List<AMFObjChunk> getChunks()
	{
		List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
		if (byteContainer != null && byteContainerLevel > 0)
			chunks.add(new AMFObjChunk(byteContainer, 0, byteContainerLevel));
		return chunks;
	}

	public void clearByteContainer()
	{
		// Dropping the array means the next message allocates its own.
		byteContainer = null;
		byteContainerLevel = 0;
	}
}
