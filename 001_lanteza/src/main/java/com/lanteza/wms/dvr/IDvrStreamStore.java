/*
 * Declares one DVR store of a stream. It covers recording and playback flags and state, chunk and
 * metadata storage, manifest queries, purging and chunk listeners. It also gives access to the
 * store's purge controller, chunker, file system, manifest and manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void start();
	public void reset();
	public void createManifest();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean value);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long packetTime, AMFPacket onMeta);
	public DvrChunk getDvrChunkAtTime(int chunkType, long timecode);
	public DvrChunk getDvrChunkByIndex(int chunkType, int chunkIndex);
	public DvrManifestEntry getRecordedEntryByIndex(int chunkType, int index);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int count);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int count);
	public long getClosestStartTime(int chunkType, long startTime);
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public void addManifestEntries(List<DvrManifestEntry> manifestEntries);
	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);
	/**
	 * Passed by DvrPurgeControllerBase as the name in the manager's purge request.
	 */
	public String getStreamName();
	/**
	 * Prefixed to error logs by DvrChunkReaderUtils.
	 */
	public String getContextStr();
	public IDvrPurgeController getPurgeController();
	public IDvrChunker getChunker();
	/**
	 * Handed to every chunk reader and writer in init, together with the chunk path.
	 */
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	/**
	 * Read by DvrPurgeControllerBase on every purge, both for ranges and for the oldest remaining
	 * entry.
	 */
	public IDvrManifest getManifest();
	/**
	 * Source of the window settings, the purge target and the chunk reader and writer class names.
	 */
	public IDvrStreamManager getDvrManager();
}
