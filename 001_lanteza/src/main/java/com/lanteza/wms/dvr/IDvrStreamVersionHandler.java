/*
 * Declares the versioning policy a stream manager consults: the archive strategy per stream, which
 * existing store to record into or play, how to treat an archived stream given its sorted store
 * versions and manifest, and whether to delete an archive.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versioned store of a stream is recorded to, played, loaded or deleted.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String streamName, SortedSet<Integer> storeVersions, DvrManifestHolder streamDvrManifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamToDelete);
}
