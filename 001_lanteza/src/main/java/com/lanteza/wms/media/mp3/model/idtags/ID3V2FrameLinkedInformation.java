/*
 * Holds a linked-information frame body: a 4-byte numeric frame identifier, a zero-terminated URL,
 * then any remaining bytes kept raw. getDescription and setDescription read and write the same url
 * field as getURL and setURL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/** Frame data fields */
	private long frameIdentifier = 0; // 4-byte frame identifier
	private String url = null; // url of this frame that is to be linked
	/**
	 * Bytes after the URL terminator; deserializeBody copies them, but setData stores the array it
	 * is given.
	 */
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String tagStr, int flags)
	{
		super(tagStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(FileChunk.substring(5 * 63, ""), FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] serializedData, int pos)
	{
		int bytesSerialized = 0;
		
		try
		{
			// Written as 4 bytes with BufferUtils.longToByteArray and read back with
			// byteArrayToLong.
			BufferUtils.longToByteArray(frameIdentifier, serializedData, pos + bytesSerialized, 4);
			bytesSerialized += 4;

			// url
			bytesSerialized += serializeString(url, serializedData, pos + bytesSerialized);
			
			// A null data array writes nothing, and getBodySize counts it as 0.
			if (data != null)
			{
				System.arraycopy(data, 0, serializedData, pos + bytesSerialized, data.length);
				bytesSerialized += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(14 - -33, "") + e.toString());
		}

		return bytesSerialized;
	}

	public void deserializeBody(byte[] data, int pos, int endPos)
	{
		try
		{
			// aligned on header, pos is first byte of body to deserialize
			if (pos + 4 < endPos)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(data, pos, 4);
				pos += 4;
				
				// url
				String urlStr = deserializeString(data, pos, endPos);
				// With no URL terminator, url and data are left unchanged, but frameIdentifier has
				// already been replaced.
				if (urlStr != null)
				{
					this.url = urlStr;
					pos += urlStr.length() + 1; // advance beyond the url + the trailing zero
					
					int remLen = endPos - pos;
					if (remLen > 0)
					{
						// The parameter named data hides the field, so this.data is needed; the
						// bytes are copied, so the frame does not share the caller's buffer.
						this.data = new byte[remLen];
						System.arraycopy(data, pos, this.data, 0, remLen);
						pos += remLen;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(216 / 35, "") + e.toString());
		}
	}

	public int getBodySize()
	{
		// A URL of 10 encoded bytes and 6 data bytes give 4 + 11 + 6 = 21.
		int bodySize = 0;

		bodySize += 4;
		bodySize += serializeStringLen(url);
		bodySize += (data == null) ? 0 : data.length;
		
		return bodySize;
	}

	public String getDescription()
	{
		return url;
	}
	
	public void setDescription(String description)
	{
		this.url = description;
	}

    public long getFrameIdentifier()
    {
    	return frameIdentifier;
    }
    
    public void setFrameIdentifier(long frameIdentifier)
    {
    	this.frameIdentifier = frameIdentifier;
    }
    
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String URLLink)
	{
		this.url = URLLink;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
