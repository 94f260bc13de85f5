/*
 * A codec's configuration bytes, a size query, and a method that serializes into a caller's buffer
 * from an offset.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buff, int startOffset);
}
