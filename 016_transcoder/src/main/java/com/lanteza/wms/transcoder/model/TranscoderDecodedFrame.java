/*
 * Four public fields: the two buffer references and the timecode start at -1, and the frame type
 * at 0, until they are filled in.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame on its way from the decoder to the encoders: the decoder buffer it lies in, the encoder
 * buffer it is scaled into, its timecode and FLV frame type.
 */
public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = -1;
	public long frameType = 0;
}
