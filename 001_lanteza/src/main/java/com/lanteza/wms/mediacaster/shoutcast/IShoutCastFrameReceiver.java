/*
 * Callbacks from the Shoutcast decoder. AAC audio arrives as a codec config and then frames, each
 * with a timecode. MP3 frames carry freq, samplesPerFrame, channels and their header and frame
 * bytes separately.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Takes what the Shoutcast decoder finds in the stream: headers, in-stream metadata and audio
 * frames.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode);
	public void onFrameAAC(AACFrame frame, byte[] data, long timecode);
	public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] data, byte[] headerData, byte[] frameData);
	public void onTrim();
}
