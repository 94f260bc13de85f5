package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// holds the repeater streams of an HTTP session or player open until it unlocks them
public class HTTPStreamerMediaCasterStreamLock
{
	private Map<String, MediaCasterStreamItem> lockedStreams = new HashMap<String, MediaCasterStreamItem>();

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		synchronized(lockedStreams)
		{
			for(String streamName : streamNames)
			{
				if (lockedStreams.containsKey(streamName))
					continue;

				MediaCasterStreamItem streamItem = mediaCasterStreams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
				if (streamItem != null)
					lockedStreams.put(streamName, streamItem);
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> streamItems = null;
		synchronized(lockedStreams)
		{
			streamItems = new ArrayList<MediaCasterStreamItem>(lockedStreams.values());
			lockedStreams.clear();
		}

		if (appInstance == null)
			return;

		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		for(MediaCasterStreamItem streamItem : streamItems)
			mediaCasterStreams.release(streamItem);
	}
}
