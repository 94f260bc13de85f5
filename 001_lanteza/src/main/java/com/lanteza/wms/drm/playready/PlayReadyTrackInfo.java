/*
 * Plain holder for a track's encryption settings: a data-type string with a fixed default, an
 * algorithm id, an IV size and a key id, with zero or null for the rest.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.endsWith("", 113 + 46);
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;
	
	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	
	public int getAlgorithmID()
	{
		return algorithmId;
	}

	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyId;
	}

	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}

}
