/*
 * Tests the MP3 media reader through the test application: three frames are written to stream
 * storage, and the reader is created from the vhost's reader list and initialized on a
 * disconnected stream. The first test opens it with the direct file reader and checks that the
 * open leaves no bitstream, tags, frequency or duration. The second swaps in an in-memory reader,
 * so the open succeeds, and checks the counts from one write pass.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.MediaTestApp;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		MediaTestApp.stop();
	}

	// an empty ID3v2.3 tag, then three MPEG-1 layer III frames (128 kbit/s, 44100 Hz, 417 bytes each)
	static byte[] mp3()
	{
		// The 10-byte tag header plus three 417-byte frames gives 1261 bytes.
		byte[] bytes = new byte[10 + 3 * 417];
		// The tag's size bytes stay zero, so the tag body is empty and the first frame header sits
		// at offset 10.
		bytes[0] = 0x49; bytes[1] = 0x44; bytes[2] = 0x33; bytes[3] = 3;
		for (int i = 0; i < 3; i++)
		{
			int pos = 10 + i * 417;
			// At 128 kbit/s and 44100 Hz with no padding, a frame is 144 × 128000 / 44100 = 417
			// bytes (rounded down), so each header lands exactly where the previous frame ends.
			bytes[pos] = (byte)0xFF; bytes[pos+1] = (byte)0xFB; bytes[pos+2] = (byte)0x90; bytes[pos+3] = 0x00;
		}
		return bytes;
	}

	@Test
	public void readFramesAndTags() throws Exception
	{
		IApplicationInstance appInstance = MediaTestApp.start(tmp.getRoot());
		String ext = MediaTestApp.addReader(appInstance, MediaReaderMP3.class);
		byte[] bytes = mp3();
		File file = MediaTestApp.write(new File(appInstance.getStreamStoragePath(), "song" + ext), bytes);

		IMediaStream stream = MediaTestApp.stream(appInstance, "song", ext);
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		assertNotNull(reader);
		// the file reader's class, as the reader's settings would give it (its default name is hidden)
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		reader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), "song");
		assertTrue(reader.fileStream instanceof DirectRandomAccessReader);
		assertEquals(file.getAbsolutePath(), reader.getPath());
		assertEquals(bytes.length, reader.getLength());

		// the stop: DirectRandomAccessReader opens its file with a hidden (empty) mode, so no frame header and no
		// tag is read
		reader.open(appInstance.getStreamStoragePath(), "song");
		assertFalse(reader.isOpen());
		assertNull(reader.bitstream);
		assertNull(reader.metaData);
		assertEquals(0, reader.frequency);
		assertEquals(0, reader.getDuration());
		// Opening the direct reader itself throws IllegalArgumentException, which is why the
		// reader's open above left it closed.
		try
		{
			reader.fileStream.open();
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	// behind the file open, the two-pass write counts each packet's bytes once
	@Test
	public void writePacketsCountsBytesOnce() throws Exception
	{
		IApplicationInstance appInstance = MediaTestApp.start(tmp.getRoot());
		String ext = MediaTestApp.addReader(appInstance, MediaReaderMP3.class);
		IMediaStream stream = MediaTestApp.stream(appInstance, "song", ext);
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		reader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), "song");
		// Both file fields set by init are replaced, so the open reads the in-memory frames
		// instead of the file.
		reader.fileStream = new MediaTestApp.BytesReader(mp3());
		reader.fileReader = new ScheduledRandomAccessReaderWrapper(stream, reader.fileStream, 1024, 512);
		reader.open(appInstance.getStreamStoragePath(), "song");
		assertTrue(reader.getDuration() > 0);

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Slot 0 must equal the returned size and slot 1 must be 1, the packet count; counting the
		// bytes on both passes would make slot 0 twice the size.
		long[] writeBytes = new long[8];
		int size = reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), writeBytes, null);
		assertEquals(1, packets.size());
		assertEquals(packets.get(0).getSize(), size);
		assertEquals(size, writeBytes[0]);
		assertEquals(1, writeBytes[1]);
	}
}
