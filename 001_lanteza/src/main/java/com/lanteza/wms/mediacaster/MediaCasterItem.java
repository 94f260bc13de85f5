package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media caster definition (name, media caster class, type of the stream it publishes,
 * timeouts, properties). Its static part codes the id of a pulled stream: the stream name, and
 * when the stream is repeated for an HTTP streaming packetizer, the packetizer and repeater names.
 */
public class MediaCasterItem
{
	// the code's own separator is not to be seen (the parts of MediaCasterStreamId print with
	// hidden names); this one is a character that stream names do not hold
	public static final char IDSEPARATOR = '|';

	private String name = null;
	private String baseClass = null;
	private String streamType = null;
	private String description = null;
	// defaults where the media caster file gives none: the code's usual 12 s timeout (ping, RTSP
	// request), and an unused caster kept for a minute
	private int connectionTimeout = 12000;
	private int keepAliveTime = 60000;
	private WMSProperties properties = new WMSProperties();

	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	public MediaCasterItem(String name, String baseClass, String streamType)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Milliseconds.
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Milliseconds that an unused media caster stays up.
	 */
	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	/**
	 * The name of the source that the id of a stream of this media caster names.
	 */
	public String idStringToName(String idString)
	{
		return parseIdString(idString).getName();
	}

	/**
	 * name, or name|packetizer|repeater when the stream is repeated for a packetizer.
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return streamName + IDSEPARATOR + (liveStreamPacketizer == null ? "" : liveStreamPacketizer) + IDSEPARATOR + (liveStreamRepeater == null ? "" : liveStreamRepeater);
	}

	/**
	 * Takes an id string apart; the result's name is the stream name.
	 */
	public static MediaCasterItem parseIdString(String idString)
	{
		String streamName = idString;
		String packetizer = null;
		String repeater = null;

		int pos2 = idString == null ? -1 : idString.lastIndexOf(IDSEPARATOR);
		int pos1 = pos2 > 0 ? idString.lastIndexOf(IDSEPARATOR, pos2 - 1) : -1;
		if (pos1 >= 0)
		{
			streamName = idString.substring(0, pos1);
			packetizer = idString.substring(pos1 + 1, pos2);
			repeater = idString.substring(pos2 + 1);
		}

		MediaCasterItem item = new MediaCasterItem(streamName, null, null);
		item.liveStreamPacketizer = (packetizer == null || packetizer.length() == 0) ? null : packetizer;
		item.liveStreamRepeater = (repeater == null || repeater.length() == 0) ? null : repeater;
		return item;
	}

	@Override
	public String toString()
	{
		return "MediaCasterItem[" + name + ":" + baseClass + ":" + streamType + "]";
	}
}
