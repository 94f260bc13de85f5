/*
 * Adds nothing to RTPPacketizerBase; it only gives these packetizers a common abstract parent.
 */
package com.lanteza.wms.rtp.packetizer;

/**
 * Base of the video and MPEG-TS packetizers.
 */
public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
	}
}
