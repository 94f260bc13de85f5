/*
 * Builds a stream of a named type and, when one is configured, its player; an unknown type logs an
 * error and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	// creates the stream and its player as the vhost's stream type list names them
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int src)
	{
		IMediaStream stream = null;
		try
		{
			StreamItem streamDef = streams.getAppInstance().getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("createStream: " + streamType);
				return null;
			}

			stream = (IMediaStream)Class.forName(streamDef.getBaseClass()).newInstance();

			IMediaStreamPlay player = null;
			String playClass = streamDef.getPlayClass();
			if (playClass != null && playClass.length() > 0)
			{
				player = (IMediaStreamPlay)Class.forName(playClass).newInstance();
				((MediaStream)stream).setPlayer(player);
			}

			stream.setStreamType(streamType);
			stream.init(streams, src, streamDef.getProperties());

			// The player is attached before stream.init but initialised only after it, so it
			// receives a stream that already has its type and properties.
			if (player != null)
				player.init(stream, streams);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("createStream: " + streamType + " " + e.toString());
			stream = null;
		}
		return stream;
	}
}
