/*
 * Holds a DRM system id and opaque extra data for a media track, and formats the id as a dashed
 * UUID string.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;
	
	public byte[] getSystemId()
	{
		return systemId;
	}

	public String getSystemIdAsString()
	{
		// Returns null both when no id is set and when the id is not 16 bytes; a 16-byte id
		// becomes uppercase 8-4-4-4-12 text, such as 9A04F079-9840-4286-AB92-E65BE0885F95.
		String keyIdStr = null;
		if (systemId != null)
		{
			keyIdStr = BufferUtils.encodeHexString(systemId).toUpperCase();
			if (keyIdStr.length() == 32)
				keyIdStr = keyIdStr.substring(0, 8)+"-"+keyIdStr.substring(8, 12)+"-"+keyIdStr.substring(12, 16)+"-"+
						keyIdStr.substring(16, 20)+"-"+keyIdStr.substring(20); 
			else
				keyIdStr = null;
		}
		return keyIdStr;
	}
	
	/**
	 * SystemId is a 16 byte value for DRM systems
	 * 
	 * @param systemId - value of the DRM system ID
	 */
	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
