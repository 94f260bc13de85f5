/*
 * Subclasses only call getValue, which reads from data when it is set and otherwise through a
 * window loaded from the reader on demand; size likewise uses the array, or a count read once from
 * the file. Window state is locked on this object and file access on the reader, always in that
 * order.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Storage of the IFastIntBuffer/IFastLongBuffer tables: entries of entrySize bytes, each made of fields of dataSize
 * bytes. The table is either a byte array (setData) or a region of a file from startPos on, read through a window
 * of bufferSize bytes (setRandomAccessReader, allocateBuffer).
 */
abstract class FastBufferBase
{
	protected int entrySize = 4;
	protected int dataSize = 4;

	protected byte[] data = null;

	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int bufferSize = 0;
	protected byte[] window = null;
	protected long windowPos = -1; // table offset of window[0]
	protected int windowLen = 0;
	/**
	 * -1 means not read yet; size caches its first answer, including 0 after a failed read.
	 */
	protected int entryCount = -1;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		// Rounds down to whole entries, at least one: bufferSize 100 with entrySize 8 gives 96
		// bytes (12 entries), and bufferSize 0 gives 8.
		int size = Math.max(bufferSize - (bufferSize % entrySize), entrySize);
		window = new byte[size];
		windowPos = -1;
		windowLen = 0;
	}

	/**
	 * Number of entries: of the byte array, or for a file-held table the 32-bit entry count that an MP4 sample
	 * table stores just before its entries.
	 */
	public int size()
	{
		if (data != null)
			return data.length / entrySize;

		synchronized(this)
		{
			if (entryCount < 0 && reader != null)
			{
				byte[] count = new byte[4];
				int len = 0;
				synchronized(reader)
				{
					reader.seek(startPos - 4);
					while (len < count.length)
					{
						int read = reader.read(count, len, count.length - len);
						if (read <= 0)
							break;
						len += read;
					}
				}
				// The four bytes are read big-endian; a short read fixes the count at 0 for good,
				// since 0 is cached.
				entryCount = len == count.length ? BufferUtils.byteArrayToInt(count) : 0;
			}
			return entryCount < 0 ? 0 : entryCount;
		}
	}

	protected long getValue(int entry, int field)
	{
		// Long arithmetic keeps large tables from overflowing int: entry 5, field 1, entrySize 8,
		// dataSize 4 gives offset 44.
		long offset = (long)entry * entrySize + (long)field * dataSize;
		if (data != null)
			return BufferUtils.byteArrayToLong(data, (int)offset, dataSize);

		synchronized(this)
		{
			// Reloads when nothing is loaded or the field lies partly outside the window; the new
			// window starts at the entry's first byte, so all of that entry's fields share one
			// load.
			if (windowPos < 0 || offset < windowPos || offset + dataSize > windowPos + windowLen)
				loadWindow((long)entry * entrySize);
			// Still short after loading means the file ended before this field.
			if (offset + dataSize > windowPos + windowLen)
				throw new ArrayIndexOutOfBoundsException(entry);
			return BufferUtils.byteArrayToLong(window, (int)(offset - windowPos), dataSize);
		}
	}

	protected void loadWindow(long tableOffset)
	{
		if (window == null)
			allocateBuffer();

		int len = 0;
		synchronized(reader)
		{
			// Seek and read share the reader's lock, so other code locking the same reader cannot
			// move its position in between; a short file leaves windowLen below window.length.
			reader.seek(startPos + tableOffset);
			while (len < window.length)
			{
				int count = reader.read(window, len, window.length - len);
				if (count <= 0)
					break;
				len += count;
			}
		}
		windowPos = tableOffset;
		windowLen = len;
	}
}
