/*
 * Base index item with a position index and start and stop timecodes, kept in protected fields
 * that subclasses can set directly. The interface exposes only the two timecodes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	protected int index = 0;
	protected long startTimecode = 0;
	protected long stopTimecode = 0;

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
