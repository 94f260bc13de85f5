/*
 * Holds incoming RTP packets briefly and forwards them to a wrapped depacketizer in sequence
 * order, paced against the wall clock. handleRTPPacket converts each packet's RTP timestamp to
 * milliseconds and queues it in packetMap, keyed by sequence number. On the first packet it starts
 * a PacketSender daemon thread. Every senderIntervalMs that thread releases, lowest sequence
 * first, each packet whose timecode plus packetDelay has fallen behind a clock anchored at
 * startWallTime/startAdjTimecode. packetMap is shared by both threads and is guarded by locking on
 * itself; a packet that drifts more than maxSkewMs past the window re-anchors the clock and clears
 * stale entries.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper {
	
	/**
	 * Shared by every instance and added to each RTP timestamp before it is converted to
	 * milliseconds.
	 */
	static public long debugTSOffset=0;
	
	static public void setDebugTSOffset(long debugTSOffset) {
		System.out.println(FileChunk.substring(41*15,"")+debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset=debugTSOffset;
	}
	
	private IRTPDePacketizer dePacketizer=null;
	private RTPSequence sequence=new RTPSequence();
	
	private PacketSender packetSender = null;
	/**
	 * Sorted by extended sequence number, so firstKey() is always the next packet to release; a
	 * repeated sequence number replaces the earlier entry.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	private long startWallTime = -1;
	private long startAdjTimecode = -1;

	/**
	 * Milliseconds each packet is held before release; like senderIntervalMs and maxSkewMs it can
	 * be overridden in init.
	 */
	private int packetDelay = 500;
	private int senderIntervalMs = 10;
	private int maxSkewMs = 2000;
	
	private boolean logSequenceGaps = false;

	private WMSProperties properties = new WMSProperties();
	private String streamName = "";
	private boolean streamNamePending = true;
	
	public RTPDePacketizerWrapperPacketSorterOld() {
	}

	@Override
	public WMSProperties getProperties() {
		return dePacketizer.getProperties();
	}
	
	/**
	 * Span in milliseconds between the timecodes of the lowest and highest queued sequence
	 * numbers, or -1 when the queue is empty; it can be negative if timestamps do not rise with
	 * sequence.
	 */
	public long getPacketMapDuration() {
		long duration = -1;
		synchronized(packetMap) {
			if (packetMap.size() > 0) {
				PacketItem firstPacketItem = packetMap.get(packetMap.firstKey());
				PacketItem lastPacketItem = packetMap.get(packetMap.lastKey());
				duration = lastPacketItem.adjTimecode - firstPacketItem.adjTimecode;
			}
		}
		return duration;
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer=dePacketizer;
	}
	
    @Override
    public boolean canHandle(RTPTrack rtpTrack) {
    	return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] data, int off, int len) {
		dePacketizer.handleRTCPPacket(socketAddr,rtpTrack, data, off, len);
	}
	
	// add rtp packet to list
	@Override
	public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] data, int off, int size) {
		// Updates the extended sequence counter first, so sequence.longValue() below refers to
		// this packet.
		sequence.handleRTPPacket(rtpTrack, data, off, size);
        // Bytes 4 to 7 of the RTP header hold the media timestamp; dividing by the track timescale
        // gives milliseconds, e.g. 900000 at 90000 Hz becomes 10000.
        long timeStamp = BufferUtils.byteArrayToLong(data, off+4, 4);
        long adjTimecode = Math.round((timeStamp+debugTSOffset)*1000.0/rtpTrack.getTimescale());

		// Resolved once the stream and its application instance exist, and used only in log lines.
		if (streamNamePending) {
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null) {
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null) {
					streamName=appInstance.getContextStr()+""+rtpStream.getStreamName();
					streamNamePending = false;
				}
			}
		}
		
		// The first packet anchors the pacing clock and starts the single sender thread.
		if (startWallTime == -1) {
			startWallTime = System.currentTimeMillis();
			startAdjTimecode = adjTimecode;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.substring(45*27,""));
			packetSender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		// The caller's array is stored without copying, so its bytes must stay unchanged until the
		// sender forwards it.
		packetItem.bytes = data;
		packetItem.offset = off;
		packetItem.len = size;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();

		synchronized(packetMap) {
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) {
		dePacketizer.init(rtpContext, dePacketizerItem);
		
		// Reads the locally merged properties, so setProperties must run before init for overrides
		// to take effect.
		packetDelay = properties.getPropertyInt(Base64.endsWith("",116+25), packetDelay);
		senderIntervalMs = properties.getPropertyInt(Base64.endsWith("",33*37), senderIntervalMs);
		maxSkewMs = properties.getPropertyInt(FileChunk.substring(28-44,""), maxSkewMs);
		logSequenceGaps = properties.getPropertyBoolean(Base64.endsWith("",55*11), logSequenceGaps);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(527/145,"")+packetDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(224/57,"")+senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("",19+47)+logSequenceGaps);
	}

	/**
	 * Merges into the local copy used by init as well as passing the properties to the wrapped
	 * depacketizer.
	 */
	@Override
	public void setProperties(WMSProperties properties) {
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack) {
		dePacketizer.shutdown(rtpTrack);
		// Only asks the thread to stop; it exits at its next quit check.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack) {
		dePacketizer.startup(rtpTrack);
	}
	
	class PacketItem {
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread {
		private boolean running = true;
		private boolean quitRequested = false;
		
		private long lastSeq = -1;
		
		public PacketSender() {
		}
		
		/**
		 * Sets a flag that run() checks after each forwarded packet, after each pass and after
		 * each sleep.
		 */
		public synchronized void quit() {
			quitRequested = true;
		}
		
		public void run() {
			while(true) {
				try {
					long wallTime = System.currentTimeMillis();
					// The expected current timecode, e.g. anchor 10000 plus 700 ms elapsed gives
					// 10700.
					long testTimecode = startAdjTimecode+(wallTime-startWallTime);
					boolean resync = false;
					String resyncTrackId = null;
					while(true) {
						PacketItem packetItem = null;
						synchronized(packetMap) {
							if (packetMap.size() == 0)
								break;
							
							Long firstSeq = packetMap.firstKey();
							packetItem = packetMap.get(firstSeq);
														
							// Distance from the release point; with defaults a packet more than
							// 2500 ms away triggers a resync.
							long skew = Math.abs(packetItem.adjTimecode+packetDelay-testTimecode);
							if (skew > maxSkewMs+packetDelay) {
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("",39*3)+streamName+""+packetItem.rtpTrack.getTrackId()+Base64.endsWith("",19-(-11))+skew);
								startWallTime = System.currentTimeMillis();
								// Re-anchors the clock on this packet's release time, so it
								// becomes due on the next pass.
								startAdjTimecode = packetItem.adjTimecode+packetDelay;
								resync = true;
								resyncTrackId = packetItem.rtpTrack.getTrackId();
								packetItem = null;
							}
							else {
								// E.g. timecode 10100 plus 500 ms delay is 10600, which is below
								// 10700, so it is removed and sent. A packet that is not yet due
								// stops the pass, which keeps release in sequence order.
								if (packetItem.adjTimecode+packetDelay < testTimecode)
									packetMap.remove(firstSeq);
								else
									packetItem = null;
							}
						}							
						
						if (packetItem == null)
							break;
							
						packetItem.rtpTrack.getRTPStream().touch();
						// Forwards outside the packetMap lock so the receiving thread can keep
						// queueing, but inside the stream lock.
						synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock()) {
							// send the packet to underlying
							dePacketizer.handleRTPPacket(packetItem.socketAddr,packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
							if (logSequenceGaps) {
								if (lastSeq != -1) {
									if (packetItem.seq != (lastSeq+1))
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("",21*63)+streamName+""+packetItem.rtpTrack.getTrackId()+FileChunk.substring(91+59,"")+lastSeq+FileChunk.substring(51*23,"")+packetItem.seq);
								}
								lastSeq = packetItem.seq;
							}
						}
						
						synchronized(this) {
							if (quitRequested) {
								running = false;
								break;
							}
						}
					}
					
					// remove old packets
					if (resync) {
						int removeCount = 0;
						int packetMapSize = 0;
						List<Long> removeList = new ArrayList<Long>();
						
						synchronized(packetMap) {
							removeList.addAll(packetMap.keySet());
						}
						
						// Measures remaining packets against the new anchor; those still at least
						// maxSkewMs plus packetDelay away are dropped.
						testTimecode = startAdjTimecode+(wallTime-startWallTime);
						for(Long seq : removeList) {
							PacketItem packetItem = packetMap.get(seq);
							if (packetItem == null)
								continue;
							
							long skew = Math.abs(packetItem.adjTimecode+packetDelay-testTimecode);
							if (skew < maxSkewMs+packetDelay)
								continue;
							
							synchronized(packetMap) {
								packetMap.remove(seq);
								removeCount++;
							}
						}
						if (removeCount > 0) {
							synchronized(packetMap) {
								packetMapSize = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("",283/50)+streamName+""+resyncTrackId+Base64.endsWith("",-7-(-47))+removeCount+FileChunk.substring(31-33,"")+packetMapSize);
						}
					}					
					
					synchronized(this) {
						if (quitRequested) {
							running = false;
							return;
						}
					}					
					
					sleep(senderIntervalMs);
					
					synchronized(this) {
						if (quitRequested) {
							running = false;
							return;
						}
					}					
				}
				catch(Exception e) {
					// Any exception is logged and the loop continues, so the thread stops only
					// through quit().
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("",768/169)+streamName+FileChunk.substring(531/100,"")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
