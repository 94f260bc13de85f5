/*
 * Extends the shared session with audio-only state: per-destination encodes keyed by name, the
 * source codec info and the decoder's channel count and sample rate. Every accessor synchronizes
 * on the lock inherited from the base class, which the frame counting also uses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio part of a transcoder session. The decoder decodes into its buffer ring; a decoded buffer is free
 * again once every audio encoder marked it done.
 */
public class TranscoderSessionAudio extends TranscoderSessionBase
{
	/**
	 * Keyed by destination name; adding the same name again replaces the earlier encode.
	 */
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	protected void releaseFrames()
	{
		// Audio frame counters refer to decoder buffer numbers, so releasing moves
		// decoderCurrentFrame directly and makes room for getDecoderNextFrame.
		decoderCurrentFrame = releaseFrames(decoderCurrentFrame, decoderSentFrames);
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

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

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}
}
