/*
 * Contract of a live stream packetizer. It is initialized with the stream, packetizer name,
 * application and definition, then takes the stream's start, packets and resets, and is shut down
 * at the end. It also holds a numeric id, a repeater-edge flag and the repeater's last sequence.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void shutdown();
	public WMSProperties getProperties();
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
}
