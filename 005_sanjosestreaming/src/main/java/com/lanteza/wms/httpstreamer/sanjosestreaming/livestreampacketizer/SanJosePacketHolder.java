/*
 * Wraps one media packet with what the San Jose writer needs: message type, codec, codec-config
 * flag, timecode, key-frame flag, codec info and an attached metadata packet. Only the key flag,
 * codec info and metadata packet can change after construction.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean codecConfig = false;
	private long timecode = 0;
	private boolean key = false;
	private IMediaCodecInfo codecInfo = null;
	private AMFPacket metaDataPacket = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * Needs a packet; a holder built with a null packet throws here.
	 */
	public int getDataLen()
	{
		return packet.getSize();
	}

	// duration of one audio frame from its codec info, 0 where it is not known
	public long getDuration()
	{
		// Only audio holders with audio codec info have a duration. A zero frequency returns 0
		// instead of dividing, and 1024 samples at 44100 Hz round 23.2 down to 23.
		if (type == 8 && codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio)codecInfo;
			if (codecInfoAudio.getAudioSampleFrequency() > 0)
				return Math.round(codecInfoAudio.getAudioSamplesPerFrame() * 1000.0 / codecInfoAudio.getAudioSampleFrequency());
		}
		return 0;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
}
