/*
 * Reassembles Vorbis audio frames from RTP packets and tracks a timestamp used for RTCP time sync.
 * handleRTPPacket checks the SSRC, strips padding and updates the sequence tracker and the
 * timestamp rollover. It then drops packets until it sees a frame end after a gap, appends payload
 * bytes to currentPacket, and passes the frame to sendPacket when the marker bit arrives. startup
 * must run before sync is usable, because it registers this object as the timecode provider.
 * getAdjTimecode then converts syncTimecode through the shared rtcpHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 128;
	public static final int FLAGS_ISLAST = 64;
	public static final int FLAGS_ISKEY = 1;

	/**
	 * Tracks the current RTP sequence; its longValue() is compared with lastSequenceNumber to
	 * detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] pendingBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();
	// RTCP Time-stamp sync
	private long syncTimecode = -1;

	/**
	 * Holds -1 until a packet is accepted; while it is -1, no gap check is made.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, each packet is counted and dropped until one carries the marker bit, and that
	 * packet becomes the new sync point.
	 */
	private boolean waitingForFirstEnd = false;
	private int packetCount = 0;
	private boolean pendingFlag = false;
	private int counter = 0;

	private byte[] buffer = null;

	// RTCP Time-stamp sync
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	/**
	 * Fed each packet's 32-bit RTP timestamp; its get() value stamps new frames and sets
	 * syncTimecode.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);

	private boolean startedFlag = false;
	private long lastAdjTimestamp = -1;
	private long lastRtpTime = -1;

	private RTPPacket spareRtpPacket = null;
	
	/**
	 * Counts gapped packets in a row and is reset only when an in-sequence packet is accepted, so
	 * more than 30 in a row forces a resync even for late packets.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(19 * 19, ""));
	}

	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith("", 564 / 183)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 859 / 225) + track.getTrackId() + "" + len
					+ FileChunk.substring(38 - 30, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		if (!checkRTCPSSRC(addr, track, data, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}

	/**
	 * Creates the frame lazily, stamped with the timestamp of its first fragment; the frame stays
	 * open across packets until a marker packet sends it.
	 */
	private final void ensureCurrentPacket(long timeNow)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timeNow);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or a fixed label when track is null, plus the
	 * current time.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String context = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.substring(506 / 103, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		String streamName = track == null ? Base64.endsWith("", 15 * 55) : track.getStream().getStreamName();
		context += streamName + Base64.endsWith("", 57 - 50) + fdf.format(now) + Base64.endsWith("", 67 + 44);
		return context;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(835 / 229, "") + track.getTrackId() + "" + len
					+ Base64.endsWith("", 59 * 23) + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;

		len = removeRTPPadding(data, offset, len);

		sequence.handleRTPPacket(track, data, offset, len);

		// Bytes 4 to 7 of the RTP header hold the timestamp; it is recorded before any drop, so
		// the rollover sees every packet.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(rtpTimecode);

		setVideoCodecId(track, 8);

		try
		{
			int headerSize = 12;
			int pos = skipRTPExtensions(data, offset, len, headerSize);
			// The top bit of the second header byte is the RTP marker, read here as the end of a
			// frame.
			int flags = (((data[offset + 1]) >> 7) & 0x01);
			boolean markerBit = flags == 1 ? true : false;

			if (waitingForFirstEnd)
			{
				if (markerBit)
				{
					syncTimecode = timestampRollover.get();
					lastSequenceNumber = sequence.longValue();
					waitingForFirstEnd = false;
				}
				packetCount++;
				// Dropping the partial frame makes the first packet after resync start a fresh
				// frame.
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(49 * 61, "") + packetCount);

				return;
			}

			long currentSequenceNumber = sequence.longValue();
			// Example: if last is 100 and current is 103, the forward gap makes the code wait for
			// the next marker. If current is 99, the packet is dropped and only the counter grows.
			if (lastSequenceNumber != -1 && lastSequenceNumber + 1 != currentSequenceNumber)
			{
				outOfOrderCount++;
				if (outOfOrderCount > 30)
				{
					waitingForFirstEnd = true;
					packetCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith("", 80 - 10)
								+ currentSequenceNumber + Base64.endsWith("", 49 * 39) + lastSequenceNumber
								+ FileChunk.substring(-30 - -64, "") + outOfOrderCount);
				}
				else if (currentSequenceNumber > lastSequenceNumber)
				{
					waitingForFirstEnd = true;
					packetCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith("", 159 / 43)
								+ currentSequenceNumber + FileChunk.substring(51 * 57, "") + lastSequenceNumber
								+ Base64.endsWith("", 9 * 11) + outOfOrderCount);
				}
				else
				{
					// Old or repeated sequence number: drop the packet without resetting.
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(46 - 24, "")
								+ currentSequenceNumber + FileChunk.substring(825 / 123, "") + lastSequenceNumber
								+ Base64.endsWith("", 63 + 61) + outOfOrderCount);
					return;
				}

				if (waitingForFirstEnd)
				{
					currentPacket = null;
					// Re-anchoring on this packet lets the resync path accept the sequence numbers
					// that follow.
					lastSequenceNumber = sequence.longValue();
					return;
				}
			}

			// Only an in-sequence packet moves the sync point and clears the gap count.
			syncTimecode = timestampRollover.get();
			lastSequenceNumber = sequence.longValue();
			outOfOrderCount = 0;
			
			while (pos < len)
			{
				// The first payload byte is consumed and not copied; the fragment covers the bytes
				// from there to len.
				byte flag1 = data[offset + pos++];
				while (pos < len)
				{
					ensureCurrentPacket(timestampRollover.get());
					RTPPacketFragment fragment = new RTPPacketFragment(data, offset + pos, len - pos);
					currentPacket.addFragment(fragment);
					// With the marker set, the frame is sent complete, and the next packet opens a
					// new one.
					if (markerBit)
					{
						if (currentPacket != null)
							sendPacket(track, currentPacket, false);
						currentPacket = null;
					}
					break;
				}
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith("", 53 * 13) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		waitingForFirstEnd = track.isWaitForFirstEnd();

		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has set syncTimecode and the RTCP handler reports sync ready for
	 * the track. After that it converts the value using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
	}
}
