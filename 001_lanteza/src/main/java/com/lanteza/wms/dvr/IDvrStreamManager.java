/*
 * Declares the live stream packetizer that owns a stream's versioned DVR stores. It records into
 * one of them, stores chunks and metadata, and exposes the DVR settings that its stores and
 * helpers read. It also exchanges manifest entries with repeaters. DvrStreamManagerUtils finds one
 * by casting the packetizer that an application instance returns.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * A DVR stream manager: the live stream packetizer of a stream that keeps its DVR stores.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getStreamBaseName();
	public String getContextStr();
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public void touch(long nowTime);

	public IDvrStreamStore getRecordingStreamStore();
	public IDvrStreamStore getDefaultStreamingStore();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	/**
	 * DvrStreamManagerUtils.getDvrStore calls this with the name exactly as it was given.
	 */
	public IDvrStreamStore getStreamStore(String streamName);
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifestInfo);

	public boolean isRecording();
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public void resetStream();
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long timecode, AMFPacket packet);

	public void notifyTimeReset(IDvrStreamStore streamStore, long newBase, long recordingDuration, long playableDuration, long outPointMillis);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem deletedDir, boolean success);

	/**
	 * DvrPurgeControllerBase copies these two in init. A window of 0 seconds turns purging off,
	 * and the second value is how many recorded entries per type a purge keeps.
	 */
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	/**
	 * Fully qualified class names; DvrChunkReaderUtils and DvrChunkWriterUtils instantiate a new
	 * reader or writer from them for every chunk.
	 */
	public String getChunkReaderClass();
	public String getChunkWriterClass();
	public String getEncryptionRepeaterSharedSecret();
	public IDvrStreamVersionHandler getStreamVersionHandler();

	public void initialManifest(String streamName, IDvrManifest archiveManifest);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterHolders, long sequence);
	/**
	 * Called by DvrPurgeControllerBase with its store's stream name, and only when the group holds
	 * at least one non-empty range.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup purgeRangeGroup);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);
}
