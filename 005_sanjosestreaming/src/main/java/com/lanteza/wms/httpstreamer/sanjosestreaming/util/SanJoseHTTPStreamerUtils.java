/*
 * Turns a media reader's first metadata buffer into Base64 text, or null when there is none or
 * encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaDataString=null;
		
		List<ByteBuffer> metadata=mediaReader.getMetadata();
		
		try
		{
			// Only the first buffer is encoded. array() returns the whole backing array regardless
			// of position and limit, and it throws for a buffer without an accessible array. That
			// error, like a null list, is caught below and yields null.
			if (metadata.size()>0)
				metaDataString=Base64.encodeBytes(metadata.get(0).array(),8);	// CHECKSTYLE IGNORE MagicNumber
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.substring(3, "") + e.toString());	// CHECKSTYLE IGNORE MagicNumber
		}
		
		return metaDataString;
	}

}
