package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

// the DVR store of an HTTP session and the stream version each of its stream names plays
public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest)
	{
		this(appInstance, dvrManagerId);
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getStreamVersionName(String streamName, boolean nameIfUnmapped)
	{
		String streamVersionName = null;
		synchronized(streamVersions)
		{
			streamVersionName = streamVersions.get(streamName);
		}
		if (streamVersionName == null && nameIfUnmapped)
			streamVersionName = streamName;
		return streamVersionName;
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized(streamVersions)
		{
			return streamVersions.containsKey(streamName);
		}
	}

	public void putStreamVersionMapping(String streamName, String streamVersionName)
	{
		synchronized(streamVersions)
		{
			streamVersions.put(streamName, streamVersionName);
		}
	}
}
