/*
 * Holds a live stream's renditions in two parallel lists, bitrate keys and entries, so that a
 * key's position is also its entry's index. put, the lookups and the remapping are synchronized on
 * the instance; the audio and bitrate setters are not.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// the renditions of a live media list, by bitrate, in the list's order
public class SmoothStreamingLivePlaylist
{
	/**
	 * Parallel to entries: bitrates.get(i) is the key of entries.get(i).
	 */
	private List<String> bitrates = new ArrayList<String>();
	private List<SmoothStreamingLivePlaylistEntry> entries = new ArrayList<SmoothStreamingLivePlaylistEntry>();

	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Putting an existing key again replaces its entry in place, so the indexes of other
		// entries never shift.
		int idx = bitrates.indexOf(bitrate);
		if (idx >= 0)
		{
			entries.set(idx, entry);
		}
		else
		{
			idx = bitrates.size();
			bitrates.add(bitrate);
			entries.add(entry);
		}
		// The entry learns its position here, whether it is new or replaces an older one.
		entry.setIndex(idx);
	}

	public synchronized boolean contains(String bitrate)
	{
		return bitrates.contains(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		int idx = bitrates.indexOf(bitrate);
		return idx >= 0 ? entries.get(idx) : null;
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int idx)
	{
		return (idx >= 0 && idx < entries.size()) ? entries.get(idx) : null;
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers can iterate without holding the instance lock.
		return new ArrayList<String>(bitrates);
	}

	// renames bitrate keys: old key to new key
	public synchronized void remapBitrates(Map<String, String> renamedBitrates)
	{
		// Only the keys change. The entries and their positions stay as they are, and keys missing
		// from the map are left unchanged.
		for (int i = 0; i < bitrates.size(); i++)
		{
			String newBitrate = renamedBitrates.get(bitrates.get(i));
			if (newBitrate != null)
				bitrates.set(i, newBitrate);
		}
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		// Collects distinct names in entry order; the audio stream's name is added last unless an
		// entry already uses it.
		for (SmoothStreamingLivePlaylistEntry entry : entries)
		{
			if (!streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
