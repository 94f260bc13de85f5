/*
 * Each constructor fixes a type: the one-argument form is a reset, the eight-argument form a chunk
 * start, chunkId with a timecode a chunk end, and a TS holder chunk data. createRepeaterMessage
 * builds a text message. serialize writes a header of type, chunk id and timecode plus per-type
 * fields, and returns it with a separate data part. deserialize expects that data right after the
 * header in one buffer. The sequence is never written, so a rebuilt item always has -1.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// one step of a live packetizer (chunk start/end, TS data, reset, codec info) that an edge repeats
public class CupertinoRepeaterHolder
{
	/**
	 * Type codes travel as one unsigned byte, so they must stay within 0 to 255. The audio start
	 * and data codes share the layouts of their video counterparts, and end codes carry only the
	 * header.
	 */
	public static final int TYPE_CHUNKSTART = 1;
	public static final int TYPE_CHUNKEND = 2;
	public static final int TYPE_CHUNKDATA = 3;
	public static final int TYPE_RESET = 4;
	public static final int TYPE_CODECINFOVIDEO = 5;
	public static final int TYPE_CODECINFOAUDIO = 6;
	public static final int TYPE_AUDIOCHUNKSTART = 11;
	public static final int TYPE_AUDIOCHUNKEND = 12;
	public static final int TYPE_AUDIOCHUNKDATA = 13;
	public static final int TYPE_MESSAGE = 100;

	// a repeater item goes out as a video message
	public static final int MESSAGETYPE = 9;

	/**
	 * Local only: serialize does not write it.
	 */
	private long sequence = -1;
	/**
	 * Defaults to reset, the type the one-argument constructor keeps.
	 */
	private int repeaterType = TYPE_RESET;
	private int chunkId = -1;
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private String encUrl = null;
	private long timecode = 0;
	/**
	 * Its length is written as a 16-bit value, and on reading an empty array becomes null.
	 */
	private byte[] encRepeaterBytes = null;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKSTART;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKEND;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	/**
	 * holder must not be null; the item's timecode is copied from it.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKDATA;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
	}

	/**
	 * Only the type and text are set, so chunkId stays -1 and timecode 0 in the header.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(-1);
		crh.repeaterType = TYPE_MESSAGE;
		crh.repeaterMessage = repeaterMessage;
		return crh;
	}

	public CupertinoRepeaterHolderSerialized serialize()
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			// Fixed 13-byte start: 1 type byte, 4 chunk id bytes and 8 timecode bytes.
			out.writeByte(repeaterType);
			out.writeInt(chunkId);
			out.writeLong(timecode);

			byte[] data = null;
			int doffset = 0;
			int dlen = 0;
			switch (repeaterType)
			{
				case TYPE_CHUNKSTART:
				case TYPE_AUDIOCHUNKSTART:
					out.writeInt(streamMode);
					out.writeInt(videoCodec);
					out.writeInt(audioCodec);
					// A null URL goes out as an empty string, so it comes back empty, not null.
					out.writeUTF(encUrl == null ? "" : encUrl);
					out.writeShort(encRepeaterBytes == null ? 0 : encRepeaterBytes.length);
					if (encRepeaterBytes != null)
						out.write(encRepeaterBytes);
					break;
				case TYPE_CHUNKDATA:
				case TYPE_AUDIOCHUNKDATA:
					out.writeByte(holder.getType());
					out.writeInt(holder.getCodec());
					out.writeBoolean(holder.isKey());
					out.writeLong(holder.getTimecode90());
					out.writeInt(holder.getDataLen());
					// The TS bytes are not copied into the header. The result only points at the
					// holder's block, offset and length, so the block must not change before it is
					// sent.
					data = holder.getBlock();
					doffset = holder.getOffset();
					dlen = holder.getLen();
					break;
				case TYPE_CODECINFOVIDEO:
					// Codec info travels as the data part. A null info gives a header-only item
					// that reads back with no codec info.
					data = codecInfoVideo == null ? null : codecInfoVideo.serialize();
					dlen = data == null ? 0 : data.length;
					break;
				case TYPE_CODECINFOAUDIO:
					data = codecInfoAudio == null ? null : codecInfoAudio.serialize();
					dlen = data == null ? 0 : data.length;
					break;
				case TYPE_MESSAGE:
					out.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				default:
					break;
			}
			out.flush();
			byte[] header = bout.toByteArray();
			// Header and data stay separate arrays, and the receiver must see them back to back
			// for deserialize. Every item goes out with MESSAGETYPE.
			return new CupertinoRepeaterHolderSerialized(header, 0, header.length, data, doffset, dlen, timecode, MESSAGETYPE);
		}
		catch (Exception e)
		{
			// Any write failure is logged and null is returned.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(e.toString());
		}
		return null;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			// Only the len bytes from offset are read. Running out early throws inside the try,
			// and the method returns null.
			ByteArrayInputStream bin = new ByteArrayInputStream(buffer, offset, len);
			DataInputStream in = new DataInputStream(bin);

			CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(-1);
			crh.repeaterType = in.readUnsignedByte();
			crh.chunkId = in.readInt();
			crh.timecode = in.readLong();
			switch (crh.repeaterType)
			{
				case TYPE_CHUNKSTART:
				case TYPE_AUDIOCHUNKSTART:
					crh.streamMode = in.readInt();
					crh.videoCodec = in.readInt();
					crh.audioCodec = in.readInt();
					crh.encUrl = in.readUTF();
					byte[] encRepeaterBytes = new byte[in.readUnsignedShort()];
					in.readFully(encRepeaterBytes);
					// A stored length of 0 leaves encRepeaterBytes null.
					if (encRepeaterBytes.length > 0)
						crh.encRepeaterBytes = encRepeaterBytes;
					break;
				case TYPE_CHUNKDATA:
				case TYPE_AUDIOCHUNKDATA:
					int type = in.readUnsignedByte();
					int codec = in.readInt();
					boolean key = in.readBoolean();
					long timecode90 = in.readLong();
					int dataLen = in.readInt();
					// Everything after the fixed fields is the TS block, so its size comes from
					// the bytes left, not from dataLen. Example: a 131-byte item has a 31-byte
					// header and a 100-byte block.
					byte[] block = new byte[bin.available()];
					in.readFully(block);
					// The rebuilt holder takes the header's timecode.
					crh.holder = new CupertinoTSHolder(type, codec, block, 0, block.length, crh.timecode, timecode90);
					crh.holder.setKey(key);
					crh.holder.setDataLen(dataLen);
					break;
				case TYPE_CODECINFOVIDEO:
					if (bin.available() > 0)
					{
						crh.codecInfoVideo = new MediaCodecInfoVideo();
						// The info starts where reading stopped: offset + len minus the bytes
						// left. For a 53-byte item, 40 bytes remain after the 13-byte header, so
						// the info starts at offset + 13.
						crh.codecInfoVideo.deserialize(buffer, offset + len - bin.available(), bin.available());
					}
					break;
				case TYPE_CODECINFOAUDIO:
					if (bin.available() > 0)
					{
						crh.codecInfoAudio = new MediaCodecInfoAudio();
						crh.codecInfoAudio.deserialize(buffer, offset + len - bin.available(), bin.available());
					}
					break;
				case TYPE_MESSAGE:
					crh.repeaterMessage = in.readUTF();
					break;
				default:
					break;
			}
			return crh;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(e.toString());
		}
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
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

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
