/*
 * One quality level of a data track, with its bitrate, codec code and private data as strings.
 * getAttributes returns the map itself, so changes made through it stay on the level.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String fourCC = null;
	private String codecPrivateData = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getBitrate()
	{
		return bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
