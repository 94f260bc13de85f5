package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> CLASS = DvrPlaylistRequestDelegateFactory.class;

	/**
	 * Create a DVR playlist request delegate instance
	 * @param className fully qualified classname of the delegate implementation
	 * @return an instance of DvrBasePlaylistRequestDelegate or null if one wasn't created
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate retInstance = null;
		Object instance;
		try
		{
			instance = Class.forName(className).newInstance();
			if (!(instance instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(-59 - 63, "")+className+Base64.endsWith("", 27 * 45));
				instance = null;
			}
			retInstance = (DvrBasePlaylistRequestDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(18 + 36, "")+e.toString());
			e.printStackTrace();
		}
		return retInstance;
	}
}
