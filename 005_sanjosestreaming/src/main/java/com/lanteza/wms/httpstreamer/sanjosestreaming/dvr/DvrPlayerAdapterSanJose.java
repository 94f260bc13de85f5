/*
 * Turns stored DVR manifest entries and chunks into the outputs of the sanjosestreaming HTTP
 * streamer: a binary box structure that lists segments and fragments, F4M manifest text for one
 * stream or several bitrates, and media chunks. getPlaylistAbst and the getPlaylistF4M methods
 * first choose the request's live entries from a DVR store and then serialize them; the manifest
 * builders also read codec and metadata entries to get a width, a height and a Base64 metadata
 * block. convertDvrChunks parses stored audio and video chunks into AMF packets, wraps them in
 * packet holders, and adds them one block at a time through addHolderToChunk, encryptAndAdd and
 * addBlockToChunk. The only instance state shared across calls is the optional encryptor and the
 * counter written into each box structure.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
	/**
	 * Passed as the first argument to the error and warning format strings, ahead of the store
	 * context or the stream name.
	 */
	private static final Object logLabel = Base64.endsWith("", 106 + 28);

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When non-null, encryptAndAdd replaces each block with the output of encryptChunk before it
	 * reaches the chunk; when null, blocks are added exactly as built.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written into each buildAbst output and then incremented, so the first call writes 0, the
	 * next 1, and so on; it belongs to this adapter instance and is never reset here.
	 */
	private int requestCounter = 0;

	/**
	 * Pairs serialized bytes with a timecode range; the -1 defaults mean the range was not set.
	 */
	class ABSTData
	{
		byte[] data = null;
		long startTimecode = -1;
		long endTimecode = -1;
	}

	/**
	 * Converts a packet holder into an RTMP block and passes it on for optional encryption and
	 * adding. Audio (type 8) and video (type 9) holders flagged as codec config are dropped here,
	 * which is why convertDvrChunks builds its own config holders with that flag false. Holders of
	 * any other type are always converted. When holderToRTMPBlock returns null, the holder is
	 * skipped without notice.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder sanjosePacketHolder)
	{
		SanJoseTSHolder holder = null;
		if (sanjosePacketHolder.getType() == 8)
		{
			if (!sanjosePacketHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(sanjosePacketHolder);
				if (block != null)
				{
					holder = new SanJoseTSHolder(sanjosePacketHolder.getType(), sanjosePacketHolder.getCodec(), block, 0, block.length, sanjosePacketHolder.getTimecode());
					// The chunk's data size is credited with the holder's original data length,
					// not with the length of the converted block.
					holder.setDataLen(sanjosePacketHolder.getDataLen());
					encryptAndAdd(chunk, holder);
				}
			}
		}
		else if (sanjosePacketHolder.getType() == 9)
		{
			if (!sanjosePacketHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(sanjosePacketHolder);
				if (block != null)
				{
					holder = new SanJoseTSHolder(sanjosePacketHolder.getType(), sanjosePacketHolder.getCodec(), block, 0, block.length, sanjosePacketHolder.getTimecode());
					holder.setDataLen(sanjosePacketHolder.getDataLen());
					// Only video holders carry the key-frame flag forward; addBlockToChunk counts
					// key frames from it.
					if (sanjosePacketHolder.getType() == 9)
						holder.setKey(sanjosePacketHolder.isKey());
					encryptAndAdd(chunk, holder);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(sanjosePacketHolder);
			if (block != null)
			{
				holder = new SanJoseTSHolder(sanjosePacketHolder.getType(), sanjosePacketHolder.getCodec(), block, 0, block.length, sanjosePacketHolder.getTimecode());
				holder.setDataLen(sanjosePacketHolder.getDataLen());
				encryptAndAdd(chunk, holder);
			}
		}
	}
	
	/**
	 * A null holder adds nothing. If encryptChunk returns null, the holder keeps its unencrypted
	 * block and is still added, so a failed encryption does not drop the block.
	 */
	private final void encryptAndAdd(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder == null)
			return;
		
		if (encryptor != null)
		{
			byte[] block = holder.getBlock();
			int offset = holder.getOffset();
			int len = holder.getLen();
			byte[] cblock = encryptor.encryptChunk(block, offset, len, true);
			if (cblock != null)
			{
				// The encrypted bytes form a new block that starts at offset 0, so the old offset
				// and length no longer apply and must be replaced together.
				holder.setBlock(cblock);
				holder.setOffset(0);
				holder.setLen(cblock.length);
			}
		}
		addBlockToChunk(chunk, holder);
	}	

	/**
	 * Updates the chunk's per-type counters, then appends the holder's byte window and adds its
	 * data length. Type 8 counts as audio; type 9 counts as video and, when keyed, also as a key
	 * frame. Other types, such as the type 18 meta frame, only add bytes. A null chunk turns the
	 * call into a no-op.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk == null)
			return;

		byte[] tsData = holder.getBlock();
		switch(holder.getType())
		{
		case 8:
			chunk.incAudioCount();
			break;
		case 9:
			chunk.incVideoCount();
			if (holder.isKey())
				chunk.incVideoKeyCount();
			break;
		default:
			break;
		}
		chunk.addBlock(tsData, holder.getOffset(), holder.getLen());
		chunk.incDataSize(holder.getDataLen());
	}
	

	/**
	 * Picks the live entries for the request from the store and serializes them with buildAbst. A
	 * null or empty entry list gives null, and so does any exception, which is first logged with
	 * the store's context string.
	 */
	public byte[] getPlaylistAbst(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		try
		{
			List<DvrManifestEntry> manifestEntries = getLiveEntries(dvrStreamStore, request);
			if (manifestEntries == null || manifestEntries.isEmpty())
				return null;
			
			return buildAbst(httpStreamerApplicationContext, dvrStreamStore, manifestEntries, dvrStreamStore.getStreamName(), request);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(91 - 53, ""), logLabel, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes three nested boxes into one buffer: an outer box with stream-level fields, which
	 * holds the box at trakBoxPos with the segment data and the box at fragmentBoxPos with the
	 * fragment data. Each box begins with a 4-byte size placeholder that writeAtomSize fills in
	 * once the box's contents are written. Inner boxes must therefore be closed before the outer
	 * one. An empty entry list or a null store returns null before anything is written.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> totalEntries, String streamName, DvrPlaylistRequest request)
	{
		ABSTData abstData = null;
		if (CollectionUtils.isEmpty(totalEntries) || dvrStreamStore == null)
			return null;

		SanJoseDvrPlaylistValues values = getPlaylistValues(httpStreamerApplicationContext);
		// Manifest timecodes are multiplied by timescale/1000. A timescale of 1000 gives 1.0 and
		// leaves them unchanged, and 90000 gives 90, so a 4000 duration becomes 360000.
		double timescaleMult = (double)values.timescale / (double)1000;

		// Counts every manifest entry. This count is written as the segment's fragment count and
		// sizes the buffer, even though fewer fragment entries may be written later.
		int fragmentCount = totalEntries.size();

		boolean isLive = request.isLiveRequest();

		// The live flag needs both a live request and a store that is still recording.
		if (dvrStreamStore!=null)
			isLive = isLive && dvrStreamStore.isRecording();

		SanJoseRandomAccessBuffer raos = null;
		
		long firstFragmentTimecode = -1;
		long lastFragmentTimecode = -1;
		try
		{
			int trackCount = 1;
			int streamCount = 1;

			String qualityName = Base64.endsWith("", 53 * 17);
			String language = "";
			String mediaType = "";
			String name = "";
			String dataName = "";

			DvrManifestEntry firstEntry = totalEntries.get(0);
			DvrManifestEntry lastEntry = totalEntries.get(totalEntries.size()-1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 446 / 124), firstEntry));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(61 - -31, ""), lastEntry));
			}

			// Adds up the fixed widths of the fields written below plus the string lengths, so the
			// buffer can be allocated once before writing starts.
			int bufSize = 0;

			bufSize += 8;
			bufSize += 4;
			bufSize += 4;
			bufSize += 1;
			bufSize += 4;
			bufSize += 8;
			bufSize += 8;

			bufSize += SanJoseUtilities.getABSTStringLength(streamName);

			bufSize += 1;
			bufSize += 1;
			bufSize += 1;

			bufSize += SanJoseUtilities.getABSTStringLength(qualityName) + SanJoseUtilities.getABSTStringLength(language)
					+ SanJoseUtilities.getABSTStringLength(mediaType);

			bufSize += 1;
			bufSize += 8;
			bufSize += 4;
			bufSize += 1;

			bufSize += SanJoseUtilities.getABSTStringLength(name);
			bufSize += 4;
			bufSize += trackCount*8;

			bufSize += 1;
			bufSize += 8;
			bufSize += 4;
			bufSize += 4;
			bufSize += 1;

			bufSize += SanJoseUtilities.getABSTStringLength(dataName);
			bufSize += 4;

			// Reserves 16 bytes per manifest entry, for a 4-byte id, an 8-byte timecode and a
			// 4-byte duration. For 30 entries this is 480 bytes, which covers the fragment list
			// because buildFragmentEntries never returns more entries than it receives.
			bufSize += fragmentCount*16;

			raos = new SanJoseRandomAccessBuffer(bufSize);

			byte[] data4 = new byte[4];
			byte[] data8 = new byte[8];
			
			// Start of the outer box, kept so its size can be filled in after both inner boxes are
			// written.
			long metadataAtomPos = raos.getFilePointer();
			raos.write(data4); // length, written by writeAtomSize
			raos.write(FileChunk.substring(43 + 114, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, data4, 0, 1);
			raos.write(data4, 0, 1);

			// flags
			BufferUtils.longToByteArray(0, data4, 0, 3);
			raos.write(data4, 0, 3);

			// The value written is the counter as it stood before this call.
			BufferUtils.intToByteArray(requestCounter++, data4, 0, 4);
			raos.write(data4);		// request counter

			int profile = 0;
			boolean update = true;
			// Puts the profile in bit 6 and above, the live flag as 32 and the update flag as 1.
			// With profile 0, live and update set, this gives 33; when not live it gives 1.
			int flags = (profile << 6) + (isLive?32:0) + (update?0x01:0);
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(641 / 98, ""), profile, isLive, update, flags));
			
			BufferUtils.intToByteArray(flags, data4, 0, 1);
			raos.write(data4, 0, 1);	// flags

			BufferUtils.longToByteArray(values.timescale, data8, 0, 4);
			raos.write(data8, 0, 4);	// time scale

			// The duration is the last entry's stop timecode after scaling, counted from zero
			// rather than from the first entry's start.
			long duration = Math.round(timescaleMult * lastEntry.getStopTimecode());
			BufferUtils.longToByteArray(duration, data8, 0, 8);
			raos.write(data8);	// duration

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 54 - 33), duration));
			
			BufferUtils.longToByteArray(0L, data8, 0, 8);
			raos.write(data8);

			// String fields are written as their bytes followed by a single zero byte.
			raos.write(streamName.getBytes());
			raos.write(0);
			raos.write(1);
			raos.write(0);
			raos.write(1);

			raos.write(qualityName.getBytes());
			raos.write(0);

			raos.write(language.getBytes());
			raos.write(0);
			
			raos.write(mediaType.getBytes());
			raos.write(0);

			raos.write(streamCount);

			// Size placeholder of the inner box; the writeAtomSize call at the end of this block
			// fills it in.
			long trakBoxPos = raos.getFilePointer();
			raos.write(data4);
			raos.write(FileChunk.substring(15 + 84, "").getBytes());

				BufferUtils.longToByteArray(1, data4, 0, 1);
				raos.write(data4, 0, 1);

				BufferUtils.longToByteArray(update ? 1 : 0, data4, 0, 3);
				raos.write(data4, 0, 3);
			
				raos.write(streamCount);

					raos.write(name.getBytes());
					raos.write(0);

				BufferUtils.longToByteArray(trackCount, data4, 0, 4); 
				raos.write(data4); 

					// Segment numbers start at 1. Each track writes its first segment number and
					// the total entry count, so the single track here writes the pair 1 and
					// fragmentCount.
					int firstSegment = 1;
					for (int i = 0 ; i < trackCount; i++)
					{
						if (debug)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(69 + 69, ""), i, firstSegment, fragmentCount));
						BufferUtils.longToByteArray(firstSegment, data4, 0, 4); 
						raos.write(data4); 
						
						BufferUtils.longToByteArray(fragmentCount, data4, 0, 4);
						raos.write(data4); 
						firstSegment++;
					}
					
				// Fills in the size of the box opened at trakBoxPos. It is called at this point so
				// that the fragment box written next is not nested inside it.
				raos.writeAtomSize(trakBoxPos);

			raos.write(1);

			{
				long fragmentBoxPos = raos.getFilePointer();
				raos.write(data4);
				raos.write(Base64.endsWith("", 3 * 53).getBytes());

				BufferUtils.longToByteArray(1, data4, 0, 1);
				raos.write(data4, 0, 1);

				BufferUtils.longToByteArray(update ? 1 : 0, data4, 0, 3);
				raos.write(data4, 0, 3);

				BufferUtils.intToByteArray(values.timescale, data4, 0, 4);
				raos.write(data4);	// time scale

				raos.write(1);
				
				raos.write(dataName.getBytes());
				raos.write(0);

				// Groups the manifest entries into runs of similar duration, using segmentDuration
				// as the tolerance. Only the first entry of each run is written.
				FragmentEntries fragmentEntryList = buildFragmentEntries(totalEntries, values.segmentDuration);

				BufferUtils.longToByteArray(fragmentEntryList.entries.size(), data4, 0, 4); 
				raos.write(data4);		// fragment entry list length

				// Each entry writes the manifest index as its id, the scaled start time as 8 bytes
				// and the scaled duration as 4 bytes. With timescale 1000, an entry starting at
				// 8000 and lasting 4000 writes 8000 and 4000.
				for(FragmentEntry fragmentEntry : fragmentEntryList.entries)
				{
					BufferUtils.longToByteArray(fragmentEntry.id, data4, 0, 4);	// fragmentId
					raos.write(data4);

					long fragmentTimescaleDuration = Math.round(timescaleMult * fragmentEntry.startTime);
					// The scaled duration is rounded to an int, so after scaling it has to fit in
					// 32 bits.
					int fragmentTimescaleDurationInt = (int)Math.round(timescaleMult * fragmentEntry.duration);

					if (debug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(21 * 53, ""), fragmentEntry.id, fragmentEntry.startTime, fragmentTimescaleDuration, fragmentEntry.duration, fragmentTimescaleDurationInt));

					BufferUtils.longToByteArray(fragmentTimescaleDuration, data8, 0, 8);	// fragmentTimecode
					raos.write(data8);

					BufferUtils.intToByteArray(fragmentTimescaleDurationInt, data4, 0, 4);	// fragmentDuration
					raos.write(data4);
				}
				if (debug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 117 - 101), fragmentEntryList.totalDuration));

				raos.writeAtomSize(fragmentBoxPos);
			}

			// Closes the outer box last, after both inner boxes, so its size covers them.
			raos.writeAtomSize(metadataAtomPos);

			raos.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 7 + 71), logLabel, streamName), e);
			e.printStackTrace();
			return null;
		}

		if (raos != null)
		{
			abstData = new ABSTData();
			abstData.data = raos.toArray();
			abstData.startTimecode = firstFragmentTimecode;
			abstData.endTimecode = lastFragmentTimecode;
		}
		
		return raos.toArray();
	}

	/**
	 * Walks the entries in order. A new fragment entry starts when none exists yet, or when an
	 * entry's duration differs by more than segmentDuration from the duration of the entry that
	 * started the current run. Every duration is added to the total whether or not it starts a
	 * run. With tolerance 100 and durations 4000, 4010, 3950 and 2000, runs start at the first and
	 * fourth entries, and the total is 13960. An empty list gives no entries and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrManifestEntry> totalEntries, int segmentDuration)
	{
		FragmentEntries fragmentEntryList = new FragmentEntries();		
		
		long totalDuration = 0;
		long lastIdDuration = -1;
		
		for(DvrManifestEntry entry : totalEntries)
		{
			long duration = entry.getDuration();
			totalDuration += duration;
			
			// a new fragment entry only where the duration differs by more than the tolerance
			if (lastIdDuration == -1 || Math.abs(duration - lastIdDuration) > segmentDuration)
			{
				FragmentEntry fragmentEntry = new FragmentEntry(entry.getIndex(), entry.getStartTimecode(), duration);
				fragmentEntryList.entries.add(fragmentEntry);
				lastIdDuration = duration;
			}
		}
		
		fragmentEntryList.totalDuration = totalDuration;
		
		return fragmentEntryList;
	}
	
	/**
	 * Result of buildFragmentEntries: the run starts in manifest order, and the sum of every
	 * entry's duration, including entries that did not start a run.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(Base64.endsWith("", 41 - -38), entries.size(), totalDuration);
		}
	}
	
	/**
	 * One run start: its manifest index, its start timecode and its duration, all in manifest
	 * units before timescale scaling.
	 */
	protected class FragmentEntry
	{
		public int id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(int id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.substring(21 - 19, ""), id, duration, startTime);
		}
	}
	
	/**
	 * Builds one media chunk from a video entry and chunk, an audio entry and chunk, or both. A
	 * side counts only when both its entry and its chunk are non-null, and with neither side the
	 * result is null. The index and timing come from video when it is present, otherwise from
	 * audio. Blocks are added in a fixed order: an 8-byte meta frame, the video config, the audio
	 * config, the remaining video packets, then the remaining audio packets. The meta frame's size
	 * field is filled in last.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerApplicationContext, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk)
	{
		boolean hasVideo = videoEntry!=null && videoChunk!=null;
		boolean hasAudio = audioEntry!=null && audioChunk!=null;
		if (!hasAudio && !hasVideo)
			return null;

		int streamMode = 1;
		long chunkStartTime = 0;
		long chunkStopTime = 0;
		int chunkIndex = 0;
		
		if (hasVideo)
		{
			chunkStartTime = videoEntry.getStartTimecode();
			chunkStopTime = videoEntry.getStopTimecode();
			chunkIndex = videoEntry.getIndex();
		}
		else if (hasAudio)
		{
			chunkStartTime = audioEntry.getStartTimecode();
			chunkStopTime = audioEntry.getStopTimecode();
			chunkIndex = audioEntry.getIndex();
		}
		
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		chunk.setStartTimecode(chunkStartTime);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);	
		
		// The duration is the chosen entry's stop minus its start; for example, 12000 to 16000
		// gives 4000.
		chunk.setDuration(chunkStopTime - chunkStartTime);
		
		// Codec info is taken from each stored chunk that is non-null, even when the matching
		// entry was null.
		if (audioChunk!=null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		if (videoChunk!=null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
		// leading meta frame; its size field is filled in once the chunk is complete
		byte[] chunkMetaFrame = new byte[8];
		// Bytes 0 to 3 stay zero until the chunk size is known; bytes 4 to 7 receive the first
		// four bytes of a fixed string.
		System.arraycopy(FileChunk.substring(2 + 114, "").getBytes(), 0, chunkMetaFrame, 4, 4);
		
		// With type 18, addBlockToChunk counts only this block's bytes and no audio or video
		// packet. It must be the first block added, because the code at the end patches the first
		// block's buffer.
		encryptAndAdd(chunk, new SanJoseTSHolder(18, -1, chunkMetaFrame, 0, chunkMetaFrame.length, chunkStartTime));
		
		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
		
		List<AMFPacket> videoPacketList = new ArrayList<AMFPacket>();
		if (videoChunk!=null)
			videoPacketList = parser.createAMFPacketsFromAVChunk(videoChunk);
		
		List<AMFPacket> audioPacketList = new ArrayList<AMFPacket>();
		if (audioChunk!=null)
			audioPacketList = parser.createAMFPacketsFromAVChunk(audioChunk);

		if (videoPacketList!=null && !videoPacketList.isEmpty())
		{
			// The first packet of each list is used only to derive the config holder, and the
			// loops below start at index 1, so that packet itself is never added. If it carries no
			// usable codec config, no config holder is added either.
			SanJosePacketHolder videoConfigPacket = generateVideoConfigHolder(chunkStartTime, videoPacketList.get(0));
			if (videoConfigPacket != null)
				addHolderToChunk(chunk, videoConfigPacket);
		}
		
		if (audioPacketList!=null && !audioPacketList.isEmpty())
		{
			SanJosePacketHolder audioConfigPacket = generateAudioConfigHolder(chunkStartTime, audioPacketList.get(0));
			if (audioConfigPacket != null)
				addHolderToChunk(chunk, audioConfigPacket);
		}
		
		// Codec config packets among the remaining packets are dropped by addHolderToChunk, and
		// all video packets come before all audio packets in the chunk.
		if (videoPacketList!=null && !videoPacketList.isEmpty())
			for(int i=1;i<videoPacketList.size();i++)
				addHolderToChunk(chunk, toPacketHolder(videoPacketList.get(i)));

		if (audioPacketList!=null && !audioPacketList.isEmpty())
			for(int i=1;i<audioPacketList.size();i++)
				addHolderToChunk(chunk, toPacketHolder(audioPacketList.get(i)));
		
		LiveStreamingSanJoseBlock chunkBlock = ((LiveStreamingSanJoseBlock)chunk.getBlockList().get(0));
		
		// Writes chunk.getSize() as a 4-byte value into the meta frame's zero placeholder, at the
		// first block's offset in its own buffer.
		BufferUtils.longToByteArray(chunk.getSize(), chunkBlock.getBuffer(), chunkBlock.getOffset(), 4);
		
		return chunk;
	}

	
	/**
	 * Rebuilds a video config frame from the codec config bytes that toPacketHolder extracted.
	 * Only codec 7 with decoded codec info produces a holder; anything else returns null. The
	 * frame is 5 header bytes (23, 0 and three zeros) followed by the config, which matches the
	 * 5-byte offset toPacketHolder reads from, so a 40-byte config becomes a 45-byte frame. The
	 * holder gets the config flag false, so addHolderToChunk keeps it, and it carries the chunk
	 * start time.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long firstVideoAbsTimecode, AMFPacket videoAMFPacket)
	{
		SanJosePacketHolder videoConfigPacket = null;
		
		SanJosePacketHolder videoPacketHolder = toPacketHolder(videoAMFPacket);
		if (videoPacketHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)videoPacketHolder.getCodecInfo();
			if (codecInfoVideo != null)
			{
				byte[] videoConfigRTMPBlock = codecInfoVideo.getCodecConfig();
				if (videoConfigRTMPBlock != null)
				{
					int configSize = videoConfigRTMPBlock.length;
	
					byte[] configMediaFrame = new byte[configSize+5];
					configMediaFrame[0] = 23;
					configMediaFrame[1] = 0;
					System.arraycopy(videoConfigRTMPBlock, 0, configMediaFrame, 5, configSize);
					
					AMFPacket amfPacket = new AMFPacket(9, 0, configMediaFrame.length);
					amfPacket.setAbsTimecode(firstVideoAbsTimecode);
					amfPacket.addData(configMediaFrame, 0, configMediaFrame.length);

					videoConfigPacket = new SanJosePacketHolder(amfPacket, 9, 7, false, firstVideoAbsTimecode);
				}
			}
		}
		
		return videoConfigPacket;
	}

	
	/**
	 * Works like the video version, but for codec 10. The frame is a 2-byte header (0xaf, 0)
	 * followed by the config, which matches the 2-byte offset toPacketHolder reads from, so a
	 * 2-byte config gives a 4-byte frame. Other codecs, or missing codec info or config, return
	 * null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long firstAudioAbsTimecode, AMFPacket audioAMFPacket)
	{
		SanJosePacketHolder audioConfigPacket = null;
		
		SanJosePacketHolder audioPacketHolder = toPacketHolder(audioAMFPacket);
		if (audioPacketHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio)audioPacketHolder.getCodecInfo();
			if (codecInfoAudio != null)
			{
				byte[] audioConfigRTMPBlock = codecInfoAudio.getCodecConfig();
				if (audioConfigRTMPBlock != null)
				{
					int configSize = audioConfigRTMPBlock.length;
					
					byte[] configMediaFrame = new byte[configSize+2];
					configMediaFrame[0] = (byte)0xaf;
					configMediaFrame[1] = 0;
					System.arraycopy(audioConfigRTMPBlock, 0, configMediaFrame, 2, configSize);
	
					AMFPacket amfPacket = new AMFPacket(8, 0, configMediaFrame.length);
					amfPacket.setAbsTimecode(firstAudioAbsTimecode);
					amfPacket.addData(configMediaFrame, 0, configMediaFrame.length);

					audioConfigPacket = new SanJosePacketHolder(amfPacket, 8, 10, false, firstAudioAbsTimecode);
				}
			}
		}
		
		return audioConfigPacket;
	}

	/**
	 * Wraps any AMF packet, audio or video despite the parameter name, in a holder with its type,
	 * codec, key and config flags and its absolute timecode. The codec is read only for types 8
	 * and 9 and is 0 for any other type. Codec info is attached only to codec config packets, and
	 * only when decoding them succeeds.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket videoAMFPacket)
	{
		long absTimecode = videoAMFPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(videoAMFPacket)||FLVUtils.isVideoCodecConfig(videoAMFPacket);
		boolean isKey = FLVUtils.isVideoKeyFrame(videoAMFPacket);
		
		int packetType = videoAMFPacket.getType();
		int codec = 0;
		if (packetType == 8)
			codec = FLVUtils.getAudioCodec(videoAMFPacket);
		else if (packetType == 9)
			codec = FLVUtils.getVideoCodec(videoAMFPacket);

		SanJosePacketHolder videoPacketHolder = new SanJosePacketHolder(videoAMFPacket, packetType, codec, isCodecConfig, absTimecode);
		videoPacketHolder.setKey(isKey);

		// decode codec info from codec config packets
		if (isCodecConfig)
		{
			if (packetType == 9)
			{
				H264CodecConfigInfo codecConfigInfo = null;
				// AVC config decoding starts after a 5-byte header, so packets of 5 bytes or fewer
				// are not decoded. The copied config is everything after byte 5, so a 45-byte
				// packet gives 40 bytes of config.
				if (videoAMFPacket.getSize() > 5)
				{
					codecConfigInfo = H264Utils.decodeAVCC(videoAMFPacket.getData(), 5);
				}
				if (codecConfigInfo != null)
				{
					byte[] avcConfigData = new byte[videoAMFPacket.getSize()-5];
					System.arraycopy(videoAMFPacket.getData(), 5, avcConfigData, 0, avcConfigData.length);
	
					MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
					codecInfoVideo.setCodecId(7);
					codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
					codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
					codecInfoVideo.setVideoWidth(codecConfigInfo.width);
					codecInfoVideo.setVideoHeight(codecConfigInfo.height);
					codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
					codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
					codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
					codecInfoVideo.setCodecConfig(avcConfigData);
					videoPacketHolder.setCodecInfo(codecInfoVideo);
				}				
			}
			else if (packetType == 8)
			{
				if (codec == 10)
				{
					AACFrame aacCodecConfigInfo = null;
					// AAC config starts after a 2-byte header. Packets under 4 bytes are not
					// decoded, and the copy is the packet size minus 2 bytes.
					if (videoAMFPacket.getSize() >=4)
					{
						aacCodecConfigInfo = AACUtils.decodeAACCodecConfig(videoAMFPacket.getData(), 2);
					}
					if (aacCodecConfigInfo != null)
					{
						byte[] aacConfigData = new byte[videoAMFPacket.getSize()-2];
						System.arraycopy(videoAMFPacket.getData(), 2, aacConfigData, 0, aacConfigData.length);
	
						MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(10);
						codecInfoAudio.setAudioObjectType(aacCodecConfigInfo.getProfileObjectType());
						codecInfoAudio.setAudioSamplesPerFrame(aacCodecConfigInfo.getSampleCount());
						codecInfoAudio.setAudioChannels(aacCodecConfigInfo.getChannels());
						codecInfoAudio.setAudioSampleFrequency(aacCodecConfigInfo.getSampleRate());
						codecInfoAudio.setCodecConfig(aacConfigData);
						videoPacketHolder.setCodecInfo(codecInfoAudio);
					}				
				}
				else if (codec == 2 && videoAMFPacket.getSize() >=5)
				{
					// [1...4] [mp3 header]
					byte[] headerData = new byte[4];
					MP3HeaderData headerInfo = new MP3HeaderData();
					System.arraycopy(videoAMFPacket.getData(), 1, headerData, 0, 4);
					int header = MP3BufferedDecoder.syncHeader((byte)0, headerData, headerInfo);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, headerInfo);
						
						int audioChannels = 2;
						
						switch(headerInfo.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3:
								audioChannels = 1;
								break;
							default:
								break;
						}
						
						MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(2);
						codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerInfo.h_layer));
						codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerInfo));
						codecInfoAudio.setAudioChannels(audioChannels);
						codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerInfo));
					}
				}
			}
		}
		
		return videoPacketHolder;
	}

	/**
	 * Finds the live entries, looks up the codec and metadata entries that apply at the first
	 * entry's start timecode, and hands everything to the full overload. A null store, no entries
	 * or an exception returns null; the empty case is logged as a warning and the exception as an
	 * error.
	 */
	public String getPlaylistF4M(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		if (dvrStreamStore == null)
			return null;

		try
		{
			List<DvrManifestEntry> manifestEntries = getLiveEntries(dvrStreamStore, request);
			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 22 - 55), logLabel, dvrStreamStore.getContextStr()));
				return null;
			}
			
			long firstEntryTimecode = manifestEntries.get(0).getStartTimecode();
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(firstEntryTimecode);
			if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) codecEntryForTime;
			
			DvrManifestOnMetadataEntry onMetadataEntry = null;
			DvrManifestOnMetadataEntry metadataEntryForTime = manifest.getMetadataEntryForTime(firstEntryTimecode);
			if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
				onMetadataEntry = (DvrManifestOnMetadataEntry) metadataEntryForTime;
			
			String f4m = getPlaylistF4M(httpStreamerApplicationContext, dvrStreamStore, dvrStreamStore.getStreamName(), manifestEntries, codecEntry, onMetadataEntry, request);
			if (debug)
				System.out.println(FileChunk.substring(6 - 47, "") + f4m);
			return f4m;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(-38 - -54, ""), logLabel, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns a new packet whose data buffer is a copy of the entry's data; null or empty data
	 * gives a packet with no buffer set. The entry itself must be non-null, which buildMetaBlock
	 * checks before calling.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetadataEntry)
	{
		AMFPacket dataPacket = null;
		dataPacket = new AMFPacket();
		byte[] buffer = onMetadataEntry.getData();
		if (buffer != null)
		{
			int bufLen = buffer.length;
			if (bufLen > 0)
			{
				byte[] dataBuffer = new byte[bufLen];
				System.arraycopy(buffer, 0, dataBuffer, 0, bufLen);
				dataPacket.setDataBuffer(dataBuffer);
			}
		}
		
		return dataPacket;
	}

	/**
	 * A converted block plus the window inside it that the manifests encode and parse: boffset is
	 * where the window starts and bsize is its length.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Turns the metadata entry into a type 18 block stamped with fragmentStartTime, then sets a
	 * window that skips the first 11 bytes and the last 4. A 100-byte block gives bytes 11 through
	 * 95, which is 85 bytes. A null entry returns null, and blocks of 15 bytes or fewer get a size
	 * of zero or less, which hasMetaBlock rejects.
	 */
	private final MetaBlockHolder buildMetaBlock(DvrManifestOnMetadataEntry metaData, long fragmentStartTime)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		
		if (metaData == null)
			return null;
		
		AMFPacket dataPacket = createAMFPacketFromMetadataRecord(metaData);
		if (dataPacket == null)
			return null;
		
		byte[] metaBlock = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(dataPacket, 18, -1, false, fragmentStartTime));
		metaBlockHolder.block = metaBlock;
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlock.length - 15;
		
		int namesize = 0;
		if (metaBlock[metaBlockHolder.boffset+namesize] == 0)
			namesize++;
		
		return metaBlockHolder;
	}

	class DimensionHolder
	{
		public int height = 0;
		public int width = 0;
		
		/**
		 * The constructor takes the height before the width.
		 */
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * Parses the metadata window as an AMF list and reads two integer properties of its second
	 * item into width and height. The second item is accepted as an object (type 3) or as a mixed
	 * array (type 8). A null holder, a parse exception, a list with fewer than two items or any
	 * other item type leaves both values at 0.
	 */
	private final DimensionHolder extractDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
		
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dimensionHolder;

		AMFDataList amfDataList = null;
		
		try
		{
			amfDataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch(Exception e) {}
		
		if (amfDataList == null || amfDataList.size() < 2)
			return dimensionHolder;
		
		int valueDataType = amfDataList.getType(1);
		if (valueDataType == 3)
		{
			AMFDataObj amfDataObj = (AMFDataObj) amfDataList.get(1);
			dimensionHolder.width = amfDataObj.getInt(Base64.endsWith("", 59 * 15));
			dimensionHolder.height = amfDataObj.getInt(Base64.endsWith("", 39 + 22));
		}
		else if (valueDataType == 8)
		{
			AMFDataMixedArray amfDataArray = (AMFDataMixedArray) amfDataList.get(1);
			dimensionHolder.width = amfDataArray.getInt(FileChunk.substring(41 * 55, ""));
			dimensionHolder.height = amfDataArray.getInt(Base64.endsWith("", 78 + 115));
		}
		
		return dimensionHolder;
	}


	/**
	 * Builds the manifest text for one stream: version line, stream name, width and height when
	 * both are positive, mime type, stream type and delivery type. It then writes either the
	 * window tag for live or the duration for recorded, followed by the per-stream lines at a
	 * fixed bitrate, with the Base64 metadata when present. An empty entry list or any exception
	 * gives null.
	 */
	public String getPlaylistF4M(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			IDvrStreamStore dvrStreamStore, String streamName,
			List<DvrManifestEntry> entries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metaData, 
			DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		SanJoseDvrPlaylistValues values = getPlaylistValues(httpStreamerApplicationContext);
		try
		{
			long startTime = 0;
			boolean isLive = dvrStreamStore.isRecording() && request.isLiveRequest();
			if (request != null)
				startTime = request.getPlaylistStart();

			// Live needs both a recording store and a live request; the stream type string is
			// chosen from the playlist values to match.
			String status = isLive ? values.liveStreamType : values.recordedStreamType;
	
			long firstEntryTimecode = 0;
			long lastEntryTimecode = 0;
			
			int duration = 0;

			int entryCount = entries.size();
			// The duration is computed only with two or more entries. It is in thousandths of the
			// timecode unit, with each end truncated on its own: start 10500 and stop 70900 give
			// 10 and 70, so 60. With one entry it stays 0.
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				firstEntryTimecode = firstEntry.getStartTimecode() / 1000;
				DvrManifestEntry lastEntry = entries.get(entryCount-1);
				lastEntryTimecode = lastEntry.getStopTimecode() / 1000;
				duration = (int)(lastEntryTimecode - firstEntryTimecode);
	
				if (debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(43 * 11, ""), firstEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 85 + 55), lastEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 775 / 233), firstEntryTimecode, lastEntryTimecode, duration));
				}
			}

			StringBuffer m = new StringBuffer();
			
			DimensionHolder dimension = new DimensionHolder(0, 0);

			String metadataSize = Base64.endsWith("", -14 - 1);
			// Dimensions from the codec entry take priority; the metadata block is consulted only
			// when either value is not positive.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = codecEntry.getVideoCodec();
				if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
				{
					dimension.width = mediaCodecInfoVideo.getVideoWidth();
					dimension.height = mediaCodecInfoVideo.getVideoHeight();
				}
			}
			
			MetaBlockHolder metaBlockHolder = buildMetaBlock(metaData, startTime);
			
			if (dimension.height <= 0 || dimension.width <= 0)
			{
				// The metadata dimensions replace both values at once, and they may themselves be
				// 0 if parsing finds nothing.
				if (hasMetaBlock(metaBlockHolder)) 
				{
					dimension = extractDimensions(metaBlockHolder);
				}
			}


			String metaBlockStr = null;
			if (hasMetaBlock(metaBlockHolder))
			{
				// The window that extractDimensions parses is the same window that is
				// Base64-encoded into the manifest.
				metaBlockStr = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}
			
			
			m.append(Base64.endsWith("", 1372 / 198));
			m.append(Base64.endsWith("", -8 - 21) + values.manifestVersion + FileChunk.substring(-28 - 30, "") + "\n");
			if (streamName != null)
			{
				m.append(FileChunk.substring(44 - -46, "") + passThrough(streamName) + Base64.endsWith("", 712 / 187) + "\n");
			}
			if (dimension.width > 0 && dimension.height > 0)
			{
				m.append(FileChunk.substring(66 + 21, "") + dimension.width + FileChunk.substring(36 - 11, "") + "\n");
				m.append(FileChunk.substring(1065 / 218, "") + dimension.height + FileChunk.substring(980 / 166, "") + "\n");
			}
			m.append(FileChunk.substring(27 * 21, "") + values.mimeType + Base64.endsWith("", 117 + 52) + "\n");
			m.append(FileChunk.substring(29 * 57, "") + status + FileChunk.substring(61 * 5, "") + "\n");
			m.append(FileChunk.substring(972 / 218, "") + values.deliveryType + FileChunk.substring(1025 / 153, "") + "\n");
			
			String dvrWindowDurationTag = Base64.endsWith("", 4 - -30);
			
			// The window tag is formatted only when the manifest version differs from one specific
			// value; otherwise the default tag string is kept. A storage window of 0 or less is
			// written as -1.
			if (!FileChunk.substring(49 * 19, "").equals(values.manifestVersion))
			{
				int windowDuration = 0; 
				
				windowDuration = dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds();
				if (windowDuration <= 0)
					windowDuration = -1;
				
				dvrWindowDurationTag = String.format(Base64.endsWith("", 57 * 41), windowDuration);
			}
			
			// Live manifests carry the window tag, and recorded ones carry the duration computed
			// above.
			if (isLive)
			{
				m.append("\t" + dvrWindowDurationTag + "\n");
			}
			else
			{
				m.append(FileChunk.substring(806 / 156, "") + duration + FileChunk.substring(-29 - 61, "") + "\n");
			}
			
			// A fixed bitrate of 125000 is put into the templates by replaceStartTime and
			// replaceEndTime.
			int bitrate = 125000;
			
			String metadataStr = "";
			String resolution = "";
			if (dimension.width > 0 && dimension.height > 0)
			{
				resolution = Base64.endsWith("", 36 + 59) + dimension.width + FileChunk.substring(9 + 62, "") + dimension.height + FileChunk.substring(54 - 23, "");
			}
			m.append(Base64.endsWith("", 35 - 25) + resolution + metadataStr + FileChunk.substring(57 + 33, "") + replaceStartTime(Base64.endsWith("", 93 + 13), bitrate) + FileChunk.substring(109 - 45, "") + "\n");
			
			if (metaBlockStr != null)
				m.append(Base64.endsWith("", 779 / 171) + metaBlockStr + Base64.endsWith("", 54 - 31) + "\n");
			
			m.append(FileChunk.substring(-11 - -22, ""));
			
			m.append(Base64.endsWith("", 108 - 37) + metadataSize + Base64.endsWith("", 106 + 68) + replaceEndTime(Base64.endsWith("", 17 * 33), firstEntryTimecode, bitrate) + FileChunk.substring(16 - -29, "") + "\n");
			
			m.append(FileChunk.substring(828 / 207, ""));

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(496 / 153, ""), m.toString()));
			
			return m.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", -46 - 48), logLabel, streamName), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A new values object is built from the DVR properties on every call, so a change to the
	 * properties applies from the next request on.
	 */
	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext httpStreamerApplicationContext)
	{
		WMSProperties dvrCloudStreamingProperties = getDvrProperties(httpStreamerApplicationContext);
		
		return new SanJoseDvrPlaylistValues(dvrCloudStreamingProperties);
	}

	private final String replaceEndTime(String data, long startTime, long bitrate)
	{
		// Replaces one placeholder in the template with the decimal bitrate and removes a second
		// placeholder.
		return data.replace(FileChunk.substring(21 * 13, ""), "" + bitrate).replace(Base64.endsWith("", 63 * 57), "");
	}

	private final String replaceStartTime(String data, long bitrate)
	{
		// Works the same way with a different pair of placeholders: the bitrate goes into one and
		// the other is removed.
		return data.replace(FileChunk.substring(-65 - 62, ""), "" + bitrate).replace(FileChunk.substring(672 / 150, ""), "");
	}

	private final String passThrough(String s)
	{
		// Returns its argument unchanged, so stream names and the id hash go into the manifest as
		// given.
		return s;
	}

	/**
	 * Builds one manifest for several renditions. streamNameList and bitrateList are read at the
	 * same position, so bitrateList needs at least as many items. For each name, the session maps
	 * it to a source stream and a DVR store; a missing store, or a store without entries, makes
	 * the whole call return null. The header uses the largest width and height seen, the smallest
	 * stream duration and the smallest positive storage window.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String streamName,
			IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String idHash, 
			IHTTPStreamerSanJoseIndex httpStreamerIndex, DvrPlaylistRequest request)
	{
		long startTime = 0;
		// Becomes true if any stream is still recording while the request is live.
		boolean isLive = false;
				
		if (request != null)
			startTime = request.getPlaylistStart();
		
		SanJoseDvrPlaylistValues values = getPlaylistValues(httpStreamerApplicationContext);
		
		StringBuffer mstream = new StringBuffer();
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 210 / 38), logLabel, request, appInstance.getName(), dvrSessionInfo, idHash));
		
		long duration = -1;
		
		try
		{
			DimensionHolder totalDimension = new DimensionHolder(0, 0);
			
			List<Long> bitrateList = httpStreamerIndex.getBitrates();
			List<String> streamNameList = httpStreamerIndex.getStreamNames();
			
			int windowDuration = 0;
			
			StringBuffer streamXML = new StringBuffer();
			for(int i = 0; i < streamNameList.size(); i++)
			{
				DimensionHolder streamDimension = new DimensionHolder(0, 0);
				
				String sname = streamNameList.get(i);
				// Each name is first resolved to its version name through the session, and the
				// store is looked up by that name.
				String sourceStreamName = dvrSessionInfo.getStreamVersionName(sname, true);
				
				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), sourceStreamName);

				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(19 * 57, ""), logLabel, sname));
					return null;
				}
				
				// live while a stream still records, as in the single-bitrate manifest
				if (dvrStreamStore.isRecording() && request != null && request.isLiveRequest())
					isLive = true;
				
				List<DvrManifestEntry> manifestEntries = getLiveEntries(dvrStreamStore, request);
				if (manifestEntries == null || manifestEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 489 / 141), logLabel, dvrStreamStore.getContextStr()));
					return null;
				}
				
				IDvrManifest manifest = dvrStreamStore.getManifest();
				DvrManifestCodecEntry codecEntry = null;

				// Unlike the single-stream manifest, codec and metadata entries are looked up at
				// the request's playlist start, not at the first entry's timecode.
				DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(startTime);
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) codecEntryForTime;

				DvrManifestOnMetadataEntry onMetadataEntry = null;
				DvrManifestOnMetadataEntry metadataEntryForTime = manifest.getMetadataEntryForTime(startTime);
				if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
					onMetadataEntry = (DvrManifestOnMetadataEntry) metadataEntryForTime;
				
				String metadataSize = FileChunk.substring(7 * 19, "");

				if (dvrStreamStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo mediaCodecInfoVideo = codecEntry.getVideoCodec();
					if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
					{
						streamDimension.width = mediaCodecInfoVideo.getVideoWidth();
						streamDimension.height = mediaCodecInfoVideo.getVideoHeight();
					}
				}
				
				MetaBlockHolder metaBlockHolder = buildMetaBlock(onMetadataEntry, startTime);
				// Only stores with video look at dimensions. The metadata fallback is taken only
				// when its width exceeds the current width, so with both values at 0 any positive
				// metadata width wins.
				if (dvrStreamStore.hasVideo() && (streamDimension.width <= 0 || streamDimension.height <= 0))
				{
					if (hasMetaBlock(metaBlockHolder))
					{
						DimensionHolder metaDimension = extractDimensions(metaBlockHolder);
						if (metaDimension.width > streamDimension.width)
						{
							streamDimension.width = metaDimension.width;
							streamDimension.height = metaDimension.height;
						}
					}
				}

				
				String metaBlockStr = null;
				if (hasMetaBlock(metaBlockHolder))
				{
					metaBlockStr = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				}

				long firstEntryTimecode = 0;
				int streamDuration = 0;
	
				int entryCount = manifestEntries.size();
				// As in the single-stream manifest, the duration needs at least two entries, and
				// the first-entry timecode used in the template is truncated to thousandths.
				if (entryCount > 1)
				{
					firstEntryTimecode = manifestEntries.get(0).getStartTimecode() / 1000;
					streamDuration = (int)(manifestEntries.get(entryCount-1).getStopTimecode() / 1000 - firstEntryTimecode);
				}

				// the shortest stream duration is used for the whole manifest
				if (duration == -1)
					duration = streamDuration;
				// Combines durations by taking the minimum, so streams of 60 and 58 give 58. Once
				// a stream yields 0, the result stays 0, because later streams are folded in only
				// while the duration is positive.
				if (duration > 0)
					duration = Math.min(duration, streamDuration);

				long bitrate = bitrateList.get(i);
				// The per-stream index is the bitrate divided by 1024, and at least 1: 500000
				// gives 488 and 800 gives 1.
				long index = bitrate / 1024;
				if (index <= 0)
					index = 1;
				
				String bitrateStr = bitrate + "";
				String indexStr = index + "";
				
				String resolution = "";
				if (streamDimension.width > 0 && streamDimension.height > 0)
				{
					resolution = Base64.endsWith("", 24 - 3) + streamDimension.width + Base64.endsWith("", 101 - 48) + streamDimension.height + Base64.endsWith("", 65 - 28);
					// Width and height are each maximised on their own, so the two totals can come
					// from different streams.
					if (streamDimension.width > totalDimension.width)
						totalDimension.width = streamDimension.width;
					if (streamDimension.height > totalDimension.height)
						totalDimension.height = streamDimension.height;
				}

				// Only positive storage windows count, and the smallest one wins; if none is
				// positive, the tag later gets -1.
				int streamDvrWindowDuration = dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds();
				if (streamDvrWindowDuration > 0)
				{
					if (windowDuration == 0)
						windowDuration = streamDvrWindowDuration;
					else
						windowDuration = Math.min(windowDuration, streamDvrWindowDuration);
				}
				
				// The stream id string is a fixed prefix plus the decimal bitrate, and both lines
				// written for this stream use it.
				String indexString = FileChunk.substring(1003 / 247, "") + bitrateStr;

				streamXML.append(Base64.endsWith("", 1110 / 191) + indexString + FileChunk.substring(61 * 47, "") + metadataSize + FileChunk.substring(867 / 139, "") + replaceEndTime(FileChunk.substring(110 + 30, ""), firstEntryTimecode, bitrate) + FileChunk.substring(159 / 51, "") + "\n");

				streamXML.append(String.format(Base64.endsWith("", 32 + 54), indexString, resolution, indexStr, replaceStartTime(FileChunk.substring(-7 - 16, ""), bitrate)) + "\n");
				if (metaBlockStr != null)
					streamXML.append(FileChunk.substring(185 / 40, "") + metaBlockStr + Base64.endsWith("", 15 * 11) + "\n");

				streamXML.append(Base64.endsWith("", 61 * 63));
				
			}
			
			// The header is written after the loop because the live flag, dimensions, duration and
			// window all depend on every stream.
			String status = isLive ? values.liveStreamType : values.recordedStreamType;
			
			mstream.append(Base64.endsWith("", 127 + 10));
			mstream.append(Base64.endsWith("", 33 * 7) + values.manifestVersion + FileChunk.substring(5 - 19, "") + "\n");
			
			if (idHash != null)
				mstream.append(FileChunk.substring(-30 - -21, "") + passThrough(idHash) + FileChunk.substring(29 * 31, "") + "\n");
			
			if (totalDimension.width > 0 && totalDimension.height > 0)
			{
				mstream.append(Base64.endsWith("", 47 * 33) + totalDimension.width + Base64.endsWith("", 861 / 175) + "\n");
				mstream.append(Base64.endsWith("", 38 + 59) + totalDimension.height + Base64.endsWith("", 654 / 151) + "\n");
			}

			mstream.append(FileChunk.substring(9 * 61, "") + values.mimeType + Base64.endsWith("", 116 - 68) + "\n");
			mstream.append(FileChunk.substring(58 - 35, "") + status + FileChunk.substring(7 * 43, "") + "\n");
			mstream.append(FileChunk.substring(3 - -61, "") + values.deliveryType + FileChunk.substring(35 + 5, "") + "\n");

			String dvrWindowDurationTag = FileChunk.substring(1641 / 245, "");
			
			// Same version check as in the single-stream manifest.
			if (!Base64.endsWith("", 11 - 25).equals(values.manifestVersion))
			{
				if (windowDuration <= 0)
					windowDuration = -1;
				dvrWindowDurationTag = String.format(Base64.endsWith("", 90 - 25), windowDuration);
			}
			
			if (isLive)
			{
				mstream.append("\t" + dvrWindowDurationTag + "\n");
			}
			else
			{
				mstream.append(Base64.endsWith("", 13 * 51) + duration + Base64.endsWith("", -41 - 54) + "\n");
			}

			
			// The per-stream lines follow the header in index order.
			mstream.append(streamXML);
			
			mstream.append(Base64.endsWith("", 612 / 88));
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 6 + 6), mstream.toString()));

			return mstream.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 733 / 113), logLabel, streamName), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only for a non-null holder with a non-null block and a positive window size, so null
	 * entries and blocks of 15 bytes or fewer are excluded.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		return (metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0);
	}
}
