/*
 * Describes one data track for a manifest, with its quality levels and timed data items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	/**
	 * -1 means no time scale has been set.
	 */
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = true;
	/**
	 * The getters return these collections themselves, not copies, so callers that change them
	 * change the track.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}
