package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	/**
	 * Creates and initializes the manifest persister of the given class name; with no class name, a DvrManifestPersister.
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister persister = null;
		try
		{
			if (className == null || className.length() == 0)
				persister = new DvrManifestPersister();
			else
				persister = (IDvrManifestPersister)Class.forName(className).newInstance();
			persister.init(appInstance, fileSystem, store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestWriterFactory.class).error(className + " " + e.toString());
			persister = null;
		}
		return persister;
	}
}
