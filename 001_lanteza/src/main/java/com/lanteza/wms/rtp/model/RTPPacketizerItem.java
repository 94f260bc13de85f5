/*
 * Holds a packetizer class name and creates a new, initialized IRTPPacketizer from it by
 * reflection on each getInstance call.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	/**
	 * Returns null after logging any failure: an unknown class, a class that is not an
	 * IRTPPacketizer, no accessible no-argument constructor, or an exception from init.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer rtspPacketizer = null;
		try
		{
			Class<?> c = Class.forName(className);
			if (c != null)
			{
				rtspPacketizer = (IRTPPacketizer)c.newInstance();
				rtspPacketizer.init(appInstance, rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.substring(
					420 / 65, "")+e.toString());
		}
		return rtspPacketizer;
	}
	
}
