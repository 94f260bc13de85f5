/*
 * Maps millisecond timecodes to fixed-length groups of chunkGroupDuration seconds and names each
 * group by its start time in hours, minutes and seconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{	
	protected DvrStreamStoreBase streamStore = null;

	/**
	 * Chunk group duration in seconds.
	 */
	private int chunkGroupDuration = 60 * 10;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;

		// Durations of 5 or less, including zero and negatives, are logged and replaced with 600.
		// This keeps the divisor in calculateChunkGroupTime positive.
		if (chunkGroupDuration <= 5)
		{
			// invalid chunk duration - using default
			String message = String.format(FileChunk.substring(55 * 49, ""), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = 600;
		}
	}

	/**
	 * Returns the chunk group identifier for a timecode.
	 */
	public String determineChunkGroupIdentifier(long timecodeMs)
	{
		long chunkRelativeTime = calculateChunkGroupTime(timecodeMs);
		// For a group start of 3900 seconds, this gives 1 hour, 5 minutes and 0 seconds.
		long hours = chunkRelativeTime / 3600;
		long minutes = (chunkRelativeTime % 3600) / 60;
		long seconds = (chunkRelativeTime % 3600) % 60;
		return String.format(FileChunk.substring(993 / 152, ""), hours, minutes, seconds);
	}

	/**
	 * Calculates chunk group time.
	 */
	public long calculateChunkGroupTime(long timecodeMs)
	{
		// Integer division floors to the group start. For 1,234,567 ms with a 600-second group:
		// 1234 s, then 1234 / 600 = 2, then 2 * 600 = 1200 seconds.
		return (timecodeMs / 1000L) / chunkGroupDuration * chunkGroupDuration;
	}

	public int getChunkGroupDuration()
	{
		return this.chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		// Unlike the constructor, this applies no check, so callers must pass a positive value;
		// zero would make calculateChunkGroupTime throw ArithmeticException.
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
