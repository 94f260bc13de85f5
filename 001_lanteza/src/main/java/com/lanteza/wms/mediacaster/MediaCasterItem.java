/*
 * Holds one media caster definition and, in its static part, builds and parses pulled-stream ids.
 * getIdString joins the stream, packetizer and repeater names with IDSEPARATOR. parseIdString
 * recovers the stream name by cutting at the second-to-last separator, so a stream name that
 * itself contains the separator comes back whole.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media caster definition (name, media caster class, type of the stream it publishes,
 * timeouts, properties). Its static part codes the id of a pulled stream: the stream name, and
 * when the stream is repeated for an HTTP streaming packetizer, the packetizer and repeater names.
 */
public class MediaCasterItem
{
	// separates the packetizer and repeater names from the stream name in an id
	public static final char IDSEPARATOR = '|';

	private String name = null;
	private String baseClass = null;
	private String streamType = null;
	private String description = null;
	// where the media caster file gives none: the code's usual 12 s timeout (ping, RTSP request)
	private int connectionTimeout = 12000;
	/**
	 * -1 means no keep-alive until a definition sets one.
	 */
	private int keepAliveTime = -1;
	/**
	 * Each definition owns its own properties object, and the getter hands out that live object.
	 */
	private WMSProperties properties = new WMSProperties();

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
	 * Milliseconds that an unused media caster stays up (none when not above 0).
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
		// Only when both names are null is the plain stream name returned. If either is set, both
		// slots are written and an absent one becomes an empty string, so the id always ends in
		// exactly two separated fields: ("live", "cupertino", null) gives "live|cupertino|".
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return streamName + IDSEPARATOR + (liveStreamPacketizer == null ? "" : liveStreamPacketizer) + IDSEPARATOR + (liveStreamRepeater == null ? "" : liveStreamRepeater);
	}

	/**
	 * Takes an id string apart; the result's name is the stream name.
	 */
	public static MediaCasterItem parseIdString(String idString)
	{
		// Trace for "a|b|p|r": pos2 is 5 and pos1 is 3, so the name is "a|b". Strings with fewer
		// than two separators, such as "live", "x|y" or "|abc", have pos1 -1 and come back
		// unchanged.
		int pos2 = idString.lastIndexOf(IDSEPARATOR);
		int pos1 = pos2 > 0 ? idString.lastIndexOf(IDSEPARATOR, pos2 - 1) : -1;
		// The returned item carries only the name; its base class and stream type are null.
		return new MediaCasterItem(pos1 >= 0 ? idString.substring(0, pos1) : idString, null, null);
	}

	@Override
	public String toString()
	{
		return "MediaCasterItem[" + name + ":" + baseClass + ":" + streamType + "]";
	}
}
