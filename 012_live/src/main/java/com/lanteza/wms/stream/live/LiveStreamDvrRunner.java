/*
 * Keeps a map from name to recorder. For each packet or timecode reset it calls every recorder in
 * turn under one lock, so setLiveStreamDvrs never swaps the map while a packet is being handed
 * out. A recorder that throws is logged by name, and the others still get the packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Map;

/*
 * Hands the packets of a live stream to its DVR recorders.
 */
public class LiveStreamDvrRunner
{
	private IMediaStream stream = null;
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();
	private Object lock = new Object();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		synchronized(lock)
		{
			// Copies the entries into its own map, so later changes to the caller's map do not
			// reach this runner.
			this.liveStreamDvrs.clear();
			this.liveStreamDvrs.putAll(liveStreamDvrs);
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			for(Map.Entry<String, ILiveStreamDvrRecorder> entry : liveStreamDvrs.entrySet())
			{
				try
				{
					entry.getValue().handlePacket(stream, packet);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("handlePacket: " + entry.getKey() + " " + e.toString());
				}
			}
		}
	}

	public void resetTimecodes()
	{
		synchronized(lock)
		{
			for(Map.Entry<String, ILiveStreamDvrRecorder> entry : liveStreamDvrs.entrySet())
			{
				try
				{
					// Calls resetStream on every recorder, catching errors per recorder just as
					// handlePacket does.
					entry.getValue().resetStream(stream);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("resetTimecodes: " + entry.getKey() + " " + e.toString());
				}
			}
		}
	}
}
