/*
 * setDePacketizer sets the depacketizer this wrapper passes its packets on to.
 */
package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that sits in front of another one (packet sorting, recording, re-chunking).
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
