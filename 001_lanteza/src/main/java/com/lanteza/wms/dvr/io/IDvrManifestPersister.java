package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

/**
 * Writes the manifest of a DVR store to its file system: the main manifest and, per container, its entries.
 */
public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void persistMainManifest();
	public void persistManifestRecord(List<DvrManifestEntry> entries);
	public void purgeIndividualManifests(SortedSet<String> containersToDelete);
}
