/*
 * Creates a manifest persister by reflection from a class name with a no-argument constructor,
 * then binds it to a file system and store.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	/**
	 * Creates and initializes the manifest persister of the given class name.
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister persister = null;
		try
		{
			persister = (IDvrManifestPersister)Class.forName(className).newInstance();
			persister.init(appInstance, fileSystem, store);
		}
		catch (Exception e)
		{
			// A failure in loading, constructing or init is logged and gives null, so an
			// uninitialized instance is never returned.
			WMSLoggerFactory.getLogger(DvrManifestWriterFactory.class).error(className + " " + e.toString());
			persister = null;
		}
		return persister;
	}
}
