/*
 * Takes sorted packets back one holder at a time through addSorterPacket.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoder worker that the packet sorter hands its packets back to, in timecode order.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);
}
