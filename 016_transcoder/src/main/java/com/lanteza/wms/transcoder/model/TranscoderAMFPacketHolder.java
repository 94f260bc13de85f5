/*
 * Stamps the packet with the current wall-clock time in milliseconds when built, so its waiting
 * time can be measured from that moment.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for a decoder, with the system time it was queued at.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = -1;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
