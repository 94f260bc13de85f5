package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;

/**
 * Job: play a time range of a DVR store back through a player adapter.
 */
public class DvrPlayerAdapterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DvrTestFixture fixture;

	@Before
	public void setUp() throws Exception
	{
		fixture = new DvrTestFixture(tmp.getRoot(), false);
	}

	@After
	public void tearDown()
	{
		fixture.stop();
	}

	@Test
	public void playlistOfTimeRange()
	{
		// an edge (no storage): the origin's initial manifest makes the store, the default for playing
		IDvrStreamManager manager = fixture.streamManager("5", true);
		manager.initialManifest("", null);
		IDvrStreamStore store = manager.getDefaultStreamingStore();
		assertTrue(store instanceof DvrRepeaterStreamStore);
		store.addManifestEntries(DvrTestFixture.videoEntries(0, 10, 2000));

		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		assertEquals(store.getStreamName(), adapter.determineStreamVersion(manager, new HashMap<String, String>(), "5"));

		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setPlaylistStart(5000);
		request.setPlaylistEnd(11000);
		assertTrue(adapter.isPlaylistReady(store, request));
		assertEquals(4000, adapter.calcBitrate(store, 9, 0));

		// the playlist's tags and segment names are hidden; the numbers stay: the target duration (3 s), the media
		// sequence (the first chunk of the range, 2 at 4-6 s) and one duration line per chunk up to the one at 10-12 s
		String[] lines = new String(adapter.getAbsolutePlaylist(null, store, request)).split("\n");
		assertEquals("3", lines[0]);
		assertEquals("2", lines[1]);
		assertEquals(2 + 4 * 2 - 1, lines.length);
		for (int i = 2; i < lines.length; i += 2)
			assertEquals("2", lines[i]);

		// a range starting where a chunk starts begins with that chunk (3 at 6-8 s)
		request.setPlaylistStart(6000);
		lines = new String(adapter.getAbsolutePlaylist(null, store, request)).split("\n");
		assertEquals("3", lines[1]);
		assertEquals(2 + 3 * 2 - 1, lines.length);

		// with no delegate class set, the request for a list of stores is the default one: all that is recorded
		DvrPlaylistRequest listRequest = adapter.getDvrPlaylistRequest(null, Arrays.asList(store), new HashMap<String, String>());
		assertEquals(0, listRequest.getPlaylistStart());
		assertEquals(20000, listRequest.getPlaylistEnd());
	}

	// a multi-bitrate SanJose manifest asked for live while its stream still records: like the single-bitrate one
	// it is declared live, with the DVR window tag (its markup is hidden: a line of a tab) in place of the recorded
	// duration (20 s) (the store is put under the version its name gives: the version format is hidden, so every
	// name reads as version -1)
	@Test
	public void multibitrateManifestOfRecordingStreamIsLive()
	{
		IDvrStreamManager manager = fixture.streamManager("5", true);
		manager.initialManifest("5", null);
		IDvrStreamStore store = manager.getDefaultStreamingStore();
		store.addManifestEntries(DvrTestFixture.videoEntries(0, 10, 2000));
		assertTrue(store.startRecording());
		((DvrStreamManagerBase)manager).streams.put(-1, store);

		HTTPStreamerSanJoseLiveIndex index = new HTTPStreamerSanJoseLiveIndex()
		{
			public List<String> getStreamNames() { return Arrays.asList("5"); }
			public List<Long> getBitrates() { return Arrays.asList(400000L); }
		};
		DvrPlayerAdapterSanJose adapter = new DvrPlayerAdapterSanJose();
		assertTrue(Arrays.asList(adapter.getPlaylistF4M(null, store, new DvrPlaylistRequest()).split("\n")).contains("\t"));
		List<String> lines = Arrays.asList(adapter.getMultibitratePlaylistF4M(null, "5", fixture.appInstance, new DvrSessionInfo(fixture.appInstance, DvrTestFixture.DVR), null, index, new DvrPlaylistRequest()).split("\n"));
		assertTrue(lines.contains("\t"));
		assertFalse(lines.contains("20"));
	}

	@Test
	public void liveEntriesLeaveTheLiveEdgeOutAfterAPurge()
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, true, 10, 2);
		for (DvrManifestEntry entry : DvrTestFixture.videoEntries(0, 10, 2000))
			channel.addToManifest(entry);
		channel.remove(new DvrManifestEntryRange(9, 0, 4));

		List<DvrManifestEntry> live = channel.getLiveEntries(0);
		assertEquals(3, live.size());
		assertEquals(5, live.get(0).getIndex());
		assertEquals(7, live.get(2).getIndex());
		assertEquals(7, channel.getLastLiveEntry().getIndex());
	}
}
