package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamPlaylistTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IApplicationInstance appInstance = null;
	private Stream stream = null;
	private List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start()
	{
		appInstance = StreamTestServer.start(tmp.getRoot());
		Publisher source = Publisher.createInstance(appInstance);
		StreamTestServer.addStreamType(appInstance, source.getStreamType(), MediaStreamLive.class, MediaStreamLivePlay.class);
		source.publish("src");
		try
		{
			source.addVideoData(new byte[]{0x17, 1, 0, 0, 0, 1}, 0);
		}
		catch (NumberFormatException e)
		{
			// the refused stream licence (see LivePublishPlayTest)
		}

		stream = Stream.createInstance(appInstance, "out");
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream s, PlaylistItem item)
			{
				events.add("start" + item.getIndex() + item.getName());
			}

			public void onPlaylistItemStop(Stream s, PlaylistItem item)
			{
				events.add("stop" + item.getIndex() + item.getName());
			}
		});
	}

	@After
	public void stop()
	{
		stream.closeAndWait();
		StreamTestServer.stop();
	}

	private void waitForEvents(int count) throws Exception
	{
		long start = System.currentTimeMillis();
		while (events.size() < count && System.currentTimeMillis() - start < 5000)
			Thread.sleep(20);
	}

	/*
	 * The server-side stream publishes "out" and plays its playlist of live items one second each,
	 * once through. Its source stays empty behind the licence gate, so "out" gets no packets. A
	 * playlist file is read by element names that are hidden, so it yields no item.
	 */
	@Test
	public void playPlaylist() throws Exception
	{
		IMediaStream out = appInstance.getStreams().getStream("out");
		assertTrue(out instanceof MediaStreamLive);
		stream.setRepeat(false);
		assertTrue(stream.play("src", -2, 1, true));
		assertTrue(stream.addToPlaylist(1, "src", -2, 1));
		waitForEvents(4);
		assertEquals(Arrays.asList("start0src", "stop0src", "start1src", "stop1src"), events);
		assertTrue(out.getPlayPackets().isEmpty());

		File file = tmp.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write("<a><b/></a>");
		writer.close();
		assertFalse(stream.play(file.getPath()));
	}

	// items go in after a named item or at an index; the item that plays can't be removed
	@Test
	public void editPlaylist() throws Exception
	{
		assertTrue(stream.play("a", -2, -1, true));
		waitForEvents(1);
		assertTrue(stream.addToPlaylist("a", "c", -2, -1));
		assertFalse(stream.addToPlaylist("x", "d", -2, -1));
		assertTrue(stream.addToPlaylist(1, "b", -2, -1));
		assertFalse(stream.removeFromPlaylist("a"));
		assertTrue(stream.removeFromPlaylist("c"));
		List<PlaylistItem> playlist = stream.getPlaylist();
		assertEquals(2, playlist.size());
		assertEquals("b", playlist.get(1).getName());
		assertEquals(1, playlist.get(1).getIndex());
		stream.previous();
		waitForEvents(3);
		stream.next();
		waitForEvents(5);
		assertEquals(Arrays.asList("start0a", "stop0a", "start1b", "stop1b", "start0a"), events);
	}

	// an index asked of an empty playlist is passed over; once the stream has closed, its playlist is empty and takes no edits
	@Test
	public void emptyAndClosedPlaylist() throws Exception
	{
		stream.play(0);
		assertNull(stream.getCurrentItem());
		assertTrue(stream.play("a", -2, -1, true));
		waitForEvents(1);
		stream.closeAndWait();
		assertTrue(stream.getPlaylist().isEmpty());
		assertFalse(stream.addToPlaylist("a", "b", -2, -1));
		assertFalse(stream.removeFromPlaylist("a"));
	}

	// a file item whose media reader isn't made (no reader is listed for its extension) ends, and the next one plays
	@Test
	public void itemWithoutMediaReaderEnds() throws Exception
	{
		stream.setRepeat(false);
		assertTrue(stream.play("a", -1, -1, true));
		assertTrue(stream.addToPlaylist(1, "b", 5, -1));
		waitForEvents(4);
		assertEquals(Arrays.asList("start0a", "stop0a", "start1b", "stop1b"), events);
	}
}
