/*
 * Plain holder with public fields and no behavior; len is stored apart from buffer.length.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame handed back by the native encoder: its bytes, their length, the timecode in the encoder's
 * time base and the FLV frame type.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
