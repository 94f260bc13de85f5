/*
 * Accumulates one track's samples while writing. addPacket writes the payload at the output file's
 * current position and feeds the sample tables for timing, composition offsets, chunk map, sizes,
 * chunk offsets and sync samples, plus counters for duration and bit rate. Samples written back to
 * back share a chunk, and any gap in file position starts a new one. Counts from a file being
 * appended to are kept apart and added where totals or absolute numbers are needed. flush must
 * follow the last addPacket.
 */
package com.lanteza.wms.mediawriter.h264.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// one track of an MP4 file being written: its samples go to the mdat atom, their index to the sample tables
public class QTWriterContextTrack
{
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 0;
	private int width = 0;
	private int height = 0;

	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;

	private QTWriterTmpItem trakAtomTmpItem = null;

	// what the file held before an append
	private long appendDuration = 0;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	// samples written
	private long sampleCount = 0;
	private long duration = 0;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long totalBytes = 0;
	private long maxSampleSize = 0;

	// current chunk
	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	private long chunkNextFilePos = -1;
	/**
	 * Last values written to the chunk map. A row is added only when a closed chunk differs in
	 * sample count or description, and the initial -1 forces the first row.
	 */
	private long stscSamplesPerChunk = -1;
	private long stscSampleDesc = -1;

	// bytes per second of the media, for the elementary stream descriptor
	private long rateSecond = -1;
	private long rateBytes = 0;
	private long maxRateBytes = 0;

	/**
	 * Set by the first flush, so later calls do nothing and the last duration is not added twice.
	 */
	private boolean flushed = false;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		stts = new QTWriterContextTrackSTTS(this);
		ctts = new QTWriterContextTrackCTTS(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	// an audio track's timescale is its sample rate, a video track's size that of its codec config
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
		// Only the first usable sample rate sets the timescale; once it is above 0, a later config
		// cannot change it.
		if (trackType == TRACKTYPE_AUDIO && timescale <= 0 && codecConfig.getAudioSampleRate() > 0)
			timescale = codecConfig.getAudioSampleRate();
		// Unlike the audio timescale, every video config with both sizes positive overwrites width
		// and height.
		if (trackType == TRACKTYPE_VIDEO && codecConfig.getVideoWidth() > 0 && codecConfig.getVideoHeight() > 0)
		{
			width = codecConfig.getVideoWidth();
			height = codecConfig.getVideoHeight();
		}
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	// number of sample description entries
	public int getCodecConfigCount()
	{
		int entries = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
			entries += codecConfig.getItemCount();
		return entries;
	}

	// sample description entry (from 1) of the samples written now: the first entry of the last codec config
	private long getCurrentSampleDesc()
	{
		// Sums the entries of every config before the last. Configs holding 1, 2 and 1 items sum
		// to 3, giving entry 4; with no configs the loop does not run and the result is 1.
		long entries = 0;
		for(int i=0;i<codecConfigs.size()-1;i++)
			entries += codecConfigs.get(i).getItemCount();
		return entries + 1;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	// duration in the track's timescale
	public long getDuration()
	{
		return appendDuration + duration;
	}

	// duration in another timescale
	public long getDuration(long otherTimescale)
	{
		if (timescale <= 0)
			return 0;
		// Multiplies before dividing to keep precision: 180000 units at timescale 90000 rescaled
		// to 1000 give 2000.
		return (getDuration() * otherTimescale) / timescale;
	}

	// a track still without a timescale (no codec config seen) counts in milliseconds
	public long millisToTimecode(long timeMillis)
	{
		// Fixes the timescale at 1000 as a side effect, so a later audio codec config can no
		// longer set its sample rate. For example, 2500 ms at timescale 90000 gives 225000.
		if (timescale <= 0)
			timescale = 1000;
		return (timeMillis * timescale) / 1000;
	}

	public long millisToTimecode(int timeMillis)
	{
		return millisToTimecode((long)timeMillis);
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		// The bytes of the busiest whole second seen, counting the second still open, times 8 for
		// bits per second.
		return Math.max(maxRateBytes, rateBytes) * 8;
	}

	public long getAudESDSAvgRate()
	{
		if (duration <= 0 || timescale <= 0)
			return 0;
		// Average bits per second over the written part only. For example, 1000000 bytes over
		// 900000 units at timescale 90000 give 8000000*90000/900000 = 800000.
		return (totalBytes * 8 * timescale) / duration;
	}

	// the packet the data track starts with; its AMF names are not known here, so there is none
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		return null;
	}

	public void addPacket(RandomAccessFile raf, byte[] data, int offset, int len, boolean keyFrame, long timecode) throws IOException
	{
		addPacket(raf, data, offset, len, keyFrame, timecode, 0);
	}

	public void addPacket(RandomAccessFile raf, byte[] data, int offset, int len, boolean keyFrame, long timecode, long compositionOffset) throws IOException
	{
		long filePos = raf.getFilePointer();
		// A new chunk begins for the first sample, and whenever the file pointer is not where the
		// previous sample ended, such as after another track wrote in between. The old chunk is
		// closed first, so its row carries its final sample count.
		if (chunkSampleCount <= 0 || filePos != chunkNextFilePos)
		{
			closeChunk();
			stco.addOffset(filePos);
			chunkCount++;
		}

		raf.write(data, offset, len);
		chunkNextFilePos = filePos + len;
		chunkSampleCount++;

		// the duration of a sample is known when the next one comes
		if (lastTimecode >= 0)
		{
			// A timecode that goes backwards gives 0 rather than a negative duration. The very
			// first sample adds no row here, and flush adds the matching one at the end.
			lastDuration = Math.max(0, timecode - lastTimecode);
			stts.addDuration(lastDuration);
			duration += lastDuration;
		}
		lastTimecode = timecode;

		stsz.addSize(len);
		ctts.addOffset(compositionOffset);
		sampleCount++;
		// Sync sample numbers count from 1 and continue after the appended file's samples: the
		// third new sample after 100 old ones is number 103.
		if (keyFrame)
			stss.addSyncSample(appendSampleCount + sampleCount);

		totalBytes += len;
		maxSampleSize = Math.max(maxSampleSize, len);
		// Buckets bytes by whole second of timecode. When the second changes, the finished bucket
		// may raise the maximum and a new bucket starts; without a timescale everything falls into
		// second 0.
		long second = (timescale > 0) ? timecode / timescale : 0;
		if (second != rateSecond)
		{
			maxRateBytes = Math.max(maxRateBytes, rateBytes);
			rateSecond = second;
			rateBytes = 0;
		}
		rateBytes += len;
	}

	private void closeChunk()
	{
		// Nothing is recorded for an empty chunk, which makes the call from the first addPacket
		// harmless.
		if (chunkSampleCount <= 0)
			return;
		long sampleDesc = getCurrentSampleDesc();
		// Rows are written only at changes: chunks of 10, 10, 10 and 7 samples produce two rows,
		// one for the first chunk and one for the fourth.
		if (chunkSampleCount != stscSamplesPerChunk || sampleDesc != stscSampleDesc)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, sampleDesc);
			stscSamplesPerChunk = chunkSampleCount;
			stscSampleDesc = sampleDesc;
		}
		chunkSampleCount = 0;
	}

	// completes the tables: the last chunk, and the last sample lasts as long as the one before it
	public void flush(RandomAccessFile raf)
	{
		if (flushed)
			return;
		flushed = true;

		closeChunk();
		// The last sample repeats the previous sample's duration. With a single sample
		// lastDuration is still 0, so that sample gets 0.
		if (sampleCount > 0)
		{
			stts.addDuration(lastDuration);
			duration += lastDuration;
			stts.flush();
		}
		ctts.flush();
		stsc.flush();
		stsz.flush();
		stco.flush();
		stss.flush();
	}
}
