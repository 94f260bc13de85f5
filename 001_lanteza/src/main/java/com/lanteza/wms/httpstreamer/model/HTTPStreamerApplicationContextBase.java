package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.StreamItem;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_MEDIACASTERTYPE = "";

	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.properties.putAll(httpStreamerItem.getProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return appInstance.getStreamType();
	}

	// the media caster that the application's stream type names: the live repeater of an edge
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		String mediaCasterType = null;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(getStreamTypeStr());
		if (streamItem != null)
			mediaCasterType = streamItem.getProperties().getPropertyStr(PROP_MEDIACASTERTYPE, mediaCasterType);
		mediaCasterType = appInstance.getStreamProperties().getPropertyStr(PROP_MEDIACASTERTYPE, mediaCasterType);

		if (mediaCasterType == null)
			return null;
		return appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
	}
}
