/*
 * Declares the sink for grouped packets. It offers a capability check per media kind, setters for
 * codec info and onMetadata, and start, add and end calls that frame each chunk with its type,
 * codecs and timecodes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the packets that the DVR packet handler groups into chunks.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
	public void sendOnMetadata(long timecode, AMFPacket onMetadata);
	public void startChunk(int chunkType, int videoCodec, int audioCodec, long timecode);
	public void addToChunk(DvrPacketHolder holder);
	public void endChunk(long breakTimecode, long endTimecode);
}
