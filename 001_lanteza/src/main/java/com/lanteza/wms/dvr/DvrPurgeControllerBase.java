/*
 * Trims a DVR store to a sliding time window as its current DVR time moves forward.
 * setCurrentDvrTime calls purge only once nextPurgeTime is reached. purge builds one index range
 * per purge type from the store's manifest and sends the non-empty ones as a single group to the
 * store's stream manager. It then schedules the next purge from the oldest entry that remains.
 * init copies the window and the kept-chunk count from the manager and must run before any purge.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Keeps a DVR store within its window: as the current DVR time moves on, the chunks that ended
 * before the start of the window are purged through the stream manager (which hands the purge on
 * to the repeater edges). The last chunks of a channel are always kept.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	/**
	 * Entry types scanned on every purge, both for ranges to remove and for the oldest remaining
	 * entry.
	 */
	protected static final int[] PURGE_TYPES = {8, 9, 18};

	protected IDvrStreamStore store = null;
	protected int dvrWindowSize = 0;			// seconds, 0: keep everything
	protected int minimumAvailableChunks = 3;
	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	/**
	 * DVR time at which setCurrentDvrTime next calls purge; it starts at 0, so the first call with
	 * a window set purges.
	 */
	protected long nextPurgeTime = 0;

	@Override
	public void init(IDvrStreamStore store)
	{
		this.store = store;
		IDvrStreamManager manager = store.getDvrManager();
		this.dvrWindowSize = manager.getDvrStorageWindowSeconds();
		this.minimumAvailableChunks = manager.getMinimumAvailableChunks();
	}

	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	@Override
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	@Override
	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		// Before init the window is 0, so calls only record the time.
		if (dvrWindowSize > 0 && currentDvrTime >= nextPurgeTime)
			purge();
	}

	protected void purge()
	{
		IDvrManifest manifest = store.getManifest();
		long windowMs = dvrWindowSize * 1000L;
		long beforeTime = currentDvrTime - windowMs;
		// Still inside the first window: with a 60 s window and time 45000, beforeTime is -15000
		// and the next purge waits until 60000.
		if (beforeTime <= 0)
		{
			nextPurgeTime = windowMs;
			return;
		}

		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();
		for (int type : PURGE_TYPES)
		{
			DvrManifestEntryRange range = getPurgeRange(manifest, type, beforeTime);
			if (range != null && !range.isEmpty())
				rangeGroup.addRange(range);
		}

		if (!rangeGroup.isEmpty())
			store.getDvrManager().purgeManifestEntries(store.getStreamName(), rangeGroup);
		// Set even when no range was purged.
		lastPurgeTime = beforeTime;

		// the next purge is due when the oldest remaining chunk leaves the window
		long oldestStop = -1;
		for (int type : PURGE_TYPES)
		{
			DvrManifestEntry first = manifest.getFirstEntry(type);
			if (first != null && (oldestStop < 0 || first.getStopTimecode() < oldestStop))
				oldestStop = first.getStopTimecode();
		}
		// Example: the oldest first entry stops at 62000 with a 60 s window, so the next purge is
		// at 122000; with no entries left, the next call at or after the current time purges
		// again.
		nextPurgeTime = (oldestStop < 0 ? currentDvrTime : oldestStop + windowMs);
	}

	/**
	 * Returns the range of chunks of the type that ended before the time, less the last chunks kept available.
	 */
	protected DvrManifestEntryRange getPurgeRange(IDvrManifest manifest, int type, long beforeTime)
	{
		DvrChannelManifest channel = manifest.getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;

		DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(beforeTime);
		if (range.isEmpty())
			return null;

		List<DvrManifestEntry> entries = channel.getRecordedEntries();
		// With 10 recorded entries and 3 to keep, keepFrom is 7, so the entry at list position 6
		// is the last that may go; 3 or fewer entries give nothing.
		int keepFrom = entries.size() - minimumAvailableChunks;
		if (keepFrom <= 0)
			return null;
		int lastPurgeable = entries.get(keepFrom - 1).getIndex();

		int endIndex = Math.min(range.getEndIndex(), lastPurgeable);
		if (endIndex < range.getStartIndex())
			return null;
		return new DvrManifestEntryRange(type, range.getStartIndex(), endIndex);
	}
}
