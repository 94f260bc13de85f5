/*
 * Passes each packet's 16 bit sequence number to a RolloverLong built for 16 bits, and longValue
 * reads the extended count back.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16 bit RTP sequence number of each packet into a running 64 bit value.
 */
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public RTPSequence()
	{
	}

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int length)
	{
		// A shorter packet cannot hold the sequence field, so it is ignored.
		if (length < 4)
			return;
		// Bytes 2 and 3 of the RTP header hold the sequence number, high byte first.
		sequence.set(((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
