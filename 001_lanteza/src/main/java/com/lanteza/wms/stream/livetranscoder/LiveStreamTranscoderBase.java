/*
 * Stores what a live transcoder is initialized with and builds its properties. Subclasses reach
 * the name, type, application and definition through the protected fields.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamType = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		this.streamName = streamName;
		this.streamType = streamType;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = item;

		// The definition's properties go in first and the application's transcoder properties
		// second. With no definition, only the application's properties are used.
		if (item != null)
			properties.putAll(item.getProperties());
		properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
