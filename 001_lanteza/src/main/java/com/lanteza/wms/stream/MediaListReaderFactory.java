/*
 * Builds a media list reader from the reader list entry with the given name and gives it merged
 * properties; an unknown name logs a warning and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	// media list readers (SMIL) are configured in the vhost's reader list like the other readers
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String name)
	{
		IMediaListReader mediaListReader = null;
		try
		{
			MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(name);
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaListReaderFactory.class).warn("getInstance: " + name);
				return null;
			}

			// The named class must have a public no-argument constructor and implement
			// IMediaListReader; otherwise the exception is logged and null is returned.
			Class<?> readerClass = Class.forName(mediaReaderItem.getBaseClass());
			mediaListReader = (IMediaListReader)readerClass.newInstance();

			WMSProperties properties = new WMSProperties();
			// Instance properties are added after the item's, so on a shared key the application
			// instance's value wins.
			properties.putAll(mediaReaderItem.getProperties());
			properties.putAll(appInstance.getMediaReaderProperties());
			mediaListReader.setProperties(properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("getInstance: " + name + " " + e.toString());
			mediaListReader = null;
		}
		return mediaListReader;
	}
}
