/*
 * Two grab calls: one keeps the frame's own size, and the other asks for width by height.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A point of the transcoder (source or destination video) where a frame can be grabbed.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabReciever);

	public void grabFrame(ITranscoderFrameGrabResult frameGrabReciever, int width, int height);
}
