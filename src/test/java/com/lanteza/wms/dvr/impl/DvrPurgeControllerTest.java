/*
 * Drives purging on an edge store that holds ten 2 s video chunks. It builds a DvrPurgeController
 * directly, moves its DVR time forward, and reads the remove-manifest-entries holders that the
 * manager emits through getRepeaterItemsDvr. The 10 s window set in setUp drives every range
 * asserted as time goes from 20 s to 24 s to 40 s. purgeEntries is called by hand to show what a
 * purge does to the manifest.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrTestFixture;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

/**
 * Job: purge the chunks that left the DVR window.
 */
public class DvrPurgeControllerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DvrTestFixture fixture;

	@Before
	public void setUp() throws Exception
	{
		fixture = new DvrTestFixture(tmp.getRoot(), false);
		// The controller works in milliseconds: a window of 10 puts its last purge time 10000
		// behind the current time.
		fixture.appInstance.getDvrApplicationContext().setWindowDuration(10);
	}

	@After
	public void tearDown()
	{
		fixture.stop();
	}

	@Test
	public void purgeOfChunksOutOfTheWindow()
	{
		// an edge's store (a recording store can't be made: its file system's class name is hidden)
		IDvrStreamManager manager = fixture.streamManager("5", true);
		manager.initialManifest("", null);
		IDvrStreamStore store = manager.getDefaultStreamingStore();
		// Indexes 0..9, chunk i from i*2000 to (i+1)*2000 ms, so the last chunk ends at 20000.
		store.addManifestEntries(DvrTestFixture.videoEntries(0, 10, 2000));

		// the store makes its purge controller from a hidden class name: at run time it has none, nothing purges
		assertNull(store.getPurgeController());

		// the controller the store would make: with a 10 s window at DVR time 20 s, the chunks that ended
		// before 10 s (0..3) go, and the last three chunks would always stay
		IDvrPurgeController controller = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		// At 20000 the cutoff is 10000. Chunks 0..3 end at 2000..8000 and fall out, while chunk 4
		// ends exactly at 10000 and is kept.
		controller.setCurrentDvrTime(20000);
		assertEquals(20000, controller.getCurrentTime());
		assertEquals(10000, controller.getLastPurgeTime());

		// the purge goes through the manager, which hands it on to the edges; it can't find the store by its
		// versioned name (hidden format), so the store keeps its entries
		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		// The newest holder is taken as the purge, so the test depends on the purge holder being
		// appended last.
		manager.getRepeaterItemsDvr(items, -1);
		DvrRepeaterHolder purge = items.get(items.size() - 1);
		assertEquals(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, purge.getRepeaterType());
		DvrManifestEntryRangeGroup ranges = purge.getEntryRanges();
		assertEquals(1, ranges.ranges.size());
		DvrManifestEntryRange range = ranges.ranges.get(0);
		assertEquals(9, range.getType());
		assertEquals(0, range.getStartIndex());
		assertEquals(3, range.getEndIndex());
		// Still all ten entries: the manager's purge did not reach this store.
		assertEquals(10, store.getManifest().getRecordedEntries(9).size());

		// what the manager does with a store it finds: the entries in the range leave the manifest
		store.purgeEntries(ranges);
		// Removing 0..3 inclusive leaves 6 of the 10 entries, and the first is now index 4.
		assertEquals(6, store.getManifest().getRecordedEntries(9).size());
		assertEquals(4, store.getManifest().getFirstEntry(9).getIndex());

		// later, at 24 s: the chunks that ended before 14 s; the one ending at 14 s stays
		int holders = items.size();
		controller.setCurrentDvrTime(24000);
		items.clear();
		manager.getRepeaterItemsDvr(items, -1);
		assertEquals(holders + 1, items.size());
		range = items.get(holders).getEntryRanges().ranges.get(0);
		// At 24000 the cutoff is 14000. Chunk 4 (ends 10000) and chunk 5 (ends 12000) go, and
		// chunk 6, ending at 14000, stays.
		assertEquals(4, range.getStartIndex());
		assertEquals(5, range.getEndIndex());

		// at 40 s all chunks left the window, but the last three stay available
		controller.setCurrentDvrTime(40000);
		items.clear();
		manager.getRepeaterItemsDvr(items, -1);
		range = items.get(items.size() - 1).getEntryRanges().ranges.get(0);
		// At 40000 the cutoff of 30000 passes every chunk, yet the range stops at 6, so chunks
		// 7..9, the last three of ten, remain.
		assertEquals(4, range.getStartIndex());
		assertEquals(6, range.getEndIndex());
	}
}
