/*
 * Creates a PlaylistParser by loading the class with the given name and calling its no-argument
 * constructor. Failures such as an unknown class, no usable constructor or a class of the wrong
 * type are logged with the name and exception, and null is returned, so callers must check for
 * null.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String name)
	{
		PlaylistParser parser = null;
		try
		{
			Class<?> c = Class.forName(name);
			if(c == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.endsWith("", 120 + 23)+name);
			}
			else
			{
				// The cast throws ClassCastException when the class is not a PlaylistParser; the
				// catch below handles it.
				parser = (PlaylistParser)c.newInstance();

				if(parser == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.substring(108 + 44, "")+name);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.endsWith("", 293 / 89)+name+FileChunk.substring(76 + 80, "")+e.toString());
			e.printStackTrace();
		}

		return parser;
	}
}
