/*
 * Collects fragments in order and keeps a running byte total, so size() needs no walk over the
 * fragments. toByteArray joins the fragments into one array, and RTPPacketFragmentListReader reads
 * the same fragments without joining them.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of payload fragments with the start time and duration of the media they hold.
 */
public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private int size = 0;
	/**
	 * -1 marks a start time or duration that has not been set yet.
	 */
	private long startTime = -1;
	private long duration = -1;

	public RTPPacketFragmentList()
	{
	}

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		// A null fragment is ignored and adds nothing to the total.
		if (fragment == null)
			return;
		fragments.add(fragment);
		// The total counts each fragment's length as it was when the fragment was added.
		size += fragment.getLen();
	}

	public void addPacketFragment(byte[] buffer, int offset, int len)
	{
		addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		// The other list's fragment objects are shared, not copied.
		for (RTPPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Total number of payload bytes in the list.
	 */
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		// The array is sized from the running total, e.g. fragments of 3 and 5 bytes give an 8
		// byte array, filled at positions 0 and 3.
		byte[] data = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
