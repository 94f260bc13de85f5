/*
 * One media frame of a track: its type, timecode, composition offset, frame type and payload
 * pieces. The payload starts as a fresh empty list, which setFragmentList replaces rather than
 * fills.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	/**
	 * Composition time offset of the frame, read and written through getCTTS and setCTTS.
	 */
	private int ctts = 0;
	private int frameType = 0;
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	// number of media bytes held by the fragment list
	public int getSize()
	{
		return fragmentList.size();
	}
}
