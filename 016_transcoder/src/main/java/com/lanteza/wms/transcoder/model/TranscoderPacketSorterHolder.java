/*
 * Carries one output packet through the packet sorter, which orders holders by packetTimecode and
 * later hands each one back through sender.addSorterPacket.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * An output packet (FLV audio 8, video 9 or data 18) held by the packet sorter until it can be sent in
 * timecode order; its bytes are kept as a list of fragments.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	/**
	 * -1 until the constructor sets it; the sorter compares this value to place and release the
	 * holder.
	 */
	public long packetTimecode = -1;
	public RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
	}

	/**
	 * Appends one slice of buffer to the fragment list, so one packet can be built from several
	 * calls.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(buffer, offset, len);
	}
}
