/*
 * Keeps the body of a frame whose identifier matched no other type as an opaque copy and writes it
 * back unchanged. getBodySize is the array length, so the size field serialize writes equals the
 * number of bytes that were read.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	/** Frame data fields */
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String tagStr, int flags)
	{
		super(tagStr, flags);
	}

	public ID3V2FrameRawBytes(String tagStr)
	{
		super(tagStr, FLAGS_DEFAULT);
	}
	
	public int serializeBody(byte[] serializedData, int pos)
	{
		int bytesSerialized = 0;
		
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, serializedData, pos + bytesSerialized, data.length);
				bytesSerialized += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(9 * 43, "") + e.toString());
		}

		return bytesSerialized;
	}

	public void deserializeBody(byte[] data, int pos, int endPos)
	{
		// An empty range leaves data null, so getBodySize reports 0 and nothing is written.
		if (pos < endPos)
		{
			int remLen = endPos - pos;
			this.data = new byte[remLen];
			// The bytes are copied, so later changes to the caller's buffer do not reach this
			// frame.
			System.arraycopy(data, pos, this.data, 0, remLen);
		}
	}

	public int getBodySize()
	{
		return (data == null) ? 0 : data.length;
	}
}
