/*
 * Subclasses call init first, then run each RTP or RTCP packet through checkRTPSSRC or
 * checkRTCPSSRC before parsing it, using removeRTPPadding and skipRTPExtensions to find the
 * payload. The checks learn the first SSRC of each kind and the first source host and keep them
 * for the life of the instance, warning once per kind of mismatch. The codec id setters pass an id
 * to the track only when it changes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Shared parts of the depacketizers: the RTCP handler, the properties, the SSRC and source
 * address checks, and the RTP header helpers (padding, CSRC list and header extension).
 */
public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	/**
	 * In milliseconds, the least time between two missing-report warnings.
	 */
	public static final int RTCP_MISSING_WARNING_INTERVAL = 10000;

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean debugLog = false;

	/**
	 * Index 0 for RTP and 1 for RTCP; -1 until the first SSRC of that kind is seen.
	 */
	private long[] ssrcs = {-1, -1};
	private boolean[] ssrcWarned = {false, false};
	private SocketAddress sourceAddress = null;
	private boolean sourceAddressWarned = false;
	private long rtcpMissingLastWarning = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RTPDePacketizerBase()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		this.debugLog = WMSLoggerFactory.getLogger(getClass()).isDebugEnabled();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties: keys absent from the argument keep their values.
		this.properties.putAll(properties);
	}

	/**
	 * Returns the packet length without the padding that the P bit announces (the last byte holds
	 * the padding count).
	 */
	protected int removeRTPPadding(byte[] buffer, int offset, int length)
	{
		// Only a packet longer than the 12-byte fixed header is examined, and a count of zero or
		// one larger than length minus 12 is ignored; e.g. length 100 with last byte 4 gives 96.
		if (length > 12 && (buffer[offset] & 0x20) != 0)
		{
			int padding = buffer[offset + length - 1] & 0xff;
			if (padding > 0 && padding <= length - 12)
				length -= padding;
		}
		return length;
	}

	/**
	 * Returns the header length after the CSRC list and the header extension (X bit) that follow
	 * the fixed header of headerLength bytes.
	 */
	protected int skipRTPExtensions(byte[] buffer, int offset, int length, int headerLength)
	{
		// Each CSRC takes four bytes; the extension has a four-byte header whose last two bytes
		// count 32-bit words, so a 12-byte header with two CSRCs and a one-word extension ends at
		// 12 + 8 + 4 + 4 = 28.
		int csrcCount = buffer[offset] & 0x0f;
		headerLength += csrcCount * 4;
		if ((buffer[offset] & 0x10) != 0 && (headerLength + 4) <= length)
		{
			int extLen = ((buffer[offset + headerLength + 2] & 0xff) << 8) | (buffer[offset + headerLength + 3] & 0xff);
			headerLength += 4 + (extLen * 4);
		}
		// A header claiming more than the packet yields the packet length itself.
		if (headerLength > length)
			headerLength = length;
		return headerLength;
	}

	/**
	 * Keeps the first SSRC seen and drops packets of other SSRCs when the stream checks SSRCs.
	 * Also drops packets from another source host when the stream checks addresses.
	 */
	protected boolean checkRTPSSRC(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		return checkSSRC(0, address, track, buffer, offset, length);
	}

	/**
	 * The RTCP form of checkRTPSSRC: the sender's SSRC follows the first four bytes.
	 */
	protected boolean checkRTCPSSRC(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		return checkSSRC(1, address, track, buffer, offset, length);
	}

	// type 0: RTP, the SSRC at byte 8; type 1: RTCP, the SSRC at byte 4
	private final boolean checkSSRC(int type, SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		int ssrcOffset = type == 0 ? 8 : 4;
		// A packet too short to hold the SSRC is rejected before anything is learned.
		if (length < ssrcOffset + 4)
			return false;
		// The address check runs first, so a packet from another host never teaches the SSRC.
		if (!checkSourceAddress(address, track))
			return false;

		RTPStream rtpStream = track.getRTPStream();
		// With no stream or SSRC checking off, packets pass and nothing is recorded.
		if (rtpStream == null || !rtpStream.isCheckSSRC())
			return true;

		long ssrc = BufferUtils.byteArrayToLong(buffer, offset + ssrcOffset, 4);
		if (ssrcs[type] == -1)
		{
			ssrcs[type] = ssrc;
			return true;
		}
		if (ssrcs[type] == ssrc)
			return true;

		// Only the first mismatch of each kind is logged; later ones are dropped quietly.
		if (!ssrcWarned[type])
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn((type == 0 ? "RTP" : "RTCP") + " SSRC mismatch[" + track.getTrackId() + "]: " + Long.toHexString(ssrc) + "!=" + Long.toHexString(ssrcs[type]));
			ssrcWarned[type] = true;
		}
		return false;
	}

	private final boolean checkSourceAddress(SocketAddress address, RTPTrack track)
	{
		RTPStream rtpStream = track.getRTPStream();
		if (address == null || rtpStream == null || !rtpStream.isCheckIpAddr())
			return true;
		if (!(address instanceof InetSocketAddress))
			return true;

		if (sourceAddress == null)
		{
			sourceAddress = address;
			return true;
		}
		// Only the host is compared, not the port, so RTP and RTCP from different ports of the
		// first host both pass; one remembered address serves both kinds.
		if (((InetSocketAddress)sourceAddress).getAddress().equals(((InetSocketAddress)address).getAddress()))
			return true;

		if (!sourceAddressWarned)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn("RTP source mismatch[" + track.getTrackId() + "]: " + address + "!=" + sourceAddress);
			sourceAddressWarned = true;
		}
		return false;
	}

	/**
	 * Called while packets wait for the first RTCP sender report; warns now and then.
	 */
	protected void checkRTCPMissingWarning()
	{
		long now = System.currentTimeMillis();
		// The first call warns at once; after that at most once per interval, so calls at t and t
		// + 9999 ms give one warning and a call at t + 10000 ms another.
		if (rtcpMissingLastWarning == -1 || (now - rtcpMissingLastWarning) >= RTCP_MISSING_WARNING_INTERVAL)
		{
			rtcpMissingLastWarning = now;
			String name = rtpDePacketizerItem == null ? getClass().getName() : rtpDePacketizerItem.getName();
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn("RTCP sender report missing[" + name + "]");
		}
	}

	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		// The -1 start makes the first id always reach the track; repeats are not passed on.
		if (videoCodecId == codecId)
			return;
		videoCodecId = codecId;
		track.setPublishVideoCodecId(codecId);
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (audioCodecId == codecId)
			return;
		audioCodecId = codecId;
		track.setPublishAudioCodecId(codecId);
	}

	/**
	 * Hooks the stream's RTCP listener, when it has one, to this depacketizer's RTCP handler, with
	 * the depacketizer as the source of adjusted timecodes.
	 */
	protected void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		RTPStream rtpStream = track.getRTPStream();
		// Without a stream, or when it has no listener for this provider, nothing is hooked.
		if (rtpStream == null)
			return;
		IRTCPEventNotify eventHandler = rtpStream.getRTCPEventHandler(timecodeProvider);
		if (eventHandler != null)
			rtcpHandler.addEventListener(eventHandler);
	}
}
