/*
 * Carries what a data provider returns for one connect attempt: the session description text and
 * two flags. isValid only checks that the text is not null, and openRTPSession reads the
 * portsNegotiated flag.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;
	
	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}
	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}
	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}
	/**
	 * True makes openRTPSession skip both port validation and UDP port pair acquisition.
	 */
	public void setPortsNegotiated(boolean negotiated)
	{
		portsNegotiated = negotiated;
	}
	
	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}
	public boolean isSinglePort()
	{
		return singlePort;
	}
	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
