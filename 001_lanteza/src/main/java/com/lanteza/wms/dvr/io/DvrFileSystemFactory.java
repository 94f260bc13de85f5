/*
 * Creates a DVR file system by reflection from a class name with a no-argument constructor, then
 * initializes it with a base path and stream container.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	/**
	 * Creates and initializes the file system of the given class name.
	 */
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String basePath, String streamContainer)
	{
		IDvrFileSystem fileSystem = null;
		try
		{
			fileSystem = (IDvrFileSystem)Class.forName(className).newInstance();
			fileSystem.init(appInstance, basePath, streamContainer);
		}
		catch (Exception e)
		{
			// A failure in loading, constructing or init is logged and gives null, so an
			// uninitialized instance is never returned.
			WMSLoggerFactory.getLogger(DvrFileSystemFactory.class).error(className + " " + e.toString());
			fileSystem = null;
		}
		return fileSystem;
	}
}
