/*
 * The setters fix layout and source before use; size then counts entries, and get takes an entry
 * index and a field index within that entry.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed-size entries of big-endian int fields (an MP4 sample table), held in memory or read on demand.
 */
public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setData(byte[] data);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void allocateBuffer();
	public int size();
	public int get(int entry, int field);
}
