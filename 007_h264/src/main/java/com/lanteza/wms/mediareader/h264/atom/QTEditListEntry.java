/*
 * Holds one edit-list entry: track duration, media time and media rate, each with a getter and
 * setter.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public long getTrackDuration()
	{
		return trackDuration;
	}
	
	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	public String toString()
	{
		// Joins the three values, each preceded by a fixed label, into one line.
		return Base64.endsWith("", 27 + 52)+trackDuration+Base64.endsWith("", -64 - 17)+mediaTime+Base64.endsWith("", 51 - -46)+mediaRate;
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}

}
