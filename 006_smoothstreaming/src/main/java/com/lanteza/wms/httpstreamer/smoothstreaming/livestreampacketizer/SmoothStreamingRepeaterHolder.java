/*
 * One item in a track's repeater list, whose kind is marked by repeaterType: a fragment start or
 * end, a media packet, a fragment header, or a reset. SmoothStreamingRepeaterList.addRepeaterItem
 * gives the item its sequence number, and that list's trim reads startTime and repeaterType.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * Values for repeaterType; the repeater list's trim counts fragments by their STARTFRAGMENT
	 * items.
	 */
	public static final int REPEATERTYPE_STARTFRAGMENT = 1;
	public static final int REPEATERTYPE_MEDIAPACKET = 2;
	public static final int REPEATERTYPE_FRAGMENTHEADER = 3;
	public static final int REPEATERTYPE_ENDFRAGMENT = 4;
	public static final int REPEATERTYPE_RESET = 5;

	/**
	 * -1 until the item is added to a repeater list.
	 */
	private long sequence = -1;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = -1;
	/**
	 * The repeater list's trim removes leading items whose startTime is before its cutoff, so an
	 * item left at -1 is removed whenever it reaches the head.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
