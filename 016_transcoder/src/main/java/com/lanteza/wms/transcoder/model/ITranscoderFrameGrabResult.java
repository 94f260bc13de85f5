/*
 * Single callback; TranscoderFrameGrabRunner invokes it on a pool thread.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed video frame.
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
