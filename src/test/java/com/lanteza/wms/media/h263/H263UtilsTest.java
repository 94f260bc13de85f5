package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitWriter;

import org.junit.Test;

public class H263UtilsTest
{
	// a QCIF picture header as encodeH263Header writes it, read back; then an H.263+ header (extended PTYPE)
	// with a custom picture size and the CIF pixel aspect code
	@Test
	public void decodeH263Header()
	{
		H263Frame frame = new H263Frame();
		frame.width = 176;
		frame.height = 144;
		frame.frameType = 1;
		frame.qscale = 9;
		byte[] data = new byte[16];
		H263Utils.encodeH263Header(new BitWriter(data), frame);

		H263Frame decoded = H263Utils.decodeH263Header(data, 0);
		assertEquals(2, decoded.format);
		assertEquals(176, decoded.width);
		assertEquals(144, decoded.height);
		assertEquals(1, decoded.frameType);
		assertEquals(9, decoded.qscale);

		data = new byte[16];
		BitWriter out = new BitWriter(data);
		int[][] fields = {{6, 32}, {8, 0}, {5, 0x10}, {3, 7}, {3, 1}, {3, 6}, {15, 0}, {3, 0}, {7, 0},
			{4, 2}, {9, 352 / 4 - 1}, {1, 1}, {9, 288 / 4}, {5, 7}, {1, 0}};
		for (int[] field : fields)
			out.putInt(field[0], field[1]);
		decoded = H263Utils.decodeH263Header(data, 0);
		assertEquals(352, decoded.width);
		assertEquals(288, decoded.height);
		assertEquals(12, decoded.aspect_ratio_num);
		assertEquals(11, decoded.aspect_ratio_den);
		assertEquals(7, decoded.qscale);
	}

	// an H.263+ header (extended PTYPE) for a QCIF picture with unrestricted motion vectors on: the one-bit
	// indicator (1, limited range) comes before the quantizer
	@Test
	public void decodeH263HeaderUnrestrictedMotionVectors()
	{
		byte[] data = new byte[16];
		BitWriter out = new BitWriter(data);
		int[][] fields = {{6, 32}, {8, 0}, {5, 0x10}, {3, 7}, {3, 1}, {3, 2}, {1, 0}, {1, 1}, {13, 0}, {3, 0}, {7, 0},
			{1, 1}, {5, 7}, {1, 0}};
		for (int[] field : fields)
			out.putInt(field[0], field[1]);
		assertEquals(7, H263Utils.decodeH263Header(data, 0).qscale);
	}
}
