/*
 * Creates a DVR text reader by reflection from a class name with a no-argument constructor, then
 * binds it to a stream and one file.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	/**
	 * Creates a reader of the given class name for a file of the file system.
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String fileName, IMediaStream stream)
	{
		IDvrTextReader reader = null;
		try
		{
			reader = (IDvrTextReader)Class.forName(className).newInstance();
			reader.init(appInstance, stream, fileSystem, fileName);
		}
		catch (Exception e)
		{
			// A failure in loading, constructing or init is logged and gives null, so an
			// uninitialized instance is never returned.
			WMSLoggerFactory.getLogger(DvrTextReaderFactory.class).error(className + " " + e.toString());
			reader = null;
		}
		return reader;
	}
}
