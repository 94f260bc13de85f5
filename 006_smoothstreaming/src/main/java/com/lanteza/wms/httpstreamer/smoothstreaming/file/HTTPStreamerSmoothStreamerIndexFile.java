/*
 * Indexes a single media file by registering two entries for the same file and play range: one
 * under the base class's VIDEOBITRATE key and one under AUDIOBITRATE. Both entries share one
 * disconnected stream. That stream is built after super.init from the application instance's
 * stream list and is named after the file and its extension.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.MediaStreamDisconnected;

// index of one media file: its video track and its audio track
public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(httpStreamerSession, appContext, streamExt, streamName, playStart, playDuration);

		stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);

		addVideoEntry(VIDEOBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamExt, streamName, stream, playStart, playDuration));
		addAudioEntry(AUDIOBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamExt, streamName, stream, playStart, playDuration));
	}
}
