/*
 * Declares the builders of audio, video and data chunks from a packet holder with a start time,
 * sequence and duration, and of an onMetadata chunk from one AMF packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long chunkStart, int seq, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long chunkStart, int seq, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStart, int seq, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long offset, AMFPacket packet);
}
