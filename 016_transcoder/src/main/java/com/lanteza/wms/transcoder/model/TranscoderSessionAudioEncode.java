/*
 * Holds per-destination audio output state, guarded by the lock from the base class, which setLock
 * can replace with a shared monitor; of the fields, only codecInfo can be read back here.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The audio encode of one destination: its codec info, codec private data and output format.
 */
public class TranscoderSessionAudioEncode extends TranscoderSessionEncodeBase
{
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/**
	 * The array reference is stored as passed, not copied, so later changes by the caller show
	 * through.
	 */
	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	/**
	 * Channel count and sample rate are written in a single lock hold, together.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}
}
