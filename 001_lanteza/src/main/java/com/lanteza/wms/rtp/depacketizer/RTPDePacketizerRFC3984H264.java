/*
 * Reassembles H.264 video frames from RTP payloads in the RFC 3984 packet formats and emits them
 * as NAL units, each with a four-byte length prefix. handleRTPPacket checks the SSRC, strips
 * padding and groups payloads by RTP timestamp. When the timestamp changes, the frame built so far
 * is completed and passed to sendPacket, which holds each frame back by one so that a later frame
 * with a lower timecode can correct its timing. Sequence gaps switch the class into a wait state
 * that drops packets until one carries the marker bit. RTCP packets feed the shared handler that
 * converts RTP timestamps into synchronized timecodes, which getAdjTimecode exposes.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly for the current RTP timestamp. It is null between frames and after any
	 * drop, and startPacket creates it lazily.
	 */
	private RTPPacket packet = null;
	@SuppressWarnings("unused")
	private byte[] buffer = null;
	@SuppressWarnings("unused")
	private byte[] scratch = null;
	@SuppressWarnings("unused")
	private Object lock = new Object();
	private long frameTimecode = -1;
	/**
	 * Sequence number of the last accepted or skipped packet. The value -1 means no packet has
	 * arrived yet, so the first packet is never treated as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one has the marker bit set. It is set from the
	 * track at startup and again after loss or a long run of reordering.
	 */
	private boolean waitForStart = false;
	private int skippedCount = 0;

	@SuppressWarnings("unused")
	private boolean enabled = false;
	/**
	 * Byte count of the FU-A NAL unit being reassembled, including its rebuilt one-byte NAL
	 * header.
	 */
	private int pendingLength = 0;
	/**
	 * Five-byte prefix of that NAL unit, already added to the packet: four length bytes that
	 * flushPendingHeader fills in, followed by the rebuilt NAL header.
	 */
	private byte[] pendingHeader = null;

	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;

	private long prevTimecode = -1L;
	/**
	 * Timestamp of the frame being assembled; an incoming packet with a different timestamp ends
	 * that frame.
	 */
	private long lastTimestamp = -1L;
	/**
	 * Completed frame that sendPacket holds back until the next frame arrives.
	 */
	private RTPPacket lastPacket = null;

	/**
	 * Count of consecutive out-of-sequence packets. Any in-order packet resets it, and a count
	 * above 30 forces a resync.
	 */
	private int outOfOrderCount = 0;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * When true, payloads are copied whole without NAL parsing, and each packet goes through
	 * h264StartCodesToLengths before sending.
	 */
	private boolean useStartCodes = false;
	
	public RTPDePacketizerRFC3984H264()
	{
		super();
	}
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		useStartCodes = this.properties.getPropertyBoolean(FileChunk.substring(80 + 118, ""), useStartCodes);
		if(this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(23 * 17, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		// Accepts every video track, without checking the sample type.
		if(track.isVideo())
			return true;
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(this.debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -65 - 26)+track.getTrackId()+""+length+FileChunk.substring(95 + 77, "")+DebugUtils.formatBytesShort(buffer,offset, len)+"");
		}  

		if(!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		this.rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once true, it stays true even if the track later reports otherwise.
		if(!this.codecConfigSeen)
			this.codecConfigSeen = track.isCodecConfig();
		return this.codecConfigSeen;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Writes pendingLength big-endian into the first four bytes of the pending FU-A prefix, then
	 * clears the pending state. It must run before a new NAL unit starts and before a frame is
	 * sent; otherwise later bytes would be counted into the wrong unit. Example: a pendingLength
	 * of 3301 gives bytes 00 00 0C E5.
	 */
	private final void flushPendingHeader()
	{
		if(this.pendingHeader!=null)
		{
			this.pendingHeader[0]  = (byte) ((this.pendingLength >> 24) & 0xFF);
	        this.pendingHeader[1]  = (byte) ((this.pendingLength >> 16) & 0xFF);
	        this.pendingHeader[2]  = (byte) ((this.pendingLength >> 8) & 0xFF);
	        this.pendingHeader[3]  = (byte) (this.pendingLength & 0xFF);
		}
		
        this.pendingHeader = null;
        this.pendingLength = 0;
	}

	private final void startPacket(long timecode)
	{
		// Does nothing if a frame is already open, so the first NAL unit for a timestamp fixes the
		// frame's timecode.
		if(this.packet == null)
		{
			int frameType = 0x01;
			
			this.packet = new RTPPacket();
			this.packet.setType(9);
			this.packet.setCodec(7);
			this.packet.setFrameType(frameType);
			this.packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Returns the stream name, or a fixed text when track is null, followed by the current time.
	 * It is used only to prefix debug lines.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String track_name = "";
		Date date = new Date(); 
		FastDateFormat fo = FastDateFormat.getInstance(Base64.endsWith("", 21 * 15), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		track_name = (track==null)?Base64.endsWith("", 53 * 23):track.getStream().getStreamName();
		return track_name+FileChunk.substring(39 * 33, "")+fo.format(date)+Base64.endsWith("", 58 - 31);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(this.debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-31 + 93, "")+track.getTrackId()+""+length+FileChunk.substring(606 / 156, "")+DebugUtils.formatBytesShort(buffer, offset, len)+"");
		}  

		if(!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		// The returned value marks the end of the usable data, so it bounds all parsing below in
		// place of length.
		int rtpPaddingLength = removeRTPPadding(buffer, offset, length);
		this.sequence.handleRTPPacket(track, buffer, offset, rtpPaddingLength);
						
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		this.timestamp.set(rtpTimecode);

		setVideoCodecId(track, 7);
		
		try
		{
			// A new timestamp closes the previous frame, and the pending FU-A length has to be
			// written before that frame reaches sendPacket.
			if(this.timestamp.get() != this.lastTimestamp)
			{
				if(this.packet != null)
				{
					flushPendingHeader();
					sendPacket(track, packet, false);
				}
				
				this.packet = null;
				this.lastTimestamp = this.timestamp.get();
			}
			
			// parse RTP header
			int headerLength = 12;
			boolean marker = ((buffer[offset+1]>>7)&0x01)==1;
			
			headerLength = skipRTPExtensions(buffer, offset, rtpPaddingLength, headerLength);
			
			// The marker packet that ends the wait is itself discarded. frameTimecode and
			// lastSequence are taken from it so that the next packet counts as in order.
			if(this.waitForStart) 
			{
				if(marker)
				{
					this.frameTimecode = this.timestamp.get();
					this.lastSequence = this.sequence.longValue();
					this.waitForStart = false;
				}
				
				this.skippedCount++;
				this.packet = null;
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("", 47 - 63)+this.skippedCount);
			}
			else
			{				 
				long sequence = this.sequence.longValue();
				
				// Example: with lastSequence at 100, a packet numbered 100 or 99 is dropped as
				// late or duplicate, while 103 signals loss and starts a resync. The 31st
				// consecutive out-of-order packet always triggers a resync.
				if(this.lastSequence != -1 && (this.lastSequence+1) != sequence)
				{
					boolean sync2 = false;

					this.outOfOrderCount++;
										
					if(this.outOfOrderCount > 30)
					{
						sync2 = true;
						this.waitForStart = true;
						this.skippedCount = 0;
						
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("", 31 * 37)+sequence+FileChunk.substring(17 * 33, "")+(this.lastSequence)+Base64.endsWith("", 36 + 31)+this.outOfOrderCount);
					}
					else 
					{
						// Late or duplicate packets return here without moving lastSequence, so
						// the next in-order packet still matches.
						if(sequence<=this.lastSequence)
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("", 678 / 102)+sequence+FileChunk.substring(-18 - 63, "")+(this.lastSequence)+FileChunk.substring(348 / 63, "")+this.outOfOrderCount);
							return;
						}
						else
						{
							sync2 = true;
							this.waitForStart = true;
							this.skippedCount = 0;

							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("", 13 * 7)+sequence+Base64.endsWith("", 57 * 55)+(this.lastSequence)+Base64.endsWith("", 518 / 90)+this.outOfOrderCount);
						}
					}
					
					// Discards the partial frame and records this sequence number, so the wait
					// starts from here.
					if(this.waitForStart)
					{
						this.packet=null;
						this.lastSequence = this.sequence.longValue();
						return;
					}
				}
				 
				this.frameTimecode = this.timestamp.get();
				this.lastSequence = this.sequence.longValue();
				this.outOfOrderCount = 0;
				
				if(headerLength<rtpPaddingLength)
				{
					if(this.useStartCodes)
					{
						startPacket(this.timestamp.get());
						RTPPacketFragment fragment = new RTPPacketFragment(buffer,offset+headerLength,(rtpPaddingLength-headerLength));
						this.packet.addFragment(fragment);
					}
					else
					{
						// parse NAL unit header
						int val = ((buffer[offset+headerLength+0])&0x1F);
						
		        		// For type 30, the 12 bytes after the current header are skipped and the
		        		// type is read again from the next byte.
		        		if(val==30)
						{
							headerLength += 12;
							val = ((buffer[offset+headerLength+0])&0x1F);
						}
		        		
						// single NAL unit packet
						if(val>=0 && val<=23)
						{
							// Example: 1000 payload bytes after the headers produce the prefix 00
							// 00 03 E8 followed by the NAL unit. A packetSize of 0 adds nothing.
							int packetSize = rtpPaddingLength-headerLength;
		
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(1064 / 169, "")+marker+Base64.endsWith("", 114 + 43)+timestamp.get()+Base64.endsWith("", 347 / 91)+packetSize);
	
							// publish packet
							if(packetSize>0)
							{
								startPacket(this.timestamp.get());
								flushPendingHeader();
								
								byte[] newBuffer = new byte[4];
								newBuffer[0]  = (byte) ((packetSize >> 24) & 0xFF);
							    newBuffer[1]  = (byte) ((packetSize >> 16) & 0xFF);
								newBuffer[2]  = (byte) ((packetSize >> 8) & 0xFF);
								newBuffer[3]  = (byte) (packetSize & 0xFF);
								RTPPacketFragment fragment = new RTPPacketFragment(newBuffer,0,newBuffer.length);
								this.packet.addFragment(fragment);
								
								fragment = new RTPPacketFragment(buffer,offset+headerLength,(rtpPaddingLength-headerLength));
								this.packet.addFragment(fragment);
							}
						}
						
						// STAP Type A
						else if(val==24)
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -55 - 19)+marker+Base64.endsWith("", 486 / 133)+timestamp.get());
		
							// Units start after the one-byte STAP-A header; each one is a two-byte
							// big-endian size followed by that many bytes.
							int packetBufferLength = rtpPaddingLength-headerLength-1; // STAP A header 
							int packetStart = offset+headerLength+1;
							int packetOffset = 0;
							
							byte[] newBuffer = null;
								
							// Example: 12 bytes holding size 5, five bytes, size 3 and three bytes
							// yield two length-prefixed units, with packetOffset moving 2, 7, 9,
							// 12. Fewer than two remaining bytes, or a zero size, returns from the
							// whole method and keeps the units already added. A size that is too
							// large steps past the end and stops the loop.
							do
							{
								if((packetBufferLength-packetOffset)<2)
									return;
								
								int packetSize = BufferUtils.byteArrayToInt(buffer, packetStart+packetOffset, 2);
		
								if(packetSize == 0)
									return;
								
								packetOffset += 2;
								
								if(packetSize>0 && packetSize<=(packetBufferLength-packetOffset))
								{
									val = ((buffer[packetStart+packetOffset]) & 0x1F);
			
									if(debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 318 / 78)+marker+Base64.endsWith("", 79 - 37)+timestamp.get()+Base64.endsWith("", -16 - -3)+packetSize);
									
									// Units of type 14, or outside 1 to 23, are not added but are
									// still stepped over.
									if((val >= 1) && (val <= 23) && (val != 14)) 
									{
										startPacket(this.timestamp.get());
										flushPendingHeader();
										
										newBuffer = new byte[4];
										newBuffer[0]  = (byte) ((packetSize >> 24) & 0xFF);
									    newBuffer[1]  = (byte) ((packetSize >> 16) & 0xFF);
										newBuffer[2]  = (byte) ((packetSize >> 8) & 0xFF);
										newBuffer[3]  = (byte) (packetSize & 0xFF);
										RTPPacketFragment fragment = new RTPPacketFragment(newBuffer,0,newBuffer.length);
			    						this.packet.addFragment(fragment);
		
			    						fragment = new RTPPacketFragment(buffer,packetStart+packetOffset,packetSize);
			    						this.packet.addFragment(fragment);
									}
								}
								
								packetOffset += packetSize;
							}
							while (packetOffset<packetBufferLength);
						}
						// FU-A
						else if(val==28)
						{
							// An FU-A payload needs both the indicator byte and the FU header;
							// shorter payloads are ignored.
							if((headerLength+1)<rtpPaddingLength)
							{
								// parse FU header
								boolean start = ((buffer[offset+headerLength+1]>>7)&0x01)==1;
								
								if(debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -20 - -9)+marker+Base64.endsWith("", -28 - -61)+timestamp.get()+Base64.endsWith("", 618 / 157)+start);
		
								startPacket(this.timestamp.get());
								
								if(start)
								{
									// Only a start fragment opens a new NAL unit; continuation
									// fragments only add bytes and length.
									flushPendingHeader();
									
									int m = (buffer[offset+headerLength+0])&0xFF;
									int n = (buffer[offset+headerLength+1])&0xFF;
									int i = (n) & 0x1F;
									// Rebuilds the NAL header from the top three bits of the FU
									// indicator and the type bits of the FU header.
									i = (m & 0xE0) | (i & 0x1F);
								
									this.pendingHeader = new byte[5];
		
									// Counts this fragment's data after the two FU bytes, plus one
									// for the rebuilt header. Example: fragments of 1400, 1400 and
									// 500 data bytes give 1401, then 2801, then 3301.
									this.pendingLength = (rtpPaddingLength-headerLength-2)+1;
			
									this.pendingHeader[4]  = (byte) (i & 0xFF);
									
									RTPPacketFragment fragment = new RTPPacketFragment(this.pendingHeader,0,this.pendingHeader.length);
			    					this.packet.addFragment(fragment);							
								}
								else
								{
									this.pendingLength += (rtpPaddingLength-headerLength-2);
								}
								
								// Fragment data is added without the indicator and FU header. The
								// end bit is never read, so the unit closes only when
								// flushPendingHeader runs.
								RTPPacketFragment fragment = new RTPPacketFragment(buffer,offset+headerLength+2,(rtpPaddingLength-headerLength-2));
	    						this.packet.addFragment(fragment); 
							}
						}
						// STAP Type B
						else if(val==25)
						{
							// STAP-B, MTAP16, MTAP24 and FU-B payloads are dropped with a
							// throttled warning.
							if(this.logThrottle.doLog())
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.substring(-16 - -60, ""));
						}
						// MTAP16
						else if(val==26)
						{
							if(this.logThrottle.doLog())
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.substring(49 * 25, ""));
						}
						// MTAP24
						else if(val==27)
						{
							if(this.logThrottle.doLog())
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith("", 491 / 144));
						}
						// FU-B
						else if(val==29)
						{
							if(this.logThrottle.doLog())
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.substring(127 + 61, ""));
						}
					}
				}
			}
	   }
	   catch (Exception e) {
		   // A failure drops only the rest of this packet; any state already set above is kept.
		   WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith("", 111 - 86)+e.toString());
		   e.printStackTrace();
	   }		
	}
	
	public void startup(RTPTrack track)
	{
		this.waitForStart = track.isWaitForFirstEnd();
		
		// Lets the RTCP listener call getAdjTimecode on this depacketizer.
		this.rtcpListener.setTimecodeProvider(this);
		
		this.rtcpHandler.addEventListener(this.rtcpListener);
		
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);

	}
	
	public void shutdown(RTPTrack track)
	{
	}	
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a frame timestamp exists and RTCP time sync is ready for it. After
		// that, it returns the timestamp converted with the track timescale.
		long adjTimecode = -1;
		if(this.frameTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.frameTimecode))
		{
			adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.frameTimecode, track.getTimescale());
		}
		return adjTimecode;
	}

	protected void sendPacket(RTPTrack track, RTPPacket nextPacket, boolean isAudio)
	{
		if(this.useStartCodes)
			nextPacket.h264StartCodesToLengths();

		// Each frame is delayed by one: the new packet is held and the previously held one is
		// sent. If the new timecode is lower, the held packet's timecode becomes the midpoint of
		// the last sent timecode and the new one, or just the new one if nothing has been sent
		// yet. Its time offset becomes the converted difference from its original timecode.
		// Example: sent 3000, held 9000, new 6000 gives timecode 4500 and an offset of
		// convert(9000) minus convert(4500).
		RTPPacket prevPacket = null;
		if(this.lastPacket != null)
		{
			prevPacket = this.lastPacket;
			long prevTimecode = prevPacket.getTimecode();
			long nextTimecode = nextPacket.getTimecode();
			if(nextTimecode<prevTimecode)
			{
				long tc1 = nextTimecode;
				long tc2 = prevTimecode;
				if(this.prevTimecode != -1)
					tc1 = (this.prevTimecode+nextTimecode)/2;
				int timescale = track.getTimescale();
				long ntp1 = this.rtcpHandler.convertTimeSyncTimecode(tc1, timescale);
				long ntp2 = this.rtcpHandler.convertTimeSyncTimecode(tc2, timescale);
				prevPacket.setTimecode(tc1);
				prevPacket.setTimeoffset(ntp2-ntp1);
			}
		}
		this.lastPacket = nextPacket;

		// The first packet is only held; nothing is sent until a second packet arrives.
		if(prevPacket != null)
		{
			this.prevTimecode = prevPacket.getTimecode();
			super.sendPacket(track, prevPacket, isAudio);
		}
	}

}
