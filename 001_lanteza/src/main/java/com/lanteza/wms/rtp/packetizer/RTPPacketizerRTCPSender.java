/*
 * Rate-limits RTCP sender reports for a track by media timecode. sendRTCP first requires an RTCP
 * track and a packetizer that wraps RTP. It then skips calls until SEND_INTERVAL has passed, and
 * builds each report from wall-clock NTP time, the track's RTP time and the packetizer's counts.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RTCPUtils) on the track's RTCP channel, at the first packet and then every
 * SEND_INTERVAL milliseconds of media time (the least interval of RFC 3550 6.2).
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SEND_INTERVAL = 5000;

	/**
	 * Stays -1 until the first report, so the first call that passes the track checks always
	 * sends.
	 */
	protected long lastSendTimecode = -1;

	public RTPPacketizerRTCPSender()
	{
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		if (rtpTrack == null || !rtpTrack.isRTCP() || !packetizer.isRTPWrapped())
			return 0;
		// With the last report at 10000, timecode 14999 is 4999 ms later and is skipped, while
		// 15000 sends. A timecode below the last one sends at once and restarts the interval.
		if (lastSendTimecode >= 0 && timecode >= lastSendTimecode && (timecode - lastSendTimecode) < SEND_INTERVAL)
			return 0;
		lastSendTimecode = timecode;

		// Converts milliseconds to track clock units: 2000 ms at timescale 90000 gives 180000.
		long rtpTime = (timecode * rtpTrack.getTimescale()) / 1000;
		byte[] report = RTCPUtils.createSenderReport(rtpTrack, RTCPUtils.toNtpTime(System.currentTimeMillis()), rtpTime, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		rtpTrack.sendRCTPMessage(out, report, 0, report.length);
		return report.length;
	}
}
