/*
 * Builds a started test application instance wired for DVR: a packetizer and a recorder definition
 * both keyed by DVR, a store when asked for, and a storage folder under the given root. Tests then
 * get stream managers through streamManager, always by that same DVR name. stop stops the shared
 * StreamTestServer, not anything held per instance, so each test must call it after use.
 */
package com.lanteza.wms.dvr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

/**
 * The test application instance with the DVR settings a config would give (names are numbers, classes by class
 * name): the DVR recorder and stream manager "7", the store "3" (withStore; else the instance has no DVR storage,
 * as an edge) and the storage folder.
 */
public class DvrTestFixture
{
	public static final String DVR = "7";
	public static final String STORE = "3";

	public final IApplicationInstance appInstance;

	public DvrTestFixture(File root, boolean withStore) throws Exception
	{
		appInstance = StreamTestServer.start(root);
		IVHost vhost = appInstance.getVHost();
		// Both definitions use the key DVR, the same name that streamManager and
		// setDvrRecorderList pass on, so the three must stay in step.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(DVR, new LiveStreamPacketizerItem(DVR, DvrLiveStreamManager.class.getName()));
		vhost.getDvrRecorderList().getDvrRecorderDefs().put(DVR, new DvrRecorderItem(DVR, LiveStreamDvrRecorder.class.getName()));
		if (withStore)
		{
			vhost.getDvrStoreList().getDvrStoreDefs().put(STORE, new DvrStoreItem(STORE));
			// The store name is set only here, so an instance built with withStore false has no
			// store name at all.
			appInstance.getDvrApplicationContext().setStoreName(STORE);
		}
		// Storage goes to folder s under root, so every TemporaryFolder gives a new empty storage
		// folder.
		appInstance.getDvrApplicationContext().setStorageDir(new File(root, "s").getPath());
		appInstance.setDvrRecorderList(DVR);
	}

	public IDvrStreamManager streamManager(String streamName, boolean create)
	{
		return DvrStreamManagerUtils.getStreamManager(appInstance, DVR, streamName, create);
	}

	/**
	 * Video chunk entries with the indexes first.. and the given duration each, their artifacts in container "0".
	 */
	public static List<DvrManifestEntry> videoEntries(int first, int count, int duration)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Entry i spans i*duration to (i+1)*duration with type 9 and artifact name i. For example,
		// first 0, count 10 and duration 2000 give indexes 0..9 running from 0..2000 up to
		// 18000..20000.
		for (int i = first; i < first + count; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * duration, (i + 1) * duration, new DvrChunkArtifact("0", String.valueOf(i), 1000)));
		return entries;
	}

	public void stop()
	{
		StreamTestServer.stop();
	}
}
