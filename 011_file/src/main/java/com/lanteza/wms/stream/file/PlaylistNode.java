/*
 * Holds one playlist entry: the media URL and name, the playback request (start, length, reset
 * mode, extension, query string), and values filled in during playback such as duration, size,
 * timecodes and reader-specific data. It is plain fields with getters and setters. -1 marks the
 * start and stop timecodes as unset, which isStartTCValid and isStopTCValid test. Defaults are
 * playStart -2, playLen -1 and playReset 1.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
	private String id;
	private String name;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	/**
	 * Defaults to -2, unlike the -1 used for unset timecodes. MediaStreamFilePlay.setName always
	 * overwrites it with the requested start.
	 */
	private double playStart = -2;
	private double playLen = -1;
	/**
	 * Defaults to 1, one of the two values (1 or 3) that MediaStreamFilePlay.setName treats as
	 * replacing the playlist.
	 */
	private int playReset = 1;
	/**
	 * setName overwrites this default with the caller's extension, which then becomes the end of
	 * the file URL.
	 */
	private String streamExt = Base64.endsWith("", 32 - -20);
	private String queryStr = "";
	/**
	 * Untyped state kept for whichever reader handles this entry.
	 */
	private Object readerData = null;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;
	
	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}
		
	public Object getExtra()
	{
		return extra;
	}
	public void setExtra(Object extra)
	{
		this.extra = extra;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	public int getSize()
	{
		return size;
	}
	public void setSize(int size)
	{
		this.size = size;
	}
	public String getID()
	{
		return id;
	}
	public void setID(String id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public URL getURL()
	{
		return url;
	}
	
	public void setURL(URL url)
	{
		this.url = url;
	}
	
	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}

	/**
	 * Any value other than -1 counts as set, so a timecode of 0 is valid.
	 */
	public boolean isStartTCValid()
	{
		return startTC != -1;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}
	
	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}
	
	public boolean isStopTCValid()
	{
		return stopTC != -1;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
	
}
