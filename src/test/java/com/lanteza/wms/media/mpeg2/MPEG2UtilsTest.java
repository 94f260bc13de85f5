package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// a packet: an optional sequence header (frame rate code 5, 30 fps), then an I picture and two B pictures
	static RTPPacket packet(boolean sequenceHeader)
	{
		byte[] data = new byte[40];
		Arrays.fill(data, (byte)0xff);
		if (sequenceHeader)
			System.arraycopy(new byte[] {0, 0, 1, (byte)0xb3, 0x16, 0, (byte)0xf0, 0x15}, 0, data, 0, 8);
		int[] codingTypes = {1, 3, 3};
		for (int n = 1; n <= 3; n++)
			System.arraycopy(new byte[] {0, 0, 1, 0, 0, (byte)(codingTypes[n - 1] << 3)}, 0, data, n * 10, 6);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(data, 0, data.length));
		packet.setTimecodeMillis(1000);
		return packet;
	}

	// the packet is split into its three pictures, one frame time apart (25 fps when no sequence header names
	// the rate), the I picture shown after the two B pictures
	@Test
	public void formatPacket()
	{
		long[][][] expected = {{{1, 1000, 120}, {3, 1040, 0}, {3, 1080, 0}}, {{1, 1000, 100}, {3, 1033, 0}, {3, 1066, 0}}};
		for (int k = 0; k < 2; k++)
		{
			List<RTPPacket> frames = MPEG2Utils.formatPacket(packet(k == 1), 1000);
			assertEquals(3, frames.size());
			for (int n = 0; n < 3; n++)
			{
				assertEquals(expected[k][n][0], frames.get(n).getFrameType());
				assertEquals(expected[k][n][1], frames.get(n).getTimecodeMillis());
				assertEquals(expected[k][n][2], frames.get(n).getTimeoffset());
			}
		}
	}
}
