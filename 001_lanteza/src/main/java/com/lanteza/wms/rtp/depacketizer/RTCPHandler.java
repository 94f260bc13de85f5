/*
 * Parses compound RTCP packets for a track. A sender report becomes an A/V sync reference, and
 * each SDES chunk becomes a notification to the listeners. After parsing, the handler can reply
 * with a minimal receiver report. Depacketizers call isTimeSyncReady before
 * convertTimeSyncTimecode, which maps RTP timestamps to millisecond timecodes using syncTimestamp,
 * syncTimecode and syncOffset. These fields are guarded by the instance monitor, and -1 means
 * unset. The listener list has its own lock and is copied before dispatch.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * NTP time in milliseconds paired with syncTimecode. It is -1 until a sender report, or one of
	 * the non-SR sync methods, sets it.
	 */
	private long syncTimestamp = -1;
	private long syncTimecode = -1;
	/**
	 * syncTimecode converted to milliseconds. It is filled in lazily by convertTimeSyncTimecode,
	 * and resetting it to -1 forces a recompute.
	 */
	private long syncOffset = -1;

	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * Wall-clock time of the first readiness check that found no sync. The RTCP wait timeout is
	 * measured from it.
	 */
	private long rtcpWaitStart = -1;
	/**
	 * Smallest timecode passed to isTimeSyncReady. It is the base for sync method 3.
	 */
	private long minTimestamp = -1;
	private long pendingTimestamp = -1;
	private long pendingTimecode = -1;

	/**
	 * The first track that delivers RTCP. Once it is set, the receiver-report decision is never
	 * made again.
	 */
	private RTPTrack syncTrack = null;
	private RolloverLong srTimestamp = new RolloverLong(32);
	
	/**
	 * Only the first receiver report is logged at info level.
	 */
	private boolean firstResponse = true;
	private boolean sendRTCPRR = false;
	private IRTPDePacketizer dePacketizer = null;


	class RTCPTests 
	{
    	long firstValue = 0l;
    	long secondValue = 0l;
    	
    	public RTCPTests(long firstValue, long secondValue)
    	{
    		this.firstValue = firstValue;
    		this.secondValue = secondValue;
    	}
    }

    public RTCPHandler(IRTPDePacketizer dePacketizer) {
        this.dePacketizer = dePacketizer;    	
    }
    
    /**
     * Builds an 8-byte receiver report. Byte 0 is 0x80 (version 2, no report blocks), byte 1 is
     * packet type 201, and the length is 1 word. The SSRC is copied from bytes 4 to 7 of the
     * incoming packet.
     */
    private final void sendReceiverReport(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
    {
		try
		{
			// reply with a receiver report
			long ssrc = 0;
			// A packet shorter than 8 bytes has no sender SSRC, so 0 is sent in its place.
			if (length >= 8)
				ssrc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
    		
    		RTPPort rtcpPort = track.getRTCPPort();
    		
    		byte[] cmd = new byte[8];
    		cmd[0] = (byte)128; 
    		cmd[1] = (byte)201;
    		cmd[2] = 0;
    		cmd[3] = 1;
    		BufferUtils.longToByteArray(ssrc, cmd, 4, 4);
    		
			if (firstResponse)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.endsWith("", 520 / 128)+ssrc+""+((rtcpPort==null)?0:rtcpPort.getInPort())+""+address+"");
				firstResponse = false;
			}
			
			// Without an RTCP port nothing is sent, but the first-response log has already been
			// written.
			if (rtcpPort != null)
				rtcpPort.sendResponse(cmd, 0, cmd.length, address);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.endsWith("", 91 - 71)+e.toString());
			e.printStackTrace();
		}
    }	
	

	public synchronized void handleRTCPPacket(SocketAddress address, RTPTrack track, byte buffer[], int offset, int length)
	{
		// On the first call only: receiver reports default to on, a depacketizer property can
		// override that, and a multicast RTP port always turns them off.
		if (syncTrack == null)
		{
			syncTrack = track;
			sendRTCPRR = true;
			if (dePacketizer != null)
			{
				sendRTCPRR = dePacketizer.getProperties().getPropertyBoolean(FileChunk.substring(525 / 122, ""), sendRTCPRR);
			}
			
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null)
			{
				if (rtpPort.isMulticast())
					sendRTCPRR = false;
			}
		}
				
		try
		{
			track.getRTPStream().touch();
			int readPos = 0;
			
			do
			{

				// Each block in the compound packet needs at least its 4-byte header. A shorter
				// remainder ends the loop.
				if ((length - readPos) < 4)
					break;

				// type
				int type = buffer[offset + readPos +1] & 0xff;
				// length (in 32bit words) of this notify
				int blockLen = ((buffer[offset + readPos + 2] & 0xff)<<8)+(buffer[offset + readPos + 3] & 0xff); 
				
				// The RTCP length field counts 32-bit words minus one. For example, blockLen 6
				// gives (6+1)*4 = 28 bytes, which is a sender report with no report blocks.
				int notifyLength = (blockLen+1)<<2;
				
				synchronized(track.getRTPStream())
				{

					if (type == RTCPHandler.RTCPPACKETTYPE_SR)
					{
						// A leading zero byte makes BigInteger read the 64-bit NTP value as
						// unsigned.
						byte[] ntpTSBytes = new byte[9];
						ntpTSBytes[0] = 0;
						
						// read 64bit ntp timestamp
						System.arraycopy(buffer, offset + readPos + 8, ntpTSBytes, 1, 8);
						BigInteger ntpTS = new BigInteger(ntpTSBytes);
						
						BigDecimal ntpDec = new BigDecimal(ntpTS);
						// The upper 32 bits hold seconds and the lower 32 bits hold the fraction.
						// For example, 0x00000001_80000000 / 2^32 = 1.5 s, which becomes 1500 ms.
						// Dividing by a power of two always terminates, so BigDecimal needs no
						// rounding context here.
						BigDecimal ntpTSDiv = ntpDec.divide(new BigDecimal("4294967296")); // divide by 2^32
						
						long ntpTimestamp = Math.round(ntpTSDiv.doubleValue() * 1000); 
						
						// Bytes 16 to 19 of the sender report are the RTP timestamp that pairs
						// with the NTP time.
						long ts = BufferUtils.byteArrayToLong(buffer, offset + readPos + 16, 4);
						srTimestamp.set(ts);

						// Only sync method 1 takes its reference from sender reports.
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, ntpTimestamp, srTimestamp.get());
			
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.endsWith("", 15 + 20)+track.getTrackId()+Base64.endsWith("", 857 / 244)+ntpTimestamp+Base64.endsWith("", 1470 / 213)+srTimestamp.get());
					}
					else if (type == RTCPHandler.RTCPPACKETTYPE_SDES)
					{
						// The low 5 bits of the first byte give the number of SDES chunks.
						int sc = buffer[offset + readPos + 0] & 0x1f;
	
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.substring(70 + 42, "")+sc);
						// Offsets are relative to the block start. Each chunk is a 4-byte SSRC,
						// then items of the form id byte, length byte, text, ended by id 0 and
						// padded to a 4-byte boundary.
						int sdesCPos = 4;
	
						for(int sdesc=0;sdesc<sc;sdesc++)
						{
							long ssrc = BufferUtils.byteArrayToLong(buffer, offset + readPos + sdesCPos, 4);
							sdesCPos += 4;
	
							Map<String, String> sdesItems = new HashMap<String, String>();
							// Per-id counts let repeated item ids get distinct map keys, so they
							// don't overwrite each other.
							Map<Integer, Integer> sdesItemCounts = new HashMap<Integer, Integer>();
	
							while(true)
							{
								int id = BufferUtils.byteArrayToInt(buffer, offset + readPos + sdesCPos, 1);
								sdesCPos += 1;
	
								if (id == 0)
								{
									// skip any padding on the end
									if ((sdesCPos % 4) != 0)
										sdesCPos += (4-(sdesCPos % 4));
									break;
								}
	
								String name = getSDESItemName(id, sdesItemCounts);
	
								String content = "";
								int len = BufferUtils.byteArrayToInt(buffer, offset + readPos + sdesCPos, 1);
								sdesCPos += 1;
	
								if (len > 0)
								{
									content = BufferUtils.byteArrayToString(buffer, offset + readPos + sdesCPos, len);
									sdesCPos += len;
								}
	
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.substring(15 - 10, "")+name+""+content);
	
								sdesItems.put(name, content);
								
								// Item parsing stops at the end of the whole buffer even when no
								// terminating id 0 has been read.
								if ((readPos+sdesCPos) >= length)
									break;
							}
														
							notifyEventSDES(track, ssrc, sdesItems);
						}
					}
					
				}

				// The loop advances by the declared block length, whatever the SDES parse
				// consumed.
				readPos += notifyLength;

			}
			while(readPos < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.substring(49 * 51, "")+e.toString());
			e.printStackTrace();
		}
		
		// reply with a receiver report
		if (isSendRTCPRR() && address!=null)
			sendReceiverReport(address, track, buffer, offset, length);
		
	}

	/**
	 * Ids 1 to 8 map to fixed names and other ids to a prefix plus the id. A repeated id gets a
	 * count suffix: the first occurrence has none, the second gets 1, the third gets 2.
	 */
	private final String getSDESItemName(int id, Map<Integer, Integer> sdesItemCounts)
	{
		String name = Base64.endsWith("", 292 / 67);
		
		switch(id)
		{
		case 1:
			name = Base64.endsWith("", 33 - -23);
			break;
		case 2:
			name = FileChunk.substring(39 * 15, "");
			break;
		case 3:
			name = Base64.endsWith("", 33 * 43);
			break;
		case 4:
			name = Base64.endsWith("", 73 + 81);
			break;
		case 5:
			name = FileChunk.substring(27 + 8, "");
			break;
		case 6:
			name = Base64.endsWith("", 73 + 96);
			break;
		case 7:
			name = FileChunk.substring(-65 - -8, "");
			break;
		case 8:
			name = FileChunk.substring(46 - -61, "");
			break;
		default:
			name = FileChunk.substring(-10 - -16, "")+id;
			break;
		}

		Integer idObj = new Integer(id);

		Integer countObj = sdesItemCounts.get(idObj);
		
		if (countObj != null)
		{
			int count = countObj;
			count++;
			
			name += ""+count+"";
			sdesItemCounts.put(idObj, count);
		}
		else
		{
			sdesItemCounts.put(idObj, 0);
		}
		
		return name;
	}
	
	/**
	 * Pairs the current wall-clock time with the given timecode. The offset is cleared so the next
	 * conversion recomputes it.
	 */
	public synchronized void setTimeSyncValuesNow(long syncTimecode)
	{
		syncTimestamp = System.currentTimeMillis();
		syncOffset = -1;
		this.syncTimecode = syncTimecode;
	}

	/**
	 * Zeroes all sync values, so convertTimeSyncTimecode then returns timecode*1000/timeScale, the
	 * RTP time in milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long syncTimecode)
	{
		syncTimestamp = 0;
		syncOffset = 0;
		this.syncTimecode = 0;
	}
	/**
	 * The first reference always wins. Later sender reports replace it only when the stream
	 * resyncs on SR. Only the low 33 bits of the millisecond value are kept.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long syncTimestamp, long syncTimecode)
	{		
		if (this.syncTimestamp == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			this.syncTimestamp = syncTimestamp & 0x1FFFFFFFFL; 
			this.syncTimecode = syncTimecode;
			syncOffset = -1;
		}
	}
	
	/**
	 * Non-SR sync methods are always ready. They set their reference lazily: method 2 uses the
	 * current clock and method 3 uses RTP time. Otherwise the handler waits for a sender report.
	 * After getMaxRTCPWaitTime ms (if positive), it switches the stream to method 3 and reports
	 * ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimestamp == -1 || timecode < minTimestamp)
			minTimestamp = timecode;

		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();			
			if (syncTimestamp == -1)
			{
				if (avSyncMethod == 2)
				{
					setTimeSyncValuesNow(timecode);
				}
				else if (avSyncMethod == 3)
				{
					setTimeSyncValuesRTPTimecode(minTimestamp);
				}
			}
			
			return true;
		}
					
		boolean isReady = syncTimestamp != -1;
		if (!isReady)
		{
			if (rtcpWaitStart == -1)
			{
				rtcpWaitStart = System.currentTimeMillis();
			}
			else
			{
				int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (maxWaitTime > 0 && (System.currentTimeMillis() - rtcpWaitStart) > maxWaitTime)
				{					
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.substring(741 / 180, ""));
					track.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimestamp);
					isReady = true;
				}
			}
		}
		
		return isReady;

	}
	
	private boolean clockRateWarned = true;
	
	/**
	 * Result = syncTimestamp + timecode*1000/timeScale - syncOffset. For example, with
	 * syncTimestamp 10000 and syncTimecode 90000 at 90000 Hz, the offset is 1000, so timecode
	 * 180000 gives 10000+2000-1000 = 11000. A timeScale of 0 or less is treated as 1000, and only
	 * the first such call logs.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timeScale)
	{
		if (timeScale <= 0)
		{
			if (clockRateWarned)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.endsWith("", 70 + 101)+timeScale);
				clockRateWarned = false;
			}
			
			timeScale = 1000l; 
		}
		
		if (syncOffset == -1)
			syncOffset = Math.round(syncTimecode * 1000.0 / timeScale);

		long adjTime = syncTimestamp + ((timecode * 1000) / timeScale) - syncOffset;
		return adjTime;
	}
	
	public void addEventListener(IRTCPEventNotify eventNotify)
	{
		synchronized (eventListeners)
		{
			eventListeners.add(eventNotify);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventNotify)
	{
		synchronized (eventListeners)
		{
			eventListeners.remove(eventNotify);
		}
	}
	
	/**
	 * Listeners are called on a copy taken under the lock. This lets a listener add or remove
	 * listeners during dispatch without breaking the iteration.
	 */
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		Map<String, String>  items2 = null;
		ArrayList<IRTCPEventNotify> e2 = null;
		synchronized (eventListeners)
		{
			e2 = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		Iterator<IRTCPEventNotify> it = e2.iterator();
		while(it.hasNext())
		{
			IRTCPEventNotify eventNotify = it.next();
			eventNotify.onSDES(track, ssrc, items);
		}
	}

	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR) {
		this.sendRTCPRR = sendRTCPRR;
	}		
}
