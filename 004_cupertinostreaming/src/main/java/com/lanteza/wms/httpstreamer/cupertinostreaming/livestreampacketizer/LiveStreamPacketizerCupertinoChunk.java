/*
 * Holds one segment's output as an ordered list of byte blocks, along with its start, duration,
 * stream mode, encryption values, codec info and counts of audio, video, key frames and raw media
 * bytes. Writers append blocks while readers take copies of the list. Only the block-list methods
 * are synchronized, so the scalar fields depend on the callers' own ordering between writing and
 * reading.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// one media segment: the blocks of its muxed bytes and what they hold
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Set once by the constructor; nothing here changes it afterwards.
	 */
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	/**
	 * Defaults to transport stream; the chunker reads it to choose TS, MP3 or AAC muxing.
	 */
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private boolean cacheable = false;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private long dataSize = 0;
	/**
	 * Blocks in write order; each one wraps its array without copying the bytes.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * The bytes are held by reference, so the caller must not reuse the array after adding it.
	 */
	public synchronized void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
	}

	/**
	 * Returns a snapshot, so a reader can iterate while a writer keeps appending; the block
	 * objects themselves are shared.
	 */
	public synchronized List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return new ArrayList<LiveStreamingCupertinoBlock>(blockList);
	}

	/**
	 * Copies the given list, so later changes to the caller's list never reach the chunk.
	 */
	public synchronized void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = new ArrayList<LiveStreamingCupertinoBlock>(blockList);
	}

	public synchronized int getBlockCount()
	{
		return blockList.size();
	}

	// total bytes of the segment
	public synchronized int getSize()
	{
		// Summed on every call rather than cached: blocks of 188 and 376 bytes give 564, and an
		// empty chunk gives 0.
		int size = 0;
		for(LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	/**
	 * Not synchronized, like the other counters; the chunker bumps it once per written audio
	 * group, not once per frame.
	 */
	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	// bytes of media data (before muxing) the segment holds
	public long getDataSize()
	{
		return dataSize;
	}

	/**
	 * Counts raw media length, such as an audio group's summed frame bytes; getSize counts the
	 * muxed output instead.
	 */
	public void incDataSize(int dataLen)
	{
		dataSize += dataLen;
	}
}
