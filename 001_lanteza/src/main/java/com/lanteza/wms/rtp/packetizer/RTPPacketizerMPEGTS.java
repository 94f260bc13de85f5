/*
 * Converts FLV-style audio (type 8) and video (type 9) packets into 188-byte MPEG-2 transport
 * stream packets and sends them over an RTP track in blocks of several packets, with an optional
 * 12-byte RTP header on each block. handleAMFPacket drives everything. On its first call it reads
 * settings from the stream properties. It rewrites PAT and PMT on a wall-clock interval. It queues
 * audio frames until a group is complete and then writes the group as one PES. Each video frame is
 * rewritten from length-prefixed NAL units into start-code form and split into PES packets.
 * nextPacket, sendBlock and flushBlock share the block buffer, while continuity counters and last
 * timecodes persist across calls, so one instance serves one stream.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{

	/**
	 * Compared against System.currentTimeMillis, so the PAT/PMT pair repeats on wall-clock time
	 * rather than media time.
	 */
	public static final int PATINTERVAL = 90; // send PAT every n millis 

	public static final int PCRINTERVAL = 36;
	public static final int TS_PACKETLEN = 188;
	/**
	 * Bytes reserved at the front of each block for the RTP header when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;

	/**
	 * Default block size: 7 × 188 = 1316 bytes of TS data, or 1328 bytes with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;


	/**
	 * Default number of audio frames gathered into one audio PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	/**
	 * Track looked up once from the RTP stream; every TS packet, audio or video, is appended to
	 * blocks sent through it.
	 */
	protected RTPTrack transportTrack = null;
	
	/**
	 * Wall-clock millis of the last PAT/PMT pair; -1 forces a pair on the first packet.
	 */
	protected long lastPAT = -1;

	/**
	 * Block buffer being filled: pcount is the number of packets started in it, and pptr is the
	 * byte offset of the packet now being written.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xe0;
	/**
	 * Set by extractStreamInfo; -1 means no video codec is known, which makes the audio path carry
	 * the PCR.
	 */
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	/**
	 * Continuity counters start at -1 so the first packet written gets 1; only the low 4 bits
	 * reach the header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and incremented once per pair, so both tables of a pair carry
	 * the same counter.
	 */
	protected long patCCounter = 0;
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Millisecond timecodes of the last audio group and last video packet; computePCRTimecode
	 * reads them.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	/**
	 * Each flag sets the discontinuity bit (0x80) in the adaptation field of the first packet on
	 * its PID only.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	protected WaitingAAC waitingAAC =  new WaitingAAC();
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so the clock runs behind the PTS values.
	 */
	protected int pcrBufferTime = 750;
	
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false; 

	/**
	 * Audio frames waiting to be written as one PES: fragments holds each frame's pieces in order,
	 * byteCount their total length, and the first/last fields the timing of the group. clear
	 * leaves firstPts and lastPts alone, but both are overwritten when the next frame finds
	 * firstTimecode at -1.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPts = -1;
		long lastTimecode = -1;
		long lastPts = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	/**
	 * Running AAC timeline in samples at lastAACSampleRate, used when moreAccurateTimecodes is on.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	public RTPPacketizerMPEGTS()
	{
		sdpTypeId = 98;
	}
	/**
	 * Moves pptr to a fresh 188-byte slot and must be called before each TS packet is written.
	 * When the block already holds mpegtsPacketsPerBlock packets, that block is sent and a newly
	 * allocated, zero-filled one is started. Example: with 7 per block, the 8th call sends packets
	 * 1–7 and restarts at pcount 1, pptr 12 (RTP) or 0.
	 */
	private final void nextPacket(OutputStream mediaOutput,RTPTrack rtpTrack,long timecode)
	{
		// send current block, create a new one
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(mediaOutput, rtpTrack, false, timecode);
			
			block = new byte[(isRTPWrapped?TS_RTPHEADER:0)+mpegtsPacketsPerBlock*TS_PACKETLEN];
			pcount = 1;
			pptr = isRTPWrapped?TS_RTPHEADER:0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}
	
	/**
	 * Sends whatever packets the block holds, then drops it so the next nextPacket allocates a new
	 * block.
	 */
	private final void flushBlock(OutputStream mediaOutput,RTPTrack rtpTrack,boolean marker,long timecode)
	{
		if (block!=null)
			sendBlock(mediaOutput,rtpTrack,marker,timecode);

		block = null;
	}
	
	/**
	 * Sends only the pcount packets written so far, so a partial block goes out without unused
	 * slots. With RTP wrapping, each block consumes one sequence number and carries the 90 kHz
	 * timecode passed in.
	 */
	private final void sendBlock(OutputStream mediaOutput,RTPTrack rtpTrack,boolean marker,long timecode)
	{
		if (block!=null)
		{
			if (isRTPWrapped)
			{
				long ssrc = rtpTrack.getSSRC();
	
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}
	
			int len = (isRTPWrapped?TS_RTPHEADER:0) + pcount * TS_PACKETLEN;
			rtpTrack.sendRTPMessage(mediaOutput, block, 0, len);
		}
	}
	
	
	/**
	 * Writes the PAT and then the PMT into two consecutive TS packets. The PMT's stream types come
	 * from the videoCodec and audioCodec fields set by extractStreamInfo.
	 */
	private final int writePATAndPMT(OutputStream mediaOutput,IMediaStream stream,RTPTrack rtpTrack,long timecode)
	{
		int size = 0;
 
		nextPacket(mediaOutput, transportTrack, timecode);
		size += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		size += TS_PACKETLEN;
		int videoIndex = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioIndex = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		nextPacket(mediaOutput, transportTrack, timecode);
		size += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoIndex, audioIndex);
		size += TS_PACKETLEN;
		patCCounter++;
		return size;
	}

	/**
	 * Picks the earlier of the last audio and video timecodes, or whichever one exists. It never
	 * goes below the previous PCR and never below 0, then subtracts pcrBufferTime when the value
	 * is large enough. Example: audio 5000 and video 5200 give 5000, which becomes 4250 with the
	 * default 750; a timecode of 500 stays 500. The monotonic check compares the unbuffered value
	 * against the stored buffered one.
	 */
	private final long computePCRTimecode()
	{
		long timecode = -1;
		if (lastAudioTimecode>=0 && lastVideoTimecode>=0)
			timecode = Math.min(lastAudioTimecode,lastVideoTimecode);
		else if (lastAudioTimecode>=0)
			timecode = lastAudioTimecode;
		else if (lastVideoTimecode>=0)
			timecode = lastVideoTimecode;
		
		if (lastPCRTimecode!=-1 && timecode<lastPCRTimecode)
			timecode = lastPCRTimecode;
		
		if (timecode<0)
			timecode = 0;
		
		if (timecode>=pcrBufferTime)
			timecode -= pcrBufferTime;
		
		lastPCRTimecode = timecode;
		
		return timecode;
	}

	/**
	 * timecode is in milliseconds; ts is the same instant on the 90 kHz PES clock, so 1000 ms
	 * becomes 90000.
	 */
	public int handleAMFPacket(OutputStream mediaOutput,IMediaStream stream,RTPTrack rtpTrack,AMFPacket amfPacket,long timecode)
	{
		int size = 0;
		long ts = timecode*90;
		long lastTimecode = ts;
		
		// Runs once: each property read passes the current field value as the default, so the
		// defaults above hold when a property is absent.
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(FileChunk.substring(-57 - -29, ""), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(FileChunk.substring(391 / 87, ""), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.substring(116 - 24, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.substring(49 * 47, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.endsWith("", 69 - 32), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(Base64.endsWith("", 21 + 69), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.substring(-45 - -32, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.endsWith("", 985 / 197), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(FileChunk.substring(18 - 50, ""), videoPID);
					// Stream IDs are masked to one byte because the PES header holds them in a
					// single byte.
					videoStreamID = (byte)(props.getPropertyInt(Base64.endsWith("", 123 - 118), videoStreamID) & 0xFF);
					audioPID = props.getPropertyInt(FileChunk.substring(29 * 51, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.endsWith("", -49 - 9), audioStreamID) & 0xFF);
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.endsWith("", 28 + 65) + mpegtsFlushEveryPacket);

				}
			}
			
			inited = true;
		}

		long currTime = System.currentTimeMillis();
		if (lastPAT == -1 || (currTime-lastPAT) > PATINTERVAL)
		{
			lastPAT = currTime;
			size += writePATAndPMT(mediaOutput,stream,rtpTrack,ts);
		}

		// When no transport track is found, packetizing is skipped and the return value counts
		// only the PAT/PMT bytes.
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(FileChunk.substring(-15 - 5, ""));
		
		// Each branch leaves early with break process and still reaches the optional flush at the
		// end.
		process:
		if (transportTrack != null)
		{
			rtpTrack.getRTPStream();
			// At least two bytes are needed because firstByte and secondByte select codec and
			// packet kind.
			if (amfPacket.getSize()>=2)
			{
				int streamType = amfPacket.getType();
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				if (streamType == 8)
				{
					byte[] data = amfPacket.getData();
					int size2 = amfPacket.getSize();
					
					int audioCodec = FLVUtils.getAudioCodec(firstByte);
					
					// For codec 10, a second byte other than 1 marks a non-frame packet; a value
					// of 0 carries the codec config, decoded from offset 2. Frames arriving before
					// any config are dropped below.
					if (audioCodec == 10 && secondByte != 1)
					{
						// save off aac sequence
						if (secondByte == 0)
							aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						
						break process;
					}
					else if (audioCodec == 10 && aacFrame == null)
					{
						break process;
					}
					
					if (audioCodec == 10)
					{
						// Derives ts from a running sample count so each frame advances by exactly
						// its sample count instead of a rounded millisecond time. Example at 44100
						// Hz with 1024-sample frames: timecode 1000 sets the count to 44100. The
						// next frame at 1023 ms gives 45124 samples, which is 1023 ms with drift
						// 0, so ts = 92090 rather than 92070. A drift above 1 ms resets the count
						// to the packet time and keeps ts = timecode × 90.
						if (moreAccurateTimecodes)
						{
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
							}
							else
							{
								long timecode2 = lastAACTimecode + aacFrame.getSampleCount();
								
								long ts2 = Math.round((timecode2 * 1000.0) / lastAACSampleRate);
								int drift = (int) Math.abs(ts2-timecode);
								if (debugAACTimecodes)
									System.out.println(FileChunk.substring(-62 - -59, "")+drift + FileChunk.substring(6 - -39, "") + ts2 + "" + timecode + "" + lastAACSampleRate);
								if (drift <= 1)
								{
									ts = Math.round((double)(timecode2 * 90000) / lastAACSampleRate);
									lastAACTimecode = timecode2;
								}
								else
								{
									lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
									if (debugAACTimecodes)
										System.out.println(FileChunk.substring(99 + 20, "")+drift + Base64.endsWith("", 88 + 68) + lastAACTimecode);
								}
							}
						}
						// The frame size given to the header counts the 7-byte header plus the
						// payload after the 2 FLV bytes.
						aacFrame.setSize(size2-2+7);
						byte[] aacDTSHeader = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, aacDTSHeader, 0);
						
						// Header and payload are queued as two fragments, so the copy loop below
						// writes them back to back.
						waitingAAC.fragments.add(new RTPPacketFragment(aacDTSHeader,0,aacDTSHeader.length));
						waitingAAC.byteCount += aacDTSHeader.length; 
						
						waitingAAC.fragments.add(new RTPPacketFragment(data,2,size2-2));
						waitingAAC.byteCount += size2-2; 
						
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPts = ts;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPts = ts;
					}
					else if (audioCodec == 2)
					{
						waitingAAC.fragments.add(new RTPPacketFragment(data,1,size2-1));
						waitingAAC.byteCount += size2-1; 
						
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPts = ts;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPts = ts;
						
					}	
					else
					{
						break process;
					}
					
					// Frames accumulate until mpegtsAudioGroupCount is reached; with the default
					// 3, three frames share one PES whose PTS is the first frame's.
					if (waitingAAC.frameCount < mpegtsAudioGroupCount)
						break process;
					
					lastAudioTimecode = waitingAAC.firstTimecode;

					int sent = 0;
					// hasDts stays false here, so audio PES headers carry a PTS only: 9 + 5 = 14
					// bytes.
					boolean hasDts = false;
					int sendSize = waitingAAC.byteCount;
					long dtsTimecode = waitingAAC.firstPts;
					long ptsTimecode = dtsTimecode;
					
					boolean first = true;
					
					RTPPacketFragment fragment = waitingAAC.fragments.remove(0);
					int fptr = 0; 
					int foffset = fragment.getOffset();
					int flen = fragment.getLen();
					byte[] fbuff = fragment.getBuffer(); 
					
					boolean doPCR = false;
					long pcrTimecode = dtsTimecode;
					// Without video, the audio PID must carry the PCR, placed in the first packet
					// of each audio PES.
					if (videoCodec == -1)
					{
						doPCR = true;
						pcrTimecode = computePCRTimecode();
					}
					
					// Each pass builds one TS packet: a 4-byte header, an optional adaptation
					// field, the PES header on the first packet, then payload.
					do
					{
						int bPtr = 0;
						lastTimecode = dtsTimecode;
						nextPacket(mediaOutput, transportTrack, lastTimecode);
						size += TS_PACKETLEN;
						block[pptr+bPtr++] = (byte)TS_SYNCBYTE; 
						// 0x40 is the payload-unit-start bit, set only on the packet holding the
						// PES header; the high 5 PID bits follow.
						block[pptr+bPtr] =  (byte)(((first?0x40:0x00)) + ((audioPID>>8) & 0x1f));
						bPtr++;
						block[pptr+bPtr++] = (byte)(audioPID & 0xff);
						if(audioCCounter == -1)
							audioCCounter = 1;
						else
							audioCCounter++;
						// 0x10 marks payload present; 0x20 is ORed in later when an adaptation
						// field is added.
						block[pptr+bPtr++] = (byte)(0x10|(audioCCounter & 0xf));
						
						// size of the PES header written into the first packet
						int mheadSize = 0;
						if (first)
							mheadSize = 9 + (hasDts ? 10 : 5);
						
						int toSend = TS_PACKETLEN-bPtr-mheadSize;
						if (toSend > sendSize-sent)
							toSend = sendSize-sent;

						// The PCR adaptation field is 8 bytes: length, flags and a 6-byte PCR.
						// Padding (aStuff) makes the payload end exactly at byte 188. Example: 100
						// bytes left gives 4 + 8 + 14 + 100 = 126, so aStuff is 62 and the length
						// byte is 69.
						if (doPCR)
						{
							block[pptr+3] |= (byte)0x20;
							int adaptSize = 8;
							int pesPayload = TS_PACKETLEN-bPtr-mheadSize-adaptSize;
							if (pesPayload > sendSize-sent)
								pesPayload = sendSize-sent;
							
							int aStuff = TS_PACKETLEN-(bPtr+pesPayload+mheadSize+adaptSize);
							if (aStuff < 0)
								aStuff = 0;
							block[pptr+bPtr++] = (byte)(((adaptSize-1) + aStuff)&0xFF);
							block[pptr+bPtr++] = (byte)(isFirstAudioPacket?0x90:0x10);
							
							// 33 bit PCR base, shifted into place
							byte[] ckb = BufferUtils.longToByteArray((pcrTimecode*90) << 7);
							// The final PCR base bit goes into the top of this byte, and 0x7e sets
							// the reserved bits. The sixth PCR byte is not written, so it keeps
							// the block's contents, which are zero in a newly allocated block.
							block[pptr+bPtr+4] = (byte)((ckb[7]&0x80)+0x7e);
							block[pptr+bPtr+3] = (byte)(ckb[6]&0xff);
							block[pptr+bPtr+2] = (byte)(ckb[5]&0xff);
							block[pptr+bPtr+1] = (byte)(ckb[4]&0xff);
							block[pptr+bPtr+0] = (byte)(ckb[3]&0xff);
							bPtr += adaptSize-2;
							if (aStuff > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bPtr, aStuff);
								bPtr += aStuff;
							}
							
							toSend = TS_PACKETLEN-bPtr-mheadSize;
							if (toSend > sendSize-sent)
								toSend = sendSize-sent;
						}
						else if (TS_PACKETLEN-bPtr > toSend+mheadSize)
						{
							int adaptStuff = TS_PACKETLEN-bPtr-(toSend+mheadSize);
							block[pptr+3] |= (byte)0x20;
							if (adaptStuff > 1)
							{
								block[pptr+bPtr++] = (byte)((adaptStuff-1)&0xFF);
								block[pptr+bPtr++] = (byte)0x00;
								adaptStuff -= 2;
								if (adaptStuff>0)
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bPtr, adaptStuff);
								bPtr += adaptStuff;
							}
							else
							{
								block[pptr+bPtr++] = (byte)0x00;
							}
						}
						// The PCR goes only into the first packet of the group.
						doPCR = false;
						
						if (first)
						{
							block[pptr+bPtr++] = 0x00;
							block[pptr+bPtr++] = 0x00;
							block[pptr+bPtr++] = 0x01;
							block[pptr+bPtr++] = audioStreamID;
							
							int mLen = hasDts ? 10 : 5; // bytes in optional header after mLen
							// The PES length counts everything after the length field: 3 flag
							// bytes, the optional header and the payload, so 1000 payload bytes
							// give 1008.
							int mlen = sendSize + mLen + 3;
							if (mpegtsAlwaysSendZeroPacketLen)
								mlen = 0;
							BufferUtils.intToByteArray(mlen, block, pptr+bPtr, 2);
							bPtr += 2;
							block[pptr+bPtr++] = (byte)0x80;
							block[pptr+bPtr++] = (byte)(hasDts?0xC0:0x80);
							block[pptr+bPtr++] = (byte)mLen;
							
							// pts 90khz 33bits with marker bits
							long ckr = ptsTimecode;
							block[pptr+bPtr+4] = (byte)(((ckr&0x7f)<<1)+1);
							ckr >>= 7;
							block[pptr+bPtr+3] = (byte)(ckr&0xff);
							ckr >>= 8;
							block[pptr+bPtr+2] = (byte)(((ckr&0x7f)<<1)+1);
							ckr >>= 7;
							block[pptr+bPtr+1] = (byte)(ckr&0xff);
							block[pptr+bPtr+0] = (byte)((((ckr>>8)&0x07)<<1)+1+(hasDts?0x30:0x20));
							bPtr += 5;
							
							if (hasDts)
							{
								long ckd = dtsTimecode;
								block[pptr+bPtr+4] = (byte)(((ckd&0x7f)<<1)+1);
								ckd >>= 7;
								block[pptr+bPtr+3] = (byte)(ckd&0xff);
								ckd >>= 8;
								block[pptr+bPtr+2] = (byte)(((ckd&0x7f)<<1)+1);
								ckd >>= 7;
								block[pptr+bPtr+1] = (byte)(ckd&0xff);
								block[pptr+bPtr+0] = (byte)((((ckd>>8)&0x07)<<1)+1+(hasDts?0x10:0x20));
								bPtr += 5;
							}
						}

						// Copies across fragment boundaries, taking the next queued fragment
						// whenever one is used up, until the packet is full or the whole group has
						// been sent.
						do
						{
							int aToSend = toSend;
							if (aToSend > flen-fptr)
								aToSend = flen-fptr;
	
							System.arraycopy(fbuff, foffset+fptr, block, pptr+bPtr, aToSend);
							fptr += aToSend;
							bPtr += aToSend;
							sent += aToSend;
							toSend -= aToSend;
							
							if (fptr >= flen)
							{
								fptr = 0;
								if (waitingAAC.fragments.size()>0)
								{
									fragment = waitingAAC.fragments.remove(0);
									foffset = fragment.getOffset();
									flen = fragment.getLen();
									fbuff = fragment.getBuffer(); 
								}
							}
						} while (bPtr < TS_PACKETLEN && sent < sendSize);
						
						first = false;
						isFirstAudioPacket = false;
					}
					while (sent < sendSize);
	
					// The queue is emptied only after the whole group has been written.
					waitingAAC.clear();
				}
				else
				if (streamType == 9)
				{
					// Updated for every video packet, sequence headers included, so the PCR can
					// advance before any frame is written.
					lastVideoTimecode = timecode;
					
					int videoCodec = FLVUtils.getVideoCodec(firstByte);
					
					byte[] data = amfPacket.getData();
					int size2 = amfPacket.getSize();
					
					// A codec 7 packet with second byte 0 holds the decoder config from offset 5;
					// its SPS and PPS are kept for insertion into later keyframes.
					if (videoCodec == 7 && secondByte != 1)
					{
						// save off h264 sequence header
						if (secondByte == 0)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, size2-5);
							H264Utils.decodeAVCC(data, 5);
						}
						break process;
					}
					
					// A 3-byte composition time offset in milliseconds follows the two header
					// bytes.
					int cts = BufferUtils.byteArrayToInt(data, 2, 3);

					// sign-extend the 24 bit composition time offset
					if ((cts & 0x800000) == 0x800000)
						cts |= 0xff000000;
					
					// convert to 90khz
					long dts = timecode*90;
					// Example: timecode 1000 with cts 80 gives dts 90000 and pts 97200. A nonzero
					// cts makes the header carry both values (10 bytes) instead of one.
					long pts = cts == 0 ? dts : (timecode + cts)*90;
					boolean hasPts = cts != 0;
						
						List<RTPPacketFragment> frags = new ArrayList<RTPPacketFragment>();
						// A 4-byte start code that replaces each NAL unit's 4-byte length prefix.
						byte[] ibytes = {0, 0, 0, 1};
						
						int itemSize = 0;
						int itemCount = 0;
						int dptr = 5;
						int itemLen = 0;
						boolean hasAUD = false;
						boolean hasSPS = false;
						boolean hasPPS = false;

						// Walks length-prefixed NAL units from offset 5 and stops at a
						// non-positive length or one that runs past the packet. itemSize counts
						// start codes plus NAL bytes.
						while (dptr+4 <= size2)
						{
							itemLen = BufferUtils.byteArrayToInt(data, dptr, 4);
							dptr += 4;
							if (itemLen <= 0 || dptr+itemLen > size2)
								break;
							
							// The low 5 bits give the NAL type: 7 SPS, 8 PPS, 9 access unit
							// delimiter.
							int nalType = data[dptr]&0x1f;
							if (nalType == 0x7)
								hasSPS = true;
							else
							if (nalType == 0x8)
								hasPPS = true;
							else
							if (nalType == 0x9)
								hasAUD = true;

							frags.add(new RTPPacketFragment(ibytes,0,ibytes.length));
							frags.add(new RTPPacketFragment(data,dptr,itemLen));
							itemSize += itemLen + ibytes.length;
							itemCount++;
							dptr += itemLen;
							
							if (dptr >= size2)
								break;
						}
						
						// Index in frags where SPS/PPS are inserted: after a prepended AUD (1), or
						// after the first NAL's two fragments when the frame already had an AUD
						// (2).
						int ptic = 0; 
						
						int frameType = FLVUtils.getFrameType(firstByte);
						// A 6-byte AUD (start code, NAL type 9, one picture-type byte chosen by
						// frameType) is placed at the front.
						if (!hasAUD)
						{
							int wptr = ptic;
							if (!hasAUD)
							{
								int sz = 6;
								byte[] audHeader = new byte[sz];
								audHeader[3] = 1;
								audHeader[4] = 9;
								if (frameType == 1)
									audHeader[5] = 0x10;
								else if (frameType == 3)
									audHeader[5] = 0x50;
								else
									audHeader[5] = 0x30;
								frags.add(wptr++,new RTPPacketFragment(audHeader,0,audHeader.length));
								itemSize += audHeader.length;
								itemCount++;
							}
							ptic = wptr;
						}
						else
						{
							ptic += 2;
						}
						
						// Keyframes get the stored SPS and every stored PPS, whichever the frame
						// lacks, inserted after the AUD with SPS first.
						if (frameType == 1)
						{
							// add missing SPS and PPS on keyframes
							if (!hasPPS || !hasAUD)
							{
								if (!hasSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
								{
									frags.add(ptic++,new RTPPacketFragment(ibytes,0,ibytes.length));
									frags.add(ptic++,new RTPPacketFragment(h264CodecConfigPart.sps,0,h264CodecConfigPart.sps.length));
									itemSize += h264CodecConfigPart.sps.length + ibytes.length;
									itemCount++;
								}
								
								if (!hasPPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
								{
									for (int j=0;j<h264CodecConfigPart.ppss.size();j++)
									{
										frags.add(ptic++,new RTPPacketFragment(ibytes,0,ibytes.length));
										frags.add(ptic++,new RTPPacketFragment(h264CodecConfigPart.ppss.get(j),0,h264CodecConfigPart.ppss.get(j).length));
										itemSize += h264CodecConfigPart.ppss.get(j).length + ibytes.length;
										itemCount++;
									}
								}
							}
							
						}
						
						// A frame with no usable NAL units writes nothing.
						if (itemCount > 0)
						{
							int sent = 0;
							RTPPacketFragment fragment = frags.remove(0);
							int fptr = 0; 
							int foffset = fragment.getOffset();
							int flen = fragment.getLen();
							byte[] fbuff = fragment.getBuffer(); 
							
							// Computed once per frame and placed in the first TS packet of each
							// PES.
							long pcrTimecode = computePCRTimecode();
							
							int pesCount = 0;
							// Caps PES payload so 65522 + 3 + 10 = 65535 fits the 16-bit length.
							// With zero lengths enabled, one PES holds the whole frame.
							int packetLen = 65522;
							if (mpegtsAlwaysSendZeroPacketLen)
								packetLen = Integer.MAX_VALUE;
							// One PES per pass. Example: 150000 bytes become PES payloads of
							// 65522, 65522 and 18956.
							do
							{
								boolean needsPts = true;
								boolean doPCR = true;
								int totalSent = 0;
								
								// payload bytes carried by this PES packet
								int pesSize = itemSize - sent;
								if (pesSize > packetLen)
									pesSize = packetLen;
								
								pesCount++;
								
								do
								{
									int bPtr = 0;
									lastTimecode = ts;
									nextPacket(mediaOutput, transportTrack, lastTimecode);
									size += TS_PACKETLEN;
									block[pptr+bPtr++] = (byte)TS_SYNCBYTE; 
									// needsPts is true only for a PES's first packet, so it also
									// drives the payload-unit-start bit.
									block[pptr+bPtr] = (byte)(((needsPts?0x40:0x00)) + ((videoPID>>8) & 0x1f));
									bPtr++;
									block[pptr+bPtr++] = (byte)(videoPID & 0xff);
									if(videoCCounter == -1)
										videoCCounter = 1;
									else
										videoCCounter++;
									block[pptr+bPtr++] = (byte)(0x10|(videoCCounter & 0xf));
									
									// size of the PES header written into the first packet
									int mheadSize = 0;
									if (needsPts)
										mheadSize = 9 + (hasPts ? 10 : 5);
									
									int toSend = TS_PACKETLEN-bPtr-mheadSize;
									if (toSend > pesSize-totalSent)
										toSend = pesSize-totalSent;
	
									if (doPCR)
									{
										block[pptr+3] |= (byte)0x20;
										int adaptSize = 8;
										int pesPayload = TS_PACKETLEN-bPtr-mheadSize-adaptSize;
										if (pesPayload > pesSize-totalSent)
											pesPayload = pesSize-totalSent;
										
										int aStuff = 0;
										if (bPtr+pesPayload+mheadSize+adaptSize < TS_PACKETLEN)
											aStuff = TS_PACKETLEN-(bPtr+pesPayload+mheadSize+adaptSize);
										int adaptStuff = (adaptSize-1) + aStuff;
										block[pptr+bPtr++] = (byte)(adaptStuff&0xff);
										
										int adaptCtrl;
										// 0x10 flags the PCR, 0x80 the discontinuity on the first
										// video packet, and 0x40 random access on keyframes.
										adaptCtrl = 
											(isFirstVideoPacket?0x90:0x10) |
											(frameType == 1?0x40:0x00); // random access indicator
										
										block[pptr+bPtr++] = (byte)adaptCtrl;
	
										// 33 bit PCR base, shifted into place
										byte[] ckb = BufferUtils.longToByteArray((pcrTimecode*90) << 7);
										block[pptr+bPtr+4] = (byte)((ckb[7]&0x80)+0x7e);
										block[pptr+bPtr+3] = (byte)(ckb[6]&0xff);
										block[pptr+bPtr+2] = (byte)(ckb[5]&0xff);
										block[pptr+bPtr+1] = (byte)(ckb[4]&0xff);
										block[pptr+bPtr+0] = (byte)(ckb[3]&0xff);
										bPtr += adaptSize-2;
										if (aStuff > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bPtr, aStuff);
											bPtr += aStuff;
										}
										
										toSend = TS_PACKETLEN-bPtr-mheadSize;
										if (toSend > pesSize-totalSent)
											toSend = pesSize-totalSent;
									}
									else
										if (TS_PACKETLEN-bPtr > toSend+mheadSize)
										{
											int adaptStuff = TS_PACKETLEN-bPtr-(toSend+mheadSize);
											block[pptr+3] |= (byte)0x20;
											if (adaptStuff > 1)
											{
												block[pptr+bPtr++] = (byte)((adaptStuff-1)&0xFF);
												block[pptr+bPtr++] = (byte)0x00;
												adaptStuff -= 2;
												if (adaptStuff>0)
													System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bPtr, adaptStuff);
												bPtr += adaptStuff;
											}
											else
											{
												block[pptr+bPtr++] = (byte)0x00;
											}
										}
									doPCR = false;
									
									if (needsPts)
									{
										block[pptr+bPtr++] = 0x00;
										block[pptr+bPtr++] = 0x00;
										block[pptr+bPtr++] = 0x01;
										block[pptr+bPtr++] = videoStreamID;
										
										int mLen = hasPts ? 10 : 5; // bytes in optional header after mLen
										int mlen = pesSize + mLen + 3;
										if (mpegtsAlwaysSendZeroPacketLen)
											mlen = 0;
										
										// Reports to standard output when the length cannot fit
										// the 2-byte field.
										if (mlen >= 65536)
											System.out.println(Base64.endsWith("", 819 / 218) + mlen);
										
										BufferUtils.intToByteArray(mlen, block, pptr+bPtr, 2);
										bPtr += 2;
										// 0x84 adds the data-alignment bit on the first PES of a
										// frame; follow-on PES use 0x80.
										block[pptr+bPtr++] = (byte)(pesCount>1?0x80:0x84);
										block[pptr+bPtr++] = (byte)(hasPts?0xC0:0x80);
										block[pptr+bPtr++] = (byte)mLen;
										
										// pts 90khz 33bits with marker bits
										long ckr = pts;
										block[pptr+bPtr+4] = (byte)(((ckr&0x7f)<<1)+1);
										ckr >>= 7;
										block[pptr+bPtr+3] = (byte)(ckr&0xff);
										ckr >>= 8;
										block[pptr+bPtr+2] = (byte)(((ckr&0x7f)<<1)+1);
										ckr >>= 7;
										block[pptr+bPtr+1] = (byte)(ckr&0xff);
										block[pptr+bPtr+0] = (byte)((((ckr>>8)&0x07)<<1)+1+(hasPts?0x30:0x20));
										bPtr += 5;
										
										if (hasPts)
										{
											// With a nonzero cts, the DTS follows the PTS with
											// prefix bits 0x10.
											long ckd = dts;
											block[pptr+bPtr+4] = (byte)(((ckd&0x7f)<<1)+1);
											ckd >>= 7;
											block[pptr+bPtr+3] = (byte)(ckd&0xff);
											ckd >>= 8;
											block[pptr+bPtr+2] = (byte)(((ckd&0x7f)<<1)+1);
											ckd >>= 7;
											block[pptr+bPtr+1] = (byte)(ckd&0xff);
											block[pptr+bPtr+0] = (byte)((((ckd>>8)&0x07)<<1)+1+(hasPts?0x10:0x20));
											bPtr += 5;
										}
									}
									
									// Copying stops at the end of the packet, the end of this PES,
									// or the end of the frame.
									do
									{
										int aToSend = toSend;
										if (aToSend > flen-fptr)
											aToSend = flen-fptr;
	
										System.arraycopy(fbuff, foffset+fptr, block, pptr+bPtr, aToSend);
										fptr += aToSend;
										bPtr += aToSend;
										sent += aToSend;
										toSend -= aToSend;
										totalSent += aToSend; 
										
										if (fptr >= flen)
										{
											fptr = 0;
											if (frags.size()>0)
											{
												fragment = frags.remove(0);
												foffset = fragment.getOffset();
												flen = fragment.getLen();
												fbuff = fragment.getBuffer(); 
											}
										}
									} while (bPtr < TS_PACKETLEN && totalSent < pesSize && sent < itemSize);
									
									needsPts = false;
									
									isFirstVideoPacket = false;
								}
								while (totalSent < pesSize && sent < itemSize);
							}
							while (sent < itemSize);
						}
				}

			}
		}
		// When per-packet flushing is on, any call that produced bytes sends its partial block
		// now; otherwise blocks go out only once full.
		if (transportTrack != null && size > 0 && mpegtsFlushEveryPacket)
		{
			flushBlock(mediaOutput,transportTrack,false,lastTimecode);
		}
		return size;
	}

	/**
	 * Returns 0 and sends nothing; a partial block waits until later packets fill it.
	 */
	public int flushPackets(OutputStream mediaOutput,IMediaStream stream,RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Only one codec field is set per call, chosen by the packet type; these feed the PMT and
	 * decide whether audio carries the PCR.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack,AMFPacket metaDataAMFPacket,AMFPacket audioSequenceAMFPacket)
	{
		if (metaDataAMFPacket != null)
		{
			if (metaDataAMFPacket.getType() == 8)
				audioCodec = FLVUtils.getAudioCodec(metaDataAMFPacket);
			else if (metaDataAMFPacket.getType() == 9)
				videoCodec = FLVUtils.getVideoCodec(metaDataAMFPacket);
		}
	}

	/**
	 * Builds an SDP entry from sdpTypeId and a fixed 90000 clock; if building it throws, the error
	 * is logged and the SDP string may be empty.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaDataAMFPacket,AMFPacket audioSequenceAMFPacket, int sdpId, int timeScaleIn)
	{
		StringBuffer sdp = new StringBuffer();
		
		int timescale = 90000;
		
		try
		{
			sdp.append(Base64.endsWith("", 53 - 37)+sdpTypeId+Base64.endsWith("", -56 + 104)+timescale+FileChunk.substring(41 * 35, ""));
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.substring(88 + 30, "")+e.toString());
		}
		
    	RTPDescribeInfo describeInfo = new RTPDescribeInfo();
    	
    	describeInfo.setSDPStr(sdp.toString());
    	describeInfo.setTimescale(timescale);
    	describeInfo.setSDPTypeId(sdpTypeId);
    	
		return describeInfo;
	}
}
