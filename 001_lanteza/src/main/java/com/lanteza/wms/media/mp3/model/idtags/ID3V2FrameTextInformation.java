/*
 * Models a text frame body: one encoding byte, then the value's bytes, then an optional zero byte.
 * serializeBody writes this layout and deserializeBody reads it back. getBodySize must give the
 * same count so that callers can size the buffer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 0x3;		// 1
	private String value = null;
	/**
	 * When true, one zero byte is written after the value and counted by getBodySize. Subclasses
	 * can see this flag.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}
	
	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] frameBuff, int frameDataOffset)
	{
		int bodyOffset=0;
		try
		{			
			frameBuff[frameDataOffset+bodyOffset]=(byte)(textEncoding&0xFF);
			bodyOffset+=1;
			// A null value writes no text bytes, so the body is just the encoding byte, plus the
			// zero if addTrailingZero is set.
			if (value != null)
			{
				// The value is encoded with a named charset. byteStringLen in getBodySize has to
				// return this same byte count, or the buffer will be the wrong size.
				byte par[] = value.getBytes(Base64.endsWith("", 21 * 31));
				System.arraycopy(par, 0, frameBuff,frameDataOffset+bodyOffset,par.length);
				bodyOffset+=par.length;
			}
			if (addTrailingZero)
			{
				frameBuff[frameDataOffset+bodyOffset]=(byte)0;
				bodyOffset+=1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(43 - -10, "")+e.toString());
		}
		
		return bodyOffset;
	}
	
	
	public void deserializeBody(byte[] frameBuff, int frameDataOffset, int frameEndOffset)
	{
		try
		{
			int curOffset = frameDataOffset;
			
			// A body of one byte or less leaves both fields unchanged. Otherwise every byte after
			// the encoding byte becomes the value, which is then passed through trimTrailingZero.
			if ((curOffset+1) < frameEndOffset)
			{
				textEncoding = (int)(frameBuff[curOffset] & 0xFF);
				curOffset+=1;
				int strLen = frameEndOffset-curOffset;
				if (strLen > 0)
				{
					value = BufferUtils.byteArrayToString(frameBuff, curOffset, strLen);
					curOffset+=strLen;
					value = trimTrailingZero(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 32-31)+e.toString());
		}
	}
	
	public int getBodySize()
	{
		// For example, with addTrailingZero set, the size is 1 + byteStringLen(value) + 1.
		return (1 + byteStringLen(value)) + (addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
}
