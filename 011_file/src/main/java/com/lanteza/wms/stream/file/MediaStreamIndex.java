/*
 * Keeps a growable array of long values indexed by whole second of media time, so slot n holds the
 * value for second n. length counts the filled prefix, is set by indexFileSet, and lookups clamp
 * to it. hitEnd is a flag carried along with the index and copied by clone.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;
	

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	/**
	 * Copies the array contents so the clone can change on its own. length is copied only when an
	 * array exists, otherwise it stays 0.
	 */
	public MediaStreamIndex clone()
	{
		MediaStreamIndex msi = new MediaStreamIndex();
		msi.length = 0;
		msi.hitEnd = hitEnd;

		if(index != null)
		{
			msi.index = new long[index.length];
			System.arraycopy(index, 0, msi.index, 0, msi.index.length);
			msi.length = length;
		}
		
		return msi;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.endsWith("", 610 / 101)+length);
		for(int i=0;i<length;i++)
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.substring(27 - -21, "")+i+FileChunk.substring(818 / 119, "")+index[i]);
	}

	/**
	 * Only grows the array. Existing entries are kept and new slots are zero, and a size at or
	 * below the current capacity changes nothing.
	 */
	public void indexFileIncSize(int length)
	{
		if(length > (index == null ? 0 : index.length))
		{
			long[] new_index = new long[length];
			if(index != null)
				System.arraycopy(index, 0, new_index, 0, index.length);
			index = new_index;
		}		
	}
	
	/**
	 * Trims capacity down to length, and drops the array entirely when length is 0.
	 */
	public void indexFileShrink()
	{
		if(index == null)
			return;
		if(length == 0)
		{
			index = null;
			return;
		}
		
		if(length != index.length)
		{
			long[] new_index = new long[length];
			System.arraycopy(index, 0, new_index, 0, length);
			index = new_index;
		}
	}
	
	/**
	 * When pos reaches capacity, capacity grows by 3600 slots, one hour of seconds. E.g. capacity
	 * 0, pos 5 gives capacity 3600, index[5]=value, length 6. length always becomes pos+1, so a
	 * lower pos shortens the filled range. A pos still beyond the grown capacity, e.g. 4000 from
	 * 0, is dropped.
	 */
	public void indexFileSet(int pos,long value)
	{
		int initialIndexFileSize = 0;
				
		initialIndexFileSize = (index == null ? 0 : index.length);
		
		if(pos >= initialIndexFileSize)
			indexFileIncSize(initialIndexFileSize + 3600);

		if(pos < index.length)
		{
			index[pos] = value;
			length = pos+1;
		}
	}
	
	/**
	 * Turns milliseconds into whole seconds, with negatives clamped to 0. E.g. time 2500 gives sec
	 * 2 and returns index[2]; with length 2 it returns index[1], the last filled slot. Returns -1
	 * when there is no array.
	 */
	public long indexFileGet(long time)
	{
		if(time < 0)
			time = 0;

		int sec = (int)(time / 1000);
		if(index != null)
		{
			if(sec < length)
				return index[sec];
			else
				return index[length-1];
		}
		
		return -1;
	}
	
	public long indexFileLast()
	{
		if(index != null)
			return index[length-1];
		return -1;
	}

	public long get(int pos)
	{
		return index[pos];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}
	
	public void setHitEnd(boolean b)
	{
		hitEnd = b;
	}

	/**
	 * Returns the internal array itself, not a copy. setIndex below also leaves length unchanged.
	 */
	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
	
}
