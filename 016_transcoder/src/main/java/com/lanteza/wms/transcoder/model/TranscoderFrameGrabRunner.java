/*
 * Holds a grab request and its frame until run. run skips a null receiver and logs any exception
 * the receiver throws, so an exception from the callback does not escape run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Hands a grabbed frame to its receiver on a pool thread.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame videoFrame)
	{
		this.holder = holder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			if (holder.frameGrabResult != null)
				holder.frameGrabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error(e.toString());
		}
	}
}
