/*
 * Declares callbacks before and after a chunk is added to a store and before and after a purge;
 * the last one also receives the entries that were removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamManager streamManager, IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup);
	public void postChunksPurged(IDvrStreamManager streamManager, IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> removedEntries);
}
