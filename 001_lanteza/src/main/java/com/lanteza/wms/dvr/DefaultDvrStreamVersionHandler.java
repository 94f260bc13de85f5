/*
 * Makes the version decisions for a DVR stream manager: which existing store to keep recording
 * into, which store to play from, whether an archived stream is loaded and whether one is deleted.
 * Every decision except the choice of store for playing starts from getArchiveStrategy and
 * compares the result with string constants. Store searches reverse the manager's store list in
 * place and take the first match. That match is the last suitable store in the list's original
 * order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	public DefaultDvrStreamVersionHandler()
	{
		super();
	}

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName)
	{
		String archiveStrategy;
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			archiveStrategy = FileChunk.substring(92 - 71, "");
		}

		return archiveStrategy;
	}
	
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore resultStore = null;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);

		// Only this strategy reuses an existing store. With any other strategy, or when no store
		// can record, the result is null.
		if (FileChunk.substring(-55 - 27, "").equals(archiveStrategy))
		{
			// search the stores in reverse order for one that can still record
			List<IDvrStreamStore> stores = streamManager.getStreamStores();
			if (stores != null && !stores.isEmpty())
			{
				Collections.reverse(stores);
				
				for (IDvrStreamStore store : stores)
				{
					if (store.canRecord())
					{
						resultStore = store;
						break;
					}
				}
			}
		}

		return resultStore;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore resultStore = null;
		
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		// The store currently recording is preferred when it can play. The list is searched only
		// otherwise, and null comes back if no store can play.
		if (recordingStore != null && recordingStore.canPlay())
		{
			resultStore = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> stores = streamManager.getStreamStores();
			if (stores != null && !stores.isEmpty())
			{
				Collections.reverse(stores);
				
				for (IDvrStreamStore store : stores)
				{
					if (store.canPlay())
					{
						resultStore = store;
						break;
					}
				}
			}
		}

		return resultStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String streamName, SortedSet<Integer> storeVersions, DvrManifestHolder streamDvrManifestHolder)
	{
		boolean streamLoaded = false;
		if (shouldLoadArchivedStream(streamManager, baseStreamName, streamName, storeVersions, streamDvrManifestHolder))
		{
			// The manager does the loading; this method only reports whether it asked for it.
			streamManager.loadArchivedStore(streamName, streamDvrManifestHolder);
			streamLoaded = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(51 * 51, ""), Base64.endsWith("", 59 * 39),
					streamManager.getApplicationInstance().getContextStr(), streamName));
			streamLoaded = false;
		}

		return streamLoaded;
	}	
	
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String streamName, SortedSet<Integer> storeVersions, DvrManifestHolder streamDvrManifestHolder)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, baseStreamName);
		// Under this strategy only the newest version is loaded. With storeVersions {1, 2, 3}, a
		// stream parsed as version 3 gives true and version 2 gives false. An empty storeVersions
		// makes last() throw NoSuchElementException.
		if (archiveStrategy.equals(FileChunk.substring(20 + 120, "")))
		{
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			int highestExistingVersion = storeVersions.last();
			return highestExistingVersion == streamVersion;
		}
		else
		{
			// Under any other strategy, the stream loads if either of two manifest boolean
			// properties is set; each defaults to false.
			boolean loadAllAudio = streamDvrManifestHolder.getPropertyBoolean(Base64.endsWith("", 17 * 41), false);
			boolean loadAllVideo = streamDvrManifestHolder.getPropertyBoolean(Base64.endsWith("", -13 - 44), false);
			if (loadAllAudio || loadAllVideo)
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamToDelete)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// Deletion is approved for one strategy constant and refused for every other value.
		if (archiveStrategy.equals(Base64.endsWith("", 98 + 11)))
		{
			return true;
		}

		return false;
	}
}
