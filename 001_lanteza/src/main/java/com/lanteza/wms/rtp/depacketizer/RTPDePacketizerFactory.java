/*
 * Instantiates a depacketizer by reflection from the item's class name, gives it a merged copy of
 * properties and initializes it. Any failure is logged and turns into a null result rather than an
 * exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

/**
 * Creates depacketizers from their items. The properties of the item are handed to the new
 * instance before init(); for a published track the application instance's RTP properties are
 * laid over them.
 */
public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		// Without an application instance, only the item's own properties reach the depacketizer.
		return createInstance(rtpContext, item, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item, IApplicationInstance appInstance)
	{
		IRTPDePacketizer dePacketizer = null;
		try
		{
			Class<?> dePacketizerClass = Class.forName(item.getClassName());
			dePacketizer = (IRTPDePacketizer)dePacketizerClass.newInstance();

			// A new map receives both sets, so laying the application properties over them never
			// changes the item's own properties.
			WMSProperties props = new WMSProperties();
			props.putAll(item.getProperties());
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			dePacketizer.setProperties(props);

			dePacketizer.init(rtpContext, item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error("RTPDePacketizerFactory.createInstance[" + item.getClassName() + "]: " + e.toString());
			// A missing class, a failed cast or a throwing init all end here, so callers must
			// treat null as no depacketizer.
			dePacketizer = null;
		}
		return dePacketizer;
	}
}
