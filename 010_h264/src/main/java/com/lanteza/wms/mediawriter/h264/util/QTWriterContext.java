/*
 * Collects what an MP4 writer shares across one output file: the movie timescale, the tracks, a
 * stack of atom start offsets, the temp file that sample tables spill into, and the offsets read
 * from an existing file when appending. getVideoTrack, getAudioTrack and getDataTrack create
 * tracks on demand by type. Each track keeps a back reference to this context, so its tables can
 * reach the temp file. Movie duration and the next track id are derived from the tracks every time
 * they are asked for.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

// state of an MP4 file being written (or appended to): its tracks, the open atoms and the temp file
public class QTWriterContext
{
	// file type brands (ISO 14496-12/14/15)
	public static final int BRAND_ISOM = 0x69736f6d;
	public static final int BRAND_ISO2 = 0x69736f32;
	public static final int BRAND_AVC1 = 0x61766331;
	public static final int BRAND_MP41 = 0x6d703431;

	// seconds from 1904-01-01 to 1970-01-01, the epochs of MP4 and Java times
	public static final long MP4_EPOCH_OFFSET = 2082844800L;

	private String outPath = null;
	private long timescale = 1000;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private Stack<Long> startLocs = new Stack<Long>();
	private byte[] workBuffer = new byte[64];
	private int highestAtomVersion = 0;
	private RandomAccessFile tmpOut = null;

	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private long mdatLocation = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public QTWriterContext()
	{
	}

	/**
	 * Unpacks a 32-bit code into four chars, most significant byte first: the shift is 24 for i=0
	 * and 0 for i=3, so 0x41424344 gives "ABCD".
	 */
	private static String fourCCToString(int fourCC)
	{
		char[] chars = new char[4];
		for(int i=0;i<4;i++)
			chars[i] = (char)((fourCC >> (24 - (i * 8))) & 0xFF);
		return new String(chars);
	}

	public String getMajorBrand()
	{
		return fourCCToString(BRAND_ISOM);
	}

	public int getMajorBrandVersion()
	{
		return 512;
	}

	public String[] getCompatibleBrands()
	{
		return new String[] {fourCCToString(BRAND_ISOM), fourCCToString(BRAND_ISO2), fourCCToString(BRAND_AVC1), fourCCToString(BRAND_MP41)};
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	// movie timescale
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	// now, in seconds since 1904
	public long getTime()
	{
		return (System.currentTimeMillis() / 1000) + MP4_EPOCH_OFFSET;
	}

	// movie duration: the longest track, in the movie timescale
	public long getDuration()
	{
		long duration = 0;
		// A track without a timescale contributes 0, and an empty track list gives 0.
		for(QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	/**
	 * Returns the first track of the requested type. If none exists, it creates and registers one
	 * with the given timescale, so repeated calls never add a second track of the same type.
	 */
	private QTWriterContextTrack getTrack(int trackType, long defaultTimescale)
	{
		for(QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		track.setTimescale(defaultTimescale);
		tracks.add(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_VIDEO, 90000);
	}

	// the audio track's timescale comes from its codec config
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_AUDIO, 0);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_DATA, 1000);
	}

	// id after the last track written
	public int getNextTrackId()
	{
		// Counts only tracks that hold samples, old or new, so an empty track takes no id. With a
		// 300-sample video track and an empty audio track the result is 2.
		int count = 0;
		for(QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public void flush(RandomAccessFile raf)
	{
		// Each track guards itself with a flushed flag, so calling this twice completes each
		// track's tables only once.
		for(QTWriterContextTrack track : tracks)
			track.flush(raf);
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public void pushStartLoc(long startLoc)
	{
		// Offsets come back last-in-first-out, so nested atoms must close in the reverse order of
		// opening. Popping with nothing pushed throws EmptyStackException.
		startLocs.push(new Long(startLoc));
	}

	public long popStartLoc()
	{
		return startLocs.pop().longValue();
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		// Keeps the largest version reported so far; lower or equal values leave it unchanged.
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	// duration of the file appended to, in the movie timescale
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Guards against dividing by zero. Otherwise, for example, 180000 at timescale 90000 gives
		// (180000*1000)/90000 = 2000 ms.
		if (timescale <= 0)
			return 0;
		return (appendDuration * 1000) / timescale;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	// an old file whose moov comes before its mdat can't be appended to
	public boolean isMoovAboveMDat()
	{
		// Both offsets start at -1 and must have been set, so a file with either atom unknown
		// reports false.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
