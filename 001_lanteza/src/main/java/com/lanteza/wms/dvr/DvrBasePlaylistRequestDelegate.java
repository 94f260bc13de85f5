package com.lanteza.wms.dvr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Default playlist request provider. Response decision will be based on 
 * the stream store state. If the store is recording a live playlist will be provided. Otherwise
 * a recorded playlist will be provided.
 *
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> additionalQueryParams)
	{
		return getDefaultPlaylistRequest(store);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> stores, Map<String, String> additionalQueryParams)
	{
		return getDefaultPlaylistRequest(stores);
	}

	/**
	 * Returns a playlist request based only on the state of a single stream store.
	 * <p>
	 * If the stream store is still recording
	 * {@link #getDefaultLivePlaylistRequest(IDvrStreamStore)} is returned.
	 * <p>
	 * Otherwise {@link #getDefaultRecordedPlaylistRequest(IDvrStreamStore)} is returned.
	 * 
	 * @param store
	 *            The target store for the playlist request.
	 * 
	 * @return A playlist request for the target stream store based on the
	 *         stream store state. Returns null if the store is null.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrStreamStore store)
	{
		if (store == null)
		{
			return null;
		}

		if (isStoreLive(store))
		{
			return getDefaultLivePlaylistRequest(store);
		}
		else
		{
			return getDefaultRecordedPlaylistRequest(store);
		}
	}

	/**
	 * Returns a playlist request for the target stream store that will result in a
	 * response that represents a live stream.
	 * 
	 * @param store
	 *            The target store for the playlist request.
	 * 
	 * @return A playlist request for the target stream store. Returns null if the store is null.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrStreamStore store)
	{
		if (store == null)
		{
			return null;
		}

		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry first = manifest.getFirstEntry(manifestType);

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (first != null)
		{
			playlistRequest.setPlaylistStart(first.getStartTimecode());
		}

		return playlistRequest;
	}

	/**
	 * Returns a playlist request for the target stream store that will result in
	 * a response that represents only the recorded chunks.
	 * 
	 * @param store
	 *            The target store for the playlist request.
	 * 
	 * @return A playlist request for the target stream store. Returns null if the store is null.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrStreamStore store)
	{
		if (store == null)
		{
			return null;
		}

		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry first = manifest.getFirstEntry(manifestType);
		DvrManifestEntry last = manifest.getLastRecordedEntry(manifestType);

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (first != null)
		{
			playlistRequest.setPlaylistStart(first.getStartTimecode());
		}
		if (last != null)
		{
			playlistRequest.setPlaylistEnd(last.getStopTimecode());
		}

		return playlistRequest;
	}

	protected int chooseManifestType(IDvrStreamStore store)
	{
		// audio-only stores use their own manifest type
		int manifestType = 9;
		if (store != null && !store.hasVideo() && store.hasAudio())
		{
			manifestType = 8;
		}
		return manifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore store)
	{
		if (store == null)
		{
			return true;
		}
		return store.isRecording();
	}

	/**
	 * Returns a playlist request based only on the state of multiple stream
	 * stores.
	 * <p>
	 * If the stream stores are still recording
	 * {@link #getDefaultLivePlaylistRequest(List)} is returned.
	 * <p>
	 * Otherwise {@link #getDefaultRecordedPlaylistRequest(List)} is returned.
	 * 
	 * @param stores
	 *            The target stores for the playlist request.
	 * 
	 * @return A playlist request for the target stream stores based on the
	 *         stream store state. Returns null if the list is empty.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
		{
			return null;
		}

		if (areStoresLive(stores))
		{
			return getDefaultLivePlaylistRequest(stores);
		}
		else
		{
			return getDefaultRecordedPlaylistRequest(stores);
		}
	}

	/**
	 * Returns a playlist request for the target stream stores that will result
	 * in a response that represents a live stream.
	 * 
	 * @param streamStores
	 *            The target stores for the playlist request.
	 * 
	 * @return A playlist request for the target stream stores. Returns null if the list is empty.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(List<IDvrStreamStore> streamStores)
	{
		long start = -1;

		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStores);
		for (IDvrStreamStore streamStore : streamStores)
		{
			if (streamStore == null)
			{
				continue;
			}
			IDvrManifest manifest = streamStore.getManifest();

			DvrManifestEntry entryFirst = manifest.getFirstEntry(manifestType);
			if (entryFirst != null)
			{
				if (start == -1)
				{
					start = entryFirst.getStartTimecode();
				}
				else
				{
					start = Math.max(start, entryFirst.getStartTimecode());
				}
			}
		}

		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setPlaylistStart(start);

		return request;
	}

	/**
	 * Returns a playlist request for the target stream stores that will result
	 * in a response that represents only the recorded chunks.
	 * 
	 * @param streamStores
	 *            The target stores for the playlist request.
	 * 
	 * @return A playlist request for the target stream stores. Returns null if the list is empty.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(List<IDvrStreamStore> streamStores)
	{
		long start = -1;
		long end = -1;

		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStores);

		for (IDvrStreamStore streamStore : streamStores)
		{
			if (streamStore == null)
			{
				continue;
			}
			IDvrManifest manifest = streamStore.getManifest();

			DvrManifestEntry entryFirst = manifest.getFirstEntry(manifestType);
			DvrManifestEntry entryLast = manifest.getLastRecordedEntry(manifestType);

			if (entryFirst != null)
			{
				if (start == -1)
				{
					start = entryFirst.getStartTimecode();
				}
				else
				{
					start = Math.max(start, entryFirst.getStartTimecode());
				}
			}
			if (entryLast != null)
			{
				if (end == -1)
				{
					end = entryLast.getStopTimecode();
				}
				else
				{
					end = Math.min(end, entryLast.getStopTimecode());
				}
			}
		}

		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setPlaylistStart(start);
		request.setPlaylistEnd(end);

		return request;
	}

	protected boolean areStoresLive(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
		{
			return false;
		}
		for (IDvrStreamStore store : stores)
		{
			if (!isStoreLive(store))
			{
				return false;
			}
		}
		return true;
	}

	protected int chooseManifestType(List<IDvrStreamStore> streamStores)
	{
		// the last store in the list decides the manifest type
		int manifestType = 9;
		if (!CollectionUtils.isEmpty(streamStores))
		{
			for (IDvrStreamStore streamStore : streamStores)
			{
				manifestType = chooseManifestType(streamStore);
				if (!streamStore.hasVideo() && streamStore.hasAudio())
				{
					manifestType = 8;
				}
			}
		}
		return manifestType;
	}
}
