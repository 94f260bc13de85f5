/*
 * Sink that builds a segment from the holders passed between startChunk and endChunk, with
 * metadata and codec info set separately. Its startChunk takes the audio codec before the video
 * codec, the reverse of the Cupertino writer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int audioCodec, int videoCodec, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder holder);
	public void setMetaData(SanJosePacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
