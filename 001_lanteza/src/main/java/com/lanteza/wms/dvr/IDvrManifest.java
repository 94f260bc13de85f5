/*
 * Declares the index of a DVR store's entries, kept per entry type in channels. Entries can be
 * added, purged by index ranges, merged in from another manifest and serialized. Queries look
 * entries up by index, by time key or over time spans, optionally capped by a limit.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR store: its entries per type (0 onMetadata, 8 audio, 9 video, 18 data,
 * 998 time map, 999 codec), by time and by index.
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * Takes one index range per type and returns the removed entries.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public void importManifest(IDvrManifest manifest, boolean addAsNewEntries);

	/**
	 * The purge controller treats a null or empty channel as having nothing to purge.
	 */
	public DvrChannelManifest getManifestChannel(int type);
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public long getDvrTime(int type);

	/**
	 * The next index to assign, with one getter each for chunk, codec, metadata and time map
	 * entries.
	 */
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	/**
	 * The purge controller reads each purge type's first entry here after purging, to time the
	 * next purge.
	 */
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int limit);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getLiveEntries(int type, long fromTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int limit);
	public int getNumberLiveEntries(int type, long fromTime);
	public int getNumberRecordedEntries(int type, long fromTime, long toTime);
	public long getClosestStartTime(int type, long timecode);
	public long expandStartTime(int type, long timecode);
	public long expandEndTime(int type, long timecode);

	public byte[] serialize(boolean isCacheDeflate);
	public void deserialize(byte[] data);
}
