/*
 * Streamer application context that, after the base class is initialised, reads one boolean debug
 * setting for fragment request errors from the application properties and exposes it through a
 * getter and a setter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Stays false unless the property is present.
	 */
	private boolean sanjoseDebugFragmentRequestErrors = false;

	@Override
	public void init(IApplicationInstance applicationInstance, HTTPStreamerItem httpStreamerItem)
	{
		// This must run first, because the properties read below come from the base
		// initialisation.
		super.init(applicationInstance, httpStreamerItem);

		WMSProperties props = getProperties();
		
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(FileChunk.substring(92+84, ""), sanjoseDebugFragmentRequestErrors);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
}
