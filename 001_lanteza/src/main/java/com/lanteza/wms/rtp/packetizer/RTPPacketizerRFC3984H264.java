/*
 * Turns FLV-style AVC video packets into RTP H.264 payloads and builds the matching SDP
 * description. Each packet holds 4-byte length-prefixed NAL units after a 5-byte header. Small
 * units go out alone or packed into STAP-A aggregates (type 24), and units larger than
 * maxPacketSize are split into FU-A fragments (type 28). handleAMFPacket picks one of two
 * strategies on its first call. Both send RTCP first, queue PendingBlock buffers whose first 12
 * bytes are left empty for the fixed RTP header, then hand the queue to writePendingBlocks.
 * getDescribeInfo reads the AVC decoder configuration for SDP parameters and falls back to the
 * stream's video track for frame size and info.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{	
	/**
	 * Payload limit in bytes, not counting the 12 reserved header bytes: a fragment carries 2 FU
	 * bytes plus at most maxPacketSize-2 NAL bytes, so it never exceeds this.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be packed by the multi strategy; pendingCount and pendingSize must stay
	 * equal to this list's length and total NAL bytes, since flushPendingFragments sizes its
	 * buffer from them.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * When true, the multi strategy spreads an oversized NAL evenly across its FU-A fragments
	 * instead of filling each one to the limit.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1L;
	/**
	 * Selects the strategy; the first handleAMFPacket call may replace it from a stream property.
	 */
	protected boolean singleOptimization = true;
	/**
	 * Makes the property lookup happen once per instance; later calls keep the first choice even
	 * if a different stream is passed.
	 */
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
	{
		// Dynamic RTP payload type, written into the SDP rtpmap/fmtp lines and passed to
		// writePendingBlocks.
		sdpTypeId=97;
	}
	
	/**
	 * Emits the pending units as one packet. A lone unit becomes a single NAL unit packet copied
	 * right after the header. Several become a STAP-A with a 1-byte header, then a 2-byte size and
	 * the bytes for each unit. Example: units of 10 and 20 bytes give 1+2*2+30 = 35 payload bytes
	 * in a 47-byte buffer. The out parameter is not written here.
	 */
	private final void flushPendingFragments(OutputStream out, int count, int pendingBytes, long timecode)
	{
		int numPendingFragments = pendingFragments.size();
		if (numPendingFragments > 0)
		{
			if (numPendingFragments == 1)
			{
				RTPPacketFragment packetFragment = pendingFragments.remove(0);
				byte[] buffer = new byte[12+packetFragment.getLen()];
				PendingBlock pendingBlock = new PendingBlock(buffer, 12+packetFragment.getLen(), timecode);
				addPendingBlock(pendingBlock);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), buffer, 12, packetFragment.getLen());
			}
			else
			{
				byte[] buffer = new byte[1 + 12 + (2 * count) + pendingBytes];
				PendingBlock pendingBlock = new PendingBlock(buffer, 12 + 1 + (2 * count) + pendingBytes, timecode);
				addPendingBlock(pendingBlock);
				// 0x18 is NAL type 24 (STAP-A) with the F and NRI bits zero.
				buffer[12+0] = (byte)(0x18);
				int pos = 1;
				do
				{
					RTPPacketFragment packetFragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(packetFragment.getLen(), buffer, 12+pos, 2); pos+=2;
					System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), buffer, 12+pos, packetFragment.getLen()); pos+=packetFragment.getLen();
					numPendingFragments--;
				}
				while (numPendingFragments > 0);
			}
		}
	}

	/**
	 * Returns 0 because both handle methods flush and write everything they queue before
	 * returning.
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack videoTrack)
	{
		return 0;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket videoPacket, long rtpOffset)
	{
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(Base64.endsWith("",705/165),singleOptimization);
				}
			}
			inited = true;
		}
		if (singleOptimization)
		{
			return handleAMFPacketSingleOptimization(out, stream, videoTrack, videoPacket, rtpOffset);
		}
		return handleAMFPacketMultiOptimization(out, stream, videoTrack, videoPacket, rtpOffset);
	}

	/**
	 * Walks the NAL units, packing runs of small ones into STAP-A packets until the next would
	 * overflow maxPacketSize. Before fragmenting an oversized unit it flushes the run, so output
	 * order matches input order. Codec config packets and packets under 9 bytes only trigger RTCP.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket videoPacket, long rtpOffset)
	{
		int sentBytes = 0;
		sentBytes += rtcpSender.sendRTCP(out, this, stream, videoTrack, videoPacket, rtpOffset);
		try
		{
			if (videoPacket.getSize() >= 9)
			{
				int frameTypeByte = videoPacket.getFirstByte();
				int codecByte = videoPacket.getSecondByte();
				@SuppressWarnings("unused")
				int avcFrameType = FLVUtils.getVideoCodec(frameTypeByte);
				
				if (!FLVUtils.isVideoCodecConfig(videoPacket))
				{
					byte[] videoData = videoPacket.getData();
					int videoDataSize = videoPacket.getSize();
					
					int timebase = videoTrack.getTimescale();
					// Composition time offset in ms, a signed 24-bit value at bytes 2-4,
					// sign-extended below; e.g. 0xFFFFF6 becomes -10.
					int compo = BufferUtils.byteArrayToInt(videoData, 2, 3);
					if ((compo & 0x800000) == 0x800000)
						compo |= 0xFF000000;
					// Converts ms to track units: rtpOffset 1000, compo 40, timescale 90000 gives
					// 1040*90000/1000 = 93600.
					long timecode = ((rtpOffset + compo) * (long) timebase) / 1000L;
					lastTimecode = timecode;
					
					// NAL data starts after the 5-byte video tag header.
					int videoOffset = 5;
					while (true)
					{
						if (videoOffset + 4 > videoDataSize)
							break;
						
						int nalLen = BufferUtils.byteArrayToInt(videoData, videoOffset, 4);
						videoOffset += 4;
						// A zero, negative or overrunning length stops parsing; units already
						// queued are still sent below.
						if (nalLen <= 0 || ((videoOffset + nalLen) > videoDataSize))
							break;
						if (nalLen > maxPacketSize)
						{
							if (pendingCount > 0)
							{
								flushPendingFragments(out, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							if (isBalanced)
							{
								// The NAL header byte is not copied (its bits move into the FU
								// bytes), so nalLen-1 bytes are split. numFrags is
								// ceil((nalLen-1)/(max-2)), and packetSize spreads them evenly.
								// Example: nalLen 3000, max 1360: ceil(2999/1358) = 3 fragments,
								// packetSize ceil(2999/3) = 1000, giving 1000, 1000, 999.
								int numFrags = (((nalLen-1) / (maxPacketSize - 2)) + ((((nalLen-1) % (maxPacketSize - 2)) > 0) ? 1 : 0));
								int packetSize = (nalLen-1) / numFrags + (((nalLen-1) % numFrags) > 0 ? 1 : 0);
								
								int fragmentPos = 1;
								byte nalHeaderByte = videoData[videoOffset];
								int fragmentNum = 0;
								do
								{
									int fragLen = packetSize;
									if ((fragmentPos + fragLen) > nalLen)
										fragLen = nalLen - fragmentPos;
									
									byte[] buffer = new byte[12 + 2 + fragLen];
									PendingBlock pendingBlock = new PendingBlock(buffer, 12 + 2 + fragLen, timecode);
									addPendingBlock(pendingBlock);
									// FU indicator: F and NRI bits of the original header with
									// type 28 (FU-A).
									buffer[12 + 0] = (byte)((nalHeaderByte & 0xe0) + 28);
									// FU header: start bit (128) on the first fragment, end bit
									// (64) on the last, original NAL type in the low 5 bits.
									buffer[12 + 1] = (byte)(((fragmentNum == 0) ? 128 : 0) + ((fragmentPos + fragLen == nalLen) ? 64 : 0) + (nalHeaderByte & 0x1f));
	
									System.arraycopy(videoData, videoOffset + fragmentPos, buffer, 12 + 2, fragLen);
	
									fragmentNum++;
									fragmentPos += fragLen;
								}
								while (fragmentPos < nalLen);
							}
							else
							{
								// Fixed-size fragments, the last taking the remainder: nalLen
								// 3000, max 1360 gives 1358, 1358, 283.
								int fragmentPos = 1;
								byte nalHeaderByte = videoData[videoOffset];
								int fragmentNum = 0;
								do
								{
									int fragLen = maxPacketSize - 2;
									if ((fragmentPos + fragLen) > nalLen)
										fragLen = nalLen - fragmentPos;
									
									byte[] buffer = new byte[12 + 2 + fragLen];
									PendingBlock pendingBlock = new PendingBlock(buffer, 12 + 2 + fragLen, timecode);
									addPendingBlock(pendingBlock);
									
									buffer[12 + 0] = (byte)((nalHeaderByte & 0xe0) + 28);
									buffer[12 + 1] = (byte)(((fragmentNum == 0) ? 128 : 0) + ((fragmentPos + fragLen == nalLen) ? 64 : 0) + (nalHeaderByte & 0x1f));
	
									System.arraycopy(videoData, videoOffset + fragmentPos, buffer, 12 + 2, fragLen);
	
									fragmentNum++;
									fragmentPos += fragLen;
								}
								while (fragmentPos < nalLen);
							}
						}
						else
						{
							// Projected STAP-A size is 1 header byte, 2 size bytes per unit and
							// the NAL bytes. Example: max 1360, two pending units totaling 1000
							// bytes, new unit 400: 1+6+1400 = 1407 > 1360, so the pending pair is
							// flushed first.
							if (1 + (2 * (pendingCount + 1)) + (pendingSize + nalLen) > maxPacketSize)
							{
								flushPendingFragments(out, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							pendingFragments.add(new RTPPacketFragment(videoData, videoOffset, nalLen));
							pendingCount++;
							pendingSize += nalLen;
						}
						
						videoOffset += nalLen;
						if (videoOffset >= videoDataSize)
							break;
					}
					
					// Flushes the last run so no unit carries over to the next AMF packet.
					if (pendingCount > 0)
					{
						flushPendingFragments(out, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					sentBytes += writePendingBlocks(out, videoTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// On failure the result still counts the RTCP bytes and anything written before the
			// exception.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.substring(115+14, "")+e.toString());
			e.printStackTrace();
		}
		return sentBytes;
	}

	/**
	 * Builds the SDP media lines for the H.264 track; a timescale of zero or less defaults to
	 * 90000.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket videoConfigPacket, int sdpId, int timescale)
	{
		StringBuffer sdpVideoStr = new StringBuffer();

		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			String sProfileLevelId = "";
			String sSpropParameterSets = null;
			String sFrameSize = null;
			String sFrameInfo = null;
			double frameRate = 0.0;
			
			String sFmtp = Base64.endsWith("",443/83);
			
			boolean getDisplaySize = false;
			
			if (videoTrack != null)
			{
				RTPStream rtpStream=videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)	
					{
						// Property choosing display dimensions over coded dimensions for the frame
						// size and info lines.
						getDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.substring(9*47, ""), getDisplaySize);
					}
				}
			}
			
			long firstTimecode = videoPacket == null?0:videoPacket.getAbsTimecode();
			// The AVC configuration starts after the 5-byte tag header; shorter packets are
			// skipped and the fallback below applies.
			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 7)
			{
				int nalOffset = 5;
				H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(videoConfigPacket.getData(), nalOffset, videoConfigPacket.getSize()-nalOffset);
				if (h264ConfigParts != null)
				{
					try
					{
						// Decode errors are swallowed, so the profile level id and parameter sets
						// below are still added even when size and frame rate are missing.
						H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoConfigPacket.getData(), nalOffset);
						if (h264ConfigInfo != null)
						{
							frameRate = h264ConfigInfo.frameRate; 
							if (getDisplaySize)
							{
								sFrameSize = h264ConfigInfo.displayWidth+""+h264ConfigInfo.displayHeight;
								sFrameInfo = Base64.endsWith("",59*33)+h264ConfigInfo.displayHeight+""+h264ConfigInfo.displayWidth;
							}
							else
							{
								sFrameSize = h264ConfigInfo.width+""+h264ConfigInfo.height;
								sFrameInfo = Base64.endsWith("",-61-63)+h264ConfigInfo.height+""+h264ConfigInfo.width;
							}
						}
					}
					catch(Exception e){}
					
					sProfileLevelId = h264ConfigParts.getProfileLevelIdStr();
					// Each fmtp parameter is appended only when its string is non-empty; the
					// profile level id is upper-cased.
					if (sProfileLevelId.length() > 0)
						sFmtp += (Base64.endsWith("",424/131)+sProfileLevelId.toUpperCase());					
				
					sSpropParameterSets = h264ConfigParts.getSpropParameterSetsStr();
					if (sSpropParameterSets.length() > 0)
						sFmtp += (Base64.endsWith("",37*31)+sSpropParameterSets);
				}
			}
			
			// fall back to the server-side video track for values the codec config did not provide
			if (sFrameInfo == null || sFrameSize == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack trackVideo = rtpStream.getVideoTrack();
						if (trackVideo != null)
						{
							if (sFrameInfo == null)
							{
								String sFrameInfoTrack = trackVideo.getTrackInfo(FileChunk.substring(233/36, ""));
								if (sFrameInfoTrack != null)
									sFrameInfo = sFrameInfoTrack;
							}
							
							if (sFrameSize == null)
							{
								int frameWidth = trackVideo.getFrameWidth();
								int frameHeight = trackVideo.getFrameHeight();
								
								if (getDisplaySize)
								{
									frameWidth = trackVideo.getDisplayWidth();
									frameHeight = trackVideo.getDisplayHeight();
								}
								
								// Only positive dimensions produce a frame size line.
								if (frameWidth > 0 && frameHeight > 0)
									sFrameSize = frameWidth+""+frameHeight;
							}
						}
					}
				}
			}
			
			int tmpSdpType = sdpTypeId;
			// The rtpmap and fmtp lines are always written; the later lines appear only when their
			// values were found.
			sdpVideoStr.append(FileChunk.substring(-4-37, "")+tmpSdpType+FileChunk.substring(11+74, "")+timescale+FileChunk.substring(55*23, ""));
			sdpVideoStr.append(Base64.endsWith("",23*7)+tmpSdpType+" "+sFmtp+FileChunk.substring(39*59, ""));
			
			if (sFrameInfo != null)
				sdpVideoStr.append(FileChunk.substring(57*23, "")+sFrameInfo+FileChunk.substring(85-80, ""));
			
			if (sFrameSize != null)
				sdpVideoStr.append(	FileChunk.substring(54+30, "")+tmpSdpType+" "+sFrameSize+FileChunk.substring(307/83, ""));
			
			// The frame rate line is written only when the decoder configuration gave a positive
			// rate.
			if (frameRate > 0)	
				sdpVideoStr.append(Base64.endsWith("",59+55)+frameRate+Base64.endsWith("",36+82));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("",759/127)+e.toString());
		}
		
		// A describe info is returned even after an exception, carrying whatever SDP text was
		// built before it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpVideoStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

	
	/**
	 * A first pass counts NAL units and their STAP-A size. If more than one unit is present, none
	 * exceeds maxPacketSize and all fit together, one STAP-A is sent. Otherwise each unit goes out
	 * as a single NAL unit packet or as full-size FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket videoPacket, long rtpOffset)
	{
		int sentBytes = 0;
		
		sentBytes += rtcpSender.sendRTCP(out, this, stream, videoTrack, videoPacket, rtpOffset);
		
		try
		{
			if (videoPacket.getSize() >= 9)
			{
				if (FLVUtils.isVideoCodecConfig(videoPacket))
					return sentBytes;
				
				byte[] videoData = videoPacket.getData();
				int videoDataSize = videoPacket.getSize();
				
				int timebase = videoTrack.getTimescale();
				int compo = BufferUtils.byteArrayToInt(videoData, 2, 3);
				if ((compo & 0x800000) == 0x800000)
					compo |= 0xFF000000;
				long timecode = ((rtpOffset + compo) * (long) timebase) / 1000L;
				lastTimecode = timecode;
				
				int fragCount = 0;
				int fragTotalSize = 0;
				int fragMax = 0;
				
				int videoOffset = 5;
				while (true)
				{
					if (videoOffset + 4 > videoDataSize)
						break;
					
					// read the size of the NAL_UNIT
					int nalLen = BufferUtils.byteArrayToInt(videoData, videoOffset, 4);
					videoOffset += 4;
					if (nalLen <= 0 || ((videoOffset + nalLen) > videoDataSize))
						break;
					
					fragCount++;
					// Each unit costs its 2-byte size field plus its bytes; the increment after
					// the loop adds the STAP-A header byte. Units of 20 and 600 give 2+20+2+600+1
					// = 625.
					fragTotalSize+=2+nalLen;
					if (nalLen > maxPacketSize)
						fragMax=1;
					
					videoOffset += nalLen;
					if (videoOffset >= videoDataSize)
						break;
				}
				
				fragTotalSize++;
				
				// A lone unit is never aggregated, and any oversized unit sends the whole packet
				// through the per-unit branch.
				if (fragMax == 0 && fragCount > 1 && fragTotalSize <= maxPacketSize)
				{
					byte[] buffer = new byte[12+fragTotalSize];
					PendingBlock pendingBlock = new PendingBlock(buffer, 12+fragTotalSize, timecode);
					addPendingBlock(pendingBlock);
					
					int fragPos = 0;
					buffer[12+fragPos] = (byte)(0x18); fragPos++;
					
					// Second pass re-parses from the start, applying the same length checks as the
					// counting pass.
					videoOffset=5;
					do
					{
						if (videoOffset + 4 > videoDataSize)
							break;
						
						// read the size of the NAL_UNIT
						int nalLen = BufferUtils.byteArrayToInt(videoData, videoOffset, 4);
						videoOffset += 4;
						if (nalLen <= 0 || ((videoOffset + nalLen) > videoDataSize))
							break;

						BufferUtils.intToByteArray(nalLen, buffer, 12+fragPos, 2);fragPos+=2;
						System.arraycopy(videoData, videoOffset, buffer, 12+fragPos, nalLen);fragPos+=nalLen;
						videoOffset += nalLen;
					}
					while (videoOffset < videoDataSize);
				}
				else
				{
					videoOffset=5;
					do
					{
						if (videoOffset + 4 > videoDataSize)
							break;
						
						// read the size of the NAL_UNIT
						int nalLen = BufferUtils.byteArrayToInt(videoData, videoOffset, 4);
						videoOffset += 4;
						if (nalLen <= 0 || ((videoOffset + nalLen) > videoDataSize))
							break;

						// Units within the limit go out whole as single NAL unit packets, the NAL
						// header copied right after the reserved bytes.
						if (nalLen <= maxPacketSize)
						{
							byte[] buffer = new byte[12+nalLen];
							PendingBlock pendingBlock = new PendingBlock(buffer, 12+nalLen, timecode);
							addPendingBlock(pendingBlock);
							System.arraycopy(videoData, videoOffset, buffer, 12, nalLen);
						}
						else
						{
							int fragmentPos = 1;
							byte nalHeaderByte = videoData[videoOffset];
							int fragmentNum = 0;
							do
							{
								// Each fragment is filled to maxPacketSize-2 bytes; the last one
								// takes what remains.
								int fragLen = maxPacketSize - 2;
								if ((fragmentPos + fragLen) > nalLen)
									fragLen = nalLen - fragmentPos;
												
								byte[] buffer = new byte[12 + 2 + fragLen];
								PendingBlock pendingBlock = new PendingBlock(buffer, 12 + 2 + fragLen, timecode);
								addPendingBlock(pendingBlock);
								
								buffer[12 + 0] = (byte)((nalHeaderByte & 0xe0) + 28);
								buffer[12 + 1] = (byte)(((fragmentNum == 0)?128:0) + ((fragmentPos + fragLen >= nalLen)?64:0) + (nalHeaderByte & 0x1f));

								System.arraycopy(videoData, videoOffset + fragmentPos, buffer, 12+2, fragLen);
								
								fragmentNum++;
								fragmentPos += fragLen;
							}
							while (fragmentPos < nalLen);
						}
						
						videoOffset += nalLen;
					}
					while (videoOffset < videoDataSize);
				}
				
				sentBytes += writePendingBlocks(out, videoTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.endsWith("",89-18)+e.toString());
			e.printStackTrace();
		}
		return sentBytes;
	}
}
