/*
 * Walks the samples of up to three MP4 tracks as one stream, each track with its own
 * QTMediaCursor. Every call picks the current track again from the live cursors, so reading and
 * stepping act on whichever sample comes first at that moment; nothing caches the choice. The
 * per-track helpers bypass that choice, act on one cursor, and return 0 or -1 when the track is
 * absent. getCurrentPosition and setCurrentPosition save and restore all three cursors together.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// interleaves the samples of an MP4 file's video, audio and data track: the current sample is the one that comes
// first, by decode time (interleave mode 2) or by file position (interleave mode 1)
public class H264Cursor
{
	public static final int INTERLEAVE_FILELOC = 1;
	public static final int INTERLEAVE_TIME = 2;

	/**
	 * Track codes returned by getCurrentType; 0 there means no track has samples left.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	private QTMediaCursor videoCursor = null;
	private QTMediaCursor audioCursor = null;
	private QTMediaCursor dataCursor = null;
	/**
	 * Fixed at construction; the three-argument constructor uses time order.
	 */
	private int interleaveMode = INTERLEAVE_TIME;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, INTERLEAVE_TIME);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int interleaveMode)
	{
		this.interleaveMode = interleaveMode;
		if (videoTrak != null)
			videoCursor = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			audioCursor = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			dataCursor = new QTMediaCursor(dataTrak);
	}

	/**
	 * Dropping the cursors makes every track look absent, so isAtEnd becomes true and the
	 * accessors return their empty values.
	 */
	public void close()
	{
		videoCursor = null;
		audioCursor = null;
		dataCursor = null;
	}

	private static boolean isLive(QTMediaCursor trackCursor)
	{
		// A missing track counts as ended.
		return trackCursor != null && !trackCursor.isAtEnd();
	}

	// true if a comes before b
	private boolean isBefore(QTMediaCursor a, QTMediaCursor b)
	{
		// An ended or missing b never wins, so a is kept.
		if (!isLive(b))
			return true;
		if (interleaveMode == INTERLEAVE_FILELOC)
			return a.getFileLoc() <= b.getFileLoc();
		// Compares timecode/timescale without division by cross-multiplying. Example: video at
		// 3000 on a 90000 scale (1/30 s) against audio at 1024 on a 44100 scale gives 3000 x 44100
		// = 132,300,000 > 1024 x 90000 = 92,160,000, so audio comes first.
		return a.getTimecode() * b.getTimescale() <= b.getTimecode() * a.getTimescale();
	}

	private QTMediaCursor getCurrentCursor()
	{
		QTMediaCursor current = null;
		// Video is the first pick, and audio or data replaces it only when strictly earlier, so
		// ties go to video, then audio, then data.
		if (isLive(videoCursor))
			current = videoCursor;
		if (isLive(audioCursor) && (current == null || !isBefore(current, audioCursor)))
			current = audioCursor;
		if (isLive(dataCursor) && (current == null || !isBefore(current, dataCursor)))
			current = dataCursor;
		return current;
	}

	public int getCurrentType()
	{
		QTMediaCursor current = getCurrentCursor();
		// Returns 0 when every track is ended or missing.
		if (current == null)
			return 0;
		if (current == videoCursor)
			return TYPE_VIDEO;
		if (current == audioCursor)
			return TYPE_AUDIO;
		// Anything that is not video or audio must be the data cursor here, since current is not
		// null at this point.
		return TYPE_DATA;
	}

	public boolean isAtEnd()
	{
		return getCurrentCursor() == null;
	}

	public boolean isAtAudioEnd()
	{
		return !isLive(audioCursor);
	}

	public boolean isAtVideoEnd()
	{
		return !isLive(videoCursor);
	}

	public void moveNextSample()
	{
		QTMediaCursor current = getCurrentCursor();
		// Advances only the current track and leaves the others where they are; this is how the
		// tracks interleave.
		if (current != null)
			current.moveNext();
	}

	public void movePrevSample()
	{
		QTMediaCursor current = getCurrentCursor();
		// Steps back whichever track is current now, chosen by the same rule as moveNextSample.
		if (current != null)
			current.movePrev();
	}

	public long getSample()
	{
		QTMediaCursor current = getCurrentCursor();
		// Returns -1 when no track is left, as the per-track sample getters do.
		return (current == null) ? -1 : current.getSample();
	}

	public long getSize()
	{
		QTMediaCursor current = getCurrentCursor();
		return (current == null) ? 0 : current.getSize();
	}

	public long getFileLoc()
	{
		QTMediaCursor current = getCurrentCursor();
		return (current == null) ? 0 : current.getFileLoc();
	}

	public long getSampleDesc()
	{
		QTMediaCursor current = getCurrentCursor();
		return (current == null) ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor current = getCurrentCursor();
		return (current == null) ? false : current.isKeyFrame();
	}

	public long getTimeMillis()
	{
		QTMediaCursor current = getCurrentCursor();
		// Converts the current sample's decode time using that sample's own track timescale.
		return (current == null) ? 0 : current.timecodeToTimeMillis(current.getTimecode());
	}

	public long getTimeScaled(int timescale)
	{
		QTMediaCursor current = getCurrentCursor();
		return (current == null) ? 0 : current.timecodeToTimeScaled(current.getTimecode(), timescale);
	}

	public int getCTTSMillis()
	{
		QTMediaCursor current = getCurrentCursor();
		// Narrowed to int after the conversion to milliseconds.
		return (current == null) ? 0 : (int)current.timecodeToTimeMillis(current.getCTTS());
	}

	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		// Only present tracks are recorded; a missing track leaves its fields as
		// H264CursorPosition initialises them.
		if (audioCursor != null)
		{
			position.audioSample = audioCursor.getSample();
			position.audioAtEnd = audioCursor.isAtEnd();
		}
		if (videoCursor != null)
		{
			position.videoSample = videoCursor.getSample();
			position.videoAtEnd = videoCursor.isAtEnd();
		}
		if (dataCursor != null)
		{
			position.dataSample = dataCursor.getSample();
			position.dataAtEnd = dataCursor.isAtEnd();
		}
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		// Tracks whose saved sample is negative are left unchanged, as are tracks this cursor
		// lacks; a null position changes nothing.
		if (audioCursor != null && position.audioSample >= 0)
		{
			audioCursor.setSample(position.audioSample);
			audioCursor.setAtEnd(position.audioAtEnd);
		}
		if (videoCursor != null && position.videoSample >= 0)
		{
			videoCursor.setSample(position.videoSample);
			videoCursor.setAtEnd(position.videoAtEnd);
		}
		if (dataCursor != null && position.dataSample >= 0)
		{
			dataCursor.setSample(position.dataSample);
			dataCursor.setAtEnd(position.dataAtEnd);
		}
	}

	public boolean containsVideo()
	{
		// A track that exists but has no samples counts as absent.
		return videoCursor != null && videoCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return audioCursor != null && audioCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dataCursor != null && dataCursor.getSampleCount() > 0;
	}

	// video

	public long getVideoSampleCount()
	{
		// The video helpers act on the video cursor alone, whichever track is current.
		return (videoCursor == null) ? 0 : videoCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return (videoCursor == null) ? -1 : videoCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (videoCursor != null)
			videoCursor.setSample(sample);
	}

	public void resetVideoAtEnd()
	{
		if (videoCursor != null)
			videoCursor.resetAtEnd();
	}

	public long videoGetTotalTrackSize()
	{
		return (videoCursor == null) ? 0 : videoCursor.getTotalSize();
	}

	public int getVideoKeyFrameCount()
	{
		return (videoCursor == null) ? 0 : videoCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return (videoCursor == null) ? -1 : videoCursor.getKeyFrameSample(index);
	}

	public long videoFindKeySample(long sample, int keyMode)
	{
		return (videoCursor == null) ? -1 : videoCursor.findKeySample(sample, keyMode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return (videoCursor == null) ? 0 : videoCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return (videoCursor == null) ? -1 : videoCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return (videoCursor == null) ? 0 : videoCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return (videoCursor == null) ? 0 : videoCursor.timecodeToTimeMillis(timecode);
	}

	// Smooth Streaming time: units of 100 nanoseconds
	public long videoTimecodeToTimeSL(long timecode)
	{
		// 10,000,000 units per second, so 2 seconds becomes 20,000,000.
		return (videoCursor == null) ? 0 : videoCursor.timecodeToTimeScaled(timecode, 10000000L);
	}

	// audio

	public long getAudioSampleCount()
	{
		// The audio helpers mirror the video ones and return 0 or -1 when there is no audio track.
		return (audioCursor == null) ? 0 : audioCursor.getSampleCount();
	}

	public long getAudioSample()
	{
		return (audioCursor == null) ? -1 : audioCursor.getSample();
	}

	public void setAudioSample(long sample)
	{
		if (audioCursor != null)
			audioCursor.setSample(sample);
	}

	public boolean getAudioSampleValid(long sample)
	{
		// Also false when there is no audio track.
		return audioCursor != null && audioCursor.isValidSample(sample);
	}

	public void resetAudioAtEnd()
	{
		if (audioCursor != null)
			audioCursor.resetAtEnd();
	}

	public long getAudioTimescale()
	{
		// Returns 0 when there is no audio track, so a caller dividing by it should check
		// containsAudio first.
		return (audioCursor == null) ? 0 : audioCursor.getTimescale();
	}

	public long audioGetTotalTrackSize()
	{
		return (audioCursor == null) ? 0 : audioCursor.getTotalSize();
	}

	public long audioSampleToTimecode(long sample)
	{
		return (audioCursor == null) ? 0 : audioCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return (audioCursor == null) ? -1 : audioCursor.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return (audioCursor == null) ? 0 : audioCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return (audioCursor == null) ? 0 : audioCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		// Uses the same 100-nanosecond scale as videoTimecodeToTimeSL.
		return (audioCursor == null) ? 0 : audioCursor.timecodeToTimeScaled(timecode, 10000000L);
	}

	// data

	public long getDataSampleCount()
	{
		// The data helpers cover only counting, positioning and time lookups, and act on the data
		// cursor alone.
		return (dataCursor == null) ? 0 : dataCursor.getSampleCount();
	}

	public long getDataSample()
	{
		return (dataCursor == null) ? -1 : dataCursor.getSample();
	}

	public void setDataSample(long sample)
	{
		if (dataCursor != null)
			dataCursor.setSample(sample);
	}

	public void resetDataAtEnd()
	{
		if (dataCursor != null)
			dataCursor.resetAtEnd();
	}

	public long dataTimecodeToSample(long timecode)
	{
		return (dataCursor == null) ? -1 : dataCursor.timecodeToSample(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return (dataCursor == null) ? 0 : dataCursor.timeMillisToTimecode(timeMillis);
	}
}
