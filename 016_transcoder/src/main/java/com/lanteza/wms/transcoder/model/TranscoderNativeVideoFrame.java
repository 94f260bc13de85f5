/*
 * Mutable image holder with public fields plus setters for the size; a() checks that the size and
 * the byte array agree.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A video image handed to or taken from the native library: width, height and 4 bytes per pixel
 * (blue, green, red, alpha).
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Whether the frame holds a whole image of its size.
	 */
	public boolean a()
	{
		// The shift by 2 multiplies by the 4 bytes per pixel, so a 320 by 240 frame needs at least
		// 307200 bytes; a longer array still passes.
		return width > 0 && height > 0 && bytes != null && bytes.length >= ((width * height) << 2);
	}
}
