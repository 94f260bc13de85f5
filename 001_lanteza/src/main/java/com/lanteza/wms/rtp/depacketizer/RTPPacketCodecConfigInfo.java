/*
 * Public fields with no checks; both stay null until a parser fills them.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * H.264 parameter sets found in a packet: one SPS and the PPS list.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
