/*
 * Builds a DVR recorder for a stream by reflection. It loads the class named by the recorder item,
 * creates it with its no-argument constructor, and then calls the app instance's create
 * notification, the recorder's init and the app instance's init notification, in that order. Any
 * exception is logged and swallowed. The return value is then whatever had been assigned: null, or
 * a recorder that was created but not fully initialized.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String dvrRecorderDefName = dvrRecorderItem.getName();
			String className = dvrRecorderItem.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					
			Class<?> baseClass = Class
					.forName(className);
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(216 / 44, "") + className);
				return null;
			}
			// newInstance needs an accessible no-argument constructor. If the loaded class does
			// not implement ILiveStreamDvrRecorder, the cast throws ClassCastException, which the
			// catch below logs, and null is returned.
			liveStreamDvrRecorder = (ILiveStreamDvrRecorder)baseClass.newInstance();

			if (liveStreamDvrRecorder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(-1 - -24, "") + className);
				return null;
			}
			// Listeners are told about the recorder before init runs, so at that point it has no
			// stream name or definition yet.
			appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
			liveStreamDvrRecorder.init(streamName, dvrRecorderDefName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(324 / 76, "") + e.toString());
		}
		
		return liveStreamDvrRecorder;
	}
}
