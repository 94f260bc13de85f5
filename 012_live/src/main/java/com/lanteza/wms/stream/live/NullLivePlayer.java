/*
 * Implements every ILivePlayer call as a no-op. init only stores the stream and the stream map in
 * protected fields for subclasses, the play variants report 0 or false, and length and size report
 * 0. A subclass overrides just the calls it needs.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/*
 * A live player that sends nothing. Repeater players build on it and send the data themselves.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Set only by init; both fields are null before it runs.
	 */
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		// Writes nothing to outStream and leaves counters untouched.
		return 0;
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	/**
	 * No resources are held, so close and shutdown have nothing to free.
	 */
	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean flush)
	{
	}

	public void pause(int enable, long timecode)
	{
	}

	public void pauseRaw(int enable, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String name, String oldName, String playType, String queryStr, double start, double len, int transition)
	{
	}

	public void switchName(String newStream, String oldName, String playType, String queryStr, double start, double len, int transition)
	{
	}

	public void setName(String name, String oldName, String playType, String queryStr, double start, double len, int transition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
