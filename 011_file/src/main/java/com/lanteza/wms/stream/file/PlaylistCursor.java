/*
 * Holds the mutable state a file player carries through one playlist node: seek requests and
 * results, start and end timecodes, the last timecode per media type, flags for absolute timecodes
 * and key frames, codec configs already sent, and packet counters. reset returns the per-node part
 * to its starting values. The pass, loop-break and seek-type methods are synchronized, so they can
 * be called from a thread other than the one running the reader. Plain getters and setters are not
 * synchronized.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * The play state of a file player: where it stands in the current playlist node, what it sent last,
 * what it has to send next, and the seek in progress. A write pass of the reader runs between
 * enterReader() and leaveReader(); an interrupt or a seek breaks that pass.
 */
public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private FastPlaySettings fastPlaySettings = null;
	private PlaylistNode node = null;

	private boolean inReader = false;
	private boolean breakLoop = false;
	private boolean seeking = false;

	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean firstStream = true;
	private boolean playlistReset = false;

	private int seekType = 0;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private long startTC = 0;
	private long startTCOffset = 0;
	private long endTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;

	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;

	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean waitForKeyFrame = false;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	// back to the start of a node
	public synchronized void reset()
	{
		// Left as they are: node, fast play settings, startTCOffset, realStartTC, realStartTime,
		// firstStream, playlistReset, the frame capability flags, the seek targets, and the codec
		// configs last sent.
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		// Both the current seek type and the pending list are cleared.
		seekType = 0;
		seekTypes.clear();
		seekReqLocation = 0;
		seekResLocation = 0;
		seekVideoStreamPos = null;
		seekStartStreamPos = null;
		startTC = 0;
		endTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = false;
		lastAudioWasZero = false;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		// The same steps that callers can run alone. The codec configs last sent are kept, so
		// after a reset the compare calls still match the previous node's configs.
		resetSampleDesc();
		resetPacketCounts();
		// The write control and results objects are reset in place rather than replaced, so
		// references handed out by getWriteControl and getWriteResults stay current.
		writeControl.reset();
		writeResults.reset();
	}

	public synchronized void enterReader()
	{
		inReader = true;
		// Each pass starts with fresh results, so the results only ever describe the pass running
		// now or the last one.
		writeResults.reset();
	}

	public synchronized void leaveReader()
	{
		inReader = false;
		// Clearing breakLoop on the way out keeps an interrupt from carrying into the next pass;
		// seeking is left as it was set.
		breakLoop = false;
	}

	// breaks the write pass that runs now
	public synchronized void setInterruptPlay()
	{
		// Has no effect outside a pass, so an interrupt that arrives between passes is dropped
		// rather than breaking the next one.
		if (inReader)
			breakLoop = true;
	}

	public synchronized boolean isBreakLoop()
	{
		// A seek breaks every pass for as long as seeking stays true, whereas an interrupt ends
		// with its pass.
		return breakLoop || seeking;
	}

	public synchronized void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	// the play time of a media timecode: in fast play the distance to its start runs faster
	public long calcTCAdj(long timecode)
	{
		// Reads the field once into a local, so the checks and the arithmetic all use the same
		// settings even if they are replaced meanwhile.
		FastPlaySettings fastPlay = fastPlaySettings;
		if (fastPlay == null || fastPlay.getMultiplier() <= 0)
			return timecode;
		long start = fastPlay.getStartTC();
		// Example: start 10000, multiplier 4 and timecode 18000 give 10000 + 8000/4 = 12000.
		return start + Math.round(Math.abs(timecode - start) / fastPlay.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public synchronized void addSeekType(int seekType)
	{
		// Duplicates are kept in order; only clearSeekTypes and reset remove entries.
		seekTypes.add(seekType);
	}

	public synchronized void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public synchronized List<Integer> getSeekTypes()
	{
		// Returns a copy taken under the lock, so callers can iterate it while seek types are
		// added or cleared.
		return new ArrayList<Integer>(seekTypes);
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Each per-type setter also moves lastTC, so lastTC and getLastTCAdj follow whichever
		// media type was set most recently.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long increment)
	{
		// Adds to the running fast-play video timecode, which reset returns to 0.
		this.lastVideoFastTC += increment;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	// true where this codec config was sent last already; otherwise it becomes the last one
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// A null last config never matches, so the first config seen is always reported as new.
		// The array is stored by reference, so a caller that later changes it also changes what is
		// compared.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule for video: equal content, not the same array, counts as already sent.
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}
}
