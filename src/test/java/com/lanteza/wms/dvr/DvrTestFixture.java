package com.lanteza.wms.dvr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * One vhost (made as the start makes it after the licence check, with its own handler threads), one application
 * instance and the DVR settings a config would give (names are numbers, classes by class name): the DVR recorder
 * and stream manager "7", the store "3" (withStore; else the instance has no DVR storage, as an edge) and the
 * storage folder.
 */
public class DvrTestFixture
{
	public static final String VHOST = "9";
	public static final String DVR = "7";
	public static final String STORE = "3";

	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	public final File storage;

	public DvrTestFixture(File root, boolean withStore) throws Exception
	{
		Bootstrap.setHomes(root.getPath(), root.getPath(), null);
		vhost = VHostSingleton.getInstance(VHOST, true);
		vhost.setCoreHandlerPoolSize(2);
		VHostSingleton.init(VHOST, root.getPath() + File.separator);
		new File(root, "1").mkdirs();		// the application folder

		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(DVR, new LiveStreamPacketizerItem(DVR, DvrLiveStreamManager.class.getName()));
		vhost.getDvrRecorderList().getDvrRecorderDefs().put(DVR, new DvrRecorderItem(DVR, LiveStreamDvrRecorder.class.getName()));
		appInstance = vhost.getApplication("1").getAppInstance("0");

		storage = new File(root, "s");
		if (withStore)
		{
			vhost.getDvrStoreList().getDvrStoreDefs().put(STORE, new DvrStoreItem(STORE));
			appInstance.getDvrApplicationContext().setStoreName(STORE);
		}
		appInstance.getDvrApplicationContext().setStorageDir(storage.getPath());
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
		for (int i = first; i < first + count; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * duration, (i + 1) * duration, new DvrChunkArtifact("0", String.valueOf(i), 1000)));
		return entries;
	}

	public void stop()
	{
		VHostSingleton.shutdown(VHOST);
	}
}
