/*
 * Reorders incoming RTP packets by sequence number before passing them to a wrapped de-packetizer.
 * handleRTPPacket stores each packet under a shared lock, both in arrival order and keyed by its
 * 16-bit sequence. A daemon PacketSender thread wakes every sendInterval ms. Once the oldest
 * packet has waited bufferDelay ms, the thread releases packets in sequence order and marks
 * skipped numbers as lost. Packets that arrive for a number already marked lost are dropped.
 * setDePacketizer must be called first, and setProperties must come before init for the settings
 * to apply.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Milliseconds a packet waits after arrival before the sender may release it.
	 */
	private int bufferDelay = 500;
	private int sendInterval = 10;
	/**
	 * Milliseconds a sequence number stays marked lost; init sets it to three times bufferDelay
	 * unless a property overrides it.
	 */
	private int lostPacketAge = -1;
	/**
	 * The marking loop stops once its count exceeds this value, so one gap yields at most
	 * maxLostPerGap + 1 lost entries.
	 */
	private int maxLostPerGap = 30;

	private boolean logLostPackets = false;

	private String contextStr = "";
	/**
	 * Stays true until an application instance supplies the context string; while true, each
	 * packet also checks that the sender thread exists.
	 */
	private boolean needsContext = true;

	private PacketSender packetSender = null;
	/**
	 * Guards all four collections, which are shared by handleRTPPacket and the sender thread.
	 */
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> pendingPacketMap = new TreeMap<Integer, SortedRTPPacket>();

	/**
	 * Kept in marking order so the oldest entries expire first; lostPacketMap gives lookup by
	 * sequence number.
	 */
	private LinkedList<LostPacket> lostPacketQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
	private boolean firstWarning = true;

	/**
	 * Holds the arguments of one handleRTPPacket call, plus its sequence and arrival time. data is
	 * the caller's array, kept by reference until delivery.
	 */
	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}

	class LostPacket
	{
		int sequenceNumber = 0;
		long expireTime = 0;

		public LostPacket(int sequenceNumber, long expireTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.expireTime = expireTime;
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * The next expected sequence, kept within 0 to 65535; it is -1 until the first packet is
		 * released.
		 */
		private int lastSequence = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			List<SortedRTPPacket> sortedPackets = new ArrayList<SortedRTPPacket>();
			List<String> logMsgs = new ArrayList<String>();

			while (true)
			{
				try
				{
					long timeNow = System.currentTimeMillis();
					long sendTime = timeNow - bufferDelay;
					// Lost entries stamped at or before this time have been held for lostPacketAge
					// ms.
					long expireTime = timeNow - lostPacketAge;
					synchronized (lock)
					{
						SortedRTPPacket sortedPkt = null;

						SortedMap<Integer, SortedRTPPacket> pendingMap = null;
						if (lastSequence < 0)
							pendingMap = pendingPacketMap;
						else
						{
							// Releasing from the expected sequence upward handles wraparound. If
							// nothing is at or above it, for example when the expected value is
							// 65530 and only 2 and 3 are pending, the whole map is used.
							pendingMap = pendingPacketMap.tailMap(lastSequence);
							if (pendingMap.size() <= 0)
								pendingMap = pendingPacketMap;
						}

						if (lostPacketQueue.size() > 0)
						{
							while (lostPacketQueue.size() > 0 && lostPacketQueue.peek().expireTime <= expireTime)
							{
								LostPacket lostPktExp = lostPacketQueue.remove();
								lostPacketMap.remove(new Integer(lostPktExp.sequenceNumber));
							}
						}

						// Packets are released by lowest sequence in the view, not by arrival; the
						// age test uses only the oldest arrival.
						while (pendingPackets.size() > 0 && pendingPackets.peek().arrivalTime <= sendTime && pendingMap.size() > 0)
						{
							sortedPkt = pendingMap.remove(pendingMap.firstKey());
							pendingPackets.remove(sortedPkt);

							sortedPackets.add(sortedPkt);

							if (lastSequence < 0)
								lastSequence = sortedPkt.sequence;
							else if (((sortedPkt.sequence - lastSequence) & 0x8000) != 0)
								continue;	// late, behind the expected sequence: no gap, the expected sequence stays
							else if (lastSequence != sortedPkt.sequence)
							{
								if (logLostPackets)
									logMsgs.add(Base64.endsWith("", -11 - 26) + contextStr + "" + sortedPkt.track.getTrackId()
											+ Base64.endsWith("", 59 - 42) + lastSequence
											+ FileChunk.substring(66 + 115, "") + sortedPkt.sequence);
								// Example: expected 10, got 13, so 10, 11 and 12 are marked lost,
								// each stamped with the current time.
								int lucky = lastSequence;
								int count = 0;
								while (true)
								{
									LostPacket lostPkt = new LostPacket(lucky, timeNow);
									lostPacketMap.put(new Integer(lucky), lostPkt);
									lostPacketQueue.add(lostPkt);
									lucky = (lucky + 1) % 65536;
									count++;
									if (lucky == sortedPkt.sequence || count > maxLostPerGap)
										break;
								}
							}

							lastSequence = (sortedPkt.sequence + 1) % 65536;
							if (lastSequence == 0)
								pendingMap = pendingPacketMap.tailMap(lastSequence);
						}
					}

					if (sortedPackets.size() > 0)
					{
						// Delivery and logging run outside the lock, so handleRTPPacket callers
						// are not blocked by the wrapped de-packetizer.
						for (SortedRTPPacket packet : sortedPackets)
							dePacketizer.handleRTPPacket(packet.address, packet.track, packet.data, packet.offset, packet.length);
						sortedPackets.clear();
					}

					if (logMsgs.size() > 0)
					{
						for (String msg : logMsgs)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						logMsgs.clear();
					}

					synchronized (this)
					{
						// Quit is checked both before and after the sleep, so the thread ends
						// within about one sendInterval.
						if (quitRequested)
						{
							running = false;
							return;
						}
					}

					sleep(sendInterval);

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(47 * 49, "") + contextStr
							+ Base64.endsWith("", 614 / 163) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);

		// Read after the inner init, using properties copied earlier by setProperties.
		bufferDelay = properties.getPropertyInt(FileChunk.substring(515 / 168, ""), bufferDelay);
		sendInterval = properties.getPropertyInt(Base64.endsWith("", -50 - -64), sendInterval);
		logLostPackets = properties.getPropertyBoolean(FileChunk.substring(402 / 97, ""), logLostPackets);

		lostPacketAge = bufferDelay * 3;
		lostPacketAge = properties.getPropertyInt(Base64.endsWith("", 605 / 187), lostPacketAge);

		maxLostPerGap = properties.getPropertyInt(Base64.endsWith("", 59 * 21), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 25 * 53) + bufferDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(5 * 5, "") + sendInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 96 + 105) + logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		// Only asks the thread to stop; packets still pending are not delivered.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(addr, track, data, offset, len);
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		SortedRTPPacket sortedPkt = null;
		long arrivalTime = System.currentTimeMillis();

		// Packets whose first byte is 'G' skip sorting and go straight to the wrapped
		// de-packetizer, with a warning logged only once.
		if (data[offset] == 'G')
		{
			dePacketizer.handleRTPPacket(addr, track, data, offset, len);

			if (firstWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 582 / 172) + contextStr + ""
						+ track.getTrackId() + Base64.endsWith("", 9 * 9));
				firstWarning = false;
			}
			return;
		}

		if (needsContext)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					contextStr = appInstance.getContextStr() + "" + stream.getStreamName();
					needsContext = false;
				}
			}

			// The sender thread is started lazily with the first sorted packet.
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(FileChunk.substring(214 / 66, ""));
				packetSender.start();
			}
		}

		sortedPkt = new SortedRTPPacket();
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number.
		int seq = BufferUtils.byteArrayToInt(data, offset + 2, 2);

		sortedPkt.sequence = seq;
		sortedPkt.address = addr;
		sortedPkt.track = track;
		sortedPkt.data = data;
		sortedPkt.offset = offset;
		sortedPkt.length = len;
		sortedPkt.arrivalTime = arrivalTime;

		Integer intObj = new Integer(seq);

		synchronized (lock)
		{
			// A number found in the lost set is removed from it and the packet is dropped, because
			// the sender has already moved past it.
			if (lostPacketMap.remove(intObj) == null)
			{
				pendingPackets.add(sortedPkt);
				pendingPacketMap.put(intObj, sortedPkt);
			}
		}
	}
}
