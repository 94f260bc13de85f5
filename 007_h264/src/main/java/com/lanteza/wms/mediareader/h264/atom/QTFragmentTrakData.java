/*
 * Gathers, for one track, the per-sample durations, sizes, composition offsets, sync samples and
 * chunk runs described by movie fragments, and grows plain arrays as samples arrive. A sample
 * counts only when addSampleSize is called, so its duration goes in before its size, and a chunk
 * is added after its samples. fillSampleTable packs everything into byte tables with the entry
 * layouts of stts, stsz, stsc, chunk offsets, ctts and stss and sets them on the stbl.
 * QTMediaCursor can then walk a fragmented track the same way as a plain one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Arrays;

// the samples of one track gathered from all movie fragments; flushed into the track's sample table
public class QTFragmentTrakData
{
	/**
	 * Changed only through incCurrentSample; it is separate from sampleCount, so the caller
	 * decides what it counts.
	 */
	private long currentSample = 0;

	/**
	 * Number of complete samples. durations[sampleCount] holds a pending duration until that
	 * sample's size arrives.
	 */
	private int sampleCount = 0;
	private int[] durations = new int[256];
	private int[] sizes = new int[256];
	private int[] ctts = new int[256];
	/**
	 * Has its own count because composition offsets may be added for fewer samples than exist.
	 */
	private int cttsCount = 0;
	/**
	 * Set once any nonzero offset arrives; if every offset is zero, no ctts table is written.
	 */
	private boolean hasCTTS = false;

	private int syncCount = 0;
	private long[] syncSamples = new long[64];

	/**
	 * The chunk arrays below are parallel and indexed by chunk: first sample (from 0), sample
	 * count, description index (from 1), and file offset.
	 */
	private int chunkCount = 0;
	private long[] chunkFirstSamples = new long[64];
	private int[] chunkSampleCounts = new int[64];
	private int[] chunkDescs = new int[64];
	private long[] chunkOffsets = new long[64];

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Returns the same array when it is already long enough, otherwise a copy at least twice as
	 * long. Example: a length of 256 with 257 needed gives 512.
	 */
	private static int[] grow(int[] values, int needed)
	{
		if (needed <= values.length)
			return values;
		int[] newValues = new int[Math.max(needed, values.length * 2)];
		System.arraycopy(values, 0, newValues, 0, values.length);
		return newValues;
	}

	private static long[] grow(long[] values, int needed)
	{
		if (needed <= values.length)
			return values;
		long[] newValues = new long[Math.max(needed, values.length * 2)];
		System.arraycopy(values, 0, newValues, 0, values.length);
		return newValues;
	}

	public void addTimeToSample(int duration)
	{
		// Writes at sampleCount without advancing it, so a second call before addSampleSize
		// overwrites the first duration.
		durations = grow(durations, sampleCount + 1);
		durations[sampleCount] = duration;
	}

	// the size completes a sample: its duration and composition offset are added first
	public void addSampleSize(int size)
	{
		sizes = grow(sizes, sampleCount + 1);
		sizes[sampleCount] = size;
		sampleCount++;
	}

	public void addCTTS(int offset)
	{
		ctts = grow(ctts, cttsCount + 1);
		ctts[cttsCount++] = offset;
		if (offset != 0)
			hasCTTS = true;
	}

	public void addSyncSample(long sample)
	{
		syncSamples = grow(syncSamples, syncCount + 1);
		syncSamples[syncCount++] = sample;
	}

	// a run of samples, the ones most recently added
	public void addChunk(int count, int sampleDescriptionIndex)
	{
		chunkFirstSamples = grow(chunkFirstSamples, chunkCount + 1);
		chunkSampleCounts = grow(chunkSampleCounts, chunkCount + 1);
		chunkDescs = grow(chunkDescs, chunkCount + 1);
		chunkOffsets = grow(chunkOffsets, chunkCount + 1);
		// Counts back from the current sample total, so the chunk covers the last count samples
		// added. Example: 10 samples with count 4 give a first sample of 6.
		chunkFirstSamples[chunkCount] = sampleCount - count;
		chunkSampleCounts[chunkCount] = count;
		// An index of 0 or less is stored as description 1.
		chunkDescs[chunkCount] = (sampleDescriptionIndex > 0) ? sampleDescriptionIndex : 1;
		// -1 marks an offset that is not yet known; addChunkFileOffset or setChunkFileOffsets
		// fills it in.
		chunkOffsets[chunkCount] = -1;
		chunkCount++;
	}

	// file offset of the chunk most recently added
	public void addChunkFileOffset(long fileOffset)
	{
		// Does nothing when no chunk exists yet.
		if (chunkCount > 0)
			chunkOffsets[chunkCount-1] = fileOffset;
	}

	// offsets of the chunks of samples [firstSample, lastSample) that lie one after the other from fileOffset
	public void setChunkFileOffsets(long firstSample, long lastSample, long fileOffset)
	{
		for(int i=0;i<chunkCount;i++)
		{
			// Only chunks that start inside the range are changed.
			if (chunkFirstSamples[i] < firstSample || chunkFirstSamples[i] >= lastSample)
				continue;
			// Example: sizes 100, 200 and 300 from firstSample 0 with base 5000 give chunks
			// starting at samples 0, 1 and 2 the offsets 5000, 5100 and 5300.
			chunkOffsets[i] = fileOffset + getSampleSizeTotal(firstSample, chunkFirstSamples[i]);
		}
	}

	public long getSampleSizeTotal(long firstSample, long lastSample)
	{
		long total = 0;
		// Clamps the range to [0, sampleCount) and reads each size as unsigned 32-bit; an empty or
		// inverted range gives 0.
		for(long s=Math.max(0, firstSample);s<lastSample && s<sampleCount;s++)
			total += sizes[(int)s] & 0xFFFFFFFFL;
		return total;
	}

	private static IFastIntBuffer toIntBuffer(byte[] data, int entrySize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Unlike toIntBuffer, the data size equals the entry size, so each entry is a single field: 8
	 * bytes for chunk offsets and 4 for sync samples.
	 */
	private static IFastLongBuffer toLongBuffer(byte[] data, int entrySize)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(entrySize);
		buffer.setData(data);
		return buffer;
	}

	// run length entries {count, value} of 4 bytes each
	private static byte[] runLengthTable(int[] values, int count)
	{
		// The first pass counts runs of equal neighbours so the output has exactly the right size.
		int entries = 0;
		for(int i=0;i<count;i++)
		{
			if (i == 0 || values[i] != values[i-1])
				entries++;
		}
		byte[] data = new byte[entries * 8];
		// pos starts at -8 so the first run moves it to 0, and each value rewrites its run's count
		// in place. Example: values 10, 10, 20 give entries {2, 10} and {1, 20}.
		int pos = -8;
		int runCount = 0;
		for(int i=0;i<count;i++)
		{
			if (i == 0 || values[i] != values[i-1])
			{
				pos += 8;
				runCount = 0;
				BufferUtils.intToByteArray(values[i], data, pos+4, 4);
			}
			runCount++;
			BufferUtils.intToByteArray(runCount, data, pos, 4);
		}
		return data;
	}

	// writes the gathered samples into the track's sample table
	public void fillSampleTable(QTAtomstbl stbl)
	{
		// With no complete samples nothing is written and the stbl keeps its existing tables.
		if (sampleCount <= 0)
			return;

		stbl.setTimeToSample(toIntBuffer(runLengthTable(durations, sampleCount), 8));

		// Always writes one size per sample and never a single fixed size.
		byte[] sizeData = new byte[sampleCount * 4];
		for(int i=0;i<sampleCount;i++)
			BufferUtils.intToByteArray(sizes[i], sizeData, i * 4, 4);
		stbl.setSampleSizes(toIntBuffer(sizeData, 4));

		int usedChunks = 0;
		int stscEntries = 0;
		for(int i=0;i<chunkCount;i++)
		{
			// Chunks with no samples get neither an offset nor an stsc entry.
			if (chunkSampleCounts[i] <= 0)
				continue;
			usedChunks++;
		}
		byte[] offsetData = new byte[usedChunks * 8];
		// Sized for the worst case of one stsc entry per chunk, then trimmed to stscEntries below.
		byte[] stscData = new byte[usedChunks * 12];
		int chunkNo = 0;
		int lastCount = -1;
		int lastDesc = -1;
		for(int i=0;i<chunkCount;i++)
		{
			if (chunkSampleCounts[i] <= 0)
				continue;
			// Offsets are written as 8-byte values; a chunk whose offset was never set keeps -1.
			BufferUtils.longToByteArray(chunkOffsets[i], offsetData, chunkNo * 8, 8);
			chunkNo++;
			// A new stsc entry (1-based first chunk, samples per chunk, description) starts only
			// when the count or description changes. Example: chunks of 5, 5 and 3 samples with
			// description 1 give {1,5,1} and {3,3,1}.
			if (chunkSampleCounts[i] != lastCount || chunkDescs[i] != lastDesc)
			{
				BufferUtils.intToByteArray(chunkNo, stscData, stscEntries * 12, 4);
				BufferUtils.intToByteArray(chunkSampleCounts[i], stscData, stscEntries * 12 + 4, 4);
				BufferUtils.intToByteArray(chunkDescs[i], stscData, stscEntries * 12 + 8, 4);
				stscEntries++;
				lastCount = chunkSampleCounts[i];
				lastDesc = chunkDescs[i];
			}
		}
		byte[] stscTable = new byte[stscEntries * 12];
		System.arraycopy(stscData, 0, stscTable, 0, stscTable.length);
		stbl.setChunkOffsets(toLongBuffer(offsetData, 8));
		stbl.setSampleToChunk(toIntBuffer(stscTable, 12));

		if (hasCTTS)
			stbl.setCttsValues(toIntBuffer(runLengthTable(ctts, Math.min(cttsCount, sampleCount)), 8));

		if (syncCount > 0)
		{
			// Sync samples may arrive out of order or repeated, so they are sorted and
			// deduplicated in place first.
			long[] sorted = new long[syncCount];
			System.arraycopy(syncSamples, 0, sorted, 0, syncCount);
			Arrays.sort(sorted);
			int unique = 0;
			for(int i=0;i<syncCount;i++)
			{
				if (i == 0 || sorted[i] != sorted[i-1])
					sorted[unique++] = sorted[i];
			}
			byte[] syncData = new byte[unique * 4];
			for(int i=0;i<unique;i++)
				BufferUtils.intToByteArray((int)(sorted[i] + 1), syncData, i * 4, 4);
			stbl.setSyncSamples(toLongBuffer(syncData, 4));
		}
	}

	public long getDuration()
	{
		// Sum of the complete samples' durations, read as unsigned, in the same units as those
		// durations.
		long duration = 0;
		for(int i=0;i<sampleCount;i++)
			duration += durations[i] & 0xFFFFFFFFL;
		return duration;
	}
}
