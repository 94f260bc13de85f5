/*
 * Builds a stream's live transcoder and notifies the application before and after its init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

public class LiveStreamTranscoderFactory
{
	// creates and initializes the transcoder of a live stream
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// The order matters: listeners see the transcoder once before init and again after it,
			// when it already holds its stream name, type and properties.
			liveStreamTranscoder = new LiveStreamTranscoder();
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			liveStreamTranscoder.init(stream.getName(), stream.getStreamType(), appInstance, item);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("createInstance: " + e.toString());
			// Any failure, including one thrown by a listener, is logged and yields null, so
			// callers must check for null.
			liveStreamTranscoder = null;
		}
		return liveStreamTranscoder;
	}
}
