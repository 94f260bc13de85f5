/*
 * Builds a media reader by name from the vhost's reader list in a fixed order: create the
 * instance, attach the item, apply merged properties, then announce its creation.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	// creates the reader that the vhost's reader list names for this media extension
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String name)
	{
		IMediaReader mediaReader = null;
		try
		{
			MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(name);
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).warn("getInstance: " + name);
				return null;
			}

			Class<?> readerClass = Class.forName(mediaReaderItem.getBaseClass());
			mediaReader = (IMediaReader)readerClass.newInstance();
			mediaReader.setMediaReaderItem(mediaReaderItem);

			WMSProperties properties = new WMSProperties();
			properties.putAll(mediaReaderItem.getProperties());
			// Added after the item's properties, so instance-level values replace item values that
			// have the same key.
			properties.putAll(appInstance.getMediaReaderProperties());
			mediaReader.setProperties(properties);

			// Runs last so listeners see a fully configured reader. An exception from a listener
			// is caught below, and the reader is then discarded.
			appInstance.notifyMediaReaderCreate(mediaReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("getInstance: " + name + " " + e.toString());
			mediaReader = null;
		}
		return mediaReader;
	}
}
