package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 6.4.1) with an SDES CNAME item on the track's RTCP
 * channel, at the first packet and then every SEND_INTERVAL milliseconds of media time. The NTP
 * timestamp follows the media timecode, so the reports of all tracks of a stream share one clock.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SEND_INTERVAL = 5000;
	public static final long NTP_UNIX_OFFSET_SECONDS = 2208988800L;

	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	protected IRTPPacketizer packetizer = null;
	protected long lastSendTimecode = -1;

	public RTPPacketizerRTCPSender()
	{
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.packetizer = packetizer;
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		if (rtpTrack == null || !rtpTrack.isRTCP() || !packetizer.isRTPWrapped())
			return 0;
		if (lastSendTimecode >= 0 && timecode >= lastSendTimecode && (timecode - lastSendTimecode) < SEND_INTERVAL)
			return 0;
		lastSendTimecode = timecode;

		byte[] report = buildReport(packetizer, rtpTrack, timecode);
		rtpTrack.sendRCTPMessage(out, report, 0, report.length);
		return report.length;
	}

	protected byte[] buildReport(IRTPPacketizer packetizer, RTPTrack rtpTrack, long timecode)
	{
		long ssrc = rtpTrack.getSSRC();
		int timescale = rtpTrack.getTimescale();
		if (timescale <= 0)
			timescale = 90000;

		byte[] cname = Long.toHexString(ssrc).getBytes();
		int sdesItemsLen = 4 + 2 + cname.length + 1;
		int sdesLen = 4 + ((sdesItemsLen + 3) / 4) * 4;
		byte[] data = new byte[28 + sdesLen];

		// sender report: V=2, no padding, no report blocks, PT=200, length 6 words
		data[0] = (byte)0x80;
		data[1] = (byte)200;
		BufferUtils.intToByteArray(6, data, 2, 2);
		BufferUtils.longToByteArray(ssrc, data, 4, 4);

		long ntpSeconds = (timecode / 1000) + NTP_UNIX_OFFSET_SECONDS;
		long ntpFraction = ((timecode % 1000) << 32) / 1000;
		BufferUtils.longToByteArray(ntpSeconds, data, 8, 4);
		BufferUtils.longToByteArray(ntpFraction, data, 12, 4);
		BufferUtils.longToByteArray((timecode * timescale) / 1000, data, 16, 4);
		BufferUtils.longToByteArray(packetizer.getPacketCount(), data, 20, 4);
		BufferUtils.longToByteArray(packetizer.getRTCPOctetCount(), data, 24, 4);

		// SDES with one chunk holding the CNAME item (type 1), then the end item and padding
		int pos = 28;
		data[pos] = (byte)0x81;
		data[pos + 1] = (byte)202;
		BufferUtils.intToByteArray((sdesLen / 4) - 1, data, pos + 2, 2);
		BufferUtils.longToByteArray(ssrc, data, pos + 4, 4);
		data[pos + 8] = 1;
		data[pos + 9] = (byte)cname.length;
		System.arraycopy(cname, 0, data, pos + 10, cname.length);
		return data;
	}
}
