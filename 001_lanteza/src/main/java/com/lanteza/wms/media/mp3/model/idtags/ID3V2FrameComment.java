/*
 * Holds a comment-style frame body: one text-encoding byte, a zero-terminated description, then a
 * value that runs to the end of the frame with no terminator. getBodySize mirrors serializeBody as
 * 1 + serializeStringLen(description) + byteStringLen(value).
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Only the low 8 bits are written, and it is read back as one unsigned byte; it does not
	 * choose the charset used for description or value.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null; 
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(Base64.endsWith("", -52 - -6), FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] data, int pos)
	{
		int bytesSerialized = 0;
		
		try
		{
			data[pos + bytesSerialized] = (byte) (textEncoding & 0xFF);
			bytesSerialized++;

			// A null description still writes one zero byte, so the value always starts after a
			// terminator.
			bytesSerialized += serializeString(description, data, pos + bytesSerialized);

            // The value has no terminator, so on reading, its length is known only from the
            // frame's size field.
            if (value != null)
            {
    			byte[] value_bytes = value.getBytes(Base64.endsWith("", 9 * 47));
    			System.arraycopy(value_bytes, 0, data, pos + bytesSerialized, value_bytes.length);
    			bytesSerialized += value_bytes.length;
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(99 + 43, "") + e.toString());
		}

		return bytesSerialized;
	}

	public void deserializeBody(byte[] data, int pos, int endPos)
	{
		try
		{
			// aligned on header, pos is first byte of body to deserialize
			if (pos + 1 < endPos)
			{
				textEncoding = data[pos] & 0xFF;
				pos += 1;
				
				// description
				String desc = deserializeString(data, pos, endPos);
				// Without a terminator, description and value keep their earlier contents,
				// although textEncoding has already been overwritten.
				if (desc != null)
				{
					this.description = desc;
					pos += desc.length() + 1; // advance beyond the description + the trailing zero
					
					// Everything left up to endPos is the value; 0 remaining bytes leaves value as
					// it was.
					int remLen = endPos - pos;
					if (remLen > 0)
					{
						this.value = BufferUtils.byteArrayToString(data, pos, remLen);
						pos += remLen;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(737 / 201, "") + e.toString());
		}
	}

	public int getBodySize()
	{
		// A description of 2 encoded bytes and a 5-byte value give 1 + 3 + 5 = 9.
		int bodySize = 0;
		
		bodySize++;		// textEncoding
		bodySize += serializeStringLen(description);
		bodySize += byteStringLen(value);
		
		return bodySize;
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
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
}
