/*
 * One message in a repeater stream, ordered by its sequence number. The constructor used sets the
 * type: the sequence alone gives a reset, a TS holder gives a block, a timecode gives an
 * end-of-chunk, and the full argument list gives a start-of-chunk with stream mode, codecs,
 * encryption URL and bytes. Codec-info and metadata messages have no constructor of their own, so
 * they need setRepeaterType after the sequence-only constructor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class SanJoseRepeaterHolder
{
	public static final int REPEATERTYPE_STARTCHUNK = 1;
	public static final int REPEATERTYPE_ENDCHUNK = 2;
	public static final int REPEATERTYPE_RESET = 3;
	public static final int REPEATERTYPE_BLOCK = 4;
	public static final int REPEATERTYPE_CODECINFOVIDEO = 5;
	public static final int REPEATERTYPE_CODECINFOAUDIO = 6;
	public static final int REPEATERTYPE_METADATA = 7;

	/**
	 * Defaults to reset, which is the type the sequence-only constructor leaves.
	 */
	private int repeaterType = REPEATERTYPE_RESET;
	private long sequence = 0;
	private int chunkId = 0;
	private SanJoseTSHolder tsHolder = null;
	private int streamMode = -1;
	private int audioCodec = -1;
	private int videoCodec = -1;
	private String encUrl = null;
	private long timecode = 0;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder tsHolder)
	{
		this.repeaterType = REPEATERTYPE_BLOCK;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
	}

	/**
	 * A long or int third argument selects this end-chunk constructor, while null can only match
	 * the block constructor.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.repeaterType = REPEATERTYPE_ENDCHUNK;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int audioCodec, int videoCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.repeaterType = REPEATERTYPE_STARTCHUNK;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	/**
	 * Returns only the number as text, so 4 becomes "4" rather than a name.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		return String.valueOf(repeaterType);
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	/**
	 * Can be set on any message type; nothing here ties it to the codec-info types.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
