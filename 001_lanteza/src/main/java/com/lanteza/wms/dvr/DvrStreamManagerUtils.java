/*
 * Looks up a stream's DVR stream manager, and a store within it, through the application
 * instance's live stream packetizers. getDvrStore never creates the manager, while
 * getStreamManager does when asked.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	/**
	 * Returns the DVR stream manager of a stream: the live stream packetizer of the given name for the
	 * stream, created when autoCreate is set.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrPacketizerName, String streamName, boolean autoCreate)
	{
		// Any null argument yields null instead of a lookup.
		if (appInstance == null || dvrPacketizerName == null || streamName == null)
			return null;

		String baseName = parseVersionedStreamForBase(streamName);
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer(baseName, dvrPacketizerName, autoCreate);
		// A packetizer that exists but is not a DVR stream manager also yields null.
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
	 * A versioned store name is built from the stream name and the version in a format the code hides
	 * (see DvrStreamManagerBase.determineNextStreamName), so a name holds no version that can be read back.
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		// Returns -1 for every name; the input is not examined.
		return -1;
	}

	public static String parseVersionedStreamForBase(String streamName)
	{
		// Returns the name unchanged, so getStreamManager looks the packetizer up under the full
		// name passed in.
		return streamName;
	}
}
