/*
 * Each member looks up its destination by name in the TranscoderStream it is given. The codec
 * getters and checkRediness follow the same rule: a passed-through track uses the session's source
 * codec, and otherwise the destination's own codec or the encode's codec info. checkRediness can
 * only clear the shared flag, so several members can report into one
 * TranscoderStreamNameGroupRediness. setLock gives the member and its rendition one monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;

/**
 * A member of a name group: the destination it names, the rendition it is published as, and whether its video
 * and audio are part of it.
 */
public class TranscoderStreamNameGroupMember
{
	/**
	 * Both start true; clearing one leaves that track out of the readiness check.
	 */
	public boolean isVideo = true;
	public boolean isAudio = true;

	private String name = null;
	private Object lock = new Object();
	private MediaListRendition mediaListRendition = new MediaListRendition();

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public void setLock(Object lock)
	{
		// Passed on to the rendition too, so both synchronize on the same object; the field itself
		// is replaced without locking.
		this.lock = lock;
		mediaListRendition.setLock(lock);
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	/**
	 * The codec the member's video is published in: the source's when the destination passes it through.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderStreamDestination destination = transcoderStream.getDestination(getName());
		// -1 is returned when no destination has this name or the destination has no video.
		if (destination == null || destination.getVideo() == null)
			return -1;
		if (destination.isVideoPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		return destination.getVideo().getCodec();
	}

	/**
	 * The codec the member's audio is published in: the source's when the destination passes it through.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderStreamDestination destination = transcoderStream.getDestination(getName());
		// Same -1 rule for audio: no destination, or no audio in it.
		if (destination == null || destination.getAudio() == null)
			return -1;
		if (destination.isAudioPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		return destination.getAudio().getCodec();
	}

	/**
	 * The member is ready once the codecs of its video and audio are known.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderStreamDestination destination = transcoderStream.getDestination(getName());
		// An unknown destination marks nothing, so as far as this member is concerned the group
		// stays ready.
		if (destination == null)
			return;

		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		if (isVideo && destination.getVideo() != null)
		{
			boolean ready;
			// For pass-through, the source codec must be known (-1 means not yet); otherwise the
			// encode for this name must exist and carry codec info.
			if (destination.isVideoPassThru())
				ready = session.getSourceVideoCodec() != -1;
			else
			{
				TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode(getName());
				ready = encode != null && encode.getCodecInfo() != null;
			}
			if (!ready)
				rediness.setNotReady();
		}

		// Audio follows the same rule, and either track alone can mark the group not ready.
		if (isAudio && destination.getAudio() != null)
		{
			boolean ready;
			if (destination.isAudioPassThru())
				ready = session.getSourceAudioCodec() != -1;
			else
			{
				TranscoderSessionAudioEncode encode = session.getSessionAudio().getEncode(getName());
				ready = encode != null && encode.getCodecInfo() != null;
			}
			if (!ready)
				rediness.setNotReady();
		}
	}
}
