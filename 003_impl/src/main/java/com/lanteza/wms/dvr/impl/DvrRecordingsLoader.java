/*
 * Work starts from the stream manager set by init, which must run before loading. Storage
 * containers named as versions of the stream's base name are collected and sorted. Then, from the
 * lowest version up, each one's main manifest is read and passed to the manager's version handler.
 * Containers without a readable manifest are logged and skipped.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamVersionHandler;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Finds the archived versioned stores of a stream in the storage of its application instance
 * and hands each one with a main manifest to the stream version handler, which loads it or not.
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> CLASS = DvrRecordingsLoader.class;

	protected IDvrStreamManager streamManager = null;

	public void init(IDvrStreamManager streamManager)
	{
		this.streamManager = streamManager;
	}

	public void loadArchivedRecordings()
	{
		IApplicationInstance appInstance = streamManager.getApplicationInstance();
		String baseStreamName = streamManager.getStreamBaseName();
		String appPath = appInstance.getContextStr();

		IDvrFileSystem appFileSystem = DvrFileSystemFactory.createInstance(appInstance, streamManager.getDvrFileSystemClass(), streamManager.getDvrStorageDir(), appPath);
		// Nothing is loaded when the storage cannot be built or does not exist yet.
		if (appFileSystem == null || !appFileSystem.doesFileSystemExist())
			return;

		SortedMap<Integer, String> versionedNames = new TreeMap<Integer, String>();
		String[] containers = appFileSystem.listContainers();
		if (containers != null)
		{
			for (String name : containers)
			{
				int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(name);
				// Names that parse to a negative version or belong to another base are ignored. If
				// two names give the same version, the one listed later wins.
				if (version >= 0 && DvrStreamManagerUtils.parseVersionedStreamForBase(name).equals(baseStreamName))
					versionedNames.put(version, name);
			}
		}

		IDvrStreamVersionHandler versionHandler = streamManager.getStreamVersionHandler();
		if (versionedNames.isEmpty())
			return;

		// TreeMap iteration runs from the lowest version up, so versions found as 3, 1, 2 are
		// handled as 1, 2, 3.
		for (Map.Entry<Integer, String> versioned : versionedNames.entrySet())
		{
			String streamName = versioned.getValue();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, streamManager.getDvrFileSystemClass(), streamManager.getDvrStorageDir(), appPath + IDvrFileSystem.separator + streamName);
			DvrManifestHolder manifestHolder = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
			if (manifestHolder == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(streamManager.getContextStr() + " " + streamName);
				continue;
			}

			// Each call gets its own copy of all found versions, so the handler can change it
			// without affecting this loop.
			versionHandler.handleArchivedStream(streamManager, baseStreamName, streamName, new TreeSet<Integer>(versionedNames.keySet()), manifestHolder);
		}
	}
}
