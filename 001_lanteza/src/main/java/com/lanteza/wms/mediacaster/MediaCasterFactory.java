/*
 * Builds a media caster by reflection from the class name in its definition, then initializes it
 * with the stream item, application instance, id and stream extension.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media caster of a pulled stream from the class of its definition.
 */
public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		MediaCaster mediaCaster = null;
		try
		{
			Class<?> mediaCasterClass = Class.forName(mediaCasterDef.getBaseClass());
			// A class that cannot be found, has no public no-argument constructor or is not a
			// MediaCaster throws here. The failure is logged and null is returned.
			mediaCaster = (MediaCaster)mediaCasterClass.newInstance();
			mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error("MediaCasterFactory.createMediaCaster[" + mediaCasterDef.getName() + "]: " + e.toString());
			mediaCaster = null;
		}
		return mediaCaster;
	}
}
