/*
 * Builds one segment as an ordered list of byte blocks and keeps a running byte total that every
 * add updates. The RTMP helpers frame a payload as an FLV tag: the header goes before the payload
 * and the footer after it, and both are given the payload length. addMDATHeader must run after all
 * other blocks, because it prepends a box header sized from everything already added. Counts, data
 * size, codec and encryption values are plain fields set by the caller, and nothing here is
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	// box type of the media data box (ISO BMFF)
	public static final int ATOM_MDAT = 0x6D646174;
	// FLV tag header: type(1) size(3) timestamp(3) timestamp extended(1) stream id(3)
	public static final int RTMPHEADERSIZE = 11;
	// FLV tag footer: previous tag size(4)
	public static final int RTMPFOOTERSIZE = 4;

	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Bytes of all blocks including headers; kept in step by addBlock, addMDATHeader and
	 * setBlockList.
	 */
	private long size = 0;
	/**
	 * Media bytes reported by the caller, excluding framing.
	 */
	private long dataSize = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private boolean cacheable = false;
	/**
	 * Stays -1 until setStreamMode is called.
	 */
	private int streamMode = -1;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		size += len;
	}

	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] header = new byte[RTMPHEADERSIZE];
		header[0] = (byte)type;
		// The payload length must fit in 3 bytes.
		BufferUtils.intToByteArray(len, header, 1, 3);
		// The low 24 bits of the timecode go in bytes 4-6 and bits 24-31 in byte 7, so 0x01020304
		// gives 02 03 04 and then 01. Bytes 8-10 stay zero.
		BufferUtils.longToByteArray(timecode & 0xFFFFFFL, header, 4, 3);
		header[7] = (byte)((timecode >> 24) & 0xFF);
		addBlock(header, 0, header.length);
	}

	public void addRTMPFooter(int len)
	{
		byte[] footer = new byte[RTMPFOOTERSIZE];
		// Holds the whole tag size, so a 100-byte payload writes 111.
		BufferUtils.intToByteArray(len + RTMPHEADERSIZE, footer, 0, 4);
		addBlock(footer, 0, footer.length);
	}

	public void addMDATHeader()
	{
		byte[] header = new byte[8];
		// The box size counts this 8-byte header, so 1000 bytes already added write 1008 in 4
		// bytes. A second call would prepend another header.
		BufferUtils.longToByteArray(size + header.length, header, 0, 4);
		BufferUtils.intToByteArray(ATOM_MDAT, header, 4, 4);
		// Inserted at the front rather than appended, so the header comes before every block added
		// earlier.
		blockList.add(0, new LiveStreamingSanJoseBlock(header, 0, header.length));
		size += header.length;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		// Returns the live list; adding through it leaves size stale, so use addBlock instead.
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		// Keeps the caller's list itself rather than a copy, and recounts size from its blocks.
		this.blockList = blockList;
		size = 0;
		for (LiveStreamingSanJoseBlock block : blockList)
			size += block.getLen();
	}

	public long getSize()
	{
		return size;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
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

	public int getAudioCount()
	{
		return audioCount;
	}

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

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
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

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
