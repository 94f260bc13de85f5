/*
 * Keeps a DVR store's entries in one channel per entry type and tracks one past the highest index
 * seen for chunks, codecs, metadata and time maps. Entries arrive through addToManifest or
 * importManifest and are routed to their type's channel, which is created on demand. Queries
 * forward to the channel and fall back to an empty list, null, zero, -1 or the given time when no
 * channel exists. serialize and deserialize carry the four indexes along with each channel's own
 * bytes, and the channel map and the indexes are guarded by this object's lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manifest of a DVR store: one channel per entry type, each holding its entries by time and by index.
 * The next chunk, codec, metadata and time map indexes follow the entries added.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> loggerClass = DvrManifestBase.class;

	/**
	 * These six types are created up front, and importManifest reads only these, so entries of any
	 * other type in a source manifest are not imported.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	protected DvrStreamStoreBase streamStore = null;
	/**
	 * A TreeMap keeps the channels ordered by type, so serialize always writes them in ascending
	 * type order.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected boolean supportsPlaylistShorter = false;
	/**
	 * These values are handed to each channel when it is created, so changing them later affects
	 * only channels created afterwards.
	 */
	protected int historyLength = 10;
	protected int liveEdgeCount = 2;

	/**
	 * Each index holds one more than the highest index seen for its kind and never goes down, not
	 * even when entries are purged.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	public DvrManifestBase(DvrStreamStoreBase streamStore)
	{
		this.streamStore = streamStore;
		// Creating the channels in advance means queries for these types find a channel before any
		// entry has been added.
		for (int type : CHANNEL_TYPES)
			channels.put(type, createChannel(type));
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// Subclasses can override this to supply another channel. It also builds channels for
		// types that appear only in added entries or in deserialized data.
		DvrChannelManifest channel = new DvrChannelManifest(type, supportsPlaylistShorter, historyLength, liveEdgeCount);
		channel.setContextStr(getContextStr());
		return channel;
	}

	protected String getContextStr()
	{
		return streamStore == null ? "" : streamStore.getContextStr();
	}

	@Override
	public void initialize()
	{
		// The context is read before the lock is taken, so the call into the store does not run
		// while this manifest is locked. It is then pushed into every existing channel.
		String contextStr = getContextStr();
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	@Override
	public void refreshManifest()
	{
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// importManifest picks between this and insertEntries, which behave the same unless a
		// subclass overrides one of them.
		insertEntries(entries);
	}

	protected void insertEntries(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;

		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				// Null entries are skipped. An entry of an unknown type gets a new channel and is
				// kept.
				if (entry == null)
					continue;

				int type = entry.getType();
				DvrChannelManifest channel = channels.get(type);
				if (channel == null)
				{
					channel = createChannel(type);
					channels.put(type, channel);
				}
				channel.addToManifest(entry);
				// For example, adding video chunks with indexes 4 and then 2 leaves nextChunkIndex
				// at 5, because only the larger index plus one is kept.
				updateNextIndex(type, entry.getIndex());
			}
		}
	}

	private final void updateNextIndex(int type, int index)
	{
		switch (type)
		{
			// Type 0 is metadata, 998 is the time map and 999 is codec. Audio (8), video (9), data
			// (18) and any other type all advance the chunk index.
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, index + 1);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, index + 1);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, index + 1);
				break;
			default:
				nextChunkIndex = Math.max(nextChunkIndex, index + 1);
				break;
		}
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return removed;

		// Each range is handled by its own type's channel, one channel lock at a time. A range
		// whose type has no channel removes nothing, and the indexes are left unchanged.
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean addAsNewEntries)
	{
		if (manifest == null)
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Entries of every standard type are gathered first and then added in a single call, so
		// the whole import happens under one lock.
		for (int type : CHANNEL_TYPES)
			entries.addAll(manifest.getRecordedEntries(type));

		if (addAsNewEntries)
			addToManifest(entries);
		else
			insertEntries(entries);
	}

	@Override
	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A channel that exists but holds no entries counts as absent.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(18);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// -1 means no channel exists for that type.
		return channel == null ? -1 : channel.getDvrTime();
	}

	@Override
	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	@Override
	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	@Override
	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	@Override
	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	/**
	 * Returns the entry of the type in effect at the time: the last one starting at or before it, else the first one.
	 */
	protected DvrManifestEntry getEntryInEffect(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		// When dvrTime falls before every entry, the first entry still applies, so an early lookup
		// returns the earliest codec or metadata entry instead of null.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = getEntryInEffect(999, dvrTime);
		// If the channel holds an entry of another class, the result is null rather than a failed
		// cast.
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = getEntryInEffect(0, dvrTime);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(fromTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(fromTime, toTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(fromTime, limit);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = range == null ? null : getManifestChannel(range.getType());
		// A null range is checked before isEmpty is called. A null or empty range returns an empty
		// list without touching the channel.
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(fromTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(fromTime, limit);
	}

	@Override
	public int getNumberLiveEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(fromTime);
	}

	@Override
	public int getNumberRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(fromTime, toTime);
	}

	@Override
	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel, the time comes back unchanged, so 5000 in gives 5000 out. The two
		// expand methods below behave the same way.
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	@Override
	public long expandStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? timecode : channel.expandStartTime(timecode);
	}

	@Override
	public long expandEndTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? timecode : channel.expandEndTime(timecode);
	}

	/**
	 * Writes the indexes and the channels; with isCacheDeflate the channels are written without their entries.
	 */
	@Override
	public byte[] serialize(boolean isCacheDeflate)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// The layout is one version byte, then four int indexes and the channel count, then
			// for each channel its type, its byte length and its bytes. deserialize reads the
			// fields back in exactly this order.
			synchronized (this)
			{
				out.writeByte(1); // format version
				out.writeInt(nextChunkIndex);
				out.writeInt(nextCodecIndex);
				out.writeInt(nextMetadataIndex);
				out.writeInt(nextTimeMapIndex);
				out.writeInt(channels.size());
				for (Map.Entry<Integer, DvrChannelManifest> channel : channels.entrySet())
				{
					// Each channel encodes itself, and the length prefix lets a reader slice out a
					// channel's bytes without knowing their format.
					byte[] channelBytes = channel.getValue().serialize(isCacheDeflate);
					out.writeInt(channel.getKey());
					out.writeInt(channelBytes.length);
					out.write(channelBytes);
				}
			}
		}
		catch (Exception e)
		{
			// On failure the error is logged and the bytes written before it are returned.
			WMSLoggerFactory.getLogger(loggerClass).error(getContextStr() + e.toString());
		}
		return bytes.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer buf = ByteBuffer.wrap(data);
			buf.get(); // format version
			// For example, version 1 followed by indexes 12, 3, 1, 0 and a channel count of 2
			// takes 1 + 5×4 = 21 bytes before the first channel header.
			int chunkIndex = buf.getInt();
			int codecIndex = buf.getInt();
			int metadataIndex = buf.getInt();
			int timeMapIndex = buf.getInt();
			int channelCount = buf.getInt();

			// Channels are built into a separate map first, so an error partway through leaves the
			// live channels and indexes untouched.
			Map<Integer, DvrChannelManifest> newChannels = new TreeMap<Integer, DvrChannelManifest>();
			for (int i = 0; i < channelCount; i++)
			{
				int type = buf.getInt();
				int length = buf.getInt();
				byte[] channelBytes = new byte[length];
				buf.get(channelBytes, 0, length);

				DvrChannelManifest channel = createChannel(type);
				channel.deserialize(channelBytes);
				newChannels.put(type, channel);
			}

			synchronized (this)
			{
				// Channels read from the data replace those of the same type. Types missing from
				// the data keep their current channel.
				channels.putAll(newChannels);
				// Indexes only move forward, and both the stored values and the entries themselves
				// can raise them. For example, a stored chunk index of 12 with a chunk entry at
				// index 15 gives 16.
				nextChunkIndex = Math.max(nextChunkIndex, chunkIndex);
				nextCodecIndex = Math.max(nextCodecIndex, codecIndex);
				nextMetadataIndex = Math.max(nextMetadataIndex, metadataIndex);
				nextTimeMapIndex = Math.max(nextTimeMapIndex, timeMapIndex);
				for (DvrChannelManifest channel : newChannels.values())
				{
					for (DvrManifestEntry entry : channel.getRecordedEntries())
						updateNextIndex(entry.getType(), entry.getIndex());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(getContextStr() + e.toString());
		}
	}
}
