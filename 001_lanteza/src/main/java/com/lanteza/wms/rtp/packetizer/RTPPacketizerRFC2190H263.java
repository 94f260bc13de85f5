/*
 * Converts FLV video packets carrying Sorenson Spark H.263 into RTP payloads. The Spark picture
 * header is decoded and re-encoded as a standard H.263 header, the remaining bits are copied after
 * it, and the rewritten frame is cut into chunks. Each chunk is queued with addPendingBlock and
 * the queue is written with writePendingBlocks, after RTCP has gone out through rtcpSender.
 * getDescribeInfo builds the SDP text and describe info from sdpTypeId and the timescale, and
 * flushPackets writes nothing.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Caps each chunk's 2-byte payload header plus data; 12 more bytes are reserved in front of
	 * each.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();

	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		// 96 is the first dynamic RTP payload type.
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream oos, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int totalWrite = 0;

		totalWrite += rtcpSender.sendRTCP(oos, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			// Packets shorter than two bytes are dropped, so only RTCP bytes are counted.
			if (amfPacket.getSize() >= 2)
			{
				int flvCodecId = amfPacket.getFirstByte();
				amfPacket.getSecondByte();

				// only Sorenson H.263 (codec 2) is handled; disposable inter frames (frame type 3) are skipped
				if (FLVUtils.getVideoCodec(flvCodecId) != 2 || FLVUtils.getFrameType(flvCodecId) == 3)
					return totalWrite;

				byte[] data = amfPacket.getData();
				int packetOffset = 1;
				int packetSize = amfPacket.getSize() - packetOffset;

				// The 20 spare bytes leave room in case the re-encoded header takes more bits than
				// the Spark header it replaces.
				byte[] tmp1 = new byte[packetSize + 20];

				// The limit equals getSize(), so the reader starts at the FLV tag byte, which is
				// why 8 bits are skipped next.
				BitReader bitReader = new BitReader(data, packetOffset + packetSize);
				BitWriter bitWriter = new BitWriter(tmp1);
				
				// skip the first byte since it was already read
				bitReader.skip(8);
				
				// rewrite the Sorenson Spark picture header as a standard H.263 header
				H263Utils.encodeH263Header(bitWriter, H263Utils.decodeSorensonSparkHeader(bitReader));

				// Bits are copied in 32-bit pieces, with the last piece taking what is left; 70
				// remaining bits go as 32, 32 and 6.
				while (bitReader.remaining() > 0)
				{
					int toWrite = 32;
					if (toWrite > bitReader.remaining())
						toWrite = bitReader.remaining();
					
					bitWriter.putInt(toWrite, bitReader.getInt(toWrite));
				}

				int timescale = rtpTrack.getTimescale();
				
				int tmpOffset=0;
				int fuHdrSize = 2;

				// Rounds the written bit count up to whole bytes: 8001 bits gives 1001 bytes.
				int newPacketLen = bitWriter.count()/8+(bitWriter.count()%8 > 0 ? 1 : 0);

				do
				{

					int fuPacketLen = fuHdrSize + 12;
					// With the 1438 limit, a 3000-byte frame yields chunks of 1436, 1436 and 128
					// bytes.
					int fuPacketPLSize = maxPacketSize - fuHdrSize;
if(fuPacketPLSize > (newPacketLen - tmpOffset))
{
	fuPacketPLSize = (newPacketLen - tmpOffset);
}


					// Bytes 0 to 11 are left unset here, the payload header sits at 12 and 13, and
					// data starts at 14.
					byte[] fuPayload = new byte[fuPacketLen + fuPacketPLSize + 0 ];
					
					// Converts the millisecond timecode to track units: 1000 ms at 90000 gives
					// 90000.
					PendingBlock pendingBlock = new PendingBlock(fuPayload, fuPacketLen + fuPacketPLSize, timecode * timescale / 1000L);
					addPendingBlock(pendingBlock);
					
					// Only the chunk that starts the frame gets 0x04 in the first payload-header
					// byte; later chunks carry 0x00.
					int x = tmpOffset==0 ? 0x04 : 0x00;
					
					fuPayload[12]=(byte) x;

System.out.println(FileChunk.substring(55 * 13, "")+tmpOffset+""+fuPacketPLSize+""+newPacketLen+""+tmp1.length);
					System.arraycopy(tmp1, tmpOffset, fuPayload, 12 + fuHdrSize, fuPacketPLSize);
					
					tmpOffset += fuPacketPLSize;	
				}
				while (tmpOffset < newPacketLen);
			
				// Every chunk of the frame is queued before one write call sends them.
				totalWrite += writePendingBlocks(oos, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.substring(35 * 27, "") + e.toString());
			e.printStackTrace();
		}

		return totalWrite;
	}

	public int flushPackets(OutputStream oos, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket configPacket, int sdpId, int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		// A non-positive timescale falls back to the 90 kHz video clock.
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			int typeId = sdpTypeId;
			sdp.append(FileChunk.substring(942 / 198, "") + typeId + Base64.endsWith("", 617 / 89) + timescale + Base64.endsWith("", 23 - -20));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.substring(42 - -27, "") + e.toString());
		}

		// Describe info is built even when SDP building threw, in which case the SDP text may be
		// empty.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
