/*
 * Each call walks the packets once in arrival order, so the block order in the chunk is the output
 * order. Video goes straight to the TS packetizer. Audio frames collect in a group holder that is
 * flushed when it reaches audioGroupCount, and once more after the loop. Every block passes
 * through addBlock, which drops empty output before the counters and data size are raised, so the
 * counts match what was actually written.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * Fills a VOD segment from the packets a media reader read for one index item: the TS header (or the ID3 timestamp
 * tag of packed audio), the index's ID3 header frames, video frames, audio frames in groups, data packets as ID3
 * and the ID3 footer frames.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Audio frames per written audio block; a value of 0 or 1 writes every frame as its own block,
	 * since the size check uses >=.
	 */
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	/**
	 * One packetizer serves every fillChunk call on this chunker, including the video codec config
	 * it is fed.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		int streamMode = chunk.getStreamMode();
		boolean isTS = streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS;

		// A codec of -1 skips that codec's info; video info is attached only to TS segments.
		if (isTS && videoCodec != -1)
			chunk.setCodecInfoVideo(index.getCodecInfoVideo());
		if (audioCodec != -1)
			chunk.setCodecInfoAudio(index.getCodecInfoAudio());

		// Timecodes run on the 90 kHz clock. With no packets the chunk start is scaled instead, so
		// a start of 2000 gives 180000.
		long startTimecode90 = packets.size() > 0 ? packets.get(0).getTimecode90() : chunk.getStartTimecode() * 90;
		if (isTS)
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec));
		else
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(startTimecode90));

		// For TS, header frames are wrapped at the first timecode; otherwise they are serialized
		// straight after the audio ID3 tag header.
		if (id3FramesHeader != null && !id3FramesHeader.isEmpty())
			addBlock(chunk, isTS ? tsPacketizer.dataPacketsToTS(id3FramesHeader, startTimecode90) : id3FramesHeader.serialize(true, true, 0));

		// An open audio group keeps collecting across video and data packets, so its block is
		// written after the blocks of those later packets.
		CupertinoPacketHolder audioGroup = null;
		for (CupertinoPacketHolder packetHolder : packets)
		{
			AMFPacket packet = packetHolder.getPacket();
			long timecode = packet.getAbsTimecode();
			long timecode90 = packetHolder.getTimecode90();
			switch (packet.getType())
			{
				case 8:
				{
					// The group holder carries no packet of its own and takes the first frame's
					// timecodes.
					if (audioGroup == null)
						audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
					audioGroup.addHolder(new CupertinoPacketHolder(packet, 8, FLVUtils.getAudioCodec(packet), FLVUtils.isAudioCodecConfig(packet), timecode, timecode90));
					// With audioGroupCount 3 and seven audio frames, the blocks hold 3, then 3,
					// then 1 frame; the last one is written after the loop.
					if (audioGroup.getPacketCount() >= audioGroupCount)
					{
						addAudio(chunk, audioGroup, streamMode);
						audioGroup = null;
					}
					break;
				}
				case 9:
				{
					// Segments that are not TS carry only audio and data, so video packets are
					// dropped.
					if (!isTS)
						break;
					// A codec config packet only primes the packetizer and produces no block and
					// no count.
					if (FLVUtils.isVideoCodecConfig(packet))
					{
						tsPacketizer.videoCodecConfigIngest(packet);
						break;
					}
					CupertinoPacketHolder videoHolder = new CupertinoPacketHolder(packet, 9, FLVUtils.getVideoCodec(packet), false, timecode, timecode90);
					videoHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
					// The counters move only when the packetizer produced bytes.
					if (addBlock(chunk, tsPacketizer.videoPacketToTS(videoHolder)))
					{
						chunk.incVideoCount();
						if (videoHolder.isKey())
							chunk.incVideoKeyCount();
						chunk.incDataSize(videoHolder.getDataLen());
					}
					break;
				}
				case 15:
				case 18:
				{
					// A fresh frame set is made for each packet; the listener fills it, and a set
					// that stays empty writes nothing.
					ID3Frames id3Frames = new ID3Frames();
					appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
					if (id3Frames.getSize() > 0)
						addBlock(chunk, isTS ? tsPacketizer.dataPacketsToTS(id3Frames, timecode90) : tsPacketizer.dataPacketsToAAC(id3Frames));
					break;
				}
				default:
					break;
			}
		}

		// Flushes the partly filled last group so trailing audio is not lost.
		if (audioGroup != null)
			addAudio(chunk, audioGroup, streamMode);

		// Footer frames are stamped at the last packet's timecode, or at the start when there were
		// no packets.
		if (id3FramesFooter != null && !id3FramesFooter.isEmpty())
			addBlock(chunk, isTS ? tsPacketizer.dataPacketsToTS(id3FramesFooter, packets.size() > 0 ? packets.get(packets.size() - 1).getTimecode90() : startTimecode90) : id3FramesFooter.serialize(true, true, 0));
	}

	private final void addAudio(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder audioGroup, int streamMode)
	{
		byte[] block = null;
		// Any mode other than MP3 or AAC falls back to TS muxing.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			block = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			block = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			block = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());

		if (addBlock(chunk, block))
		{
			// One count per group, not per frame.
			chunk.incAudioCount();
			chunk.incDataSize(audioGroup.getDataLen());
		}
	}

	private final boolean addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		// Null or empty output is skipped and returns false, so callers leave their counters
		// unchanged.
		if (block == null || block.length == 0)
			return false;
		chunk.addBlock(block, 0, block.length);
		return true;
	}
}
