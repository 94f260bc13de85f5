package com.lanteza.wms.httpstreamer.sanjosestreaming;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

// the packets of a live H.264/AAC stream as a publisher sends them (FLV tag bodies): 320x240 video at 10 frames
// a second with a key frame every 2 seconds, AAC-LC 44.1 kHz stereo audio
public class LivePackets
{
	// AVCDecoderConfigurationRecord: baseline profile, level 1.3, one SPS (320x240), one PPS
	public static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x0D, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// video frame: frame type and codec, NALU packet, composition offset 0, one NAL unit with a 4 byte length
	public static byte[] videoFrame(int frame)
	{
		boolean key = frame % 20 == 0;
		int nalLen = 30 + frame % 7;
		byte[] data = new byte[9 + nalLen];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		data[8] = (byte)nalLen;
		data[9] = (byte)(key ? 0x65 : 0x41);
		return data;
	}

	public static byte[] audioFrame(int frame)
	{
		byte[] data = new byte[2 + 10 + frame % 5];
		data[0] = (byte)0xAF;
		data[1] = 1;
		return data;
	}

	public static long audioTimecode(int frame)
	{
		return Math.round(frame * 1024 * 1000.0 / 44100);
	}

	// codec configs first, then the frames up to durationMillis in time order
	public static List<AMFPacket> h264AAC(long durationMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		byte[] videoConfig = new byte[5 + AVCC.length];
		videoConfig[0] = 0x17;
		System.arraycopy(AVCC, 0, videoConfig, 5, AVCC.length);
		packets.add(packet(9, 0, videoConfig));
		packets.add(packet(8, 0, new byte[]{(byte)0xAF, 0, 0x12, 0x10}));

		int videoFrame = 0;
		int audioFrame = 0;
		while (videoFrame * 100L < durationMillis || audioTimecode(audioFrame) < durationMillis)
		{
			if (videoFrame * 100L <= audioTimecode(audioFrame))
			{
				packets.add(packet(9, videoFrame * 100L, videoFrame(videoFrame)));
				videoFrame++;
			}
			else
			{
				packets.add(packet(8, audioTimecode(audioFrame), audioFrame(audioFrame)));
				audioFrame++;
			}
		}
		return packets;
	}

	// the packetizer handles the packets on the vhost's thread pool: waits (at most 20 s) until its repeater
	// sequence has grown and stays the same for 1 s
	public static void waitUntilHandled(ILiveStreamPacketizer packetizer) throws InterruptedException
	{
		long lastSequence = packetizer.getRepeaterLastSeqence();
		int unchanged = 0;
		for (int i = 0; i < 200 && unchanged < 10; i++)
		{
			Thread.sleep(100);
			long sequence = packetizer.getRepeaterLastSeqence();
			unchanged = (sequence == lastSequence && sequence > 10) ? unchanged + 1 : 0;
			lastSequence = sequence;
		}
	}
}
