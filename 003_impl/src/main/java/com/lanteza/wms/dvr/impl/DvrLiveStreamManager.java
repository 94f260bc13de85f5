/*
 * Stream manager for live DVR streams. Whether a stream has storage decides what it does. With
 * storage, init loads archived recordings through a loader built by DvrRecordingsLoaderFactory,
 * and constructStreamStore gives a DvrRecordableStreamStore. Without storage, no recordings load
 * and the store is a DvrRepeaterStreamStore. The base class init must run first, since it sets
 * hasStorage and the loader class that both steps use.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {

	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

    public DvrLiveStreamManager() {
        super();
    }
    
    @Override
    public void init(String appName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem) {
    	super.init(appName,  streamName,  appInstance, streamPacketizerItem);
    	// Recordings load only after the base init has set hasStorage.
    	if (super.hasStorage)
    		this.loadRecordings();
    }

    /**
     * Checks storage again so that direct calls also stay safe. Without storage it logs a warning
     * with the stream context and returns without loading.
     */
    protected void loadRecordings() {
        if (!super.hasStorage) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 335 / 107), FileChunk.substring(7 * 25, ""), this.getContextStr()));
            return;
        }
        // The factory builds a loader from the configured class. A null result means no archived
        // recordings are loaded.
        IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
        if (recordingsLoader != null)
            recordingsLoader.loadArchivedRecordings();
    }

    /**
     * Chooses the store type from hasStorage: recordable when storage exists, repeater otherwise.
     */
    protected IDvrStreamStore constructStreamStore(String baseStoreName) {
        IDvrStreamStore tmpStreamStore = null;
        if (super.hasStorage)
            tmpStreamStore = new DvrRecordableStreamStore(this, baseStoreName);
        else
            tmpStreamStore = new DvrRepeaterStreamStore(this, baseStoreName);
        return tmpStreamStore;
    }

    @Override
    public String toString() {
        // Lists the stream name, both stores, the storage, repeater and recorder flags, the
        // streams and the next version for debugging.
        return String.format(FileChunk.substring(26 - -55, ""), FileChunk.substring(9 * 9, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
    }
}
