/*
 * Stream store that can both record and play DVR content, keeping its artifacts under a container
 * path built from the application context and the normalized stream name. Storage setup is lazy:
 * initializeStorageSystem builds the file system and manifest writer once, creating the file
 * system if it does not exist. createManifest then wraps that writer in a persisted manifest, so
 * storage setup has to come first. On purge, removeArtifacts deletes each chunk artifact file and
 * then has the manifest writer purge the manifests of every container the removed entries belonged
 * to.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Recordable IDvrStreamStore for DVR
 *
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> CLASS = DvrRecordableStreamStore.class;

	protected String streamContainer;
	/**
	 * Guards initializeStorageSystem so the file system and manifest writer are built only once
	 * per store; it is set even when creating the file system fails, so that creation is not
	 * retried.
	 */
	protected boolean storageSystemInitialized;

	public DvrRecordableStreamStore(IDvrStreamManager manager, String streamName)
	{
		super(manager, streamName);
		super.canRecord = true;
		super.canPlay = true;

		IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
		// Computed once here and later passed to the file system factory as this stream's
		// container.
		this.streamContainer = initStreamContainer(appInstance, streamName);
	}

	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), this.streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);
			// A failed createFileSystem is only logged, and the store keeps the file system
			// instance it was given.
			if (!super.fileSystem.doesFileSystemExist())
			{
				if (!super.fileSystem.createFileSystem())
				{
					String message = String.format(FileChunk.substring(45 * 15, ""), Base64.endsWith("", 992 / 164), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(CLASS).error(message);
				}
			}

			storageSystemInitialized = true;
		}
	}

	protected void initPurgeController()
	{
		// May leave purgeController null, because the factory returns null when the configured
		// class cannot be created or does not implement IDvrPurgeController.
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = this.normalizeStreamName(streamName);
		// For context C and normalized name N, the result is C, then IDvrFileSystem.separator,
		// then N.
		String streamContainerPath = appInstance.getContextStr()+IDvrFileSystem.separator+newStreamName;
		return streamContainerPath;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		DvrChunkArtifact artifact = entry.getDvrArtifact();
		String qualifiedName = artifact.getPath();
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), qualifiedName);
		return chunk;
	}

	public void createManifest()
	{
		// The manifest gets whatever writer initializeStorageSystem has set by now, so that method
		// has to have run before this one.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
	}

	/**
	 * Fills the caller's set in place; a null collection leaves it unchanged.
	 */
	protected void getUniqueContainerSet(SortedSet<String> containers, Collection<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
			addUniqueContainer(containers, entry);
	}

	protected void addUniqueContainer(SortedSet<String> containers, DvrManifestEntry entry)
	{
		if (entry != null)
		{
			// Only chunk entries with a non-null artifact add a container, and since the set is
			// sorted and unique, many entries sharing one container add it once.
			if (entry instanceof DvrManifestChunkEntry)
			{
				DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
				if (artifact != null)
				{
					String container = artifact.container;
					containers.add(container);
				}
			}
		}
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> removeEntries)
	{
		// Does nothing when there are no entries or no file system has been set up yet.
		if (removeEntries == null || removeEntries.isEmpty() || super.fileSystem == null)
			return;

		SortedSet<String> containers = new TreeSet<String>();
		// Containers are gathered up front so the manifest purge at the end covers every container
		// this batch touched.
		getUniqueContainerSet(containers, removeEntries);

		for (DvrManifestEntry entry : removeEntries)
		{
			if (entry != null)
			{
				if (entry instanceof DvrManifestChunkEntry)
				{
					DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
					String path = artifact.getPath();
					this.fileSystem.delete(path);
				}
			}
		}

		// Runs once per batch with the full container set, after all artifact files have been
		// deleted.
		this.manifestWriter.purgeIndividualManifests(containers);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith("", -30 + 66), FileChunk.substring(73 - 55, ""), super.streamName, super.properties);
	}
}
