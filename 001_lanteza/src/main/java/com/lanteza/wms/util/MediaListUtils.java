/*
 * Builds a media list for a stream name by running a named media list reader against the
 * application's storage folder. A disconnected placeholder stream is created and initialised so
 * the reader has a stream to attach to. The reader is then initialised, opened, asked for its list
 * and closed, in that order.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{

	/**
	 * Returns null when the factory yields no reader for mediaReaderName. Exceptions from stream
	 * setup or from the reader calls are not caught here and reach the caller.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String mediaReaderName, IHTTPStreamerSession httpStreamerSession)
	{
		MediaList mediaList = null;
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		IMediaListReader mediaReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), mediaReaderName);
		if (mediaReader != null)
		{
			IMediaStream tempMediaStream = new MediaStreamDisconnected();
			tempMediaStream.init(mediaStreamMap, 0, new WMSProperties());
			tempMediaStream.setName(streamName, null, mediaReaderName, null, 0.0, -1.0, 1);

			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, tempMediaStream, mediaReaderName, streamStoragePath, streamName, httpStreamerSession);
			mediaReader.open(streamStoragePath, streamName);
			// The list is taken before close() is called.
			mediaList = mediaReader.getMediaList();
			mediaReader.close();
		}

		return mediaList;
	}

}
