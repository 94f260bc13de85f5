package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrTestFixture;
import com.lanteza.wms.dvr.IDvrStoreChunkListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;

/**
 * Job: record a live stream's packets into a DVR store on disk.
 */
public class LiveStreamDvrRecorderTest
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

	static AMFPacket videoPacket(long timecode, boolean key)
	{
		AMFPacket packet = new AMFPacket(9, 1, 9);
		packet.addData(new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 1}, 0, 9);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(40);
		return packet;
	}

	@Test
	public void recorderDropsPacketsAtLicenceCheck() throws Exception
	{
		// the stream's DVR stream manager records into a new store (what the recorder starts on the stream's start)
		IDvrStreamManager manager = fixture.streamManager("5", true);
		IDvrStreamStore store = manager.startRecording();
		assertEquals("", store.getStreamName());		// the format of versioned store names is hidden
		final int[] chunks = new int[1];
		store.addDvrChunkListener(new IDvrStoreChunkListener()
		{
			public void preChunkAdded(IDvrStreamManager m, IDvrStreamStore s) { chunks[0]++; }
			public void postChunkAdded(IDvrStreamManager m, IDvrStreamStore s) {}
			public void preChunksPurged(IDvrStreamManager m, IDvrStreamStore s, DvrManifestEntryRangeGroup g) {}
			public void postChunksPurged(IDvrStreamManager m, IDvrStreamStore s, DvrManifestEntryRangeGroup g, List<DvrManifestEntry> e) {}
		});

		// the recorder the live receiver asks the stream map for, fed 12 s of video with a key frame each second
		ILiveStreamDvrRecorder recorder = fixture.appInstance.getStreams().getDvrRecorder("5", DvrTestFixture.DVR, true);
		assertTrue(recorder instanceof LiveStreamDvrRecorder);
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(fixture.appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("5");
		for (int i = 0; i < 300; i++)
			recorder.handlePacket(stream, videoPacket(i * 40, i % 25 == 0));
		Thread.sleep(1000);

		// no licence: the recorder's licence holder is never granted, so internalHandlePacket drops every
		// packet and no chunk reaches the store
		assertFalse(recorder.getLicenseHolder().isValid());
		assertTrue(manager.isRecording());
		assertEquals(0, chunks[0]);
	}

	@Test
	public void storingChunksStopsAtHiddenChunkFileName()
	{
		IDvrStreamManager manager = fixture.streamManager("6", true);
		DvrPacketHolder video = new DvrPacketHolder();
		video.setType(9);
		video.setCodec(7);
		video.setRealTimecode(System.currentTimeMillis());
		for (int i = 0; i < 3; i++)
			video.addHolder(new DvrPacketHolder(videoPacket(i * 40, i == 0), 9, 7, false, i * 40, i * 40 * 90));

		// what the recorder's endChunk hands on: the manager starts recording and the store builds the chunk,
		// but the chunk's container and file names are hidden ("" at run time) and so is the writer's file mode:
		// the write fails and the store then asks the size of the null path
		try
		{
			manager.storeChunks(120, video, -1, null, -1, null);
			fail();
		}
		catch (NullPointerException e)
		{
			String trace = java.util.Arrays.toString(e.getStackTrace());
			assertTrue(trace, trace.contains("DvrDefaultFileSystem.getSize") && trace.contains("DvrStreamStoreBase.createChunkArtifact"));
		}
		assertTrue(manager.isRecording());
		assertTrue(manager.getRecordingStreamStore().getManifest().getRecordedEntries(9).isEmpty());
	}
}
