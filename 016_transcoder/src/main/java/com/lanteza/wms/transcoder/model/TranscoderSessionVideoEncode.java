/*
 * Holds per-destination video output state under the encode lock. Size and frame rate can only be
 * set here, while skipFrameCount, framesSkipped and keyFramesOnly have getters, so readers see
 * them under the same lock the setters use.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The video encode of one destination: its codec info, output frame size and rate, and the frame skipping
 * that the session's behind filter and the destination ask for.
 */
public class TranscoderSessionVideoEncode extends TranscoderSessionEncodeBase
{
	/**
	 * This encode's own codec info, kept apart from the session's source codec info.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	/**
	 * Stored without any range check, so a negative value is kept as given.
	 */
	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	/**
	 * Written independently of skipFrameCount; nothing here resets it when the count changes.
	 */
	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}
}
