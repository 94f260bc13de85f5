/*
 * Creates a DVR text writer by reflection from a class name with a no-argument constructor, then
 * binds it to a stream and one file.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	/**
	 * Creates a writer of the given class name for a file of the file system.
	 */
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String fileName)
	{
		IDvrTextWriter writer = null;
		try
		{
			writer = (IDvrTextWriter)Class.forName(className).newInstance();
			writer.init(appInstance, stream, fileSystem, fileName);
		}
		catch (Exception e)
		{
			// A failure in loading, constructing or init is logged and gives null, so an
			// uninitialized instance is never returned.
			WMSLoggerFactory.getLogger(DvrTextWriterFactory.class).error(className + " " + e.toString());
			writer = null;
		}
		return writer;
	}
}
