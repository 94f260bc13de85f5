/*
 * Walks the fragments with an index and an offset inside the current fragment, so reads and skips
 * can cross fragment edges. pos counts bytes consumed, and size caps the total. The static trim
 * cuts a fragment list down to a byte count.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * Reads a list of fragments as one continuous byte sequence of the given size.
 */
public class RTPPacketFragmentListReader
{
	private List<RTPPacketFragment> fragments = null;
	private int size = 0;
	private int pos = 0;
	private int fragIndex = 0;
	private int fragPos = 0;

	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments, int size)
	{
		this.fragments = fragments;
		this.size = size;
	}

	/**
	 * Bytes consumed so far.
	 */
	public int count()
	{
		return pos;
	}

	public int remaining()
	{
		return size - pos;
	}

	public int get(byte[] dest)
	{
		return get(dest, 0, dest.length);
	}

	public int get(byte[] dest, int offset, int len)
	{
		return read(dest, offset, len);
	}

	public int skip(int len)
	{
		// A null destination makes read advance through the fragments without copying anything.
		return read(null, 0, len);
	}

	private final int read(byte[] dest, int offset, int len)
	{
		// Requests past the end are clipped, so a reader at the end returns 0.
		if (len > remaining())
			len = remaining();
		int done = 0;
		// The loop also stops when the fragments run out, so the return value can be less than
		// len.
		while (done < len && fragIndex < fragments.size())
		{
			RTPPacketFragment fragment = fragments.get(fragIndex);
			int avail = fragment.getLen() - fragPos;
			// Fragments that are used up or empty are stepped over, so zero-length fragments do no
			// harm.
			if (avail <= 0)
			{
				fragIndex++;
				fragPos = 0;
				continue;
			}
			// Example: with fragments of 4 and 6 bytes, a read of 7 takes 4 bytes from the first
			// and 3 from the second, leaving fragPos at 3.
			int chunk = Math.min(avail, len - done);
			if (dest != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset() + fragPos, dest, offset + done, chunk);
			fragPos += chunk;
			done += chunk;
		}
		pos += done;
		return done;
	}

	/**
	 * Cuts the list down so that it holds only its first count bytes.
	 */
	public static void trim(List<RTPPacketFragment> fragments, int count)
	{
		int total = 0;
		int i = 0;
		while (i < fragments.size())
		{
			RTPPacketFragment fragment = fragments.get(i);
			// Once count bytes are reached, each later fragment is removed. i is not advanced,
			// because the removal shifts the next fragment into place.
			if (total >= count)
			{
				fragments.remove(i);
				continue;
			}
			// The fragment that crosses the limit is shortened in place, e.g. count 5 with
			// fragments of 3 and 4 bytes leaves lengths 3 and 2.
			if (total + fragment.getLen() > count)
				fragment.setLen(count - total);
			total += fragment.getLen();
			i++;
		}
	}
}
