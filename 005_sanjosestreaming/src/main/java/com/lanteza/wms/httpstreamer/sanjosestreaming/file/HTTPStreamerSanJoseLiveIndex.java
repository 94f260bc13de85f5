/*
 * Builds an index for a live stream. init creates a disconnected media stream under the requested
 * name. When the application reports content type 2 for the extension, it parses a media list and
 * adds one live index item for each qualifying rendition of the first segment. The list methods
 * walk `order`, and bitrateStrToStreamName looks up `items`, with both resolving names through
 * adjustStreamName. indexFile, open and close do nothing, and getChunk, getPlaylistStr and
 * getABSTData return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as a decimal string. When two renditions share a bitrate, the later one
	 * replaces the earlier in this map, but both remain in `order`.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Insertion order, which fixes the order of every list returned below.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamNameBase, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, streamNameBase, streamExt, streamName, playStart, playDuration);

		MediaStreamMap mediaStreams = appInstance.getStreams();
		// A disconnected stream is created so the index has an IMediaStream named after the
		// request even with no live source attached.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreams, 0, new WMSProperties());
		double plID = -1.0;
		stream.setName(streamName, null, streamExt, null, 0, plID, 1);

		int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
		
		// content type 2 is a media list
		if (mediaReaderType == 2)
			indexPlaylist();
	}

	public void indexPlaylist()
	{
		// Joins the application name, instance name, extension and stream name, and is used only
		// in log messages.
		String indexId = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A null media list, a null first segment and an empty rendition list are each logged
			// as a warning and leave the index empty.
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.substring(597 / 146, "")+indexId+FileChunk.substring(497 / 74, ""));
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.endsWith("", 446 / 68)+indexId+Base64.endsWith("", 711 / 221));
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.endsWith("", 49 * 9)+indexId+Base64.endsWith("", 151 / 42));
					else
					{
						for(MediaListRendition rendition : renditions)
						{
							// Only type-9 renditions that are not marked audio-only become items.
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String externalStreamName = rendition.getName();
								long bitrate =  rendition.getBitrateTotal();

								HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
								item.setStreamName(externalStreamName);
								item.setBitrate(bitrate);
								// The map and the list are updated together under the map's lock
								// so each item appears in both.
								synchronized(items)
								{
									// For example, a bitrate of 800000 is stored under "800000",
									// which is the form bitrateStrToStreamName looks up.
									items.put(bitrate+"", item);
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Items added before an exception remain in the index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.substring(58 - 31, "")+indexId+Base64.endsWith("", 1075 / 247)+e.toString());
		}

	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int index, long chunkNumber)
	{
		return null;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : order)
			ret.add(item.getStreamName());
		return ret;
	}

	/**
	 * Names whose alias resolution gives null are dropped, so this list can be shorter than
	 * getBitrates and its positions may not line up with it.
	 */
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String extStrName = adjustStreamName(item.getStreamName());
			if (extStrName != null)
			ret.add(extStrName);
		}
		return ret;
	}

	/**
	 * Follows the same order as getStreamNamesRaw, so entry i in each list belongs to the same
	 * item.
	 */
	public List<Long> getBitrates()
	{
		List<Long> ret = new ArrayList<Long>();
		for(HTTPStreamerSanJoseLiveIndexItem item : order)
			ret.add(new Long(item.getBitrate()));
		return ret;
	}

	public String getPlaylistStr()
	{
		return null;
	}
	
	/**
	 * Returns null for an unknown bitrate string or when alias resolution of the stored name gives
	 * null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String ret = null;
		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			ret = adjustStreamName(item.getStreamName());
		return ret;
	}

	public byte[] getABSTData(String extStr)
	{
		return null;
	}

}
