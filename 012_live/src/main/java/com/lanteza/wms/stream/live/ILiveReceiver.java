/*
 * Declares the receiver that takes in a published stream's audio, video and data in chunks. Each
 * packet arrives as a startXPacket call followed by addXData calls, and the getXMissing calls tell
 * how many bytes of the current packet are still due. The other methods expose the kept packets,
 * the timecodes received, sent and flushed, the codec config packets and the codec ids.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream mediaStream);
	public void close();
	public void resetTimecodes();
	public void trim();
	public void flush();
	/**
	 * NullLiveReceiver reads the argument as the packet size and returns it minus the bytes
	 * gathered so far.
	 */
	public int getVideoMissing(int ifNullValue);
	public int getDataMissing(int ifNullValue);
	public int getAudioMissing(int ifNullValue);
	public void startVideoPacket();
	/**
	 * pos and len mark this chunk inside buf; packetSize is the size of the whole packet being
	 * built.
	 */
	public void addVideoData(byte[] buf, int pos, int len, int packetSize, long timecode);
	public void startDataPacket();
	public void addDataData(byte[] buf, int pos, int len, int packetSize, long timecode);
	public void startAudioPacket();
	public void addAudioData(byte[] buf, int pos, int len, int packetSize, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	public void setSrc(int src);
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	/**
	 * Codec config packets are stored and looked up by timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	/**
	 * The flags say whether readiness must wait for audio, for video or for both; NullLiveReceiver
	 * always answers true.
	 */
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo);
}
