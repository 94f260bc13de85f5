/*
 * Keeps a live track's finished fragments in a map sorted by start time and answers the queries
 * served from it: totals, time ranges for a manifest, and a fragment's bytes or its moof box
 * alone. Every read and write of the map goes through one lock object. getLock hands that lock out
 * so callers can hold it across several calls. trim drops the oldest fragments as the buffer
 * window moves forward.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// the committed fragments of one track (8 audio, 9 video) of a live stream, by start time in 100-nanosecond units
public class SmoothStreamingFragments
{
	/**
	 * One millisecond is 10,000 units of 100 nanoseconds; millisecond settings are multiplied by
	 * this before they are compared with timecodes.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	private int type = 9;
	private Object lock = new Object();
	/**
	 * Keyed by the start timecode given to addFragment, so iteration runs from oldest to newest
	 * and a second fragment with the same start replaces the first.
	 */
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();

	/**
	 * Buffer window in milliseconds used by trim; 50000 is 50 seconds, or 500,000,000 timecode
	 * units.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestTargetDuration = 24000;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	// total duration of the held fragments
	public long getDuration()
	{
		long duration = 0;
		synchronized(lock)
		{
			// Only durations are summed, so gaps between fragments are not counted.
			for (SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
		}
		return duration;
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// Returns -1 when no fragment is held.
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			// Media info comes from the newest fragment, so a format change is reported as soon as
			// a fragment carrying it is added.
			return fragments.get(fragments.lastKey()).getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			return fragments.get(fragments.lastKey()).getMediaInfoVideo();
		}
	}

	// {first start, last stop, duration of the last minFragmentCount fragments}, null when empty
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			// Copying the values into a list gives index access in start order.
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			SmoothStreamingFragment lastFragment = list.get(list.size() - 1);
			// Example: 6 fragments of 2 s each starting at 0, with minFragmentCount 4, give
			// minIndex 2, so ret is {0, 120,000,000, 80,000,000}; with fewer fragments than the
			// count, minIndex is 0 and ret[2] spans them all.
			int minIndex = Math.max(0, list.size() - minFragmentCount);

			long[] ret = new long[3];
			ret[0] = list.get(0).getStartTimecode();
			ret[1] = lastFragment.getStopTimecode();
			ret[2] = lastFragment.getStopTimecode() - list.get(minIndex).getStartTimecode();
			return ret;
		}
	}

	// {start, stop} of the fragments between startTime and stopTime, at least the last minFragmentCount fragments
	public List<long[]> getTimeInfo(long startTime, long stopTime, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			// Only fragments that end by stopTime qualify, and they stay in start order.
			List<SmoothStreamingFragment> ended = new ArrayList<SmoothStreamingFragment>();
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				if (fragment.getStopTimecode() <= stopTime)
					ended.add(fragment);
			}

			// Starts past the end, so that when no fragment starts at or after startTime only the
			// minimum count below is returned.
			int firstIndex = ended.size();
			for (int i = 0; i < ended.size(); i++)
			{
				if (ended.get(i).getStartTimecode() >= startTime)
				{
					firstIndex = i;
					break;
				}
			}
			// Pulls the start back so that at least minFragmentCount entries are returned.
			// Example: 10 ended fragments, none starting after startTime, and a count of 4 move
			// firstIndex from 10 to min(10, 6) = 6, which returns the last 4.
			firstIndex = Math.min(firstIndex, Math.max(0, ended.size() - minFragmentCount));

			for (int i = firstIndex; i < ended.size(); i++)
			{
				SmoothStreamingFragment fragment = ended.get(i);
				ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean info)
	{
		return getFragmentBytes(timecode, info, 0);
	}

	// fragment that starts at timecode, or within tolerance milliseconds of it; info returns only its moof box
	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean info, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			// An exact key match wins; the tolerance search runs only when that lookup fails.
			fragment = fragments.get(new Long(timecode));
			if (fragment == null && tolerance > 0)
			{
				// Widened to long before multiplying; 100 ms gives 1,000,000 units.
				long maxDiff = tolerance * (long)MILLISTOSILVERLIGHT;
				for (SmoothStreamingFragment testFragment : fragments.values())
				{
					long diff = Math.abs(testFragment.getStartTimecode() - timecode);
					if (diff <= maxDiff)
					{
						fragment = testFragment;
						// Shrinking the limit to each match keeps the closest start, and because
						// the test is <= an equally close later fragment replaces an earlier one.
						maxDiff = diff;
					}
				}
			}
		}

		if (fragment == null)
			return null;

		// The list is fetched after the lock is released; the fragment reference is still held
		// even if trim removes it from the map in the meantime.
		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		if (info)
			fragmentList = getMoofOnly(fragmentList);
		return fragmentList;
	}

	// the moof box at the start of a fragment
	public static RTPPacketFragmentList getMoofOnly(RTPPacketFragmentList fragmentList)
	{
		RTPPacketFragmentList ret = new RTPPacketFragmentList();
		// The box size is read from the first four bytes of the first piece, so the whole moof
		// must lie within that piece.
		RTPPacketFragment header = fragmentList.getFragments().get(0);
		int moofSize = BufferUtils.byteArrayToInt(header.getBuffer(), header.getOffset(), 4);
		// The result is one piece covering moofSize bytes of that buffer, starting at the header's
		// offset.
		ret.addPacketFragment(new RTPPacketFragment(header.getBuffer(), header.getOffset(), moofSize));
		return ret;
	}

	// drops the oldest fragments beyond the buffer duration, keeping smoothBufferMinFragmentCount
	public void trim(long latestCommonStartTimecode)
	{
		synchronized(lock)
		{
			// A negative argument falls back to the newest fragment's start; that path needs a
			// non-empty map, because lastKey throws NoSuchElementException on an empty one.
			long referenceTimecode = latestCommonStartTimecode >= 0 ? latestCommonStartTimecode : fragments.lastKey().longValue();
			long cutoffTimecode = referenceTimecode - smoothBufferTargetDuration * (long)MILLISTOSILVERLIGHT;
			// Removes from the oldest end while more than the minimum count remain and the oldest
			// fragment ends before the cutoff. Example: a reference of 600,000,000 with a 50000 ms
			// window gives a cutoff of 100,000,000, so fragments ending before 10 s are dropped,
			// but never fewer than 4 fragments are kept.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				SmoothStreamingFragment firstFragment = fragments.get(fragments.firstKey());
				if (firstFragment.getStopTimecode() >= cutoffTimecode)
					break;
				fragments.remove(fragments.firstKey());
			}
		}
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
