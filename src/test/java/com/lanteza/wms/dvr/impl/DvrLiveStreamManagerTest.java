package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrTestFixture;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * Job: reload a DVR store and its manifest; and the manager's store registry and repeater items.
 */
public class DvrLiveStreamManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DvrTestFixture fixture;

	@Before
	public void setUp() throws Exception
	{
		fixture = new DvrTestFixture(tmp.getRoot(), true);
	}

	@After
	public void tearDown()
	{
		fixture.stop();
	}

	@Test
	public void reloadFindsNoArchivedStore() throws Exception
	{
		IDvrStreamManager recorder = fixture.streamManager("5", true);
		IDvrStreamStore recorded = recorder.startRecording();
		assertTrue(recorded instanceof DvrRecordableStreamStore);
		// the main manifest's file name is hidden ("" at run time): persisting it resolves to the store's own
		// folder, which the persister deletes as the old manifest and writes in its place (its lines are hidden too)
		File storeDir = new File(recorded.getFileSystem().getBasePath());
		assertEquals(new File(fixture.storage, fixture.appInstance.getContextStr()), storeDir);
		assertTrue(storeDir.isFile());
		assertEquals(0, storeDir.length());
		recorder.stopRecording();
		fixture.appInstance.getStreams().removeLiveStreamPacketizer("5", DvrTestFixture.DVR);

		// a new stream manager on the same storage loads the archived stores through the recordings loader,
		// whose class name is hidden: no loader, no store
		IDvrStreamManager reloaded = fixture.streamManager("5", true);
		assertNotSame(recorder, reloaded);
		assertTrue(reloaded.getStreamStores().isEmpty());
		assertNull(reloaded.getDefaultStreamingStore());

		// what the version handler calls for an archived store: the store comes back, but the manifest reader
		// finds no main manifest (hidden file name), so the store holds no entries and neither plays nor records
		IDvrStreamStore loaded = reloaded.loadArchivedStore(recorded.getStreamName(), new DvrManifestHolder(null));
		assertNotNull(loaded);
		assertEquals(storeDir, new File(loaded.getFileSystem().getBasePath()));
		assertTrue(loaded.getManifest().getRecordedEntries(9).isEmpty());
		assertFalse(loaded.canPlay());
		assertFalse(loaded.canRecord());
	}

	@Test
	public void storesAreUnregisteredAndRepeaterItemsRoundTrip()
	{
		IDvrStreamManager origin = fixture.streamManager("5", true);
		IDvrStreamStore store = origin.startRecording();
		store.addManifestEntries(DvrTestFixture.videoEntries(0, 3, 2000));

		// the recording store's versioned name ("" at run time) holds no version that can be read back:
		// the manager can't register it, so lookups by name, adds and purges by name miss it
		assertSame(store, origin.getRecordingStreamStore());
		assertTrue(origin.getStreamStores().isEmpty());
		assertNull(origin.getStreamStore(store.getStreamName()));
		origin.addManifestEntries(store.getStreamName(), DvrTestFixture.videoEntries(3, 1, 2000));
		assertEquals(3, store.getManifest().getRecordedEntries(9).size());

		// what an edge asks for first: the initial manifest (its channels without entries), then the recorded
		// entries by type, as the origin serializes them
		TimeMapRecord record = new TimeMapRecord(0, 1000, 90000, 1234567890123L);
		store.addManifestEntries(java.util.Collections.<DvrManifestEntry>singletonList(new DvrManifestTimeMapEntry(0, 0, record)));
		List<DvrRepeaterHolder> holders = new ArrayList<DvrRepeaterHolder>();
		origin.getInitialRepeaterItems(holders);
		assertEquals(3, holders.size());
		List<DvrRepeaterHolder> received = new ArrayList<DvrRepeaterHolder>();
		for (DvrRepeaterHolder holder : holders)
		{
			DvrRepeaterHolderSerialized data = holder.serialize(null);
			received.add(DvrRepeaterHolder.deserialize(data.getHeader(), data.getHoffset(), data.getHlen()));
		}
		assertEquals(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, received.get(0).getRepeaterType());
		IDvrManifest manifest = received.get(0).getManifest();
		assertNotNull(manifest.getManifestChannel(9));
		assertTrue(manifest.getRecordedEntries(9).isEmpty());
		assertEquals(3, manifest.getNextChunkIndex());

		TimeMapRecord timeMap = ((DvrManifestTimeMapEntry)received.get(1).getManifestEntries().get(0)).getTimeMapping();
		assertEquals(1000, timeMap.packetTimecode);
		assertEquals(90000, timeMap.packetTimecode90);
		assertEquals(1234567890123L, timeMap.utcTimecode);

		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, received.get(2).getRepeaterType());
		List<DvrManifestEntry> entries = received.get(2).getManifestEntries();
		assertEquals(3, entries.size());
		assertEquals(2, entries.get(2).getIndex());
		assertEquals(4000, entries.get(2).getStartTimecode());
		assertEquals(6000, entries.get(2).getStopTimecode());
	}
}
