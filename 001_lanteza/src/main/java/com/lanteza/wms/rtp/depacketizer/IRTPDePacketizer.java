/*
 * Per-track packet handler: init gets the context and its configuration item, canHandle decides
 * whether it takes a track, startup and shutdown are called per track, and each RTP or RTCP packet
 * arrives as a buffer slice with its sender's address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public boolean canHandle(RTPTrack track);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
}
