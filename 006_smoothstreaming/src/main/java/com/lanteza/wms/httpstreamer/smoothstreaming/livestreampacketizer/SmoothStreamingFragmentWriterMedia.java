/*
 * Input for writing one fragment: its packets in order, with its timing, sequence number, optional
 * PlayReady sample data and read-ahead times. The public fields are read directly, and the
 * defaults give sequence 1, timescale 1 and the time boxes turned on.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
	// time that follows the last packet, sets the duration of the last sample
	public long lastTimecode = 0;
	// multiplier from packet time units to 100-nanosecond units
	public long timescale = 1;
	public long sequenceNumber = 1;
	public long startTimecode = 0;
	public long duration = 0;
	// write the fragment time boxes (absolute time and read ahead)
	public boolean writeUUID = true;
	public PlayReadySampleData playReadySampleData = null;
	public long[] readAheadStartTimes = null;
	public long[] readAheadDurations = null;
}
