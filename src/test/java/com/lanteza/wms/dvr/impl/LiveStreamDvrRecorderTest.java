/*
 * Feeds a recorder one second of generated video on an instance with a store and checks that
 * nothing records: the stream manager exists, but neither it nor the recorder reports recording.
 * videoPacket is also used by DvrRepeaterStreamStoreTest to build its chunk.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrTestFixture;
import com.lanteza.wms.dvr.IDvrStreamManager;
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
		// Nine-byte payload in which only the first byte differs between key frames and other
		// frames.
		packet.addData(new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 1}, 0, 9);
		packet.setAbsTimecode(timecode);
		// A relative timecode of 40 to match the 40 ms spacing that callers use for absolute
		// timecodes.
		packet.setTimecode(40);
		return packet;
	}

	@Test
	public void recordingStopsAtHiddenFileSystemClass() throws Exception
	{
		// the recorder the live receiver asks the stream map for, fed a second of video
		ILiveStreamDvrRecorder recorder = fixture.appInstance.getStreams().getDvrRecorder("5", DvrTestFixture.DVR, true);
		assertTrue(recorder instanceof LiveStreamDvrRecorder);
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(fixture.appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("5");
		// 25 frames at 40 ms, from 0 to 960, about one second, with only frame 0 a key frame.
		for (int i = 0; i < 25; i++)
			recorder.handlePacket(stream, videoPacket(i * 40, i == 0));
		// A pause before checking, so that work the recorder started for the stream has had time
		// to run.
		Thread.sleep(500);

		// on the stream's start the recorder starts its DVR stream manager, which makes the store's file system
		// from a class name that is hidden ("" at run time): there is none, the manager's init fails (see
		// DvrLiveStreamManagerTest), nothing records, and no packet gets as far as the recorder's licence check
		IDvrStreamManager manager = fixture.streamManager("5", false);
		assertNotNull(manager);
		assertFalse(manager.isRecording());
		assertNull(manager.getRecordingStreamStore());
		assertFalse(((LiveStreamDvrRecorder)recorder).isRecording());
	}
}
