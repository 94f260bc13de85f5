/*
 * Models a synchronized-text frame body. It holds an encoding byte, a 3-byte language, a
 * timestamp-format byte and a content-type byte, followed by a list of descriptors, each a string
 * with a 4-byte timecode. serializeBody writes this layout and deserializeBody rebuilds the fields
 * and the list. getBodySize, through descriptorsBodySize, computes the same length, so a caller
 * can size the buffer before serializing. Both constructors create the list, and
 * getContentDescriptors hands out that same list. Errors are logged, not thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * These codes are stored in contentType, which is written as a single byte.
	 */
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;

	/**
	 * These codes are stored in timeStampFormat, which is written as a single byte.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x2;
	
	private int textEncoding = 0x3;		// 1
	private String language;					// 3
	private byte timeStampFormat;				// 1
	private byte contentType;					// 1
	/**
	 * The list is never null after construction. When it is empty, it serializes as a single zero
	 * byte.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;	// zero-terminated strings + 4 bytes timecode
	
	/**
	 * Both constructors set the same defaults: millisecond timestamps, content type OTHER and an
	 * empty descriptor list.
	 */
	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = Base64.endsWith("", 1403 / 233);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	public ID3V2FrameSynchronizedText()
	{
		super(Base64.endsWith("", 88 + 101), 0);
		language = Base64.endsWith("", 18 + 22);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public int serializeBody(byte[] frameBuff, int frameDataOffset)
	{
		int bodyOffset=0;
		try
		{			
			frameBuff[frameDataOffset+bodyOffset]=(byte)(textEncoding&0xFF);
			bodyOffset+=1;
			// Only the first 3 bytes of language in the default charset are copied. If language
			// yields fewer than 3 bytes, arraycopy throws, the error is logged, and the method
			// returns 1.
			System.arraycopy(language.getBytes(), 0, frameBuff,frameDataOffset+bodyOffset,3);
			bodyOffset+=3;
			frameBuff[frameDataOffset+bodyOffset]=(byte)(timeStampFormat&0xFF);
			bodyOffset+=1;
			frameBuff[frameDataOffset+bodyOffset]=(byte)(contentType&0xFF);
			bodyOffset+=1;
			if (contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor syltd : contentDescriptors)
				{
					// serializeString returns the number of bytes it wrote, so the timecode lands
					// right after the string.
					bodyOffset += serializeString(syltd.getValue(),frameBuff,frameDataOffset+bodyOffset);
					BufferUtils.longToByteArray(syltd.getTimecode(),frameBuff,frameDataOffset+bodyOffset,4);
					bodyOffset+=4;
				}
			}
			else
			{
				// This lone zero byte marks an empty list. descriptorsBodySize counts it as 1, so
				// the two methods must change together.
				frameBuff[frameDataOffset+bodyOffset]=0;
				bodyOffset+=1;				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", -63 - -39)+e.toString());
		}
		
		return bodyOffset;
	}
	
	/**
	 * Mirrors the byte count of serializeBody. For example, two descriptors whose
	 * serializeStringLen values are 6 and 3 give 6 + 4 + 3 + 4 = 17.
	 */
	private final int descriptorsBodySize()
	{
		int len = 0;
		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor syltd : contentDescriptors)
			{
				len += serializeStringLen(syltd.getValue());
				len += 4;
			}
		}
		else
		{
			len += 1;
		}
		
		return len;
	}
	
	public void deserializeBody(byte[] frameBuff, int frameDataOffset, int frameEndOffset)
	{
		try
		{
			int curOffset = frameDataOffset;
							
			// Each header field is read only when more bytes remain than its width. Fields that
			// are not reached keep their old values, and the old descriptor list stays in place.
			if ((curOffset+1) < frameEndOffset)
			{
				textEncoding = (int)(frameBuff[curOffset] & 0xFF);
				curOffset+=1;
				if ((curOffset+3) < frameEndOffset)
				{
					language = BufferUtils.byteArrayToString(frameBuff, curOffset, 3);
					curOffset+=3;
					if ((curOffset+1) < frameEndOffset)
					{
						timeStampFormat = (byte)(frameBuff[curOffset] & 0xFF);
						curOffset+=1;
						if ((curOffset+1) < frameEndOffset)
						{
							contentType = (byte)(frameBuff[curOffset] & 0xFF);
							curOffset+=1;
							// The list is cleared only once the full header has been read, so a
							// short frame leaves the existing descriptors alone.
							contentDescriptors.clear();
							// read each descriptor
							while(true)
							{
								String desc = deserializeString(frameBuff, curOffset, frameEndOffset);
								// A null or empty string ends the list. This also matches the lone
								// zero byte written for an empty list.
								if (desc == null || desc.length() <= 0)
									break;
								
								// Advances by the string's character count plus one terminator
								// byte.
								curOffset+=(desc.length()+1);
								if ((curOffset+4) <= frameEndOffset)
								{
									long timecode = BufferUtils.byteArrayToLong(frameBuff, curOffset, 4);
									curOffset+=4;
									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, desc));									
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(5 + 81, "")+e.toString());
		}
	}
	
	public int getBodySize()
	{
		// The fixed header is 1 encoding + 3 language + 1 format + 1 content type = 6 bytes. An
		// empty list therefore gives 6 + 1 = 7.
		return 1 + 3 + 1 + 1 + descriptorsBodySize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Returns the live list, so any change a caller makes affects the next serializeBody and
	 * getBodySize.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc)
	{
		contentDescriptors.add(desc);
	}

	public void addContentDescriptor(long timecode,String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
	}
}
