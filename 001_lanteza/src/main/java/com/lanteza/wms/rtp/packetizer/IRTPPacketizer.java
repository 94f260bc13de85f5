/*
 * Declares what an RTP session needs from a packetizer. It is initialised with the application
 * instance and session, turns a stream's AMF packets into track output and flushes it, and builds
 * describe info for the SDP. It also reports the packet and octet counts that a sender report
 * needs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int sdpId, int timescale);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket configPacket);
	/**
	 * RTPPacketizerRTCPSender sends nothing unless this returns true, and it puts getPacketCount
	 * and getRTCPOctetCount into each report.
	 */
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getNextSequence();
	public long getPacketCount();
	public long getRTCPOctetCount();
}
