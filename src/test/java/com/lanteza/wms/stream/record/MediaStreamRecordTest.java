/*
 * Publishes a stream whose type maps to the record stream with no player, and points the publisher
 * at an extension mapped to the H264 writer. It then feeds 150 video and 150 audio packets.
 * Unpublish runs on its own thread and is joined for at most five seconds, so a hang while ending
 * the recording fails the test instead of blocking the run. The captured log and the storage
 * folder are checked at the end.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.publish.Publisher;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamRecordTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		StreamTestServer.stop();
	}

	/*
	 * A published stream records through the writer that the vhost names for its extension (the MP4
	 * writer). The receiver hands each chunk of packets to the record writer thread, which keeps them
	 * in a map under hidden keys: all are "", so the thread reads a flag where it expects a list
	 * (ClassCastException) and the writer never writes a file. Unpublishing still ends the recording.
	 */
	@Test
	public void recordLive() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		final Publisher publisher = Publisher.createInstance(appInstance);
		StreamTestServer.addStreamType(appInstance, publisher.getStreamType(), MediaStreamRecord.class, null);
		// the vhost config's MP4 writer (its name is hidden)
		String ext = MediaWriterH264.class.getSimpleName().toLowerCase();
		appInstance.getVHost().getMediaWriters().getMediaWriterDefs().put(ext, new MediaWriterItem(ext, MediaWriterH264.class.getName()));
		// The extension is set before publish, so the stream is made with it.
		publisher.setFileExtension(ext);
		// Log capture starts before publish, so errors from the writer thread are caught too.
		List<String> log = StreamTestServer.captureLog();

		publisher.publish("rec");
		assertTrue(publisher.getStream() instanceof MediaStreamRecord);
		for (int i = 0; i < 150; i++)
		{
			// Video goes at 0, 40, 80 and so on, with audio 20 after each. The first byte is 0x17
			// when i is a multiple of 30 (0, 30, 60, 90, 120) and 0x27 otherwise.
			publisher.addVideoData(new byte[]{(byte)(i % 30 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 1, 2, 3}, i * 40);
			publisher.addAudioData(new byte[]{(byte)0xaf, 1, 9, 9}, i * 40 + 20);
		}

		Thread unpublish = new Thread()
		{
			public void run()
			{
				publisher.unpublish();
			}
		};
		unpublish.start();
		unpublish.join(5000);
		// Still alive after the five-second join means unpublish never returned.
		assertFalse(unpublish.isAlive());
		assertTrue(StreamTestServer.logged(log, ClassCastException.class));
		// The storage folder must exist, since list() gives null for a path that is not a
		// directory. It must also hold no files.
		assertEquals(0, new File(appInstance.getStreamStoragePath()).list().length);
	}
}
