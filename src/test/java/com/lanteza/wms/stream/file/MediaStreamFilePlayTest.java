package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamFilePlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IApplicationInstance appInstance = null;
	private Client client = null;
	private String ext = MediaReaderH264.class.getSimpleName().toLowerCase();
	private List<IMediaReader> readers = new ArrayList<IMediaReader>();

	@Before
	public void start()
	{
		appInstance = StreamTestServer.start(tmp.getRoot());
		client = new Client(appInstance.getVHost(), 7);
		client.init(appInstance);
		client.setIsConnected(true);
		// the vhost config's stream type and MP4 reader (their names are hidden)
		StreamTestServer.addStreamType(appInstance, client.getStreamType(), MediaStreamRecord.class, MediaStreamFilePlay.class);
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put(ext, new MediaReaderItem(ext, MediaReaderH264.class.getName()));
		((ApplicationInstance)appInstance).addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader)
			{
				readers.add(mediaReader);
			}

			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
			{
			}
		});
	}

	@After
	public void stop()
	{
		StreamTestServer.stop();
	}

	// what the core module does for a play request
	private IMediaStream play(String name)
	{
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(name, null, ext, "", 0, -1, 1);
		client.addPlayStreams(stream);
		appInstance.addPlayStreamByName(stream, name);
		return stream;
	}

	/*
	 * The file player makes the reader that the vhost names for the extension and sets it up, but the
	 * reader's file reader class name is a hidden string: the factory can't load a class named "" and
	 * hands it no file reader, so the reader's open stops at a NullPointerException. The player catches it
	 * before the stream's not-found status would go out, and ends the playlist: the client gets only the
	 * empty audio packet that ends it (one 12-byte chunk header) and no status.
	 */
	@Test
	public void playFile() throws Exception
	{
		List<String> log = StreamTestServer.captureLog();

		IMediaStream stream = play("clip");
		assertTrue(stream instanceof MediaStreamRecord);
		assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);

		client.getPlayResponse();
		assertTrue(client.getRespStreams().isPending());
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		assertEquals(12, client.getRespStreams().output(out, client));
		assertFalse(client.getRespStreams().isPending());

		assertEquals(1, readers.size());
		assertTrue(readers.get(0) instanceof MediaReaderH264);
		assertFalse(readers.get(0).isOpen());
		assertTrue(StreamTestServer.logged(log, ClassNotFoundException.class));
		assertTrue(StreamTestServer.logged(log, NullPointerException.class));
		assertFalse(client.getRespFunctions().isPending());
	}

	// a name that leaves the storage folder never becomes a playlist node
	@Test
	public void namesOutsideStorage()
	{
		IMediaStream stream = play("../clip");
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist();
		for (String name : new String[]{"sub/%2e%2e/%2E%2e/clip", "..\\clip", "a%5c..%2fclip"})
			stream.setName(name, null, ext, "", 0, -1, 2);
		assertEquals(0, playlist.size());
		stream.setName("sub/..clip", null, ext, "", 0, -1, 2);
		assertEquals(1, playlist.size());
		assertEquals(0, readers.size());
	}

	// a clone of a seconds index keeps its length, not its array's room, so a time past its end gives the last entry
	@Test
	public void cloneIndex()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 200);
		MediaStreamIndex copy = index.clone();
		assertEquals(200, copy.indexFileGet(5000));
		assertEquals(200, copy.indexFileLast());
	}

	// a seek asked for while the seeker is seeking is the one that the cursor ends with
	@Test
	public void seekDuringSeek()
	{
		final PlaylistCursor cursor = new PlaylistCursor();
		final PlaylistSeeker[] seeker = new PlaylistSeeker[1];
		IMediaReader reader = new MediaReaderH264()
		{
			public PlaylistSeekResult seek(long timecode, int keyMode)
			{
				if (timecode == 1000)
					seeker[0].seek(2000, PlaylistPlayer.SEEKTYPE_UNPAUSE);
				return new PlaylistSeekResult(timecode);
			}
		};
		seeker[0] = new PlaylistSeeker(appInstance.getStreams().getStream(client, 1, true), reader, cursor);
		seeker[0].seek(1000, PlaylistPlayer.SEEKTYPE_SEEK);
		seeker[0].run();
		assertEquals(2000, cursor.getSeekReqLocation());
		assertEquals(PlaylistPlayer.SEEKTYPE_UNPAUSE, cursor.getSeekType());
	}
}
