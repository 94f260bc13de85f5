/*
 * One timed item of a data track: its timecode, its text, and whether that text is marked as
 * CDATA.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean cdata = false;

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return cdata;
	}
}
