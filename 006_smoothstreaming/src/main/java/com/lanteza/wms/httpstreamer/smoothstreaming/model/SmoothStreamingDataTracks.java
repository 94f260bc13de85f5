/*
 * Holds a stream's data tracks under a lock supplied by the owner.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// the data (text) tracks of a live stream's manifest
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return dataTracks.size();
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized(lock)
		{
			// Returns a copy of the list taken under the lock, so callers can iterate while tracks
			// are added; the track objects themselves are shared.
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}
}
