/*
 * Stores one sample number per track as a plain value object. -1 means that track has no position;
 * the no-argument constructor leaves all three at -1.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

// a position in an MP4 file: the current audio, video and data sample (-1 where none)
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	/**
	 * Valid when at least one track has a sample number of 0 or more. A default-built position
	 * (-1, -1, -1) is invalid, while (-1, 0, -1) is valid because video is on its first sample.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public void setDataSample(long dataSample)
	{
		this.dataSample = dataSample;
	}
}
