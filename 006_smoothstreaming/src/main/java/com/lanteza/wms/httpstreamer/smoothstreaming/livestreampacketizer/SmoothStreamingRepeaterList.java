/*
 * Appends repeater items for one track under a lock shared with its owner and numbers them
 * consecutively, so a reader can ask for everything from a given sequence number on. trim only
 * drops items from the head, which keeps sequence numbers contiguous from the first held item.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// repeater items of one track (8 audio, 9 video), numbered in the order they were added
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 9;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			// Numbers start at 0 and are never reused, even after trim.
			repeaterHolder.setSequence(nextSequence++);
			repeaterItems.add(repeaterHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			int size = repeaterItems.size();
			return size > 0 ? repeaterItems.get(size - 1).getSequence() : -1;
		}
	}

	// items from startSeq on (none when startSeq is no longer held), all items when startSeq < 0
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> items, long startSeq)
	{
		synchronized(lock)
		{
			if (startSeq < 0)
			{
				items.addAll(repeaterItems);
				return;
			}

			int size = repeaterItems.size();
			if (size > 0)
			{
				// This works because numbers are contiguous: a first held number of 100 and a
				// startSeq of 105 give pos 5. A startSeq past the last item adds nothing, and one
				// already trimmed gives a negative pos and also adds nothing.
				int pos = (int)(startSeq - repeaterItems.get(0).getSequence());
				if (pos >= 0)
				{
					for (int i = pos; i < size; i++)
						items.add(repeaterItems.get(i));
				}
			}
		}
	}

	// drops the items older than targetDuration milliseconds before latestCommonStartTimecode, keeping the last minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long latestCommonStartTimecode)
	{
		synchronized(lock)
		{
			List<Long> fragmentStarts = new ArrayList<Long>();
			for (SmoothStreamingRepeaterHolder item : repeaterItems)
			{
				if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATERTYPE_STARTFRAGMENT)
					fragmentStarts.add(new Long(item.getStartTime()));
			}
			// Nothing is trimmed unless there are more fragment starts than the minimum count and
			// a common start is known.
			if (fragmentStarts.size() <= minFragmentCount || latestCommonStartTimecode < 0)
				return;

			long cutoffTime = latestCommonStartTimecode - targetDuration * (long)SmoothStreamingFragments.MILLISTOSILVERLIGHT;
			// Example: starts at 0, 2, 4, 6, 8 and 10 s, a count of 4, a latest common start of 10
			// s and a target of 3000 ms give a cutoff of 7 s. Taking the min with the 4th-last
			// start, 4 s, gives 4 s, so four fragments are kept.
			if (minFragmentCount > 0)
				cutoffTime = Math.min(cutoffTime, fragmentStarts.get(fragmentStarts.size() - minFragmentCount).longValue());

			while (repeaterItems.size() > 0 && repeaterItems.get(0).getStartTime() < cutoffTime)
				repeaterItems.remove(0);
		}
	}
}
