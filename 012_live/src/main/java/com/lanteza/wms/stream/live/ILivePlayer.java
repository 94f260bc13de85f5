/*
 * Declares the player that a live-playing stream hands every call to. init binds it to a stream
 * and the stream map, the play variants send media, the name calls start, switch or stop playback,
 * and close or shutdown end it. MediaStreamLivePlay forwards each of its calls here one to one.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	/**
	 * The int and boolean results come from the implementation; the do-nothing player always gives
	 * 0 and false.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean flush);
	public void pause(int enable, long timecode);
	public void pauseRaw(int enable, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void stopName(String name, String oldName, String playType, String queryStr, double start, double len, int transition);
	public void switchName(String newStream, String oldName, String playType, String queryStr, double start, double len, int transition);
	public void setName(String name, String oldName, String playType, String queryStr, double start, double len, int transition);
	public void interruptPlay();
	public void startPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
