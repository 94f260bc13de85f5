/*
 * Pairs a receiver with a requested size; the one-argument constructor leaves both dimensions at
 * 0, so no scaling is asked for.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: the receiver and the wanted image size (0: the frame's own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult frameGrabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult)
	{
		this.frameGrabResult = frameGrabResult;
	}

	/**
	 * Width and height are stored as given, with no range check.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		this.frameGrabResult = frameGrabResult;
		this.width = width;
		this.height = height;
	}
}
