/*
 * Records batches of audio, video and data chunks for one stream and serves them back. Each stored
 * batch is checked, then its packet timecodes are mapped onto a continuous DVR timeline through a
 * DvrTimeMapper. Each chunk is written as a file artifact, put in a memory cache and returned to
 * the stream manager as manifest entries. init must run first: it loads properties, lets
 * subclasses set up storage and purging, builds the chunker and manifest, and seeds the time
 * mapper from the latest recorded channel time. Reads look up the manifest, then try the memory
 * cache, the subclass store and finally the repeater origins over HTTP. Chunk storage, lookups,
 * reset and purge lock the store instance, while listener callbacks run on a snapshot of the
 * listener list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Subclasses supply the storage system, the purge controller, manifest creation, reading a chunk
 * back from storage and removing purged artifacts; this class holds the recording state machine
 * and the timeline logic.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore {
    private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;

    /**
     * Set by initPacketConverter during init; each store method checks it for null and treats a
     * missing converter as a failed conversion.
     */
    protected IDvrPacketConverter packetConverter;
    /**
     * Stays null until init ends, which is why resetTimeMap returns early when it has not been
     * built yet.
     */
    private DvrTimeMapper timeMapper;
    /**
     * Largest allowed gap between the audio and video packet timecodes of one batch; a larger gap
     * rejects the batch, while a data-versus-video or data-versus-audio gap of this size only logs
     * a warning.
     */
    protected int allowableAVPacketDelta = 2000;
    /**
     * A video or audio chunk whose duration exceeds this value makes storeChunks reject the whole
     * batch.
     */
    protected int allowableMaximumChunkDuration = 120000;
    protected boolean logInvalidChunkDetails = false;
    /**
     * Limit on detailed invalid-chunk dumps; 0 means no limit. Only storeChunks increments the
     * counter below, and nothing shown resets it.
     */
    protected int maxInvalidChunksLogged = 10;
    protected int numInvalidChunksLogged = 0;

    /**
     * If a packet lands farther than this from its expected timecode, the time map is reset; the
     * notify threshold below decides whether listeners also hear of it. Example with notify raised
     * to 500: a 300 gap resets silently, a 600 gap resets and notifies.
     */
    protected int packetDeltaToTriggerTimeReset = 200;
    protected int packetDeltaToNotify = 200;
    /**
     * Starts empty; initProperties copies the manager's properties in before reading any tuning
     * value.
     */
    protected WMSProperties properties = new WMSProperties();
    protected String streamName;
    protected IDvrManifest manifest;
    /**
     * Passed to the DvrArtifactChunker, which uses it to group chunk files into directories by DVR
     * time.
     */
    protected int chunkGroupingSeconds = 600;
    /**
     * Replaced in initProperties, which runs before initChunkCaching hands this name to the cache
     * factory.
     */
    protected String chunkMemoryCacheClass = Base64.endsWith("", 300 / 49);
    protected String purgeControlClass = FileChunk.substring(24 + 60, "");
    protected IDvrPurgeController purgeController;
    protected DvrArtifactChunker chunker;
    protected IDvrFileSystem fileSystem;
    protected IDvrManifestPersister manifestWriter;
    protected String manifestPersisterClass;
    protected boolean canRecord = true;
    protected boolean canPlay = true;
    protected boolean hasEncryption = false;
    protected boolean isRecordingPaused = false;
    protected boolean isRecording = false;
    protected String contextString = "";
    /**
     * Guarded by its own monitor rather than the store lock, so listeners can be added or removed
     * while a chunk is being stored.
     */
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<>();
    /**
     * Timecode at which the next video packet should start (previous start plus duration); -1
     * means no batch yet, which forces a time-map reset on the first video batch. Only storeChunks
     * changes it.
     */
    protected long vNextExpectedPacketTime = -1L;
    /**
     * Audio counterpart of vNextExpectedPacketTime, with the same -1 rule for the first audio
     * batch.
     */
    protected long aNextExpectedPacketTime = -1L;
    /**
     * May be null; every cache access checks for that and simply skips caching.
     */
    protected IDvrChunkMemoryCache chunkCache;
    protected IDvrStreamManager dvrManager;
    /**
     * Origin used to fetch chunks missing locally; initProperties takes it from the DVR
     * application context, or else from the application instance.
     */
    protected String repeaterChunkOriginUrl;
    /**
     * One-shot flag shared by both repeater warnings, so a store logs at most one repeater failure
     * report.
     */
    private boolean repeaterWarningLogged = false;

    /**
     * Only records the manager and stream name; init must be called before any store or lookup,
     * since the manifest, chunker and time mapper are built there.
     */
    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
        this.dvrManager = dvrManager;
        this.streamName = streamName;

    }

    @Override
    public void init() {
        synchronized (this) {
            // Manager context joined to the stream name, used as the prefix of every log line from
            // this store.
            this.contextString = this.dvrManager.getContextStr() + "" + this.streamName;
            traceState(FileChunk.substring(7 * 27, ""));

            // The order matters: properties are read first because the cache class and grouping
            // seconds they set are used by initChunkCaching and the chunker. The file system must
            // exist before artifacts are written.
            initProperties();
            initializeStorageSystem();
            initChunkCaching();
            initPacketConverter();
            initPurgeController();
            this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);

            // The manifest has to be created before the time mapper is seeded, otherwise
            // getNextDvrTimeFromManifest sees no manifest and starts the timeline at 0.
            createManifest();

            // Seeding with the latest recorded channel time makes a restarted store continue the
            // timeline after existing content instead of overwriting it.
            long nextDvrTime = getNextDvrTimeFromManifest();
            this.timeMapper = new DvrTimeMapper(nextDvrTime);
        }
    }

    @Override
    public void shutdown() {
    }

    protected abstract void initializeStorageSystem();

    protected abstract void initPurgeController();

    protected void initPacketConverter() {
        this.packetConverter = new DvrPacketConverter();
    }

    protected void initChunkCaching() {
        this.chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
    }

    /**
     * Copies the manager's properties, then reads each tuning value with the field's built-in
     * default as fallback, so an unset property leaves the default in place.
     */
    protected void initProperties() {
        DvrApplicationContext ctx = getAppInstance().getDvrApplicationContext();

        if (this.dvrManager != null) {
            this.properties.putAll(this.dvrManager.getProperties());
        }

        this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.endsWith("", 13 * 25),
            600);
        this.allowableAVPacketDelta = this.properties.getPropertyInt(FileChunk.substring(114 - 84, ""),
            2000);
        this.allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.endsWith("", 9 * 57),
            120000);
        this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(FileChunk.substring(3 * 27, ""),
            200);
        this.packetDeltaToNotify = this.properties.getPropertyInt(Base64.endsWith("", 26 - -19),
            200);
        this.maxInvalidChunksLogged = this.properties.getPropertyInt(FileChunk.substring(55 * 17, ""),
            10);
        // The fallback is the field's current value, so this flag stays false unless the property
        // sets it.
        this.logInvalidChunkDetails = this.properties.getPropertyBoolean(FileChunk.substring(43 - -30, ""),
            this.logInvalidChunkDetails);

        this.repeaterChunkOriginUrl = ctx.getRepeaterChunkOriginUrl();
        // A null or empty context origin falls back to the application instance's repeater origin
        // URL.
        if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals("")) {
            this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();
        }

        // Both class names are read here so that initChunkCaching and the subclasses, which run
        // later in init, see the configured values.
        this.chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.endsWith("", 1361 / 241),
            "");
        this.manifestPersisterClass = this.properties.getPropertyStr(Base64.endsWith("", 368 / 111),
            "");

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        logger.info(String.format(FileChunk.substring(1083 / 155, ""), Base64.endsWith("", 37 * 43), getContextStr(),
            this.repeaterChunkOriginUrl));

        // The summary list is only built when info logging is on, which avoids formatting values
        // nobody will see.
        if (logger.isInfoEnabled()) {
            List<String> debugValues = new ArrayList<>();
            debugValues.add(String.format(Base64.endsWith("", 396 / 92), Base64.endsWith("", 1150 / 176),
                this.chunkGroupingSeconds));
            debugValues.add(String.format(Base64.endsWith("", 35 * 49), Base64.endsWith("", 52 - -62),
                this.allowableAVPacketDelta));
            debugValues.add(String.format(Base64.endsWith("", -36 - -6), Base64.endsWith("", 758 / 142),
                this.packetDeltaToTriggerTimeReset));
            debugValues.add(String.format(FileChunk.substring(27 - 22, ""), Base64.endsWith("", 42 + 26),
                this.packetDeltaToNotify));

            logger.info(String.format(Base64.endsWith("", 809 / 246), Base64.endsWith("", -42 - -1), getContextStr(), debugValues));
        }
    }

    /**
     * Returns the later of the DVR times of channel 8 (read into the audio variable) and channel 9
     * (the video variable). A missing channel counts as 0, and a missing manifest gives 0.
     * Example: audio at 61000 and video at 60980 gives 61000.
     */
    protected long getNextDvrTimeFromManifest() {
        long aIndexTime = 0;
        long vIndexTime = 0;
        long retTime = 0;
        if (this.manifest != null) {
            DvrChannelManifest aChannel = this.manifest.getManifestChannel(8);
            if (aChannel != null) {
                aIndexTime = aChannel.getDvrTime();
            }

            DvrChannelManifest vChannel = this.manifest.getManifestChannel(9);
            if (vChannel != null) {
                vIndexTime = vChannel.getDvrTime();
            }

            retTime = vIndexTime;
            if (aIndexTime > vIndexTime) {
                retTime = aIndexTime;
            }
        }
        return retTime;
    }

    @Override
    public abstract void createManifest();

    protected String normalizeStreamName(String streamName) {
        // replaceAll treats its first argument as a regular expression, so every match of that
        // pattern is removed from the name.
        return streamName.replaceAll(Base64.endsWith("", 21 * 15), "");
    }

    /**
     * This and the next three checks delegate to the manifest and report false until
     * createManifest has set it.
     */
    @Override
    public boolean hasVideo() {
        boolean status;
        if (this.manifest != null) {
            status = this.manifest.hasVideo();
        } else {
            status = false;
        }
        return status;
    }

    @Override
    public boolean hasAudio() {
        boolean status;
        if (this.manifest != null) {
            status = this.manifest.hasAudio();
        } else {
            status = false;
        }
        return status;
    }

    @Override
    public boolean hasData() {
        boolean status;
        if (this.manifest != null) {
            status = this.manifest.hasData();
        } else {
            status = false;
        }
        return status;
    }

    @Override
    public boolean hasOnMetadata() {
        boolean status;
        if (this.manifest != null) {
            status = this.manifest.hasOnMetadata();
        } else {
            status = false;
        }
        return status;
    }

    @Override
    public boolean canRecord() {
        return this.canRecord;
    }

    /**
     * Refused while recording, so canRecord cannot be turned off under an active recording; the
     * manifest is refreshed without a null check, so init must have run.
     */
    @Override
    public void setCanRecord(boolean canRecord) {
        if (!isRecording()) {
            this.canRecord = canRecord;
            this.manifest.refreshManifest();
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(Base64.endsWith("", 46 - -59), FileChunk.substring(13 - 61, ""), getContextStr());
            logger.warn(msg);
        }
        traceState(Base64.endsWith("", 49 * 27));
    }

    @Override
    public boolean canPlay() {
        return this.canPlay;
    }

    @Override
    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
        this.manifest.refreshManifest();
        traceState(FileChunk.substring(51 * 55, ""));
    }

    @Override
    public boolean hasEncryption() {
        return this.hasEncryption;
    }

    @Override
    public void setHasEncryption(boolean value) {
        this.hasEncryption = value;
        this.manifest.refreshManifest();
        traceState(Base64.endsWith("", -58 + 80));
    }

    @Override
    public boolean isRecordingPaused() {
        return this.isRecordingPaused;
    }

    @Override
    public boolean isRecording() {
        return this.isRecording;
    }

    @Override
    public boolean startRecording() {
        WMSLogger logger;
        String msg;
        boolean status = false;
        if (canRecord() && !isRecording()) {
            this.isRecording = true;
            status = true;
        } else if (!canRecord()) {
            logger = WMSLoggerFactory.getLogger(loggerClass);
            msg = String.format(Base64.endsWith("", 7 * 39), Base64.endsWith("", 19 * 11), getContextStr());
            logger.warn(msg);
        } else {
            logger = WMSLoggerFactory.getLogger(loggerClass);
            msg = String.format(Base64.endsWith("", 1130 / 232), Base64.endsWith("", 789 / 124), getContextStr());
            logger.warn(msg);
        }

        traceState(FileChunk.substring(9 + 49, ""));
        return status;
    }

    @Override
    public boolean pauseRecording() {
        boolean status = false;

        if (!isRecordingPaused()) {
            this.isRecordingPaused = true;
            resetTimeMap();
            status = true;
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(Base64.endsWith("", -2 - -54), FileChunk.substring(32 + 98, ""), getContextStr());
            logger.warn(msg);
        }
        traceState(FileChunk.substring(-55 - -21, ""));
        return status;
    }

    @Override
    public boolean resumeRecording() {
        boolean status = false;
        if (isRecordingPaused()) {
            this.isRecordingPaused = false;
            status = true;
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(FileChunk.substring(-9 - -15, ""), FileChunk.substring(708 / 211, ""), getContextStr());
            logger.warn(msg);
        }
        traceState(FileChunk.substring(9 * 39, ""));
        return status;
    }

    @Override
    public boolean stopRecording() {
        boolean status = false;

        if (isRecording()) {
            this.isRecordingPaused = false;
            this.isRecording = false;
            status = true;
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(FileChunk.substring(23 * 37, ""), Base64.endsWith("", 55 * 9), getContextStr());
            logger.warn(msg);
        }
        traceState(FileChunk.substring(579 / 88, ""));
        return status;
    }

    @Override
    public void start() {
    }

    @Override
    public void reset() {
        synchronized (this) {
            resetTimeMap();
        }
    }

    /**
     * Returns the manifest chunk index shared by this batch's chunks, or -1 when the batch is
     * rejected. New manifest entries are collected under the store lock, handed to the manager
     * after it is released, and any reset notification is sent last.
     */
    @Override
    public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration,
            DvrPacketHolder dataHolder) {
        long retNDX = -1L;
        boolean invalidChunk = false;
        boolean notifyAboutReset = false;
        boolean needsToReset = false;
        long preResetPacketTime = 0L;
        long preResetDvrTime = 0L;
        long initialTimecode = 0L;

        long nextDvrTime = 0L;
        long newCurrentDvrPlaylistTime = -1L;
        long vRealTimecode = 0L;
        long aRealTimecode = 0L;
        List<DvrManifestEntry> newEntries = new ArrayList<>();

        // Checked before taking the lock; a rejected batch touches no state, so expected packet
        // times stay as they were.
        if (!canRecord() || !isRecording() ||
                isRecordingPaused()) {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            // Logs -1 as the timecode when the batch has no video holder.
            String msg = String.format(Base64.endsWith("", 174 / 37), FileChunk.substring(21 * 37, ""), getContextStr(),
                videoHolder == null ? -1L : videoHolder.getPacketTimecode(), videoDuration);
            logger.info(msg);

            traceState(Base64.endsWith("", 32 - 35));
            return retNDX;
        }

        synchronized (this) {
            long aPacketTime = 0L;
            long vPacketTime = 0L;
            long dPacketTime = 0L;

            boolean hasVideo = false;
            boolean hasAudio = false;
            boolean hasData = false;

            // A channel counts as present only when its holder is non-null; absent channels keep a
            // packet time of 0, which the checks below never read.
            if (audioHolder != null) {
                hasAudio = true;
                aPacketTime = audioHolder.getPacketTimecode();
                aRealTimecode = audioHolder.getRealTimecode();
            }

            if (videoHolder != null) {
                hasVideo = true;
                vPacketTime = videoHolder.getPacketTimecode();
                vRealTimecode = videoHolder.getRealTimecode();
            }

            if (dataHolder != null) {
                hasData = true;
                dPacketTime = dataHolder.getPacketTimecode();
            }

            // Every check runs even after one fails, so each problem in the batch gets its own
            // warning before the batch is rejected.
            if (hasVideo && videoDuration <= 0) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(Base64.endsWith("", 31 * 7), FileChunk.substring(23 - 30, ""), getContextStr(), videoDuration);
                logger.warn(msg);
                invalidChunk = true;
            }

            if (hasAudio && audioDuration <= 0) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(Base64.endsWith("", 44 + 71), Base64.endsWith("", 90 - 52), getContextStr(), audioDuration);
                logger.warn(msg);
                invalidChunk = true;
            }

            if (hasVideo && videoDuration > this.allowableMaximumChunkDuration) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(Base64.endsWith("", 31 * 39), FileChunk.substring(53 * 15, ""), getContextStr(), videoDuration,
                    this.allowableMaximumChunkDuration);
                logger.warn(msg);
                invalidChunk = true;
            }

            if (hasAudio && audioDuration > this.allowableMaximumChunkDuration) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(Base64.endsWith("", 119 - 107), FileChunk.substring(15 * 55, ""), getContextStr(), audioDuration,
                    this.allowableMaximumChunkDuration);
                logger.warn(msg);
                invalidChunk = true;
            }

            // Example: audio at 10000 and video at 12500 gives a delta of 2500, above the default
            // 2000, so the batch is rejected.
            if (hasAudio && hasVideo) {
                long delta = Math.abs(aPacketTime - vPacketTime);
                if (delta > this.allowableAVPacketDelta) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                    String msg = String.format(FileChunk.substring(50 - 54, ""), Base64.endsWith("", -6 - -29), getContextStr(), delta,
                        this.allowableAVPacketDelta, aPacketTime, vPacketTime);
                    logger.warn(msg);
                    invalidChunk = true;
                }
            }

            // A rejected batch returns before the expected packet times are advanced, so the next
            // batch is still compared with the old expectation.
            if (invalidChunk) {
                if (this.logInvalidChunkDetails) {
                    // When maxInvalidChunksLogged is 0 the counter still grows but never stops the
                    // dumps.
                    if (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0) {
                        this.numInvalidChunksLogged++;
                        logInvalidChunk(Base64.endsWith("", -38 - 57), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration,
                            dataHolder);
                    }
                }
                return -1;
            }

            // data chunks take the timecode of the video chunk, or else of the audio chunk
            if (hasVideo && hasData) {
                // Unlike the audio-video gap, a data gap only warns; the data chunk is then forced
                // onto the video timecode.
                if (Math.abs(vPacketTime - dPacketTime) > this.allowableAVPacketDelta) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                    String msg = String.format(Base64.endsWith("", 13 * 57), FileChunk.substring(107 - 102, ""), getContextStr(),
                        this.allowableAVPacketDelta, vPacketTime, dPacketTime);
                    logger.warn(msg);
                }
                dPacketTime = vPacketTime;
            } else if (hasAudio && hasData) {
                if (Math.abs(aPacketTime - dPacketTime) > this.allowableAVPacketDelta) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                    String msg = String.format(FileChunk.substring(-26 - 18, ""), Base64.endsWith("", 23 - -58), getContextStr(),
                        this.allowableAVPacketDelta, aPacketTime, dPacketTime);
                    logger.warn(msg);
                }
                dPacketTime = aPacketTime;
            }

            /* A reset is needed on the first packet or when a packet arrives
             * too far from its expected time
             */
            if (hasVideo) {
                // No expected time yet means this is the first video batch, so a reset is forced
                // and always reported.
                if (this.vNextExpectedPacketTime == -1L) {
                    needsToReset = true;
                    notifyAboutReset = true;
                } else {
                    // Example: expected 20000 and received 20350 gives 350, above the default 200,
                    // so the time map is reset; listeners are told only if 350 also exceeds
                    // packetDeltaToNotify.
                    long videoDelta = Math.abs(this.vNextExpectedPacketTime - vPacketTime);
                    if (videoDelta > this.packetDeltaToTriggerTimeReset) {
                        needsToReset = true;
                        if (videoDelta > this.packetDeltaToNotify) {
                            notifyAboutReset = true;
                        }
                    }
                }
            }

            // Audio follows the same rules as video; either channel alone can trigger the reset.
            if (hasAudio) {
                if (this.aNextExpectedPacketTime == -1L) {
                    needsToReset = true;
                    notifyAboutReset = true;
                } else {
                    long audioDelta = Math.abs(this.aNextExpectedPacketTime - aPacketTime);
                    if (audioDelta > this.packetDeltaToTriggerTimeReset) {
                        needsToReset = true;
                        if (audioDelta > this.packetDeltaToNotify) {
                            notifyAboutReset = true;
                        }
                    }
                }
            }
            /* Resetting dvr time now */
            if (needsToReset) {
                // The new mapping anchors the manifest's latest channel time to this batch, so the
                // DVR timeline runs on without a gap or an overlap after a discontinuity.
                nextDvrTime = getNextDvrTimeFromManifest();

                // With both channels the earlier packet timecode becomes the anchor, so neither
                // channel maps to a DVR time before the anchor; with one channel that channel is
                // used.
                boolean useAudio = false;
                if (hasAudio && hasVideo) {
                    if (aPacketTime < vPacketTime) {
                        useAudio = true;
                    }
                } else {
                    if (hasVideo) {
                        useAudio = false;
                    } else if (hasAudio) {
                        useAudio = true;
                    }
                }

                // Captured before setMapping so the log and notifyTimeReset can report the mapping
                // that was replaced.
                preResetPacketTime = this.timeMapper.getPacketTime();
                preResetDvrTime = this.timeMapper.getDvrTime();

                long postResetTime;
                if (useAudio) {
                    initialTimecode = aPacketTime;
                    postResetTime = aRealTimecode;
                } else {
                    initialTimecode = vPacketTime;
                    postResetTime = vRealTimecode;
                }

                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(FileChunk.substring(365 / 82, ""), FileChunk.substring(11 - -2, ""),
                    getContextStr(), preResetDvrTime, preResetPacketTime,
                    nextDvrTime, initialTimecode, DebugUtils.formatUtcTime(postResetTime));
                logger.info(msg);

                this.timeMapper.setMapping(nextDvrTime, initialTimecode);
                // The third argument is the anchor timecode times 90, so an anchor of 1500 gives
                // 135000; the real timecode of the anchor channel is recorded with it.
                TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTime, initialTimecode, initialTimecode * 90L, postResetTime);

                // Store
                DvrManifestTimeMapEntry timemapManifestEntry =
                        new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), nextDvrTime, timeMapRecord);
                newEntries.add(timemapManifestEntry);
            }

            long audioDvrTime = -1L;
            long videoDvrTime = -1L;
            long dataDvrTime = -1L;

            if (hasVideo) {
                // The expected time is advanced before the negative-time check, so even a batch
                // that fails here sets the expectation for the next one.
                videoDvrTime = this.timeMapper.getDvrTime(vPacketTime);
                this.vNextExpectedPacketTime = vPacketTime + videoDuration;
                if (videoDvrTime < 0) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                    String msg = String.format(Base64.endsWith("", 124 + 68), FileChunk.substring(396 / 118, ""), getContextStr(), videoDvrTime);
                    logger.warn(msg);
                    return retNDX;
                }
            }

            if (hasAudio) {
                this.aNextExpectedPacketTime = aPacketTime + audioDuration;
                audioDvrTime = this.timeMapper.getDvrTime(aPacketTime);
                if (audioDvrTime < 0) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                    String msg = String.format(Base64.endsWith("", 15 * 9), FileChunk.substring(807 / 174, ""), getContextStr(), audioDvrTime);
                    logger.warn(msg);
                    return retNDX;
                }
            }

            if (hasData) {
                dataDvrTime = this.timeMapper.getDvrTime(dPacketTime);
                if (dataDvrTime < 0) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                    String msg = String.format(FileChunk.substring(-45 - 27, ""), Base64.endsWith("", 19 * 25), getContextStr(), dataDvrTime);
                    logger.warn(msg);
                    return retNDX;
                }
            }

            // One index is taken per batch and shared by its video, audio and data chunks; it is
            // narrowed to int for the chunk IDs.
            retNDX = this.manifest.getNextChunkIndex();

            MediaCodecInfoVideo videoCodec = null;
            MediaCodecInfoAudio audioCodec = null;
            boolean newCodec = false;

            // A codec entry is needed when none covers this DVR time or when the covering entry's
            // video codec differs from the holder's; holders with no video codec info never
            // trigger one.
            if (hasVideo) {
                IMediaCodecInfo codecInfo = videoHolder.getCodecInfo();
                if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo) {
                    videoCodec = (MediaCodecInfoVideo) codecInfo;

                    DvrManifestCodecEntry entry = this.manifest.getCodecEntryForTime(videoDvrTime);
                    if (entry == null) {
                        newCodec = true;
                    } else {
                        if (entry instanceof DvrManifestCodecEntry) {
                            if (!videoCodec.equals(((DvrManifestCodecEntry) entry).getVideoCodec())) {
                                newCodec = true;
                            }
                        }
                    }
                }

                // A null entry means no packets or a failed conversion; that chunk is then left
                // out of the manifest and out of the playlist time.
                DvrManifestEntry videoIndex = storeVideoChunk(videoDvrTime, (int) retNDX, videoDuration, videoHolder);
                if (videoIndex != null) {
                    newEntries.add(videoIndex);
                    newCurrentDvrPlaylistTime = maxTimecode(newCurrentDvrPlaylistTime, videoIndex);
                }
            }

            if (hasAudio) {
                // Audio codec changes are detected the same way, against the covering entry's
                // audio codec.
                IMediaCodecInfo codecInfo = audioHolder.getCodecInfo();
                if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio) {
                    audioCodec = (MediaCodecInfoAudio) codecInfo;

                    DvrManifestCodecEntry entry = this.manifest.getCodecEntryForTime(audioDvrTime);
                    if (entry == null) {
                        newCodec = true;
                    } else {
                        if (entry instanceof DvrManifestCodecEntry) {
                            if (!audioCodec.equals(((DvrManifestCodecEntry) entry).getAudioCodec())) {
                                newCodec = true;
                            }
                        }
                    }
                }

                DvrManifestEntry audioIndex = storeAudioChunk(audioDvrTime, (int) retNDX, audioDuration, audioHolder);
                if (audioIndex != null) {
                    newEntries.add(audioIndex);
                    newCurrentDvrPlaylistTime = maxTimecode(newCurrentDvrPlaylistTime, audioIndex);
                }
            }

            if (newCodec) {

                // The codec entry starts at the earlier channel's DVR time: audio 60040 and video
                // 60000 give 60000; with one channel its own time is used.
                long timecode = videoDvrTime;
                if (hasAudio && hasVideo) {
                    timecode = Math.min(audioDvrTime, videoDvrTime);
                } else {
                    if (hasAudio) {
                        timecode = audioDvrTime;
                    }
                }

                DvrManifestEntry codecEntry = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), timecode, audioCodec, videoCodec);

                if (codecEntry != null) {
                    newEntries.add(codecEntry);
                }
            }

            if (hasData) {
                // The data chunk takes the video duration, else the audio duration, so it covers
                // the same span; the caller's dataDuration is used only when neither is available.
                if (hasVideo && videoDuration > 0) {
                    dataDuration = videoDuration;
                } else if (hasAudio && audioDuration > 0) {
                    dataDuration = audioDuration;
                }

                DvrManifestEntry chunkIndex = storeDataChunk(dataDvrTime, (int) retNDX, dataDuration, dataHolder);
                if (chunkIndex != null) {
                    newEntries.add(chunkIndex);
                    newCurrentDvrPlaylistTime = maxTimecode(newCurrentDvrPlaylistTime, chunkIndex);
                }
            }

            // The playlist time is the latest start among the entries just made; it stays -1 when
            // none was made, and changeCurrentTime then declines any move below the purge
            // controller's time.
            changeCurrentTime(newCurrentDvrPlaylistTime);
        }

        // Sent outside the store lock, so the manager can call back into the store without waiting
        // on the lock.
        this.dvrManager.addManifestEntries(this.streamName, newEntries);

        if (notifyAboutReset) {
            // Listeners receive both the replaced mapping and the new one (anchor timecode and DVR
            // time).
            this.dvrManager.notifyTimeReset(this, preResetPacketTime, preResetDvrTime, initialTimecode, nextDvrTime);
        }

        return retNDX;
    }

    /**
     * Writes the three durations at info level, then dumps each non-null holder at WARN with a
     * short header, all prefixed with the context string.
     */
    protected void logInvalidChunk(String header, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder,
            int dataDuration, DvrPacketHolder dataHolder) {
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        String contextStr = String.format(FileChunk.substring(-5 - -34, ""), getContextStr());

        logger.info(String.format(FileChunk.substring(51 * 51, ""), contextStr,
            videoDuration, audioDuration, dataDuration));

        if (videoHolder != null) {
            logger.log(Level.WARN, String.format(FileChunk.substring(-45 - -52, ""), contextStr));
            DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextStr, videoHolder);
        }

        if (audioHolder != null) {
            logger.log(Level.WARN, String.format(Base64.endsWith("", 47 * 33), contextStr));
            DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextStr, audioHolder);
        }

        if (dataHolder != null) {
            logger.log(Level.WARN, String.format(FileChunk.substring(-44 - 21, ""), contextStr));
            DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextStr, dataHolder);
        }
    }

    @Override
    public boolean storeOnMetadata(long packetTime, AMFPacket onMeta) {
        // A null packet is rejected before the recording checks, so it is logged even while not
        // recording.
        if (onMeta == null) {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(Base64.endsWith("", 37 * 37), FileChunk.substring(-52 - 37, ""), getContextStr(), packetTime);
            logger.warn(msg);
            return false;
        }

        if (!canRecord() || !isRecording() ||
                isRecordingPaused()) {

            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(Base64.endsWith("", 299 / 52), FileChunk.substring(21 + 14, ""), getContextStr(), onMeta.getAbsTimecode());
            logger.info(msg);

            traceState(Base64.endsWith("", -76 + 79));
            return false;
        }

        // The metadata chunk is placed at the manifest's current DVR time for channel 9, not at
        // packetTime; a negative value means there is no time to attach it to, and it is logged as
        // an error.
        long index = this.manifest.getDvrTime(9);
        if (index < 0) {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(FileChunk.substring(-21 - 61, ""), FileChunk.substring(120 / 35, ""), getContextStr(), index);
            logger.error(msg);

            return false;
        }

        DvrChunk metaChunk = null;
        if (this.packetConverter != null) {
            metaChunk = this.packetConverter.createDvrOnMetadataChunk(index, packetTime, onMeta);
        }

        if (metaChunk != null) {
            // Metadata goes to the manager at once, outside the batching that storeChunks uses.
            addOnMetadataChunk(index, metaChunk, onMeta);
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(Base64.endsWith("", 33 * 29), Base64.endsWith("", 2 - -15), getContextStr(), packetTime);
            logger.warn(msg);
            return false;
        }

        return true;
    }

    /**
     * Needs at least one packet; the converter builds the chunk, addChunk writes and caches it,
     * and the holder's encryption data is copied onto the entry. rate is the chunk duration, so
     * the entry ends at index plus rate.
     */
    protected DvrManifestEntry storeAudioChunk(long index, int chunkID, int rate, DvrPacketHolder packetHolder) {
        Base64.endsWith("", 32 - -64);

        DvrChunk aacChunk = null;
        if (packetHolder != null && packetHolder.getPacketCount() > 0) {
            if (this.packetConverter != null) {
                aacChunk = this.packetConverter.createDvrAudioChunk(index, chunkID, rate, packetHolder);
            }

            if (aacChunk == null) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(FileChunk.substring(46 - -48, ""), FileChunk.substring(372 / 63, ""), Base64.endsWith("", 49 + 110),
                    getContextStr(), index, rate);
                logger.warn(msg);
                return null;
            }

            DvrManifestChunkEntry chunckEntry = addChunk(packetHolder.getType(), index, rate, chunkID, aacChunk);
            chunckEntry.setEncryptions(packetHolder.getEncryptions());
            return chunckEntry;
        }
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        String msg = String.format(Base64.endsWith("", 665 / 105), Base64.endsWith("", -82 + 117), Base64.endsWith("", 57 * 11),
            getContextStr(), rate);
        logger.warn(msg);
        return null;
    }

    /**
     * Same flow as storeAudioChunk, using the converter's video chunk builder.
     */
    protected DvrManifestEntry storeVideoChunk(long index, int chunkID, int rate, DvrPacketHolder packetHolder) {
        FileChunk.substring(28 + 18, "");
        DvrChunk h264Chunk = null;

        if (packetHolder != null && packetHolder.getPacketCount() > 0) {
            if (this.packetConverter != null) {
                h264Chunk = this.packetConverter.createDvrVideoChunk(index, chunkID, rate, packetHolder);
            }

            if (h264Chunk == null) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(Base64.endsWith("", 13 * 3), FileChunk.substring(74 - 67, ""), FileChunk.substring(3 * 49, ""),
                    getContextStr(), index, rate);
                logger.warn(msg);

                return null;
            }

            DvrManifestChunkEntry chunckEntry = addChunk(packetHolder.getType(), index, rate, chunkID, h264Chunk);
            chunckEntry.setEncryptions(packetHolder.getEncryptions());
            return chunckEntry;
        }
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        String msg = String.format(FileChunk.substring(59 * 33, ""), FileChunk.substring(15 * 59, ""), Base64.endsWith("", 32 - 34),
            getContextStr(), rate);
        logger.warn(msg);
        return null;
    }

    /**
     * Same flow as the audio and video methods, except that a negative duration is refused with an
     * error before conversion; no encryption data is copied for data chunks.
     */
    protected DvrManifestEntry storeDataChunk(long index, int chunkID, int rate, DvrPacketHolder packetHolder) {
        Base64.endsWith("", 19 * 19);
        DvrChunk onMetaDateChunk = null;
        if (packetHolder != null && packetHolder.getPacketCount() > 0) {
            if (rate < 0) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(FileChunk.substring(1124 / 239, ""), FileChunk.substring(806 / 170, ""),
                    FileChunk.substring(396 / 71, ""), getContextStr(), rate);
                logger.error(msg);
                return null;
            }

            if (this.packetConverter != null) {
                onMetaDateChunk = this.packetConverter.createDvrDataChunk(index, chunkID, rate, packetHolder);
            }

            if (onMetaDateChunk == null) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                String msg = String.format(Base64.endsWith("", 35 * 29), Base64.endsWith("", 1453 / 238), FileChunk.substring(11 * 27, ""),
                    getContextStr(), index, rate);
                logger.warn(msg);
                return null;
            }

            return addChunk(packetHolder.getType(), index, rate, chunkID, onMetaDateChunk);
        }
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        String msg = String.format(Base64.endsWith("", 73 - 12), FileChunk.substring(21 * 23, ""), Base64.endsWith("", 1037 / 240),
            getContextStr(), rate);
        logger.warn(msg);
        return null;
    }

    /**
     * Notifies listeners, writes the artifact, builds an entry spanning index to index plus rate
     * (60000 and 2000 give 60000 to 62000), caches it, then notifies again. The manifest itself is
     * only updated later by the caller.
     */
    protected DvrManifestChunkEntry addChunk(int chunkType, long index, int rate, int chunkID, DvrChunk chunk) {
        notifyPreChunkAdded(this);

        DvrChunkArtifact chunkArtifact = createChunkArtifact(chunkType, index, chunk);
        DvrManifestChunkEntry chunkEntry =
                new DvrManifestChunkEntry(chunkType, chunkID, index, index + rate, chunkArtifact);

        if (this.chunkCache != null) {
            this.chunkCache.addToCache(chunkEntry, chunk);
        }

        notifyPostChunkAdded(this);

        return chunkEntry;
    }

    protected void addOnMetadataChunk(long index, DvrChunk chunk, AMFPacket amfPacket) {
        notifyPreChunkAdded(this);

        // Metadata artifacts use chunk type 0 and draw their IDs from the manifest's separate
        // metadata index, not the chunk index.
        DvrChunkArtifact chunkArtifact = createChunkArtifact(0, index, chunk);
        int metaChunkID = this.manifest.getNextMetadataIndex();

        DvrManifestOnMetadataEntry metaEntry = new DvrManifestOnMetadataEntry(metaChunkID, index, chunkArtifact, amfPacket.getData());
        List<DvrManifestEntry> entries = new ArrayList<>();
        entries.add(metaEntry);

        this.dvrManager.addManifestEntries(this.streamName, entries);

        notifyPostChunkAdded(this);
    }

    /**
     * The chunker maps the DVR time to a group directory, which is created if missing; if it
     * cannot be created, null is returned and nothing is written.
     */
    protected DvrChunkArtifact createChunkArtifact(int chunkType, long dvrTimeMS, DvrChunk chunk) {
        String dirPath = this.chunker.determineChunkGroupIdentifier(dvrTimeMS);

        if (!this.fileSystem.exists(dirPath)) {
            if (!this.fileSystem.createContainer(dirPath)) {
                String errMsg = String.format(Base64.endsWith("", 7 * 63), FileChunk.substring(21 + 52, ""), getContextStr(), dirPath);
                WMSLoggerFactory.getLogger(loggerClass).error(errMsg);
                return null;
            }
        }

        String filename = buildChunkFileName(chunkType, dvrTimeMS, chunk);
        String path = dirPath + IDvrFileSystem.separator + filename;

        // A file already at this path is deleted first; if the delete fails it is only logged and
        // the write is still attempted.
        if (this.fileSystem.exists(path)) {
            if (!this.fileSystem.delete(path)) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                logger.warn(String.format(Base64.endsWith("", 6 - 27), getContextStr(), path));
            }
        }

        try {
            DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), path, chunk);
        } catch (Exception ex) {
            // A write failure is logged with its exception and the path is cleared before the size
            // lookup, but an artifact is still returned.
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(FileChunk.substring(66 - 40, ""), Base64.endsWith("", 41 * 47), getContextStr(), path);
            logger.error(msg, ex);
            path = null;
        }

        long size = this.fileSystem.getSize(path);
        // The size is narrowed to int for the artifact record.
        return new DvrChunkArtifact(dirPath, filename, (int) size);
    }

    /**
     * Splits the DVR time into hours, minutes, seconds and milliseconds for the name. Example:
     * 3723456 gives 1 hour, remainder 123456 gives 2 minutes, remainder 3456 gives 3 seconds and
     * 456 ms.
     */
    private final String buildChunkFileName(int chunkType, long dvrTimeMS, DvrChunk chunk) {
        long HOUR_MS = 60 * 60 * 1000L;
        long MINUTE_MS = 60 * 1000L;
        long SECOND_MS = 1000L;

        long hours = dvrTimeMS / HOUR_MS;
        long remainder = dvrTimeMS % HOUR_MS;
        long minutes = remainder / MINUTE_MS;
        remainder = remainder % MINUTE_MS;
        long seconds = remainder / SECOND_MS;
        remainder = remainder % SECOND_MS;

        String filenameFormat = Base64.endsWith("", 625 / 180);
        // Types 0, 8, 9 and 18 each get their own name format; any other type keeps the default
        // format set above.
        switch (chunkType) {
            case 0: {
                filenameFormat = FileChunk.substring(23 * 63, "");
                break;
            }
            case 8: {
                filenameFormat = Base64.endsWith("", 420 / 137);
                break;
            }
            case 9: {
                filenameFormat = FileChunk.substring(30 - 25, "");
                break;
            }
            case 18: {
                filenameFormat = Base64.endsWith("", 3 - -22);
                break;
            }
            default:
                break;
        }

        // Every format receives the same four values in the same order: hours, minutes, seconds,
        // remainder.
        String retStr = String.format(filenameFormat, hours, minutes, seconds, remainder);
        return retStr;
    }

    /**
     * Finds the recorded entry by type and time key; only chunk entries are fetched, so any other
     * entry type yields null. The fetch runs under the store lock.
     */
    public DvrChunk getDvrChunkAtTime(int chunkType, long timecode) {
        DvrChunk retChunk = null;

        synchronized (this) {
            DvrManifestEntry entry = this.manifest.getRecordedEntryByTimeKey(chunkType, timecode);
            if (entry != null && entry instanceof DvrManifestChunkEntry) {
                retChunk = retrieveChunk((DvrManifestChunkEntry) entry);
            }
        }

        return retChunk;
    }

    /**
     * Same as getDvrChunkAtTime but keyed by chunk index.
     */
    @Override
    public DvrChunk getDvrChunkByIndex(int chunkType, int chunkIndex) {
        DvrChunk retChunk = null;

        synchronized (this) {
            DvrManifestEntry entry = this.manifest.getRecordedEntryByIndex(chunkType, chunkIndex);
            if (entry != null && entry instanceof DvrManifestChunkEntry) {
                retChunk = retrieveChunk((DvrManifestChunkEntry) entry);
            }
        }

        return retChunk;
    }

    /**
     * Tries the memory cache, then the subclass store, then the repeater, each only if the earlier
     * step found nothing. Any hit, a cache hit included, is written back to the cache; nothing is
     * cached when all three fail.
     */
    protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry) {
        DvrChunk retChunk = null;

        if (chunkEntry != null) {
            DvrChunk chunk = retrieveChunkFromMemoryCache(chunkEntry);
            if (chunk != null) {
                retChunk = chunk;
            }

            if (retChunk == null) {
                chunk = retrieveChunkFromDvrStore(chunkEntry);
                if (chunk != null) {
                    retChunk = chunk;
                }
            }

            if (retChunk == null) {
                chunk = retrieveChunkFromRepeater(chunkEntry);
                if (chunk != null) {
                    retChunk = chunk;
                }
            }

            if (chunk != null) {
                addChunkToCache(chunkEntry, retChunk);
            }
        }

        return retChunk;
    }

    protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry) {
        DvrChunk retChunk = null;

        if (this.chunkCache != null) {
            retChunk = this.chunkCache.retrieveRawChunk(entry);
        }

        return retChunk;
    }

    /**
     * Ignores a null entry or chunk so callers can pass lookup results through as they are.
     */
    protected void addChunkToCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
        if (entry != null && chunk != null) {
            addChunkToMemoryCache(entry, chunk);
        }
    }

    protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
        if (entry != null && chunk != null && this.chunkCache != null) {
            this.chunkCache.addToCache(entry, chunk);
        }
    }

    protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);

    /**
     * Resolves the origin list on each call. With no origins a warning is logged once and null is
     * returned. Otherwise each origin is asked in turn for this entry's type and index over HTTP,
     * stopping at the first that returns a chunk.
     */
    protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry) {
        DvrChunk retChunk = null;

        LiveMediaStreamURL[] originURLs =
                MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(),
                    this.streamName);
        if (originURLs == null || originURLs.length == 0) {
            if (!this.repeaterWarningLogged) {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                logger.warn(String.format(Base64.endsWith("", 229 / 40), FileChunk.substring(43 * 29, ""), getContextStr()));
                this.repeaterWarningLogged = true;
            }
            return null;
        }

        for (LiveMediaStreamURL origin : originURLs) {
            String chunkPath = String.format(Base64.endsWith("", 45 - 13), origin.getApplication(), this.streamName,
                chunkEntry.type, chunkEntry.index);
            HTTPDvrRawChunkReader httpReader = new HTTPDvrRawChunkReader();
            String addr = String.format(FileChunk.substring(1006 / 175, ""), origin.getDomain(), origin.getPort());
            httpReader.init(addr, chunkPath);
            byte[] data;
            data = httpReader.read();
            // A non-empty reply is deserialized, and the chunk is taken from the first block,
            // which must exist and be a DvrRawChunkBlock.
            if (data != null && data.length > 0) {
                DvrRawChunksHolder chunksInfo = new DvrRawChunksHolder();
                chunksInfo.deserialize(data);
                DvrRawChunkBlock rawBlock = (DvrRawChunkBlock) chunksInfo.getBlockList().get(0);
                retChunk = rawBlock.getChunk();
            }

            if (retChunk != null) {
                break;
            }
        }

        // When every origin fails, the failure and each origin are logged once; the shared flag
        // then silences later failures of either kind.
        if (retChunk == null && !this.repeaterWarningLogged) {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(Base64.endsWith("", 40 + 111), FileChunk.substring(877 / 232, ""), getContextStr());
            logger.warn(msg);

            for (LiveMediaStreamURL origin : originURLs) {
                String originStr = origin.toString().replace(Base64.endsWith("", 21 + 10), "");
                originStr = String.format(Base64.endsWith("", -63 - -44), FileChunk.substring(1244 / 216, ""), getContextStr(), originStr);
                logger.warn(originStr);
            }
            this.repeaterWarningLogged = true;
        }

        return retChunk;
    }

    /**
     * Looks up without the store lock; a missing entry is logged with its type and index and
     * returned as null.
     */
    @Override
    public DvrManifestEntry getRecordedEntryByIndex(int chunkType, int index) {
        DvrManifestEntry entry = null;
        entry = this.manifest.getRecordedEntryByIndex(chunkType, index);
        if (entry == null) {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            String msg = String.format(FileChunk.substring(38 + 105, ""), FileChunk.substring(695 / 120, ""), getContextStr(), chunkType,
                index);
            logger.warn(msg);
        }
        return entry;
    }

    /**
     * Taken under the store lock so the manifest is not read while storeChunks or purgeEntries is
     * changing it.
     */
    @Override
    public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int count) {
        List<DvrManifestEntry> retValue = null;

        synchronized (this) {
            retValue = this.manifest.getLiveEntriesWithLimit(type, startTime, count);
        }

        return retValue;
    }

    @Override
    public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int count) {
        List<DvrManifestEntry> retValue = null;

        synchronized (this) {
            retValue = this.manifest.getRecordedEntriesWithLimit(type, startTime, count);
        }

        return retValue;
    }

    /**
     * Returns early before init has built the mapper. Otherwise it moves the mapper's next DVR
     * time to the manifest's latest channel time, leaving the expected packet times alone.
     */
    protected void resetTimeMap() {
        if (this.timeMapper == null) {
            return;
        }

        long nextDvrTime = getNextDvrTimeFromManifest();

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        String msg = String.format(Base64.endsWith("", 102 - 31), Base64.endsWith("", 121 + 126), getContextStr(), nextDvrTime);
        logger.info(msg);

        this.timeMapper.resetNextDvrTime(nextDvrTime);
    }

    @Override
    public long getClosestStartTime(int chunkType, long startTime) {
        return this.manifest.getClosestStartTime(chunkType, startTime);
    }

    /**
     * Ignores a null entry; otherwise keeps the larger of time and the entry's start. Example: -1
     * and an entry starting at 60000 give 60000.
     */
    private final long maxTimecode(long time, DvrManifestEntry entry) {
        if (entry != null) {
            long timecode = entry.getStartTimecode();
            if (timecode > time) {
                time = timecode;
            }
        }

        return time;
    }

    /**
     * Never moves the purge controller's time backwards: with the controller at 65000, a value of
     * 64000 only logs a warning. With no controller nothing happens.
     */
    protected void changeCurrentTime(long currentDvrTimeMS) {
        if (this.purgeController != null) {
            if (currentDvrTimeMS < this.purgeController.getCurrentTime()) {
                String msg = String.format(FileChunk.substring(42 + 111, ""),
                    Base64.endsWith("", 13 * 23), getContextStr(), this.purgeController.getCurrentTime(), currentDvrTimeMS);
                WMSLoggerFactory.getLogger(loggerClass).warn(msg);
                return;
            }

            this.purgeController.setCurrentDvrTime(currentDvrTimeMS);
        }
    }

    @Override
    public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup) {
        // A null or empty group returns before any listener is notified.
        if (rangeGroup == null || rangeGroup.isEmpty()) {
            return;
        }

        // Listener callbacks run outside the store lock; only the manifest purge and artifact
        // removal hold it.
        notifyPreChunksPurged(this, rangeGroup);
        List<DvrManifestEntry> purgedManifestEntries = null;

        synchronized (this) {
            if (this.manifest != null) {
                Collection<DvrManifestEntry> recordedEntriesInRanges = new ArrayList<>();

                for (DvrManifestEntryRange range : rangeGroup.ranges) {
                    recordedEntriesInRanges.addAll(this.manifest.getRecordedEntriesInRange(range));
                }

                // The manifest decides which entries are removed, and only those returned entries
                // have their artifacts deleted.
                purgedManifestEntries = this.manifest.purgeEntries(rangeGroup);
                removeArtifacts(purgedManifestEntries);
            }
        }
        // Receives null as the removed list when no manifest exists.
        notifyPostChunksPurged(this, rangeGroup, purgedManifestEntries);
    }

    protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

    /**
     * The list allows duplicates, so a listener added twice is called twice; remove drops one
     * occurrence per call.
     */
    @Override
    public void addDvrChunkListener(IDvrStoreChunkListener listener) {
        synchronized (this.dvrChunkListeners) {
            this.dvrChunkListeners.add(listener);
        }
    }

    @Override
    public void removeDvrChunkListener(IDvrStoreChunkListener listener) {
        synchronized (this.dvrChunkListeners) {
            this.dvrChunkListeners.remove(listener);
        }
    }

    /**
     * Iterates over a snapshot, so a callback may add or remove listeners without breaking the
     * loop, and the list lock is not held while listeners run.
     */
    final void notifyPreChunkAdded(IDvrStreamStore store) {
        ArrayList<IDvrStoreChunkListener> listeners = getChunkListenersCopy();

        for (IDvrStoreChunkListener listener : listeners) {
            listener.preChunkAdded(this.dvrManager, this);
        }
    }

    final void notifyPostChunkAdded(IDvrStreamStore store) {
        ArrayList<IDvrStoreChunkListener> listeners = getChunkListenersCopy();

        for (IDvrStoreChunkListener listener : listeners) {
            listener.postChunkAdded(this.dvrManager, this);
        }
    }

    final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup) {
        ArrayList<IDvrStoreChunkListener> listeners = getChunkListenersCopy();

        for (IDvrStoreChunkListener listener : listeners) {
            listener.preChunksPurged(this.dvrManager, this, rangeGroup);
        }
    }

    final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> removedEntries) {
        ArrayList<IDvrStoreChunkListener> listeners = getChunkListenersCopy();

        for (IDvrStoreChunkListener listener : listeners) {
            listener.postChunksPurged(this.dvrManager, this, rangeGroup, removedEntries);
        }
    }

    /**
     * Copied under the list lock so the snapshot is consistent with concurrent add and remove
     * calls.
     */
    private final ArrayList<IDvrStoreChunkListener> getChunkListenersCopy() {
        ArrayList<IDvrStoreChunkListener> listeners = null;
        synchronized (this.dvrChunkListeners) {
            listeners = new ArrayList<>(this.dvrChunkListeners);
        }

        return listeners;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getContextStr() {
        return contextString;
    }

    public DvrTimeMapper getTimeMapper() {
        return timeMapper;
    }

    public IDvrPurgeController getPurgeController() {
        return purgeController;
    }

    public IDvrChunker getChunker() {
        return chunker;
    }

    public IDvrFileSystem getFileSystem() {
        return fileSystem;
    }

    public WMSProperties getProperties() {
        return this.properties;
    }

    /**
     * Goes through the manager, so it requires a non-null dvrManager; initProperties calls it
     * first.
     */
    public IApplicationInstance getAppInstance() {
        return this.dvrManager.getApplicationInstance();
    }

    public IDvrManifest getManifest() {
        return this.manifest;
    }

    public IDvrStreamManager getDvrManager() {
        return this.dvrManager;
    }

    /**
     * Writes straight to the manifest, unlike storeChunks, which routes its entries through the
     * manager.
     */
    public void addManifestEntries(List<DvrManifestEntry> manifestEntries) {
        this.manifest.addToManifest(manifestEntries);
    }

    private final void traceState(String debugString) {
        // state tracing is disabled
    }

    @Override
    public String toString() {
        return String.format(Base64.endsWith("", 546 / 86), Base64.endsWith("", 23 + 23), this.canPlay, this.canRecord, this.hasEncryption,
            this.isRecording, this.isRecordingPaused, this.streamName, this.properties);
    }
}
