/*
 * Builds a media writer by name from a writer list and gives it its configuration item and parent
 * stream; no properties are applied.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	// creates the writer that the vhost's writer list names for this media extension
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String name, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		try
		{
			MediaWriterItem mediaWriterItem = mediaWriters.getMediaWriterDef(name);
			if (mediaWriterItem == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).warn("getInstance: " + name);
				return null;
			}

			Class<?> writerClass = Class.forName(mediaWriterItem.getBaseClass());
			// The class needs a public no-argument constructor and must implement IMediaWriter. A
			// missing entry logs a warning and any other failure logs an error; both return null.
			mediaWriter = (IMediaWriter)writerClass.newInstance();
			mediaWriter.setMediaWriterItem(mediaWriterItem);
			mediaWriter.setParent(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("getInstance: " + name + " " + e.toString());
			mediaWriter = null;
		}
		return mediaWriter;
	}
}
