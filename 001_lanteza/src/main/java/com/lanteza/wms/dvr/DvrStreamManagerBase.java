/*
 * Manages DVR recording and playback for one live stream. It keeps a map of versioned stream
 * stores keyed by the version number parsed from each store name, plus which store is recording
 * and which one serves playback by default. init gathers the configuration, sets up encryption and
 * checks the storage folder. After that, recording calls (start, stop, pause, resume, storeChunks)
 * go through the recording store, and store and recording listeners are notified outside the
 * locks. A repeater log of numbered holders records manifest changes so that other servers can
 * catch up from a given sequence. Subclasses supply the concrete store through
 * constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{  
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
	/**
	 * Instance flag that initProperties overwrites from configuration, so it has no effect until
	 * init has run.
	 */
	protected boolean debugMethods = false;
	protected static final boolean debugRepeater = false;
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	protected IDvrStreamStore recordingStore = null;
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Ordered by version so that lastKey is always the highest version. Only stores whose name
	 * parses to a version of zero or more are ever added.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	protected String dvrStorageDirectory = "";
	protected String archiveStrategy = "";
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties raises any configured value below 3 back up to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;  // minimum number of chunks to keep available
	/**
	 * Each of these class-name fields is replaced in initProperties by its configured property,
	 * defaulting to "", so these starting values only matter before init.
	 */
	protected String chunkReaderClass = Base64.endsWith("", 37 * 37);
	protected String chunkWriterClass = FileChunk.substring(37 * 11, "");
	protected String dvrFileSystemClass = FileChunk.substring(230 / 57, "");
	protected String manifestPersisterClass = Base64.endsWith("", 1012 / 146);
	protected String manifestWriterClass = Base64.endsWith("", 31 * 37);
	protected String manifestReaderClass = Base64.endsWith("", 908 / 170);
	protected String chunkMemoryCacheClass = FileChunk.substring(49 + 58, "");
	protected String dvrRecordingsLoaderClass = FileChunk.substring(454 / 105, "");
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	/**
	 * Read only by toString here; nothing shown changes it.
	 */
	protected int nextVersion = 0;
	/**
	 * Guards store resets and the repeater holder list. Recording-state changes and store creation
	 * lock on this object instead, and the encryption info has its own encLock.
	 */
	protected Object lock = new Object();

	// repeater fields
	private long repeaterSequence = 0;
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	protected boolean hasStorage;

	private boolean debugStackTraces = false;

	/**
	 * Guards reads and writes of cupertinoEncInfo, which both the key rotation on the
	 * chunk-storing path and initialisation replace.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented before every chunk write attempt that reaches the encryption step, so the first
	 * chunk passed to key rotation gets id 1.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * The live timeout is 300000 ms and the startup timeout is 60000 ms. checkTimeout compares
	 * elapsed times against these values.
	 */
	public DvrStreamManagerBase()
	{
		streamTimeout = 5 * 60 * 1000;			// 5 minutes
		streamStartupTimeout = 1 * 60 * 1000;	// 1 minute
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(9 * 53, ""), FileChunk.substring(53 * 63, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));

		super.init(streamName, packetizerName, appInstance, packItem);
		IVHost vhost = appInstance.getVHost();
		// get the required objects
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		// buildEnvironmentMap reads the inherited appInstance field rather than the parameter, so
		// it is called only after super.init.
		Map<String, String> environmentMap = buildEnvironmentMap();
		// Variables in the configured storage path are replaced from the map built from the vhost
		// name, home path, application name and instance name.
		String dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(dvrApplicationContext.getStorageDir(), environmentMap);
		this.dvrStorageDirectory = dvrStorageDirectory;
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 27 * 59), Base64.endsWith("", -21 - 29), getContextStr(), dvrStorageDirectory));

		storeItemName = dvrApplicationContext.getStoreName();
		// find the store item in the DvrStoreList
		DvrStoreList dvrStoreList = vhost.getDvrStoreList();
		if(storeItemName != null)
		{
			dvrStoreItem = dvrStoreList.getDvrStoreDef( storeItemName );
			// A configured store name with no matching definition leaves dvrStoreItem null, which
			// later means no storage at all.
			if(dvrStoreItem == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 48 + 95) + storeItemName);
		}

		// The manager counts as a recorder whenever the instance's recorder list is non-empty.
		// This one flag gates every recording operation below.
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

		archiveStrategy = dvrApplicationContext.getArchiveStrategy();
		dvrWindowSeconds = dvrApplicationContext.getWindowDuration();

		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		initProperties();
		initEncryption();
		
		initStorage();
	}
	
	/**
	 * Sets hasStorage from three cases: no store item gives false, a recorder creates the folder
	 * if it is missing, and a non-recorder only checks whether it exists and warns if not.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			String path = appInstance.getContextStr();
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, path );
			if (isRecorder)
			{
				if (fs.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// The result of createFileSystem becomes hasStorage directly, so a failed
					// create leaves storage disabled.
					hasStorage = fs.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(486 / 113, ""), FileChunk.substring(-23 + 56, ""), getContextStr(), fs.getBasePath()));
				}
			}
			else
			{
				hasStorage = fs.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(29 - -40, ""), FileChunk.substring(871 / 153, ""), getContextStr(), fs.getBasePath()));
			}
		}
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(-17 - -7, ""), Base64.endsWith("", 945 / 191), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Merges properties in a fixed order: packetizer, then store definition, then the
	 * application's DVR properties. Because each putAll overwrites earlier keys, the application
	 * values win on a conflict.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// get the properties
		if(packItem != null)
			properties.putAll(packItem.getProperties());
		if(dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());

		logger.info(FileChunk.substring(89 - 62, "") + properties);

		dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.substring(-17 - -7, ""), 3);
		// Clamp example: a configured value of 2 logs a warning and becomes 3. A value of 5 is
		// kept.
		if (dvrMinimumAvailableChunks < 3) {
			logger.warn(String.format(Base64.endsWith("", 83 + 28), Base64.endsWith("", 20 + 28), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}

		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.substring(37 * 19, ""), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.endsWith("", 14 - 6), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.endsWith("", 39 * 19), cupertinoEncryptionAPIBased);

		// These lookups default to "", not to the current field values, so any class name not
		// configured ends up empty after init.
		chunkReaderClass = properties.getPropertyStr(Base64.endsWith("", 15 * 23), "");
		chunkWriterClass = properties.getPropertyStr(FileChunk.substring(35 - -30, ""), "");
		dvrFileSystemClass = properties.getPropertyStr(Base64.endsWith("", 21 * 61), "");
		manifestPersisterClass = properties.getPropertyStr(FileChunk.substring(91 - 36, ""), "");
		manifestWriterClass = properties.getPropertyStr(Base64.endsWith("", 421 / 76), "");
		manifestReaderClass = properties.getPropertyStr(Base64.endsWith("", 62 - 39), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.endsWith("", 73 - 36), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.endsWith("", 5 + 90), "");

		debugMethods = properties.getPropertyBoolean(FileChunk.substring(67 + 115, ""), false);
		debugStackTraces = properties.getPropertyBoolean(FileChunk.substring(990 / 231, ""), false);
	}

	/**
	 * Builds the variable map that init uses to expand the storage directory path. There are four
	 * entries, taken from the vhost and the application instance.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> propmap = new HashMap<String, String>();
		propmap.put(Base64.endsWith("", 25 * 19), vhost.getName());
		propmap.put(FileChunk.substring(1223 / 185, ""),  vhost.getHomePath());
		propmap.put(FileChunk.substring(55 * 9, ""),  appInstance.getApplication().getName());
		propmap.put(Base64.endsWith("", 57 * 53),  appInstance.getName());
		return propmap;
	}

	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Only a recorder may hold a recording store. On a non-recorder even a null argument is
	 * ignored apart from the warning.
	 */
	public void setRecordingStreamStore(IDvrStreamStore stream)
	{
		if (debugStackTraces)
		{
			Throwable throwable = new Exception(FileChunk.substring(33 * 25, ""));
			String stackTrace = DebugUtils.stackTraceToString(throwable);
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(6 - 39, ""), Base64.endsWith("", -60 - -46), getContextStr(), stream, stackTrace));
		}

		if (isRecorder)
		{
			recordingStore = stream;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 75 + 106), Base64.endsWith("", 10 - -23), getContextStr()));
		}
	}

	public void setDefaultStreamingStore(IDvrStreamStore stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(11 * 55, ""), FileChunk.substring(49 * 53, ""), getContextStr(), stream));

		streamingStore = stream;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 3 * 33), Base64.endsWith("", -33 - 9), getContextStr(), streamingStore));
		return streamingStore;
	}

	/**
	 * Ignores null, names without a parseable version (negative result) and a version already in
	 * the map, each with a warning apart from null. The first store registered for a version is
	 * kept.
	 */
	protected void addStreamStore(IDvrStreamStore stream)
	{
		if (stream == null)
			return;

		String streamName = stream.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(498 / 118, ""), FileChunk.substring(63 * 17, ""), getContextStr(), version, streamName));
			return;
		}
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 30 + 59), Base64.endsWith("", 804 / 140), getContextStr(), streamName));
			return;
		}
		synchronized (streams)
		{
			streams.put(version, stream);
		}
	}

	/**
	 * Removes the store from the version map. It then clears the recording and default streaming
	 * references if either points to a store with the same name, so neither can name a store the
	 * map no longer holds.
	 */
	protected void removeStreamStore(IDvrStreamStore stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 403 / 102), Base64.endsWith("", 63 * 35), getContextStr(), stream));
		if (stream == null)
			return;

		String streamName = stream.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (streams.containsKey(version))
		{
			streams.remove(version);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 955 / 245), Base64.endsWith("", 28 + 86), getContextStr(), streamName));
		}

		if ((getRecordingStreamStore() != null) && streamName.equals(getRecordingStreamStore().getStreamName()))
			setRecordingStreamStore(null);
		if ((getDefaultStreamingStore() != null) && streamName.equals(getDefaultStreamingStore().getStreamName()))
			setDefaultStreamingStore(null);
	}

	/**
	 * Returns a new list, so callers such as startRecording and shutdown can remove items from it
	 * without touching the map.
	 */
	public List<IDvrStreamStore> getStreamStores()
	{
		List<IDvrStreamStore> streamsArray = new ArrayList<IDvrStreamStore>(streams.values());
		return streamsArray;
	}

	public IDvrStreamStore getHighestVersionedStore()
	{
		if ((streams == null) || streams.isEmpty())
			return null;
		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 when there are no stores, which makes the next version chosen by
	 * determineNextStreamName equal to 0.
	 */
	public int getHighestVersion()
	{
		if ((streams == null) || streams.isEmpty())
			return -1;
		int result;
		result = streams.lastKey().intValue();
		return result;
	}

	/**
	 * Also refreshes the activity time. A name without a valid version parses to a negative
	 * number, and no negative key is ever stored, so the lookup returns null.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		touch();
		if (streams == null)
			return null;
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		return streams.get(version);
	}

	/**
	 * Returns null and starts nothing for non-recorders or when a recording is already running.
	 * The whole store selection runs while holding this object's monitor.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 25 - -41), FileChunk.substring(-4 - -19, ""), getContextStr(), this));

		if ((isRecorder == false))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 55 * 51), Base64.endsWith("", 11 - -39), getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(328 / 97, ""), Base64.endsWith("", 1398 / 202), getContextStr()));

			return null;
		}

		IDvrStreamStore recordStore = null;
		synchronized (this)
		{
			// Store choice in order: the current recording store, then an existing one chosen by
			// the version handler, then a new store named with the next version.
			recordStore = getRecordingStreamStore();
			if (recordStore == null)
			{
				recordStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
			if (recordStore == null)
			{
				String name = determineNextStreamName();
				recordStore = createStreamStore(name);
				if (recordStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(562 / 89, ""), FileChunk.substring(11 * 5, ""), getContextStr(), name));
					return null;
				}
			}
			if (!recordStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 2 - -5), FileChunk.substring(88 - 19, ""), getContextStr(), recordStore.getStreamName()));				
				return null;
			}

			// The new recording store also becomes the default streaming store, so playback
			// requests are served from the store being written.
			setRecordingStreamStore(recordStore);

			setDefaultStreamingStore(recordStore);			// start returning this on requests
			recordStore.setHasEncryption(hasEncryption());

			// get streamVersionHandler and handle new stream
			if(streamVersionHandler != null)
			{
				List<IDvrStreamStore> dvrStores =getStreamStores();
				// exclude the store being recorded to
				if (dvrStores.contains(recordStore))
				{
					dvrStores.remove(recordStore);
				}
				// let the version handler decide which of the other stores to delete
				removeStoresOnRecord(dvrStores);
			}
		} // end of sync block

		// Listeners are called after the monitor is released. A null return on any earlier failure
		// means no notification is sent.
		notifyRecordingStarted(recordStore);
		return recordStore;
	}

	/**
	 * Each store the version handler approves is deleted through deleteArchivedStore, which also
	 * removes it from the map.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> dvrStores)
	{
		if (streamVersionHandler == null)
			return;
		for (IDvrStreamStore existingStore : dvrStores)
		{
			String streamName = existingStore.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, existingStore))
			{
				deleteArchivedStore(streamName);
			}
		}
	}

	/**
	 * Example: stores at versions 0, 1 and 2 make the next name use version 3. With no stores the
	 * version is 0.
	 */
	private final String determineNextStreamName()
	{
		int highestVersion = getHighestVersion();
		String name = String.format(Base64.endsWith("", 39 * 27), streamName, highestVersion + 1);
		return name;
	}

	/**
	 * Returns null when the caller is not a recorder, when there is no recording store, when it is
	 * not recording, or when the store refuses to stop. Only on success is the recording reference
	 * cleared and listeners notified.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 514 / 88), Base64.endsWith("", 346 / 55), getContextStr(), this));

		if ((isRecorder == false))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(17 - -17, ""), Base64.endsWith("", 495 / 123), getContextStr()));
			return null;
		}

		IDvrStreamStore recordStore = null;
		synchronized (this)
		{
			recordStore = getRecordingStreamStore();
			if (recordStore == null)
			{
				return null;
			}

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(127 - 88, ""), Base64.endsWith("", 66 + 124), getContextStr()));
				return null;
			}

			if (recordStore.stopRecording() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 105 - 82), Base64.endsWith("", 15 * 29), getContextStr(), recordStore.getStreamName()));
				return null;
			}
			setRecordingStreamStore(null);
		}
		notifyRecordingStopped(recordStore);
		return recordStore;
	}

	/**
	 * Pause and resume keep the same store as the recording store. They only change its state and
	 * notify listeners, and return null on any failure.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 32 + 25), Base64.endsWith("", 47 - 49), getContextStr(), this));

		if ((isRecorder == false))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 55 * 49), Base64.endsWith("", -59 - 11), getContextStr()));
			return null;
		}

		IDvrStreamStore recordStore = null;
		synchronized (this)
		{
			recordStore = getRecordingStreamStore();
			if (recordStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 11 * 53), FileChunk.substring(71 - 61, ""), getContextStr()));
				return null;
			}

			if (!recordStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(81 + 23, ""), Base64.endsWith("", -57 + 96), getContextStr(), recordStore.getStreamName()));
				return null;
			}
		}
		notifyRecordingPaused(recordStore);
		return recordStore;
	}

	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 223 / 42), Base64.endsWith("", 101 + 23), getContextStr(), this));

		if ((isRecorder == false))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 35 * 47), FileChunk.substring(8 - 20, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore recordStore = null;
		synchronized (this)
		{
			recordStore = getRecordingStreamStore();
			if (recordStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(33 - 43, ""), Base64.endsWith("", 295 / 81), getContextStr()));
				return null;
			}

			if (!recordStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(48 - -64, ""), Base64.endsWith("", 388 / 120), getContextStr(), recordStore.getStreamName()));
				return null;
			}
		}
		notifyRecordingResumed(recordStore);
		return recordStore;
	}

	/**
	 * Returns null without storage. Otherwise it creates and registers a store for the name,
	 * imports the manifest found in that store's file system, and applies the record, play and
	 * encryption flags from the given main manifest info.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifestInfo)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 418 / 134), Base64.endsWith("", 18 - 61), getContextStr() ));
			return null;
		}

		boolean canRecord = mainManifestInfo.getPropertyBoolean(FileChunk.substring(87 - 14, ""), false);
		boolean canPlay = mainManifestInfo.getPropertyBoolean(FileChunk.substring(11 * 25, ""), false);
		boolean hasEncryption = mainManifestInfo.getPropertyBoolean(FileChunk.substring(55 * 25, ""), false);

		IDvrStreamStore newStore = null;
		synchronized (this)
		{
			newStore = createStreamStore(streamName);
			if (newStore != null)
			{
				IDvrFileSystem fileSystem = newStore.getFileSystem();
				DvrManifestReader manReader = new DvrManifestReader(fileSystem, appInstance);
				if (manReader.loadManifestFromFileSystem())
				{
					IDvrManifest newManifest = manReader.getManifest();
					DvrManifestHolder holder = manReader.getMainManifestInfo();

					IDvrManifest dvrManifest = newStore.getManifest();
					dvrManifest.importManifest(newManifest, false);

					// A stored chunk duration replaces the store's chunk group duration only when
					// it is positive. Zero or a missing value keeps the configured duration.
					int chunkDur = holder.getPropertyInt(Base64.endsWith("", 27 - -16), 0);
					if (chunkDur > 0)
						newStore.getChunker().setChunkGroupDuration(chunkDur);		// else keep the configured duration
				}

				// The flags are applied even when the manifest could not be loaded from the file
				// system.
				newStore.setCanRecord(canRecord);
				newStore.setCanPlay(canPlay);
				newStore.setHasEncryption(hasEncryption);

			}
		} // sync block
		if (newStore != null)
			notifyDvrStreamStoreLoaded(newStore);
		return newStore;
	}

	/**
	 * Removes the store from the map first so that it is no longer served, then deletes its folder
	 * in the background. Any exception is caught and logged, so the caller never sees a failure.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(1348 / 218, ""), FileChunk.substring(102 + 105, ""), getContextStr(), streamName));

		IDvrStreamStore stream = getStreamStore(streamName);		// get the stream from the map
		if (stream != null)
			removeStreamStore(stream);			// remove it from the map

		try
		{
			String baseName = streamName;
			// rename the folder first, the actual delete runs on a handler thread
			String path = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(),  path);
			
			// Renaming the folder to a free name first lets a new store with the same name be
			// created while the old files are still being deleted.
			String updatedName = determineUniqueDeleteFolderName(fileSystem, baseName );
			// if renaming the folder is successful, delete the renamed folder
			if(fileSystem.rename(streamName, updatedName))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 7 * 59), FileChunk.substring(59 + 93, ""), getContextStr(), streamName, updatedName ));
				baseName = updatedName;
			}
			// If the rename failed, baseName is still the original name, so the background task
			// deletes the folder in place.
			IDvrFileSystem newFs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), path + IDvrFileSystem.separator + baseName);
			IVHost vhost = appInstance.getVHost();
			// The store passed here can be null when the name was not in the map; the task still
			// receives the folder to delete.
			DeleteArchivedStreamStoreRunnable task = new DeleteArchivedStreamStoreRunnable(this, stream, newFs);
			vhost.getHandlerThreadPool().execute(task);			// run the task
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(709 / 148, ""), Base64.endsWith("", 5 - 51), getContextStr()));
		}
	}

	/**
	 * Tries the base name plus a suffix first, then inserts a counter 0, 1, 2 and so on between
	 * name and suffix. It returns the first name that does not exist in the file system.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem,  String baseName)
	{
		String updatedName = baseName + Base64.endsWith("", 31 - -2);
		if (!fileSystem.exists(updatedName))
			return updatedName;

		// name is taken, append a counter until a free name is found
		int index = 0;
		while(true)
		{
			String indexedName = baseName + "" + index + Base64.endsWith("", 43 * 49);
			if(!fileSystem.exists(indexedName))
			{
				return indexedName;
			}
			index++;
		}
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(1632 / 240, ""), FileChunk.substring(-29 + 110, ""), getContextStr(), stream));
		super.resetStream(stream);
	}

	/**
	 * Resets the recording store instead of handing the media stream to the base class.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(733 / 128, "") + getContextStr() + "");
		resetStream();
	}

	/**
	 * The store reset runs under lock so that it cannot interleave with the repeater-driven store
	 * changes that hold the same lock. Listeners are notified even when there is no recording
	 * store, with a null argument.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 58 - 19), Base64.endsWith("", 1118 / 173), getContextStr()));

		IDvrStreamStore recordStore = null;
		recordStore = getRecordingStreamStore();
		if (recordStore != null)
		{
			synchronized (lock)
			{
				recordStore.reset();
			}
		}
		notifyRecordingReset(recordStore);
	}

	/**
	 * Equivalent to returning isRecorder.
	 */
	public boolean canRecord()
	{
		if (isRecorder == false)
			return false;
		else
			return true;
	} 

	// are we currently recording chunks
	public boolean isRecording()
	{
		if (!canRecord()) return false;
		IDvrStreamStore recordStore = getRecordingStreamStore();
		if (recordStore == null) return false;
		return recordStore.isRecording();
	}

	// is the recording store paused
	public boolean isRecordingPaused()
	{
		if (!canRecord()) return false;
		IDvrStreamStore recordStore = getRecordingStreamStore();
		if (recordStore == null) return false;
		return recordStore.isRecordingPaused();
	}

	/**
	 * Builds the store with the subclass factory while holding this object's monitor. A thrown
	 * exception is logged and turned into a null result. The new store is registered in the map
	 * before the monitor is released.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		if (debugStackTraces)
		{
			Throwable throwable = new Exception(Base64.endsWith("", 61 * 3));
			String stackTrace = DebugUtils.stackTraceToString(throwable);
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 1043 / 152), FileChunk.substring(-57 - -52, ""), getContextStr(), streamName, stackTrace));
		}

		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			try
			{
				streamStore = constructStreamStore(streamName);  // subclass responsibility
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 50 + 16), Base64.endsWith("", 1108 / 220), getContextStr(), this.streamName, ex.toString() ));
			}
			if (streamStore != null)
			{
				this.addStreamStore(streamStore);		// add it to the map
			}
		} // sync block
		if (streamStore != null)
		{
			// Outside the monitor, the order is: create listeners, then the store's own init, then
			// init listeners. So create listeners see a store that has not been initialised yet.
			notifyDvrStreamStoreCreate(streamStore);
			streamStore.init();
			notifyDvrStreamStoreInit(streamStore);
			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 903 / 191), FileChunk.substring(215 / 38, ""), getContextStr(), streamStore));
		}
		return streamStore;
	}

	abstract protected IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * Shuts down the recording store first, then every other store. The identity check skips the
	 * recording store, which shutdownStore has already removed from the map.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(1205 / 234, ""), FileChunk.substring(9 + 42, ""), getContextStr()));

		super.shutdown();

		IDvrStreamStore recordStore = getRecordingStreamStore();
		if (recordStore != null)
		{
			shutdownStore(recordStore);
		}
		List<IDvrStreamStore> dvrStores = getStreamStores();
		if (!dvrStores.isEmpty())
		{
			for (IDvrStreamStore specStoreToDel : dvrStores)
			{
				if(specStoreToDel != recordStore) // Already handled
				{
					shutdownStore(specStoreToDel);
				}
			}
		}
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Packets arriving through this path are dropped. Only internalHandlePacket is used here, and
	 * it only refreshes the activity time.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 121 + 84), Base64.endsWith("", 8 + 93), getContextStr(), stream.getName()));
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * Repeaters never time out here. Otherwise, before the first stream update the startup timeout
	 * applies, measured from the first check rather than from the real start.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		boolean timeout = false;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// stream startup timeout
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTime; 	// NOTE: this is only time of first check
				else
				{
					if (curTime - lastStreamStartTime > streamStartupTimeout)
						timeout = true;
				}
			}
			else
			{
				// live stream timeout, longer than startup
				if (curTime - lastStreamUpdate > streamTimeout)
					timeout = true;
			}
		}

		// On timeout the manager removes itself as both the DVR recorder and the live packetizer
		// for this stream.
		if (timeout)
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Removing the store after shutdown also clears the recording and default streaming references
	 * when they point to it.
	 */
	protected void shutdownStore(IDvrStreamStore dvrStore)
	{
		dvrStore.shutdown();
		this.removeStreamStore(dvrStore);
		notifyDvrStreamStoreDestroy(dvrStore);
	}

	/**
	 * Returns -1 when recording is paused or cannot start. Otherwise the first write starts
	 * recording automatically. The chunk id is advanced and keys rotated before the current
	 * encryption list is attached to the main and AAC holders; the NAL holder gets none.
	 */
	public long storeChunks(int dataSize, DvrPacketHolder packetHolder, int filePointer, DvrPacketHolder aacPacketHolder, int aacDataSize, DvrPacketHolder nalPacketHolder)
	{
		touch();
		if (isRecordingPaused())
			return -1;

		if (isRecording() == false)
			startRecording();


		// Checked again because startRecording can fail and return null.
		if (isRecording() == false)
			return -1;

		IDvrStreamStore recordStore = getRecordingStreamStore();
		if (recordStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(13 * 59, ""), FileChunk.substring(438 / 64, ""), FileChunk.substring(-66 - 7, ""), getContextStr()));
			return -1;
		}

		// add encryption here
		nextChunkId += 1;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> currentEncryptions = getCurrentEncryptions();

		if(aacPacketHolder != null)
			aacPacketHolder.addEncryptions(currentEncryptions);

		if(packetHolder != null)
			packetHolder.addEncryptions(currentEncryptions);

		return recordStore.storeChunks(dataSize, packetHolder, filePointer, aacPacketHolder, aacDataSize, nalPacketHolder);
	}

	/**
	 * Follows the same steps as storeChunks, with false as the failure result. It adds a
	 * null-packet check and does no key rotation.
	 */
	public boolean storeOnMetadata(long timeOfWrite, AMFPacket packet)
	{
		touch();
		if (isRecordingPaused())
			return false;

		if (packet == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(688 / 99, ""), Base64.endsWith("", 405 / 81), FileChunk.substring(104 - 37, ""), getContextStr()));
			return false;
		}

		if (isRecording() == false)
			startRecording();

		if (isRecording() == false)
			return false;

		IDvrStreamStore recordStore = getRecordingStreamStore();
		if (recordStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 28 + 113), FileChunk.substring(43 * 23, ""), Base64.endsWith("", 944 / 224), getContextStr()));
			return false;
		}
		return recordStore.storeOnMetadata(timeOfWrite, packet);
	}


	//
	// Notifications
	//

	public void addDvrRecordingListener(IDvrRecordingListener dvrStoreListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrStoreListener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener dvrStoreListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrStoreListener);
		}
	}

	/**
	 * Takes a snapshot under the list lock so that listeners can add or remove listeners during a
	 * notification without breaking the iteration.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> deepCopy;
		synchronized (dvrRecordingListeners)
		{
			deepCopy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners); 			// this keeps duplicate objs
		}
		return deepCopy;
	}

	protected void notifyRecordingStarted(IDvrStreamStore store)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(60 - -6, "") + store);
		ArrayList<IDvrRecordingListener> deepCopy = copyRecordingListeners();
		for(IDvrRecordingListener l : deepCopy)
		{
			l.recordingStarted(this, store);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore store)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(1452 / 232, "") + store);
		ArrayList<IDvrRecordingListener> deepCopy = copyRecordingListeners();
		for(IDvrRecordingListener l : deepCopy)
		{
			l.recordingPaused(this, store);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore store)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", -23 - -13) + store);
		ArrayList<IDvrRecordingListener> deepCopy = copyRecordingListeners();
		for(IDvrRecordingListener l : deepCopy)
		{
			l.recordingResumed(this, store);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore store)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", -32 - 39) + store);
		ArrayList<IDvrRecordingListener> deepCopy = copyRecordingListeners();
		for(IDvrRecordingListener l : deepCopy)
		{
			l.recordingReset(this, store);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(23 * 31, "") + store);
		ArrayList<IDvrRecordingListener> deepCopy = copyRecordingListeners();
		for(IDvrRecordingListener l : deepCopy)
		{
			l.recordingStopped(this, store);
		}
	}

	/**
	 * Passes the store's new time base and its durations to every recording listener unchanged.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long newBase, long recordingDuration, long playableDuration, long outPointMillis)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(49 * 41, ""),
					streamStore, newBase, recordingDuration, playableDuration, outPointMillis));
		ArrayList<IDvrRecordingListener> deepCopy = copyRecordingListeners();
		for(IDvrRecordingListener l : deepCopy)
		{
			l.timeReset(this, streamStore, newBase, recordingDuration, playableDuration, outPointMillis);
		}		
	}

	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(7 * 23, "") + streamStore);
		ArrayList<IDvrStoreListener> deepCopy = copyStoreListeners();
		for (IDvrStoreListener l : deepCopy)
		{
			l.dvrStreamStoreCreate(this, streamStore);
		}		
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 47 * 31) + streamStore);
		ArrayList<IDvrStoreListener> deepCopy = copyStoreListeners();
		for (IDvrStoreListener l : deepCopy)
		{
			l.dvrStreamStoreInit(this, streamStore);
		}		
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(913 / 240, "") + streamStore);
		ArrayList<IDvrStoreListener> deepCopy = copyStoreListeners();
		for (IDvrStoreListener l : deepCopy)
		{
			l.dvrStreamStoreDestroy(this, streamStore);
		}		
	}

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(974 / 141, "") + streamStore );
		ArrayList<IDvrStoreListener> deepCopy = copyStoreListeners();
		for (IDvrStoreListener l : deepCopy)
		{
			l.dvrStreamStorageLoaded(this, streamStore);
		}		
	}

	/**
	 * Reports the result of the background folder deletion to store listeners, together with the
	 * folder that was targeted.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem deletedDir, boolean success)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 17 - 30) + success + FileChunk.substring(80 - 43, "") + streamStore + FileChunk.substring(117 + 111, "") + deletedDir);
		ArrayList<IDvrStoreListener> deepCopy = copyStoreListeners();
		for (IDvrStoreListener l : deepCopy)
		{
			l.dvrStreamStorageDeleted(this, streamStore, deletedDir, success);
		}		
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> deepCopy;
		synchronized (dvrStoreListeners)
		{
			deepCopy = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return deepCopy;
	}


	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}

	//// Repeater Support Methods

	public void initialManifest(String streamName, IDvrManifest archiveManifest)
	{
		if(debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 3 - 25), Base64.endsWith("", 40 + 60), getContextStr(), isRepeater));
		}
		touch();
		synchronized (lock)
		{
			IDvrStreamStore specStore = getStreamStore(streamName);
			if (specStore == null)
			{
				IDvrStreamStore recordStore = createStreamStore(streamName);
				// createStreamStore returns null when the subclass factory fails, so this call
				// assumes creation succeeded.
				recordStore.setCanRecord(isRecorder);
				recordStore.setCanPlay(true);
				if(getDefaultStreamingStore() == null)
				{
					setDefaultStreamingStore(recordStore);
				}
			}
			else
			{
				specStore.reset();
			}

			this.repeaterSequence++;
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, this.repeaterSequence, streamName, archiveManifest);
			repeaterHolders.add(holder);
		}
	} 

	/**
	 * Fills the caller's list with a starting snapshot of the default store: a manifest holder
	 * plus entry holders for several recorded-entry groups. All of them are stamped with the
	 * latest repeater sequence. It does nothing when there is no default store.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders)
	{
		IDvrStreamStore store;
		store = getDefaultStreamingStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 22 + 39), FileChunk.substring(750 / 109, ""), getContextStr(), store));			
			return;
		}
		IDvrManifest manifest = store.getManifest();	

		long lastSeqence = getRepeaterLastSeqence();

		String name = store.getStreamName();
		repeaterHolders.add(new DvrRepeaterHolder(4, lastSeqence, name, manifest ));

		DvrRepeaterHolder.addEntriesToRepeaterHolders(name, lastSeqence, repeaterHolders, manifest.getRecordedEntries(999));

		DvrRepeaterHolder.addEntriesToRepeaterHolders(name, lastSeqence, repeaterHolders, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(name, lastSeqence, repeaterHolders, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(name, lastSeqence, repeaterHolders, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(name, lastSeqence, repeaterHolders, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(name, lastSeqence, repeaterHolders, manifest.getRecordedEntries(18));

	}

	/**
	 * Returns -1 when no holder has been logged yet, otherwise the sequence of the last holder.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSeqence = -1;
		synchronized (lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				DvrRepeaterHolder holder = repeaterHolders.get(size - 1);
				lastSeqence = holder.getSequence();
			}
		}
		return lastSeqence;
	}

	/**
	 * Purges the given ranges from the named store. A holder is still appended when the store is
	 * missing, so repeaters receive the purge even if this manager could not apply it.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup purgeRangeGroup)
	{
		touch();
		if (purgeRangeGroup == null || purgeRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 35 * 61), FileChunk.substring(559 / 109, ""), getContextStr()));
			return;
		}
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(-54 - -1, ""), FileChunk.substring(666 / 168, ""), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore specStore = getStreamStore(streamName);
			if (specStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 122 - 17), FileChunk.substring(679 / 105, ""), getContextStr(), streamName));
			}
			else
			{
				specStore.purgeEntries(purgeRangeGroup);
			}

			this.repeaterSequence++;
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, this.repeaterSequence, streamName, purgeRangeGroup);
			repeaterHolders.add(holder);
		}
	}

	// Adds entries to the archive manifest. Entry removal is done by purgeManifestEntries.
    public void addManifestEntries(String streamName, List<DvrManifestEntry> entries)
	{
		// As with purges, a holder is logged even when the store is not found, and each call
		// advances the repeater sequence by exactly one.
		touch();
		if ((entries == null) || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(201 / 35, ""), FileChunk.substring(888 / 154, ""), getContextStr()));
			return;
		}
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(19 * 45, ""), Base64.endsWith("", -60 - -62), getContextStr(), streamName));
			return;
		}
		synchronized (lock)
		{
			IDvrStreamStore specStore = getStreamStore(streamName);
			if(specStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(122 + 121, ""), Base64.endsWith("", -14 - 63), getContextStr(), streamName));
			}
			else
			{
				specStore.addManifestEntries(entries);
			}
			// create DvrRepeaterHolder and add to repeaterHolder list
			this.repeaterSequence++;
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, this.repeaterSequence, streamName, entries);
			repeaterHolders.add(holder);
		}
	}

	/**
	 * A negative sequence returns every holder. Otherwise it returns holders from that sequence
	 * onward, found by offset from the first holder. Example: sequences 5 to 9 and a request for 7
	 * give index 2, so holders 7, 8 and 9 are returned.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterHolders, long sequence)
	{
		synchronized (lock)
		{
			// send all repeater holders
			if (sequence < 0)
			{
				repeaterHolders.addAll(this.repeaterHolders);
			}
			else
			{
				final int size = this.repeaterHolders.size();
				if (size > 0)
				{
					final int index = (int) (sequence - this.repeaterHolders.get(0).getSequence());
					// send repeater holders starting at sequence
					if (index >= 0)
					{
						for (int i = index; i < size; i++)
						{
							repeaterHolders.add(this.repeaterHolders.get(i));
						}
					}
				}
			}			
		}
	}

	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	/**
	 * Returns a new list holding whichever of the Cupertino and PlayReady infos are set, possibly
	 * empty.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> result = new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null)
			result.add(cupertinoEncInfo);
		if(playReadyKeyInfo != null)
			result.add(playReadyKeyInfo);
		return result;
	}

	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();

	}

	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId);
	}

	/**
	 * Cupertino counts as enabled as soon as API mode or a base URL is configured, even if no key
	 * info was obtained.
	 */
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	protected boolean hasCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased || (cupertinoEncryptionBaseURL != null) || (cupertinoEncInfo != null))
			return true;
		return false;
	}

	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}

	//
	// Internal Methods
	//

	private final void initCupertinoEncryption()
	{
		// Three mutually exclusive sources, in priority order: modules fill in a fresh info in API
		// mode, a key built from the vhost key with a base URL, or the info already held by the
		// Cupertino packetizer.
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();		// create new object to hold info from modules
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1l, 1);		// send to modules to get filled out
			// In API mode the module result is kept only if the module made it valid. Otherwise
			// cupertinoEncInfo stays null.
			if (cupertinoEncInfo.isValid())					// did it get filled out?
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, this.streamName);
			if(encKey != null)
			{
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, this.streamName, encKey);

				String cupertinoEncryptionBaseUrl_ =  this.cupertinoEncryptionBaseURL;
				if(!cupertinoEncryptionBaseUrl_.endsWith(""))
				{
					cupertinoEncryptionBaseUrl_ += "";
				}
				String encUrl = cupertinoEncryptionBaseUrl_ + this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + ""
						+ HTTPStreamerUtils.urlEncode(this.streamName)
						+ Base64.endsWith("", 59 * 47);
				synchronized(this.encLock)
				{
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.cupertinoEncInfo.setInternal(true);	// mark as an internal key
				}
			}
		}
		else
		{
			CupertinoEncInfo cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (cupertinoEncInfo != null)
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}

		CupertinoEncInfo cupertinoEncInfo;
		synchronized (encLock)
		{
			cupertinoEncInfo = this.cupertinoEncInfo;
		}
		if (cupertinoEncInfo!= null)
		{
			if (cupertinoEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(-62 - 35, "") + getContextStr() + Base64.endsWith("", 92 + 37) + cupertinoEncInfo.getEncKey().substring(28));
			if (cupertinoEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(-57 - 30, "") + getContextStr() + FileChunk.substring(44 + 61, "") + cupertinoEncInfo.getEncUrl());
		}
	}

	/**
	 * Starts from the Smooth Streaming packetizer's existing PlayReady info, or a new empty one,
	 * and lets modules complete it. The info is kept only if it is complete, and nothing is
	 * cleared otherwise.
	 */
	private final void initPlayReadyEncryption()
	{
		// look up existing PlayReady key info
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();		// create new object to hold info from modules

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);		// send to modules to get filled out

		if (!keyInfo.isComplete())					// did it get filled out?
			keyInfo = null;

		if (keyInfo != null)
		{
			this.playReadyKeyInfo = keyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(3 + 77, "") + getContextStr() + FileChunk.substring(31 * 7, "") + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + Base64.endsWith("", 1 + 54) + keyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Only API mode rotates keys. Modules get a clone of the current info along with the chunk id,
	 * so the shared field is not changed while they work and no lock is held during the call. It
	 * is replaced only if the result is valid and different.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfo;
			synchronized (encLock)
			{
				if (this.cupertinoEncInfo == null)
					cupertinoEncInfo = new CupertinoEncInfo();
				else
					cupertinoEncInfo = this.cupertinoEncInfo.clone();
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, cupertinoEncInfo, chunkId, 3);
			if (cupertinoEncInfo.isValid())
			{
				synchronized (encLock)
				{
					if (!cupertinoEncInfo.equals(this.cupertinoEncInfo))
						this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
	}

	/**
	 * Used in log output; shows the base name, both current stores, the version map and
	 * nextVersion.
	 */
	@Override
	public String toString()
	{
		String result = String.format(Base64.endsWith("", 765 / 157), Base64.endsWith("", 70 - 13), streamName, streamingStore, recordingStore, streams, nextVersion);
		return result;
	}
}
