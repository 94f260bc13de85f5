package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ID3V2FrameBodyTest
{
	// a synchronized lyrics body: encoding, language, timestamp format (ms), content type (lyrics), then two
	// lines, each a zero-terminated text and a 4 byte timecode; the second timecode ends the frame
	@Test
	public void synchronizedTextLastLine()
	{
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0, 0, 0x03, (byte)0xe8, 'l', 'o', 0, 0, 0, 0x07, (byte)0xd0};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);

		List<ID3V2FrameSynchronizedTextDescriptor> lines = frame.getContentDescriptors();
		assertEquals(2, lines.size());
		assertEquals("la", lines.get(0).getValue());
		assertEquals(1000, lines.get(0).getTimecode());
		assertEquals("lo", lines.get(1).getValue());
		assertEquals(2000, lines.get(1).getTimecode());
	}

	// a recommended buffer size body as the frame writes it: size, embedded flag, offset to the next tag; the
	// offset ends the frame
	@Test
	public void recommendedBufferSizeRoundTrip()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.setEmbeddedFlag((byte)1);
		frame.setOffsetToNextTag(77);
		byte[] body = new byte[8];
		frame.serializeBody(body, 0);

		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(body, 0, body.length);
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(77, read.getOffsetToNextTag());
	}
}
