/*
 * Plain public fields with no checks; the constructor sets the start and first sample and leaves
 * endTimecode at -1 until a caller assigns it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of a file index: start time (100-nanosecond units), first sample and, where the play range cuts it, end time
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
