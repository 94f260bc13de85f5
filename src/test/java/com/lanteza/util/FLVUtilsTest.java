/*
 * Checks FLV writing and reading against each other. A header and two tags are written to a
 * temporary file, and the raw bytes are compared field by field. The same file is then parsed back
 * into AMF packets, which are classified by codec. Finally getLastTC on the file logs an
 * IllegalArgumentException and yields 0.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.server.StartTestSupport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FLVUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an FLV file written tag by tag and read back: the header, an audio tag and an H.264 key frame whose
	// timecode needs the extended (upper) timecode byte
	@Test
	public void writeAndReadTags() throws Exception
	{
		byte[] audio = new byte[] {(byte)0xaf, 1, 10, 20, 30};
		byte[] video = new byte[] {0x17, 1, 0, 0, 0, 40, 50};
		// 0x01000010 needs more than 24 bits, so the three timecode bytes hold 0x000010 and the
		// extended byte holds 0x01.
		long videoTC = 0x01000010L;

		File file = tmp.newFile();
		OutputStream os = new FileOutputStream(file);
		FLVUtils.writeShortHeader(os);
		FLVUtils.writeChunk(os, ByteBuffer.wrap(audio), audio.length, 40, (byte)8);
		FLVUtils.writeChunk(os, ByteBuffer.wrap(video), video.length, videoTC, (byte)9);
		os.close();

		byte[] bytes = new byte[(int)file.length()];
		InputStream is = new FileInputStream(file);
		assertEquals(bytes.length, is.read(bytes));
		is.close();
		// 13 file bytes (a 9-byte header plus the first zero previous-tag size), then 11 header
		// bytes and 4 size bytes per tag: 13 + 30 + 5 + 7 = 55.
		assertEquals(13 + 2 * 15 + audio.length + video.length, bytes.length);
		// Signature, version 1, flags 5 (audio and video present), header length 9 as a 32-bit
		// big-endian value, then the zero previous-tag size.
		assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, Arrays.copyOf(bytes, 13));
		// audio tag: type, size, timecode (lower 24 bits, then the upper byte), stream id; then the previous tag size
		assertArrayEquals(new byte[] {8, 0, 0, 5, 0, 0, 40, 0, 0, 0, 0}, Arrays.copyOfRange(bytes, 13, 24));
		// The previous-tag size counts the 11-byte tag header plus the payload: 11 + 5 = 16, read
		// big-endian from the four bytes after the audio data.
		assertEquals(11 + audio.length, BufferUtils.byteArrayToInt(bytes, 24 + audio.length, 4, false));
		// The video tag starts at 13 + 11 + 5 + 4 = 33; its timecode bytes are 0, 0, 0x10 and the
		// extended byte is 1.
		assertArrayEquals(new byte[] {9, 0, 0, 7, 0, 0, 0x10, 1, 0, 0, 0}, Arrays.copyOfRange(bytes, 28 + audio.length, 39 + audio.length));

		is = new BufferedInputStream(new FileInputStream(file));
		// readHeader consumes the 13 leading bytes, so it must come before readChunk, which then
		// starts at the first tag.
		assertTrue(FLVUtils.readHeader(is));
		AMFPacket packet = FLVUtils.readChunk(is);
		assertEquals(8, packet.getType());
		assertEquals(40, packet.getTimecode());
		assertArrayEquals(audio, packet.getData());
		// The first byte 0xaf has 10 (AAC) in its upper nibble; the second byte 1 marks raw frame
		// data rather than a sequence header, so it is not codec config.
		assertEquals(FLVUtils.CODEC_AUDIO_AAC, FLVUtils.getAudioCodec(packet));
		assertFalse(FLVUtils.isAudioCodecConfig(packet));

		packet = FLVUtils.readChunk(is);
		assertEquals(9, packet.getType());
		assertEquals(videoTC, packet.getTimecode());
		assertArrayEquals(video, packet.getData());
		// The first byte 0x17 has frame type 1 (key frame) in its upper nibble and codec id 7
		// (AVC/H.264) in its lower nibble.
		assertTrue(FLVUtils.isVideoKeyFrame(packet));
		assertEquals(FLVUtils.CODEC_VIDEO_H264, FLVUtils.getVideoCodec(packet));
		// Once no further tag can be read, readChunk returns null rather than throwing.
		assertNull(FLVUtils.readChunk(is));
		is.close();

		// the last timecode of the file: read with a file mode that is hidden (""), so the file is not opened
		StartTestSupport.LogLines log = new StartTestSupport.LogLines();
		assertEquals(0, FLVUtils.getLastTC(file));
		assertTrue(log.contains("java.lang.IllegalArgumentException: Illegal mode \"\""));
		log.close();
	}
}
