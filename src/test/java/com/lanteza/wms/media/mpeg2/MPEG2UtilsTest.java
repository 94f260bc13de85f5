package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// one packet holding three pictures, an I picture then two B pictures (no sequence header: 25 fps): split
	// into three frames 40 ms apart, the I picture shown after the two B pictures
	@Test
	public void formatPacket()
	{
		byte[] data = new byte[30];
		int[] codingTypes = {1, 3, 3};
		for (int n = 0; n < 3; n++)
		{
			data[n * 10 + 2] = 1;
			data[n * 10 + 5] = (byte)(codingTypes[n] << 3);
			for (int i = 6; i < 10; i++)
				data[n * 10 + i] = (byte)0xff;
		}
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(data, 0, data.length));
		packet.setTimecodeMillis(1000);

		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(3, frames.size());
		long[][] expected = {{1, 1000, 120}, {3, 1040, 0}, {3, 1080, 0}};
		for (int n = 0; n < 3; n++)
		{
			assertEquals(expected[n][0], frames.get(n).getFrameType());
			assertEquals(expected[n][1], frames.get(n).getTimecodeMillis());
			assertEquals(expected[n][2], frames.get(n).getTimeoffset());
		}
	}
}
