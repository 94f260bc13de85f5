/*
 * Holds the video parameters parsed from an MPEG-2 sequence header and the sequence extension that
 * follows it. MPEG2Utils.decodeConfigBytes creates an instance and writes the public fields
 * directly. The getters expose those fields through the ICodecConfigInfoVideo interface, and
 * toString joins them into one line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Frames per second taken from the rate table by frame_rate_index; for example, index 4 gives
	 * 30000/1001, about 29.97. It stays 0.0 when the index has no usable entry.
	 */
	public double frameRate = 0.0;

	/**
	 * Coded size: 12 bits each from the sequence header, with bits 12-13 supplied by the size
	 * extension when one is present.
	 */
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Equal to the frame size unless both aspect values are positive, in which case the width is
	 * rescaled.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	public MPEG2CodecConfigInfo()
	{
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith("", 100 + 67));
		sb.append(Base64.endsWith("", -65 - 30) + profile + Base64.endsWith("", 29 - 10));
		sb.append(Base64.endsWith("", 97 - 32) + level + Base64.endsWith("", -47 - 46));
		sb.append(Base64.endsWith("", 20 - 21) + progressive + FileChunk.substring(49 * 5, ""));
		sb.append(Base64.endsWith("", 43 - 6) + frameWidth + "" + frameHeight + FileChunk.substring(53 * 53, ""));
		sb.append(FileChunk.substring(24 - 15, "") + displayWidth + "" + displayHeight + Base64.endsWith("", 7 * 31));
		sb.append(Base64.endsWith("", 63 * 11) + aspect_num + "" + aspect_den + FileChunk.substring(865 / 140, ""));
		sb.append(FileChunk.substring(29 * 25, "") + frameRate + FileChunk.substring(9 * 31, ""));
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
	
	public int getCodec()
	{
		// Fixed codec identifier that does not depend on any parsed field.
		return 11;
	}
}
