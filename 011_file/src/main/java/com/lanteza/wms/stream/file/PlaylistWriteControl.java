/*
 * Holds the limits a reader applies in one pass, and testVideoFrame turns the videoFilter bitmask
 * into a yes or no for each packet. reset restores the filter and audio defaults but keeps
 * chunkSize.
 */
package com.lanteza.wms.stream.file;

/*
 * What a media reader may write in one pass: up to which timecode, which video frame types
 * (bit 0 key frames, bit 1 inter frames, bit 2 disposable frames) and whether audio goes out.
 */
public class PlaylistWriteControl
{
	/**
	 * Only its setter changes chunkSize; reset leaves it as it is.
	 */
	private int chunkSize = 128;
	private long maxTC = 0;
	/**
	 * 7 sets all three bits, so every frame type passes by default.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	// firstByte is the first byte of an FLV video packet: its frame type (1 key, 2 inter, 3 disposable) must pass the filter
	public boolean testVideoFrame(int firstByte)
	{
		// Bits 4 and 5 hold the frame type: 0x17 gives 0x10 >> 4 = 1, a key frame, and 0x27 gives
		// 2; type 0 never passes.
		int frameType = (firstByte & 0x30) >> 4;
		if (frameType < 1)
			return false;
		// Type t tests bit t-1: with filter 5 (binary 101), key frames (bit 0) and disposable
		// frames (bit 2) pass, while inter frames (bit 1) do not.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}
}
