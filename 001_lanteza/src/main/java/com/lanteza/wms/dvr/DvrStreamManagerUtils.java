package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	/**
	 * Returns the DVR stream manager of a stream: the live stream packetizer of the given name for the
	 * stream (a versioned store name resolves to its stream), created when autoCreate is set.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrPacketizerName, String streamName, boolean autoCreate)
	{
		if (appInstance == null || dvrPacketizerName == null || streamName == null)
			return null;

		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;

		String baseName = parseVersionedStreamForBase(streamName);
		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(baseName, dvrPacketizerName, autoCreate);
		if (packetizer instanceof IDvrStreamManager)
			return (IDvrStreamManager)packetizer;
		return null;
	}

	/**
	 * Returns the store of a versioned stream name from the stream's DVR stream manager, if it exists.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrPacketizerName, String streamName)
	{
		IDvrStreamManager manager = getStreamManager(appInstance, dvrPacketizerName, streamName, false);
		if (manager == null)
			return null;
		return manager.getStreamStore(streamName);
	}

	/**
	 * A versioned store name is the stream name, one separator character and the version number.
	 * Returns the position of the separator, or -1 for a name without version.
	 */
	private static int versionSeparatorPos(String streamName)
	{
		if (streamName == null)
			return -1;

		int pos = streamName.length();
		while (pos > 0 && Character.isDigit(streamName.charAt(pos - 1)))
			pos--;

		if (pos == streamName.length() || pos < 2)
			return -1;

		char separator = streamName.charAt(pos - 1);
		if (Character.isLetterOrDigit(separator))
			return -1;
		return pos - 1;
	}

	public static int parseVersionedStreamForVersion(String streamName)
	{
		int pos = versionSeparatorPos(streamName);
		if (pos < 0)
			return -1;
		try
		{
			return Integer.parseInt(streamName.substring(pos + 1));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public static String parseVersionedStreamForBase(String streamName)
	{
		int pos = versionSeparatorPos(streamName);
		if (pos < 0)
			return streamName;
		return streamName.substring(0, pos);
	}
}
