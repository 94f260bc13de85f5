/*
 * Value object for one requested output frame. equals compares every field, and compares the crop
 * and source arrays by content, while hashCode mixes only the four int fields. Two equal sizes
 * therefore always hash alike, so a size can key a hash map or set.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

/**
 * The output frame an encoder asks for: size, fit mode (TranscoderStream.FRAMESIZE_FITMODE_*), crop or source
 * rectangle and pixel format. Equal frame sizes share one scaled frame buffer.
 */
public class TranscoderVideoFrameSize
{
	public int width = 0;
	public int height = 0;
	public int fitMode = 0;
	private int[] crop = null;
	private int[] srcRect = null;
	private int fourcc = 0;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		// Both arrays are kept by reference, not copied, so if a caller changes one later, equals
		// results change for a size already stored as a key.
		this.crop = crop;
		this.srcRect = srcRect;
		this.fourcc = fourcc;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TranscoderVideoFrameSize))
			return false;
		TranscoderVideoFrameSize other = (TranscoderVideoFrameSize)obj;
		return width == other.width && height == other.height && fitMode == other.fitMode && fourcc == other.fourcc
			&& Arrays.equals(crop, other.crop) && Arrays.equals(srcRect, other.srcRect);
	}

	@Override
	public int hashCode()
	{
		// Overflow simply wraps. Example: 640x360 with fitMode 0 and fourcc 0 gives
		// ((640*31+360)*31+0)*31+0 = 20200*31*31 = 19412200.
		return ((width * 31 + height) * 31 + fitMode) * 31 + fourcc;
	}
}
