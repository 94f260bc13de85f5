/*
 * setLiveStreamPacketizers keeps only the names, and each packet looks the packetizer up again in
 * the stream map. A packetizer replaced there is therefore picked up and started on the next
 * packet. startedPacketizers remembers which instance was started under each name, and all three
 * methods share one lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Hands the packets of a live stream to its packetizers. The packetizers are looked up (and
 * created) in the stream map by name when packets come; a packetizer that is new to the
 * stream is started first.
 */
public class LiveStreamPacketizerRunner
{
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private Map<String, ILiveStreamPacketizer> startedPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	private Object lock = new Object();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		synchronized(lock)
		{
			packetizerNames.clear();
			packetizerNames.addAll(liveStreamPacketizers.keySet());
		}
	}

	/**
	 * Passes true so the map creates the packetizer if it is missing. startStream runs once per
	 * instance: if the map returns a new object under the same name, that object is started and
	 * recorded in place of the old one.
	 */
	private final ILiveStreamPacketizer getPacketizer(String packetizerName)
	{
		ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
		if (packetizer != null && startedPacketizers.get(packetizerName) != packetizer)
		{
			startedPacketizers.put(packetizerName, packetizer);
			packetizer.startStream(stream);
		}
		return packetizer;
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			for(String packetizerName : packetizerNames)
			{
				try
				{
					ILiveStreamPacketizer packetizer = getPacketizer(packetizerName);
					// A null lookup skips this name for this packet only; the next packet tries
					// again.
					if (packetizer != null)
						packetizer.handlePacket(stream, packet);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("handlePacket: " + packetizerName + " " + e.toString());
				}
			}
		}
	}

	public void resetTimecodes()
	{
		synchronized(lock)
		{
			for(String packetizerName : packetizerNames)
			{
				try
				{
					// Looks up with false, so a reset never creates a packetizer. It resets only
					// an instance this runner has itself started.
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, false);
					if (packetizer != null && startedPacketizers.get(packetizerName) == packetizer)
						packetizer.resetStream(stream);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("resetTimecodes: " + packetizerName + " " + e.toString());
				}
			}
		}
	}
}
