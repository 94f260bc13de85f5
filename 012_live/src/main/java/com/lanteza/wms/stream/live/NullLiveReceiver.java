/*
 * Tracks a fill level for each track: startXPacket zeroes it, addXData adds each chunk's length,
 * and getXMissing reports how much of the packet is still due. Every packet and timecode query
 * returns an empty answer (0, -1, null or an empty list), while src and the two codec ids are
 * stored and read back.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/*
 * A live receiver that keeps no packets: it only counts the bytes of the packet being received.
 * Repeater receivers build on it and take the data themselves.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	/**
	 * Bytes gathered so far of the current packet, one level per track; close zeroes all three.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	protected int src = 0;
	/**
	 * Both codec ids stay -1 until a setter stores one.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void resetTimecodes()
	{
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public int getAudioMissing(int packetSize)
	{
		// With a 100-byte packet and 60 bytes gathered this gives 40; once the level wraps to 0 it
		// gives the full size again.
		return packetSize - audioLevel;
	}

	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void addAudioData(byte[] buf, int pos, int len, int packetSize, long timecode)
	{
		// The level wraps to 0 once it reaches packetSize, so the next packet starts from zero
		// even without startAudioPacket: chunks of 60 then 40 bytes of a 100-byte packet reach
		// 100, which resets the level to 0. Bytes beyond packetSize in one chunk are not carried
		// over.
		audioLevel += len;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] buf, int pos, int len, int packetSize, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] buf, int pos, int len, int packetSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		// No packets are kept, so every timecode getter in this class returns -1.
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new empty list on each call, so a caller may add to it without affecting this
		// receiver.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		// The offset is 0 rather than -1, so adding it to a timecode leaves that timecode
		// unchanged.
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo)
	{
		// Always ready, whatever the caller waits for, since nothing here is buffered to wait on.
		return true;
	}
}
