/*
 * Keeps running state for the current sample (decode time, chunk, file location and ctts entry) so
 * moveNext advances without rescanning, while setSample rebuilds that state by walking the tables
 * from the start. The constructor takes the tables from the track's stbl and falls back to a
 * timescale of 1000, and to an empty cursor when any atom on the way is missing. Callers step with
 * moveNext and movePrev or jump with setSample, then read getFileLoc and getSize to fetch the
 * sample's bytes. The conversions between sample numbers, timecodes and milliseconds walk stts
 * without touching the cursor state.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// walks one track's sample table (stts, stsc, stsz, stco/co64, ctts, stss): samples are numbered from 0,
// a timecode is a decode time in the track's timescale
public class QTMediaCursor
{
	private long timescale = 1000;
	private long sampleCount = 0;

	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastIntBuffer cttsValues = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastLongBuffer syncSamples = null;
	/**
	 * Used only when stsz has no per-sample table.
	 */
	private long fixedSampleSize = 0;

	private int sttsCount = 0;
	private int stscCount = 0;
	private int cttsCount = 0;
	private int syncCount = 0;
	private long chunkCount = 0;

	// current sample
	private long sample = 0;
	/**
	 * True at construction and whenever the cursor passes the last sample; sample then equals
	 * sampleCount.
	 */
	private boolean atEnd = true;
	private long timecode = 0;
	private int sttsIndex = 0;
	/**
	 * Samples left in the current stts entry, counting the current sample.
	 */
	private long sttsRemaining = 0;
	private int stscIndex = 0;
	private long chunk = 0;
	/**
	 * First sample of the current chunk; the sizes of the samples from here up to the current one
	 * add up to fileLoc.
	 */
	private long chunkFirstSample = 0;
	private long samplesPerChunk = 1;
	/**
	 * Description index from 0, taken from the 1-based value in stsc.
	 */
	private long sampleDesc = 0;
	private long fileLoc = 0;
	private int cttsIndex = 0;
	private long cttsRemaining = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtomstbl stbl = null;
		if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null)
		{
			stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (trak.getMdiaAtom().getTimescale() > 0)
				timescale = trak.getMdiaAtom().getTimescale();
		}
		if (stbl == null)
			return;

		timeToSample = stbl.getTimeToSample();
		sampleToChunk = stbl.getSampleToChunk();
		sampleSizes = stbl.getSampleSizes();
		cttsValues = stbl.getCttsValues();
		chunkOffsets = stbl.getChunkOffsets();
		syncSamples = stbl.getSyncSamples();
		fixedSampleSize = stbl.getSampleSize();

		sttsCount = (timeToSample == null) ? 0 : timeToSample.size();
		stscCount = (sampleToChunk == null) ? 0 : sampleToChunk.size();
		cttsCount = (cttsValues == null) ? 0 : cttsValues.size();
		syncCount = (syncSamples == null) ? 0 : syncSamples.size();
		chunkCount = (chunkOffsets == null) ? 0 : chunkOffsets.size();

		// Without stsz, the sample count is the sum of the stts counts.
		if (sampleSizes != null)
			sampleCount = sampleSizes.size();
		else
		{
			for(int i=0;i<sttsCount;i++)
				sampleCount += timeToSample.get(i, 0) & 0xFFFFFFFFL;
		}

		// For an empty track this leaves atEnd true.
		setSample(0);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return atEnd;
	}

	public void setAtEnd(boolean atEnd)
	{
		this.atEnd = atEnd;
	}

	public void resetAtEnd()
	{
		// Recomputes atEnd from sample and undoes any setAtEnd override.
		atEnd = (sample < 0 || sample >= sampleCount);
	}

	public boolean isValidSample(long sampleNo)
	{
		return sampleNo >= 0 && sampleNo < sampleCount;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public long getSize()
	{
		return getSampleSize(sample);
	}

	private long getSampleSize(long sampleNo)
	{
		if (!isValidSample(sampleNo))
			return 0;
		// stsz values are read as unsigned.
		if (sampleSizes != null)
			return sampleSizes.get((int)sampleNo, 0) & 0xFFFFFFFFL;
		return fixedSampleSize;
	}

	// composition offset of the current sample
	public long getCTTS()
	{
		if (cttsValues == null || cttsIndex >= cttsCount)
			return 0;
		// Column 1 is not masked, unlike the counts, so a negative offset keeps its sign.
		return cttsValues.get(cttsIndex, 1);
	}

	public boolean isKeyFrame()
	{
		// Without stss every sample is a key frame.
		return syncSamples == null || findSyncIndex(sample) >= 0;
	}

	// index in stss of the sample (numbered from 1 there), else -(insertion point)-1
	private int findSyncIndex(long sampleNo)
	{
		// Binary search over stss, which must be sorted ascending. Example: stss {1, 31, 61} and
		// sample 30 give key 31 and index 1; sample 40 ends with low 2 and returns -3.
		long key = sampleNo + 1;
		int low = 0;
		int high = syncCount - 1;
		while(low <= high)
		{
			int mid = (low + high) >>> 1;
			long value = syncSamples.get(mid, 0);
			if (value < key)
				low = mid + 1;
			else if (value > key)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	public int getKeyFrameCount()
	{
		if (syncSamples == null)
			return (int)sampleCount;
		return syncCount;
	}

	public long getKeyFrameSample(int index)
	{
		if (syncSamples == null)
			return (index < sampleCount) ? index : -1;
		if (index < 0 || index >= syncCount)
			return -1;
		// stss is 1-based, so 1 is subtracted.
		return syncSamples.get(index, 0) - 1;
	}

	// key frame near a sample: mode 1 at or before it, 2 at or after it, 3 the nearest
	public long findKeySample(long sampleNo, int mode)
	{
		// Out-of-range sample numbers are clamped first; without sync entries the clamped number
		// itself is returned.
		if (sampleCount <= 0)
			return -1;
		if (sampleNo < 0)
			sampleNo = 0;
		if (sampleNo >= sampleCount)
			sampleNo = sampleCount - 1;
		if (syncSamples == null || syncCount == 0)
			return sampleNo;

		int index = findSyncIndex(sampleNo);
		if (index >= 0)
			return sampleNo;

		// Recovers the insertion point, the first stss entry above the sample. Example: stss {1,
		// 31, 61} and sample 40 give insert 2, before 30 and after 60.
		int insert = -(index + 1);
		long before = (insert > 0) ? syncSamples.get(insert - 1, 0) - 1 : -1;
		long after = (insert < syncCount) ? syncSamples.get(insert, 0) - 1 : -1;

		switch(mode)
		{
			case 2:
				return (after >= 0) ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// With that example, the distances are 10 and 20, so 30 is chosen; a tie goes to
				// the earlier key frame.
				return ((sampleNo - before) <= (after - sampleNo)) ? before : after;
			default:
				// Any mode other than 2 or 3 takes the earlier key frame, or the later one when
				// there is none before.
				return (before >= 0) ? before : after;
		}
	}

	public long getTotalSize()
	{
		if (sampleSizes == null)
			return fixedSampleSize * sampleCount;
		long total = 0;
		for(int i=0;i<sampleCount;i++)
			total += sampleSizes.get(i, 0) & 0xFFFFFFFFL;
		return total;
	}

	public long sampleToTimecode(long sampleNo)
	{
		// Adds whole entries, then the part of the entry that holds the sample; past the end it
		// returns the total duration. Example: stts {3 x 10, 2 x 20} and sample 4 give 30 + 1 * 20
		// = 50.
		if (sampleNo <= 0)
			return 0;
		long time = 0;
		long count = 0;
		for(int i=0;i<sttsCount;i++)
		{
			long entryCount = timeToSample.get(i, 0) & 0xFFFFFFFFL;
			long delta = timeToSample.get(i, 1) & 0xFFFFFFFFL;
			if (sampleNo < count + entryCount)
				return time + ((sampleNo - count) * delta);
			count += entryCount;
			time += entryCount * delta;
		}
		return time;
	}

	// the last sample that starts at or before the timecode
	public long timecodeToSample(long tc)
	{
		if (sampleCount <= 0)
			return -1;
		long time = 0;
		long count = 0;
		for(int i=0;i<sttsCount;i++)
		{
			long entryCount = timeToSample.get(i, 0) & 0xFFFFFFFFL;
			long delta = timeToSample.get(i, 1) & 0xFFFFFFFFL;
			long entryTime = entryCount * delta;
			// Example with the same stts: tc 45 falls in the second entry (30 to 70), giving 3 +
			// 15 / 20 = 3. A zero delta maps to the entry's first sample, and a time past the end
			// gives the last sample.
			if (tc < time + entryTime)
			{
				long sampleNo = count + ((delta > 0) ? (tc - time) / delta : 0);
				return Math.max(0, Math.min(sampleNo, sampleCount - 1));
			}
			count += entryCount;
			time += entryTime;
		}
		return sampleCount - 1;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Integer arithmetic truncates; with timescale 90000, 1500 ms gives 135000.
		return (timeMillis * timescale) / 1000;
	}

	public long timecodeToTimeMillis(long tc)
	{
		// timescale is never 0: the constructor replaces 1000 only with a positive value.
		return (tc * 1000) / timescale;
	}

	public long timecodeToTimeScaled(long tc, long scale)
	{
		return (tc * scale) / timescale;
	}

	// hint track sample numbers start at 1
	public boolean moveToSample(int sampleNumber)
	{
		// Converts to a 0-based number and returns false when it lies beyond the last sample.
		setSample(sampleNumber - 1);
		return !atEnd;
	}

	public void setSample(long sampleNo)
	{
		// Negative numbers clamp to 0; numbers past the end leave the cursor at end without
		// recomputing the other fields.
		if (sampleNo < 0)
			sampleNo = 0;
		sample = sampleNo;
		if (sampleNo >= sampleCount)
		{
			sample = sampleCount;
			atEnd = true;
			return;
		}
		atEnd = false;

		// decode time
		timecode = 0;
		sttsIndex = 0;
		sttsRemaining = 0;
		long count = 0;
		// If the sample lies past every entry, sttsIndex ends at sttsCount and timecode holds the
		// total duration.
		for(int i=0;i<sttsCount;i++)
		{
			long entryCount = timeToSample.get(i, 0) & 0xFFFFFFFFL;
			long delta = timeToSample.get(i, 1) & 0xFFFFFFFFL;
			if (sampleNo < count + entryCount)
			{
				sttsIndex = i;
				sttsRemaining = count + entryCount - sampleNo;
				timecode += (sampleNo - count) * delta;
				break;
			}
			count += entryCount;
			timecode += entryCount * delta;
			sttsIndex = i + 1;
		}

		// chunk
		chunk = sampleNo;
		chunkFirstSample = sampleNo;
		samplesPerChunk = 1;
		sampleDesc = 0;
		stscIndex = 0;
		count = 0;
		for(int i=0;i<stscCount;i++)
		{
			long firstChunk = (sampleToChunk.get(i, 0) & 0xFFFFFFFFL) - 1;
			long perChunk = sampleToChunk.get(i, 1) & 0xFFFFFFFFL;
			// The last stsc entry has no entry after it, so its run is treated as unbounded.
			long nextFirstChunk = (i + 1 < stscCount) ? (sampleToChunk.get(i + 1, 0) & 0xFFFFFFFFL) - 1 : Math.max(chunkCount, firstChunk + 1);
			long runSamples = (nextFirstChunk - firstChunk) * perChunk;
			if (i + 1 >= stscCount)
				runSamples = Long.MAX_VALUE;
			if (perChunk > 0 && sampleNo < count + runSamples)
			{
				stscIndex = i;
				samplesPerChunk = perChunk;
				// Example: first chunk 0, 4 samples per chunk, count 0 and sample 10 give chunk 2
				// and chunkFirstSample 8.
				chunk = firstChunk + ((sampleNo - count) / perChunk);
				chunkFirstSample = count + ((chunk - firstChunk) * perChunk);
				sampleDesc = Math.max(0, (sampleToChunk.get(i, 2) & 0xFFFFFFFFL) - 1);
				break;
			}
			count += runSamples;
		}
		// With that example, fileLoc is chunk 2's offset plus the sizes of samples 8 and 9.
		fileLoc = getChunkOffset(chunk);
		for(long s=chunkFirstSample;s<sampleNo;s++)
			fileLoc += getSampleSize(s);

		// composition offset
		cttsIndex = 0;
		cttsRemaining = 0;
		count = 0;
		// Finds the ctts entry the same way as stts; getCTTS then reads its offset.
		for(int i=0;i<cttsCount;i++)
		{
			long entryCount = cttsValues.get(i, 0) & 0xFFFFFFFFL;
			if (sampleNo < count + entryCount)
			{
				cttsIndex = i;
				cttsRemaining = count + entryCount - sampleNo;
				break;
			}
			count += entryCount;
			cttsIndex = i + 1;
		}
	}

	private long getChunkOffset(long chunkNo)
	{
		// Missing tables, and chunk numbers out of range, give an offset of 0.
		if (chunkOffsets == null || chunkNo < 0 || chunkNo >= chunkCount)
			return 0;
		return chunkOffsets.get((int)chunkNo, 0);
	}

	public void moveNext()
	{
		if (atEnd)
			return;
		if (sample + 1 >= sampleCount)
		{
			sample = sampleCount;
			atEnd = true;
			return;
		}

		// The size of the sample being left is read before advancing, because fileLoc moves past
		// it.
		long size = getSampleSize(sample);
		sample++;

		if (sttsIndex < sttsCount)
		{
			// Adds the delta of the sample just left, then moves to the next stts entry when this
			// one runs out; the loop also skips entries with a count of 0.
			timecode += timeToSample.get(sttsIndex, 1) & 0xFFFFFFFFL;
			sttsRemaining--;
			while(sttsRemaining <= 0 && sttsIndex < sttsCount)
			{
				sttsIndex++;
				sttsRemaining = (sttsIndex < sttsCount) ? (timeToSample.get(sttsIndex, 0) & 0xFFFFFFFFL) : 0;
			}
		}

		// Inside the same chunk the next sample follows the previous one directly. Otherwise it
		// starts the next chunk, and the next stsc entry takes over once its first chunk is
		// reached.
		if (sample - chunkFirstSample < samplesPerChunk)
			fileLoc += size;
		else
		{
			chunk++;
			chunkFirstSample = sample;
			if (stscIndex + 1 < stscCount && (sampleToChunk.get(stscIndex + 1, 0) & 0xFFFFFFFFL) - 1 <= chunk)
			{
				stscIndex++;
				long perChunk = sampleToChunk.get(stscIndex, 1) & 0xFFFFFFFFL;
				// A per-chunk count of 0 is treated as 1.
				samplesPerChunk = (perChunk > 0) ? perChunk : 1;
				sampleDesc = Math.max(0, (sampleToChunk.get(stscIndex, 2) & 0xFFFFFFFFL) - 1);
			}
			fileLoc = getChunkOffset(chunk);
		}

		if (cttsIndex < cttsCount)
		{
			// Counts down the same way as stts, so getCTTS stays on the current sample's entry.
			cttsRemaining--;
			while(cttsRemaining <= 0 && cttsIndex < cttsCount)
			{
				cttsIndex++;
				cttsRemaining = (cttsIndex < cttsCount) ? (cttsValues.get(cttsIndex, 0) & 0xFFFFFFFFL) : 0;
			}
		}
	}

	public void movePrev()
	{
		// Stepping back from sample 0 sets atEnd and leaves the sample unchanged.
		if (sample <= 0)
		{
			atEnd = true;
			return;
		}
		// Rebuilds state through setSample because the running fields only move forward; this
		// rescans the tables and costs more than moveNext.
		setSample(sample - 1);
	}
}
