/*
 * Keeps an in-memory index of recorded DVR entries in two sorted maps that hold the same entries,
 * one keyed by entry index and one by start timecode. Entries arrive through addToManifest, are
 * dropped in index ranges by purge and remove, and are read back either as the whole recording or
 * as a live window. The live window starts at firstIndex/purgeTime and, when
 * supportsPlaylistShorter is set, hides the newest liveEdgeCount entries. Most access locks on
 * this object, and Java monitors are reentrant, so public methods can call the private helpers
 * while holding the lock. serialize and deserialize write and read a fixed big-endian layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest {

	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	
	/**
	 * Keyed by each entry's start timecode; every insert and removal must touch this map and
	 * entriesByIndex together so the two stay in step.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime;
	private final TreeMap<Integer, DvrManifestEntry> entriesByIndex;
	/**
	 * How many entries purge keeps behind firstIndex; only used to work out the purge boundary.
	 */
	private int historyLength = 10;
	/**
	 * Number of newest entries left out of live views when supportsPlaylistShorter is true.
	 */
	private int liveEdgeCount = 2;
	/**
	 * Stop timecode of the entry added most recently, which may not be the largest stop timecode
	 * in the maps.
	 */
	protected long dvrTime = 0;
	protected int type;
	
	protected boolean supportsPlaylistShorter = false;
	
	/**
	 * Start timecode of the entry at firstIndex, set by purge or deserialize; live time queries
	 * never return entries starting before it.
	 */
	private long purgeTime = 0;
	/**
	 * Index that live index views start from, set to lastPartitionId + 1 on each purge.
	 */
	private int firstIndex = 0;
	private String contextStr = "";
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int historyLength, int liveEdgeCount) { 
		entriesByTime = new TreeMap<Long, DvrManifestEntry>();
		entriesByIndex = new TreeMap<Integer, DvrManifestEntry>();
		this.type = type;
		this.historyLength = historyLength;
		this.liveEdgeCount = liveEdgeCount;
		
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
			liveEdgeCount = 0;
	}
	
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
	public void addToManifest(DvrManifestEntry entry) {
		long timeKey = entry.getStartTimecode();
		// The index and start timecode taken from the entry become the keys later used by
		// removeEntry, so both getters must return the same values for the entry's whole life.
		putEntry(entry.getIndex(), timeKey, entry);		
	}
	
	/**
	 * An entry whose key is already in a map replaces the old one in that map only; an old entry
	 * with the same index but a different start stays reachable by time.
	 */
	private final void putEntry(Integer indexKey, Long timeKey, DvrManifestEntry entry) {
		synchronized(this) {
			entriesByIndex.put(indexKey, entry);
			entriesByTime.put(timeKey, entry);
			dvrTime = entry.getStopTimecode();
		}
	}
	
	public synchronized List<DvrManifestEntry> purge(int lastPartitionId) {
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		try
		{
			// firstKey throws NoSuchElementException on an empty manifest; the catch below logs it
			// and an empty list is returned.
			int firstPartitionId = entriesByIndex.firstKey();
			// firstIndex is updated before the entry lookup, so it moves forward even when no
			// entry exists at the new index.
			firstIndex = lastPartitionId + 1;
			DvrManifestEntry firstEntry = entriesByIndex.get(firstIndex);
			if (firstEntry==null)
				return removedEntries;
			purgeTime = firstEntry.start;
			// Example: lastPartitionId 20 and historyLength 10 give firstIndex 21 and stopId 10.
			// With a first key of 5, startId is 10 and the range is built from 5 and 10, leaving
			// entries 11 to 20 as history before index 21.
			int stopId = firstIndex - historyLength - 1;
			
			// A negative stopId means there is not yet more than historyLength of history before
			// firstIndex, so nothing is removed.
			if (stopId<0)
				return removedEntries;
				
			int startId = Math.max(stopId, firstPartitionId);
			range = new DvrManifestEntryRange(type, firstPartitionId, startId);
			return remove(range);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 62 + 15), FileChunk.substring(121 + 15, ""), contextStr, type, lastPartitionId, e.getMessage()), e);
	    	e.printStackTrace();
		}
		return removedEntries;
	}
		
	/**
	 * Walks the range's start and end indices inclusively and removes each entry found from both
	 * maps. Returns the removed entries in index order; a null or empty range gives an empty list.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range) {
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
				
		try
		{
			if (range==null || range.isEmpty())
				return removedEntries;
			// Gaps in the range do not stop the walk. Only the first missing index is kept, so one
			// warning is logged for the whole range.
			boolean warn = false;
			int firstMissing = -1;
			synchronized(this) {

				int startIndex = range.getStartIndex();
				int endIndex = range.getEndIndex();
				for(int i=startIndex; i <= endIndex; i++) {
					DvrManifestEntry entry = entriesByIndex.get(i);
					if (entry != null) {
						removedEntries.add(entry);
						removeEntry(entry);
					}
					else
					{
						if (!warn)
						{
							warn = true;
							firstMissing = i;
						}
					}
				}
				if (warn)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(9 * 13, ""), Base64.endsWith("", 57 * 9), contextStr, firstMissing, startIndex, endIndex));
			}			
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(39 * 43, ""), Base64.endsWith("", 86 + 75), contextStr, e.getMessage()), e);
		}
		return removedEntries;
	}
	
	/**
	 * Removes by the entry's own index and start timecode, which are the keys putEntry stored it
	 * under.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
		try 
		{
			if (entry==null )
				return;
	
			synchronized(this) {
				final int indexKey = entry.getIndex();
				final long timeKey = entry.getStartTimecode();
	
				entriesByIndex.remove(indexKey);
				entriesByTime.remove(timeKey);
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(992 / 222, ""), FileChunk.substring(21 * 57, ""), contextStr, entry, e.getMessage()), e);
		}
	}
	

	public boolean isEmpty() {
		return entriesByTime.isEmpty();
	}

	public long getDvrTime() {
		return dvrTime;
	}
	
	public int getType() {
		return type;
	}
	
	public void setDvrTime(long dvrTime) {
		this.dvrTime = dvrTime;
	}

	/**
	 * Returns 0 for an empty manifest, so callers cannot tell that case apart from a manifest
	 * whose last index is 0.
	 */
	public int getLastRecordedIndex() {
		if (entriesByIndex.isEmpty())
			return 0;
		return entriesByIndex.lastKey();
	}
	
	public List<DvrManifestEntry> getRecordedEntries() {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getAllEntriesByIndex().values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(55 * 55, ""), FileChunk.substring(1067 / 173, ""), contextStr, type, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesInRange(int firstId, int lastId) {
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getEntriesByIndexRange(firstId, lastId).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 402 / 109), FileChunk.substring(61 * 15, ""), contextStr, type, firstId, lastId, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}
	
	/**
	 * Read-only view backed by the live map and returned without the lock, so it shows later
	 * changes and callers iterating it must synchronize on this manifest themselves.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap() {

		return Collections.unmodifiableMap(entriesByIndex);
	}
	
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey) {
		DvrManifestEntry entry = null;
		synchronized(this) {
			entry = entriesByTime.get(timeKey);
		}
		return entry;
	}
	
	/**
	 * headMap(timeKey, true).lastKey() finds the greatest start time at or below timeKey; when
	 * none exists, lastKey throws and the empty catch leaves the result null.
	 */
	private final DvrManifestEntry findEntryAtOrBefore(long timeKey) {
		DvrManifestEntry entry = null;
		synchronized(this) {
			try {
				long key = entriesByTime.headMap(timeKey, true).lastKey();
				entry = entriesByTime.get(key);
			}
			catch(Exception e) {
			}
		}
		return entry;
	}
		
	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		DvrManifestEntry entry = null;
		synchronized(this) {
			try {
				entry = entriesByIndex.get(index);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(120 - 59, ""), Base64.endsWith("", 37 * 5), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	
	/**
	 * inclusive decides whether an entry starting exactly at timecode qualifies; otherwise the
	 * latest entry starting strictly earlier is returned, or null.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive) {
		DvrManifestEntry entry = null;
		synchronized(this) {
			try {
				SortedMap<Long, DvrManifestEntry> entriesBeforeTime = getEntriesBeforeTime(timecode, inclusive);
				if (!entriesBeforeTime.isEmpty()) {
					long lastKey = entriesBeforeTime.lastKey();
					entry = entriesBeforeTime.get(lastKey);
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(-48 - 21, ""), FileChunk.substring(5 + 30, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}


	public List<DvrManifestEntry> getRecordedEntries(long fromTime) {
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getEntriesFromTime(fromTime, true).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(36 - -10, ""), FileChunk.substring(735 / 198, ""), contextStr, type, fromTime, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * The start bound is inclusive and the end bound exclusive: with entries at 0, 10 and 20,
	 * fromTime 0 and toTime 20 return the first two.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long fromTime, long toTime) {
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getEntriesByTimeRange(fromTime, true, toTime, false).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 57 * 29), FileChunk.substring(47 - -21, ""), contextStr, type, fromTime, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getEntriesByTimeRange(long fromTime, boolean isStartKeyInclusive, long toTime, boolean isEndKeyInclusive) {

		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				// TreeMap.subMap throws IllegalArgumentException when from is greater than to, so
				// a reversed range returns an empty map instead.
				if (fromTime <= toTime) {
					// subMap includes fromTime and excludes toTime; the flags below then remove
					// the start key or add the end key to get the bounds asked for.
					entries.putAll(entriesByTime.subMap(fromTime, toTime));
					if (!isStartKeyInclusive && entries.containsKey(fromTime)) {
						entries.remove(fromTime);
					}
					
					if (isEndKeyInclusive) {
						DvrManifestEntry entry = entriesByTime.get(toTime);
						if (entry != null)
							entries.put(toTime, entry);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 49 * 47), Base64.endsWith("", 15 * 39), contextStr, type, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}


	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long fromTime, int limit) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries = getRecordedEntries(fromTime);
				// subList returns a view of the fresh list. With a negative limit, subList throws
				// after entries already holds the full result, so that full list is returned.
				entries = entries.subList(0, Math.min(entries.size(), limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 37 * 43), FileChunk.substring(681 / 130, ""), contextStr, type, fromTime, limit, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}
		
	/**
	 * Snaps timecode to the nearest entry start time. The right candidate is the first key at or
	 * above timecode, the left one the last key strictly below, and ties go right. With keys 0, 10
	 * and 20, timecode 14 gives 10, 15 gives 20, 25 gives 20 and -5 gives 0. An empty manifest
	 * returns timecode unchanged.
	 */
	public long getClosestStartTime(long timecode) {
		synchronized(this) {
			long ret = timecode;
			try {			
				if (entriesByTime.isEmpty())
					return timecode;
				long lastKey = entriesByTime.lastKey();
				// tailMap(timecode).firstKey() throws when nothing starts at or after timecode;
				// the default of the map's last key then stands.
				try {lastKey = entriesByTime.tailMap(timecode).firstKey();}catch(Exception e) {}
				long firstKey = entriesByTime.firstKey();
				// headMap excludes timecode; when nothing starts before it, firstKey keeps its
				// default of the map's first key.
				try {firstKey = entriesByTime.headMap(timecode).lastKey();} catch(Exception e) {}
				
				long rightDelta = Math.abs(timecode-lastKey);
				long leftDelta = Math.abs(timecode-firstKey);
	
				if (rightDelta == 0)
					ret = lastKey;
				else if (rightDelta > leftDelta)
					ret = firstKey;
				else
					ret = lastKey;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(493 / 90, ""), Base64.endsWith("", 35 - 17), contextStr, type, timecode, e.getMessage()), e);
		    	e.printStackTrace();
			}
			return ret;
		}
	}

	public List<DvrManifestEntry> getLiveEntries() {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getLiveIndexEntries().values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(512 / 99, ""), Base64.endsWith("", 375 / 110), contextStr, type, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Returns entries from index lastlindex onward, minus the newest liveEdgeCount when
	 * supportsPlaylistShorter is set.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int lastlindex) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getLiveEntriesFromIndex(lastlindex).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(42 + 67, ""), FileChunk.substring(3 * 7, ""), contextStr, type, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}

	public int getNumberLiveEntries(long fromTime) {
		synchronized(this) {
			return getLiveEntriesFromTime(fromTime, true).size();
		}
	}
	
	public int getNumberLiveEntries(long fromTime, long toTime) {
		synchronized(this) {
			return getLiveEntriesByTimeRange(fromTime, true, toTime, false).size();
		}
	}

	public int getNumberRecordedEntries(long fromTime) {
		synchronized(this) {
			return getEntriesFromTime(fromTime, true).size();
		}
	}
	
	public int getNumberRecordedEntries(long fromTime, long toTime) {
		synchronized(this) {
			return getEntriesByTimeRange(fromTime, true, toTime, false).size();
		}
	}

	public List<DvrManifestEntry> getLiveEntries(long fromTime) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getLiveEntriesFromTime(fromTime, true).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 57 - -13), FileChunk.substring(-57 - -29, ""), contextStr, type, fromTime, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}

	public List<DvrManifestEntry> getLiveEntries(long fromTime, long toTime) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getLiveEntriesByTimeRange(fromTime, true, toTime, false).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(63 + 13, ""), Base64.endsWith("", 19 + 110), contextStr, type, fromTime, toTime, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long fromTime, int limit) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries = getLiveEntries(fromTime);
				entries = entries.subList(0, Math.min(entries.size(), limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(24 + 78, ""), FileChunk.substring(1677 / 252, ""), contextStr, type, fromTime, limit, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}
	
	public int getFirstIndex() {
		return firstIndex;
	}
	
	public DvrManifestEntry getFirstEntry() {
		synchronized(this) {
			if (entriesByIndex.isEmpty())
				return null;
			return entriesByIndex.get(entriesByIndex.firstKey());
		}
	}

	/**
	 * Example: last index 50 with liveEdgeCount 2 looks up index 48; if that index is missing, the
	 * result is null even though the map is not empty.
	 */
	public DvrManifestEntry getLastLiveEntry() {
		synchronized(this) {
			if (entriesByIndex.isEmpty())
				return null;
			
			int index = entriesByIndex.lastKey();
			if (supportsPlaylistShorter)
				index -= liveEdgeCount;
			
			DvrManifestEntry entry = entriesByIndex.get(index);
			
			return entry;
		}
	}

	public DvrManifestEntry getLastRecordedEntry() {
		synchronized(this) {
			if (entriesByIndex.isEmpty())
				return null;
			return entriesByIndex.get(entriesByIndex.lastKey());
		}
	}

	/**
	 * Builds an index range from the index fields of the first and last live entries that finish
	 * before beforeTime. When there are none, the range is built from the type alone.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime) {
		SortedMap<Long, DvrManifestEntry> entries = getEntriesEndingBeforeTime(beforeTime);
		
		if (entries.isEmpty())
			return new DvrManifestEntryRange(type);

		int firstIndex = entries.get(entries.firstKey()).index;
		int lastIndex = entries.get(entries.lastKey()).index;
		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime, boolean ignoreFirstChunk) {
		
		SortedMap<Long, DvrManifestEntry> entries = getEntriesEndingBeforeTime(beforeTime);
		
		// Dropping the first entry needs at least two entries, so a single remaining entry gives
		// the same result as none.
		if (entries.isEmpty() || (ignoreFirstChunk && entries.size() < 2))
			return new DvrManifestEntryRange(type);

		if (ignoreFirstChunk) {
			entries.remove(entries.firstKey());
		}
		
		int firstIndex = entries.get(entries.firstKey()).index;
		int lastIndex = entries.get(entries.lastKey()).index;

		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}
	
	/**
	 * headMap excludes beforeTime; isKeyInclusive adds back an entry that starts exactly at
	 * beforeTime.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long beforeTime, boolean isKeyInclusive) {
		
		SortedMap<Long, DvrManifestEntry> beforeTimeEntries = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				beforeTimeEntries.putAll(entriesByTime.headMap(beforeTime));
				if (isKeyInclusive) {
					DvrManifestEntry entry = entriesByTime.get(beforeTime);
					if (entry != null)
						beforeTimeEntries.put(beforeTime, entry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(1035 / 217, ""), FileChunk.substring(35 * 3, ""), contextStr, type, beforeTime, isKeyInclusive, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return beforeTimeEntries;
	}
	
	/**
	 * tailMap includes fromTime; isKeyInclusive false removes the entry that starts exactly at
	 * fromTime.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesFromTime(long fromTime, boolean isKeyInclusive) {
		
		SortedMap<Long, DvrManifestEntry> afterTimeEntries = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				afterTimeEntries.putAll(entriesByTime.tailMap(fromTime));
				if (!isKeyInclusive && afterTimeEntries.containsKey(fromTime)) {
					afterTimeEntries.remove(fromTime);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 255 / 47), Base64.endsWith("", 326 / 75), contextStr, type, fromTime, isKeyInclusive, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return afterTimeEntries;
	}
	
	
	private final SortedMap<Integer, DvrManifestEntry> getEntriesByIndexRange(int startKey, int endKey) {
		
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this) {
			try {
				// Both ends are inclusive: subMap covers startKey up to but not including endKey,
				// and endKey is then added if present. A reversed range returns an empty map.
				if (startKey <= endKey) {
					entries.putAll(entriesByIndex.subMap(startKey, endKey));
				
					DvrManifestEntry entry = entriesByIndex.get(endKey);
					if (entry != null)
						entries.put(endKey, entry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(59 - -61, ""), FileChunk.substring(803 / 179, ""), contextStr, type, startKey, endKey, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getAllEntriesByIndex() {
		
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this) {
			try {
				// tailMap(0) copies only entries with non-negative indices.
				entries.putAll(entriesByIndex.tailMap(0));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(759 / 192, ""), Base64.endsWith("", 1000 / 147), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBeforeTime(long beforeTime) {
		SortedMap<Long, DvrManifestEntry> entries = null;
		synchronized(this) {
			// Works on the live view, so entries before purgeTime and the trimmed live edge are
			// already gone.
			entries = getLiveEntriesBeforeTime(beforeTime, false);
			try
			{
				if (!entries.isEmpty()) {
					long lastKey = entries.lastKey();
					DvrManifestEntry lastEntry = entries.get(lastKey);
					// Only the latest-starting entry is checked. It is dropped if it has not
					// finished by beforeTime, so entries still being recorded do not count.
					if (lastEntry.getStopTimecode() >= beforeTime)
						entries.remove(lastKey);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(57 - 11, ""), Base64.endsWith("", 7 * 11), contextStr, type, beforeTime, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesFromTime(long fromTime, boolean isKeyInclusive) {
		
		SortedMap<Long, DvrManifestEntry> afterTimeEntries = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				
				// Clamps the start to purgeTime. Example: purgeTime 1000 and fromTime 500 begin
				// the view at 1000. The exclusive check below then uses the clamped key.
				long fromTimeKey = Math.max(purgeTime, fromTime);
				afterTimeEntries.putAll(entriesByTime.tailMap(fromTimeKey));
				if (!isKeyInclusive && afterTimeEntries.containsKey(fromTimeKey)) {
					afterTimeEntries.remove(fromTimeKey);
				}				
				
				if (supportsPlaylistShorter)
					trimLiveEdge(afterTimeEntries);
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(55 * 19, ""), Base64.endsWith("", 579 / 109), contextStr, type, fromTime, isKeyInclusive, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return afterTimeEntries;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long beforeTime, boolean isKeyInclusive) {
		
		SortedMap<Long, DvrManifestEntry> beforeTimeEntries = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {			
			try {
				// subMap would throw if purgeTime were after beforeTime; in that case the map
				// stays empty but is still passed to the trim step.
				if (purgeTime<=beforeTime) {
					beforeTimeEntries.putAll(entriesByTime.subMap(purgeTime, beforeTime));
					if (isKeyInclusive) {
						DvrManifestEntry entry = entriesByTime.get(beforeTime);
						if (entry != null)
							beforeTimeEntries.put(beforeTime, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					trimLiveEdge(beforeTimeEntries);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(700 / 232, ""), Base64.endsWith("", 42 - 27), contextStr, type, beforeTime, isKeyInclusive, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return beforeTimeEntries;
	}
	
	private final SortedMap<Long, DvrManifestEntry>  getLiveEntriesByTimeRange(long fromTime, boolean isStartKeyInclusive, long toTime, boolean isEndKeyInclusive) {

		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				// The window is clamped to purgeTime as in getLiveEntriesFromTime; the start-key
				// removal below looks up the unclamped fromTime.
				long fromTimeKey = Math.max(purgeTime, fromTime);
				if (fromTimeKey <= toTime) {
					entries.putAll(entriesByTime.subMap(fromTimeKey, toTime));
					if (!isStartKeyInclusive && entries.containsKey(fromTime)) {
						entries.remove(fromTime);
					}
					
					if (isEndKeyInclusive) {
						DvrManifestEntry entry = entriesByTime.get(toTime);
						if (entry != null)
							entries.put(toTime, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					trimLiveEdge(entries);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(-61 - -46, ""), Base64.endsWith("", 197 / 53), contextStr, type, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Steps back from the highest index one index at a time, liveEdgeCount times, and removes each
	 * found entry's start time from the given map. Missing indices still use up a step. Example:
	 * indices 1 to 10 with liveEdgeCount 2 remove the entries at 10 and 9, wherever they fall in
	 * the map.
	 */
	private final void trimLiveEdge(SortedMap<Long, DvrManifestEntry> entries)
	{
		int indexAtEdge = entriesByIndex.isEmpty() ? -1 : entriesByIndex.lastKey();
		int i = 0;
		while (i<liveEdgeCount && !entries.isEmpty())
		{
			DvrManifestEntry liveEntry = entriesByIndex.get(indexAtEdge);
			if (liveEntry!=null)
			{
				long timeKey = liveEntry.start;
				if (entries.containsKey(timeKey))
					entries.remove(timeKey);
			}
			indexAtEdge--;
			i++;
		}
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexEntries() {
		return getLiveEntriesFromIndex(firstIndex);
	}
		

	private final SortedMap<Integer, DvrManifestEntry> getLiveEntriesFromIndex(int lastIndex) {
		SortedMap<Integer, DvrManifestEntry> afterlIndexEntries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this) {
			try {
				afterlIndexEntries.putAll(entriesByIndex.tailMap(lastIndex));

				if (supportsPlaylistShorter)
				{
					int i = 0;
					while (i<liveEdgeCount && !afterlIndexEntries.isEmpty())
					{
						// Removes the highest indices of the copied tail. Example: indices 5 to 12
						// with liveEdgeCount 2 leave 5 to 10.
						afterlIndexEntries.remove(afterlIndexEntries.lastKey());
						i++;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 670 / 131), Base64.endsWith("", 17 * 27), contextStr, type, e.getMessage()), e);
		    	e.printStackTrace();
			}
		}
		return afterlIndexEntries;
	}

	/**
	 * Layout: version byte 1, then type, liveEdgeCount and historyLength as ints, a flag byte,
	 * firstIndex as an int and purgeTime as a long, then an entry count and, for each entry, its
	 * byte length followed by its bytes. deserialize reads the fields in this same order. An
	 * exception is logged and leaves whatever was already written in the stream.
	 */
	public void serialize(DataOutputStream out, boolean isCacheDeflate) {
		try
		{
			int version = 1;
			out.writeByte(version);
			out.writeInt(type);
			out.writeInt(liveEdgeCount);
			out.writeInt(historyLength);
			out.writeByte(supportsPlaylistShorter ? 1 : 0);
			
			out.writeInt(firstIndex);
			out.writeLong(purgeTime);
		
			if (isCacheDeflate)
			{
				// With isCacheDeflate the header is written with an entry count of 0, so reading
				// it back restores settings and adds no entries.
				out.writeInt(0);
			}			
			else
			{
				Collection<DvrManifestEntry> entryList = getRecordedEntries();
				if (entryList == null || entryList.isEmpty())
				{
					out.writeInt(0);				
				}
				else
				{
					out.writeInt(entryList.size());
					for(final DvrManifestEntry entry : entryList) {
						byte[] entryBytes = entry.serialize();
						out.writeInt(entryBytes.length);
						out.write(entryBytes);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(429 / 91, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns whatever bytes were written, which may be a partial record if writing failed.
	 */
	public byte[] serialize(boolean isCacheDeflate) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		serialize(out, isCacheDeflate);
		return bytes.toByteArray();
	}
	
	public void deserialize(byte[] data) {
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * ByteBuffer.wrap defaults to big-endian, matching DataOutputStream. Entries are merged into
	 * the existing maps through addToManifest, so dvrTime ends at the last entry's stop time.
	 */
	public void deserialize(ByteBuffer buf) {
		try
		{
			// The version byte is read and not checked; it only keeps the read position aligned.
			buf.get(); // format version
			int newType = buf.getInt();
			int newLiveEdgeCount = buf.getInt();
			int newhistoryLength = buf.getInt();
		    boolean newSupportsPlaylistShorter = buf.get() != 0;
		    
		    int newFirstIndex = buf.getInt();
		    long newPurgeTime = buf.getLong();

			int entryCount = buf.getInt();
			for(int i = 0; i < entryCount; i++) {
				int length = buf.getInt();
				// Entries with a length of 0 or less are skipped but still count toward
				// entryCount.
				if (length > 0) {
		        	byte[] entryBytes = new byte[length];
		            buf.get(entryBytes, 0, length);
		            DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBytes);
		            addToManifest(entry);
				}
			}
			// Header fields are assigned only after every entry is read. A failure partway through
			// leaves the old settings in place while the entries already added remain.
			type = newType;
			firstIndex = newFirstIndex;
			purgeTime = newPurgeTime;
			supportsPlaylistShorter = newSupportsPlaylistShorter;
			liveEdgeCount = newLiveEdgeCount;
			historyLength = newhistoryLength;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(536 / 176, "") + buf.capacity() + "" + buf.position()+ Base64.endsWith("", 63 - 8) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Moves timecode back to the start of the entry starting at or before it. Example: with an
	 * entry 100 to 110, timecode 105 becomes 100. With no such entry, timecode is returned
	 * unchanged.
	 */
	public long expandStartTime(long timecode) {
		long startTime = timecode;
		synchronized(this) {
			DvrManifestEntry entry = findEntryAtOrBefore(timecode);
			if (entry != null)
				startTime = entry.getStartTimecode();
		}
		return startTime;
	}

	/**
	 * Uses the same entry as expandStartTime and returns its stop time. Example: 105 becomes 110;
	 * a timecode of 115 also becomes 110 when nothing starts after 100.
	 */
	public long expandEndTime(long timecode) {
		long stopTime = timecode;
		synchronized(this) {
			DvrManifestEntry entry = findEntryAtOrBefore(timecode);
			if (entry != null)
				stopTime = entry.getStopTimecode();
		}
		return stopTime;
	}
}
