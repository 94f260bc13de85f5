/*
 * Plays out one stream. MediaStreamFactory attaches the player to its stream, initialises the
 * stream, then calls init with that stream and the stream map. The name methods set, switch or
 * stop what is played, and the OutputStream form of play writes through one AMFObj for each of
 * audio, video and data.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public boolean play();
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public void startPlay();
	public void interruptPlay();
	public void reset(boolean flush);
	public void resetNoLookup();
	public void seek(int timecode);
	public void pause(int enable, long timecode);
	public void pauseRaw(int enable, long timecode);
	public void setBufferTime(int bufferTime);
	/**
	 * setName, switchName and stopName take the same arguments: name, alternate file name,
	 * extension, query string, start, length and reset.
	 */
	public void setName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset);
	public void switchName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset);
	public void stopName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset);
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
}
