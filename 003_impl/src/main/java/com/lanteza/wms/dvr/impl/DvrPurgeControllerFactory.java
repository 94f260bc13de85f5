package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> CLASS = DvrPurgeControllerFactory.class;

	/**
	 * Create a DVR purge controller instance
	 * @param className fully qualified classname of the purge implementation
	 * @return an instance of IDvrPurgeController or null if one wasn't created
	 */
	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrPurgeController retInstance = null;
		Object instance;
		try
		{
			instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 3 - -60)+className+Base64.endsWith("", 4 + 14));
				instance = null;
			}
			retInstance = (IDvrPurgeController)instance;
			if (retInstance != null)
				retInstance.init(streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 122 - 5)+e.toString());
			e.printStackTrace();
		}
		return retInstance;
	}
}
