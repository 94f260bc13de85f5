/*
 * Packetizes FLV MP3 audio into RTP. The bytes after the FLV tag byte are split into chunks, each
 * with a 4-byte header that holds its byte offset. Chunks are queued with addPendingBlock and
 * written with writePendingBlocks after RTCP is sent. getDescribeInfo reads the MP3 frame header
 * of a sample packet to set the timescale and channels fields used in the SDP text. flushPackets
 * writes nothing.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();

	/**
	 * Stays -1 until getDescribeInfo runs; handleAMFPacket uses the track's timescale through a
	 * local of the same name.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		// 14 is the static RTP payload type for MPEG audio.
		sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream oos, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int totalWrite = 0;

		totalWrite += rtcpSender.sendRTCP(oos, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			// Packets shorter than two bytes are skipped.
			if (amfPacket.getSize() >= 2)
			{
				int flvCodecId = amfPacket.getFirstByte();
				// only MP3 (codec 2) is handled
				if (FLVUtils.getAudioCodec(flvCodecId) != 2)
					return totalWrite;

				byte[] data = amfPacket.getData();
				int packetOffset = 1;
				int packetSize = amfPacket.getSize() - packetOffset;

				int timescale = rtpTrack.getTimescale();
				int tmpOffset = 0;

				do
				{
					// In the 4-byte header, bytes 12 and 13 stay zero and the chunk offset goes in
					// bytes 14 and 15.
					int fuHdrSize = 4;
					int fuPacketLen = fuHdrSize + 12;
					int fuPacketPLSize = maxPacketSize - fuHdrSize;

					// With the 1360 limit, a 3000-byte packet yields chunks of 1356, 1356 and 288
					// bytes at offsets 0, 1356 and 2712.
					if (fuPacketPLSize > (packetSize - tmpOffset))
						fuPacketPLSize = (packetSize - tmpOffset);

					byte[] fuPayload = new byte[fuPacketLen + fuPacketPLSize];

					// Converts milliseconds to track units: 500 ms at 44100 gives 22050.
					PendingBlock pendingBlock = new PendingBlock(fuPayload, fuPacketLen + fuPacketPLSize, timecode * timescale / 1000L);
					addPendingBlock(pendingBlock);

					BufferUtils.intToByteArray(tmpOffset, fuPayload, 12 + 2, 2);
					
					// Reading from packetOffset plus tmpOffset skips the FLV tag byte.
					System.arraycopy(data, packetOffset + tmpOffset, fuPayload, 12 + fuHdrSize, fuPacketPLSize);

					tmpOffset += fuPacketPLSize;
				} 
				while (tmpOffset < packetSize);
				
				totalWrite += writePendingBlocks(oos, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("", 294 / 77) + e.toString());
			e.printStackTrace();
		}

		return totalWrite;
	}

	public int flushPackets(OutputStream oos, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket configPacket, int sdpId, int fltimescale)
	{
		StringBuffer sdp = new StringBuffer();
		
		// Resetting to 0 keeps the channel count at 0 when there is no packet or no sync.
		channels = 0;
		
		// A positive caller timescale is kept; otherwise it is taken from the MP3 header below.
		timescale = fltimescale;
		
		try
		{
			if(audioPacket != null)
			{
				byte[] data = audioPacket.getData();
				int packetOffset = 1;
				int packetSize = audioPacket.getSize() - packetOffset;
				
				byte[] header=new byte[4];
				// The packet must hold at least 5 bytes; a shorter one makes arraycopy throw, and
				// the catch leaves the SDP empty.
				System.arraycopy(data, packetOffset, header, 0, header.length);
				
				MP3HeaderData headerData = new MP3HeaderData();
				int intHeader = MP3BufferedDecoder.syncHeader((byte) 0, header, headerData);
				// A zero sync result skips header decoding, so the timescale and channel values
				// set earlier are kept.
				if(intHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(intHeader, 0, headerData);

					if(timescale <= 0)
						timescale = MP3BufferedDecoder.frequency(headerData);
					
					channels = 0;
					// Modes 0 to 2 give two channels and mode 3 gives one; any other value leaves
					// 0.
					switch(headerData.h_mode)
					{
						case 0: // STEREO
							channels = 2;
							break;
						case 1: // JOINT_STEREO
							channels = 2;
							break;
						case 2: // DUAL_CHANNEL
							channels = 2;
							break;
						case 3: // SINGLE_CHANNEL
							channels = 1;
							break;
					}

				}
				
			}
			
            sdp.append(FileChunk.substring(73 - 10, "") + sdpTypeId + Base64.endsWith("", -24 - 38) + timescale + "" + channels + Base64.endsWith("", 64 + 69));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.substring(94 + 30, "") + e.toString());
		}
		
		// Timescale and channels are stored even when SDP building failed.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
