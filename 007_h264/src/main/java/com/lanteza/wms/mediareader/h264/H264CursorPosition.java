/*
 * Holds a saved cursor state for three tracks. A sample of -1 and an end flag of true mark a track
 * with no position, which is how a new instance starts.
 */
package com.lanteza.wms.mediareader.h264;

// snapshot of an H264Cursor: the sample and end state of each track
public class H264CursorPosition
{
	long audioSample = -1;
	long videoSample = -1;
	long dataSample = -1;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;

	public H264CursorPosition()
	{
	}
}
