package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> CLASS = DvrRecordingsLoaderFactory.class;

	/**
	 * Create a DVR recordings loader instance
	 * @param className fully qualified classname of the loader implementation
	 * @return an instance of IDvrRecordingsLoader or null if one wasn't created
	 */
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamMgr, String className)
	{
		IDvrRecordingsLoader retInstance = null;
		Object instance;
		try
		{
			instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(61 * 25, "")+className+FileChunk.substring(29 - 4, ""));
				instance = null;
			}
			retInstance = (IDvrRecordingsLoader)instance;
			if (retInstance != null)
				retInstance.init(streamMgr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(816 / 143, "")+e.toString());
			e.printStackTrace();
		}
		return retInstance;
	}
}
