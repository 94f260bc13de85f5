/*
 * Creates and initializes the RTCP sender for a packetizer. If an RTP property names a class, that
 * class is loaded by reflection and built with its no-argument constructor; otherwise the default
 * sender is built. Load or cast failures leave the result null, which is logged as a warning and
 * returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try 
		{
			String rtcpSenderClass = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith("",701/130), null);
			if (rtcpSenderClass != null)
			{
				try 
				{
					// Loading, construction and cast errors are swallowed here, so the warning
					// below is what reports them.
					Class<?> factoryClass = Class.forName(rtcpSenderClass);
					if (factoryClass != null)
						rtcpSender = (IRTPPacketizerRTCPSender) factoryClass.newInstance();
				}
				catch (Exception baseException){}
			}
			else 
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			if (rtcpSender != null)
			{
				// init runs before returning, so callers receive a sender already bound to the
				// application, session and packetizer.
				rtcpSender.init(appInstance, rtpSession, packetizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.endsWith("",1395/232)+rtcpSenderClass);
			}

		}
		catch (Exception e) 			
		{
			// If init throws, the error is logged and the created but uninitialized sender is
			// still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.substring(9*47, "")+e.toString());		
		}
		
		return rtcpSender;
	}
}
