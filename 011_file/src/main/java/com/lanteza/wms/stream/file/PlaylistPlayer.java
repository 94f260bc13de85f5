/*
 * Streams a playlist of media nodes to one client stream, one slice per call of play(). Each call
 * reuses or opens an IMediaReader for the current node, handles a pending start, seek, unpause or
 * stream switch, and then writes packets up to a maximum timecode that is paced against wall-clock
 * time and client lag. Play state lives in the shared cursor and in fields, guarded by
 * synchronizing on the stream, while the client buffer time has its own lock. seek() and pause()
 * only store seek results in the cursor, and the next play() acts on them. finishNode() moves to
 * the next node or ends playback. Trackers attached to the client's write responses form a linked
 * list that play() reads back to estimate lag and choose video and audio filter levels.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek kinds stored in the cursor by seekInternal() and startPlay(). play() switches on them
	 * to pick which notification it sends to the client.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	private Playlist playlist = null;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();

	private IMediaStream stream = null;
	/**
	 * Index of the current node in the playlist. finishNode() moves it forward and clamps it back
	 * to the last node at the end, and seekInternal() can jump it to another node.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node finishes or an infinite-length node has been sent. While it is set,
	 * play() skips the paced-writing branch and finishNode() does nothing.
	 */
	private boolean ended = false;
	/**
	 * Scratch buffer for StreamUtils.directOutput, sized by allocBuffer() to at least the current
	 * chunk size.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused header array: slot 0 holds the message type, slot 1 the payload length and slot 2 the
	 * timecode masked to 32 bits.
	 */
	private int[] packetHeader = null;
	/**
	 * Guards bufferTime so setBufferTime() and the reads inside play() see a consistent value
	 * without taking the stream lock.
	 */
	private Object bufferLock = null;

	private int bufferTime = 0;

	/**
	 * Cleared by shutdown(). Every locked checkpoint in play() returns once it is false.
	 */
	private boolean running = true;
	/**
	 * Chosen by startPlay() from the player's throttle setting. When false, play() always writes a
	 * fixed audio-buffer's worth ahead instead of pacing against wall time.
	 */
	private boolean dynamicBuffer = true;

	/**
	 * True once a start, seek or unpause notification has gone out without a matching stop. The
	 * stop-sending paths read and clear it so a stop is sent at most once per start.
	 */
	private boolean playStopPending = false;

	private boolean useStrictFilter = false;
	/**
	 * Lag thresholds in milliseconds. The estimated lag is compared against these to drop video to
	 * filter level 3, 1 or 0 and to turn on audio filtering.
	 */
	private int lowFilterThreshold = 1000;
	private int midFilterThreshold = 2000;
	private int highFilterThreshold = 3000;
	private int audioFilterThreshold = 3000;
	/**
	 * Number of write passes since a start before any filtering is allowed, so the first sends
	 * after a start always go out unfiltered.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Configured minimum lead, in milliseconds, for each media kind. The current copies below may
	 * be lowered per start when the client reports no buffer time.
	 */
	private int videoBufferTime = 2000;
	private int audioBufferTime = 2000;
    private int dataBufferTime = 1000;
    
    private int currentVideoBufferTime = 0;
    private int currentAudioBufferTime = 0;
    private int currentDataBufferTime = 0;
    
	/**
	 * Upper bound on how far ahead, in milliseconds, one write pass may reach.
	 */
	private int maxTimecodeAhead = 8000;
	
	/**
	 * Source of the tracker sequence numbers. It only increases, so a higher number means a newer
	 * tracker.
	 */
	private long trackerCounter = 0;
	/**
	 * Sequence number of the tracker created by the most recent start pass, or -1 before any
	 * start.
	 */
	private long lastTrackerTC = -1L;
	/**
	 * Newest tracker. Older ones are reached through previous, and play() cuts the chain once it
	 * passes a tracker the client has already acknowledged.
	 */
	private PlaylistTracker lastTracker = null;
	/**
	 * Filter level used on the last paced pass, kept only to log changes. Level 7 is the
	 * unfiltered value used when no lag is found.
	 */
	private int currentFilter = 7;
	private long pendingSeekTime = 0;
	
	/**
	 * Seeks and unpauses are refused while more than this many start-pass trackers are still
	 * unacknowledged. Zero or less turns the check off.
	 */
	private int maxPendingTrackers = 4;
	
	/**
	 * Describes one play() call that wrote bytes: the byte count (stored in packetCount), the
	 * first and last media timecodes written, and the send buffer time then in force. timecode is
	 * a sequence number, not media time. hasAudio is true only for the tracker made during a
	 * start, seek or unpause pass, so counting hasAudio trackers counts unacknowledged start
	 * passes.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long timecode = 0;
		boolean hasAudio = false;
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		public PlaylistTracker()
		{
			// Pre-increment means the first tracker gets 1, which is above the -1 used elsewhere
			// for "none found".
			timecode = ++trackerCounter;
		}
	}
	
	/**
	 * A stream switch requested through switchName(). play() reads only the name and stream
	 * extension when it builds the replacement reader.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String storagePath = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String storagePath, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			super();
			this.name = name;
			this.storagePath = storagePath;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		/**
		 * Builds a log string around the requested name.
		 */
		public String toString()
		{
			return FileChunk.substring(-38 - -24, "") + name + FileChunk.substring(31 * 13, "");
		}
	}
	
	/**
	 * Lets switchName() post a request from another thread. play() takes it with getAndSet(null),
	 * so each request is handled once, and a newer request replaces one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * burstChecked starts true so the first play() evaluates client burst support once.
	 * burstActive then decides whether the burst start and end markers are written.
	 */
	private boolean burstActive;
	private boolean burstEnabled;
	private boolean burstChecked;
	
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		// Each setting below reads a stream property and falls back to the field's initial value.
		// The seek-mode strings map to pairs of cursor seek targets.
		super();
		burstActive = false;
		burstEnabled = true;
		burstChecked = true;
		
		this.playlist = playlist;
		this.stream = stream;
		packetHeader = new int[5];
		bufferLock = new Object();
		// Resets the node position under the stream lock, the same monitor the other
		// state-changing methods take.
		synchronized (this.stream)
		{
			nodeIndex = 0;
			ended = false;
			cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
		{
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		}
		// read playback settings from the stream properties
		if (this.stream != null)
		{
			WMSProperties prop = this.stream.getProperties();
			String seekMode = prop.getPropertyStr(Base64.endsWith("", 24 - 31), null);
			String videoSeekUnpauseMode = prop.getPropertyStr(FileChunk.substring(114 + 88, ""), null);
			useStrictFilter = prop.getPropertyBoolean(FileChunk.substring(19 * 61, ""), useStrictFilter);
			lowFilterThreshold = prop.getPropertyInt(FileChunk.substring(660 / 157, ""), lowFilterThreshold);
			midFilterThreshold = prop.getPropertyInt(FileChunk.substring(-18 - -31, ""), midFilterThreshold);
			highFilterThreshold = prop.getPropertyInt(FileChunk.substring(16 - -57, ""), highFilterThreshold);
			// Audio filtering defaults to the high video threshold unless its own property is set.
			// With the default high threshold of 3000, audio also filters above 3000 ms of lag.
			audioFilterThreshold = highFilterThreshold;
			audioFilterThreshold = prop.getPropertyInt(Base64.endsWith("", 5 - 43), audioFilterThreshold);  
			minSendSeqCount = prop.getPropertyInt(Base64.endsWith("", 1454 / 229), minSendSeqCount);
			maxPendingTrackers = prop.getPropertyInt(Base64.endsWith("", 27 * 43), maxPendingTrackers);
			videoBufferTime = prop.getPropertyInt(FileChunk.substring(80 + 21, ""), videoBufferTime);
			audioBufferTime = prop.getPropertyInt(Base64.endsWith("", 674 / 146), audioBufferTime);
			dataBufferTime = prop.getPropertyInt(FileChunk.substring(41 * 53, ""), dataBufferTime);
			maxTimecodeAhead = prop.getPropertyInt(Base64.endsWith("", -10 - 8), maxTimecodeAhead);
			burstEnabled = prop.getPropertyBoolean(Base64.endsWith("", 858 / 242), burstEnabled);

			// The current buffer times start from the configured values. play() resets them on
			// every start and may lower them there.
			currentVideoBufferTime = videoBufferTime;
			currentAudioBufferTime = audioBufferTime;
			currentDataBufferTime = dataBufferTime;
			
			if (logger != null)
			{
				logger.debug(FileChunk.substring(5 * 43, "") + useStrictFilter);
				logger.debug(FileChunk.substring(102 - 13, "") + lowFilterThreshold);
				logger.debug(FileChunk.substring(45 * 47, "") + midFilterThreshold);
				logger.debug(FileChunk.substring(29 * 29, "") + highFilterThreshold);
				logger.debug(FileChunk.substring(5 * 41, "") + audioFilterThreshold);
				logger.debug(Base64.endsWith("", 61 * 7) + minSendSeqCount);
				logger.debug(Base64.endsWith("", 83 - 44) + maxPendingTrackers);
				logger.debug(Base64.endsWith("", 59 * 7) + videoBufferTime);
				logger.debug(Base64.endsWith("", -21 - 35) + audioBufferTime);
				logger.debug(FileChunk.substring(-63 - -52, "") + dataBufferTime);
				logger.debug(FileChunk.substring(87 + 65, "") + maxTimecodeAhead);
			}
			
			// Each recognised seek mode sets both the general seek target and the video seek
			// target. An unrecognised value is logged as an error and the cursor's existing
			// targets stay.
			if (seekMode != null)
			{
				if (seekMode.trim().equalsIgnoreCase(Base64.endsWith("", 119 + 74)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekMode.trim().equalsIgnoreCase(FileChunk.substring(35 * 63, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);					
				}
				else if (seekMode.trim().equalsIgnoreCase(Base64.endsWith("", 43 * 53)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);					
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.substring(-37 - -11, "") + seekMode);
				}
				if (logger != null)
				{
					logger.debug(FileChunk.substring(87 - 5, "") + seekMode);
				}
			}

			// Overrides only the video seek target. Because it runs after the seek-mode block, it
			// wins when both properties are set.
			if (videoSeekUnpauseMode != null)
			{
				if (videoSeekUnpauseMode.equalsIgnoreCase(FileChunk.substring(161 / 45, "")))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (videoSeekUnpauseMode.equalsIgnoreCase(FileChunk.substring(470 / 123, "")))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (videoSeekUnpauseMode.equalsIgnoreCase(FileChunk.substring(53 * 61, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.endsWith("", 9 * 51) + videoSeekUnpauseMode);
				}
				if (logger != null)
				{
					logger.debug(Base64.endsWith("", 998 / 177) + videoSeekUnpauseMode);
				}
			}
		}
	}
	
	/**
	 * A non-negative result from testFlashVersion, called with an empty version array, counts as
	 * burst-capable. A stream with no client is never burst-capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int result = client.testFlashVersion(new int[]{});
			if (result >= 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Writes the stream's burst-start marker only while bursting is active. Write errors are
	 * swallowed so a broken connection does not abort the play pass.
	 */
	protected void sendBurstStart(OutputStream rawOut, IMediaStream stream)
	{
		if (burstActive)
		{
			byte msg[] = stream.getBurstStartStop(true);
			
			try
			{
				rawOut.write(msg);
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Same as sendBurstStart(), but with the end marker.
	 */
	protected void sendBurstEnd(OutputStream rawOut, IMediaStream stream)
	{
		if (burstActive)
		{
			byte msg[] = stream.getBurstStartStop(false);
			
			try
			{
				rawOut.write(msg);
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Only stores the request. It takes effect on the next play() call, which builds the new
	 * reader and replaces the node's name and extension.
	 */
	public void switchName(String name, String storagePath, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, storagePath, streamExt, queryStr, playStart, playLen, playReset));
	}
	
	/**
	 * Publishes the node under a global log key so the log call that follows can read it. Callers
	 * pair this with clearLoggingValue() right after logging.
	 */
	private final void replaceLoggingValue(PlaylistNode node)
	{
		String searchStr = FileChunk.substring(25 * 31, "");
		WMSLoggerFactory.putGlobalLogValue(searchStr, node);
	}

	/**
	 * Reads the node stored under a global log key without removing it. When none is stored, it
	 * falls back to the current playlist node.
	 */
	private final PlaylistNode removeLoggingValue()
	{
		PlaylistNode result = null;
		String searchStr = Base64.endsWith("", -28 - 12);

		result = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(searchStr);
		if (result == null)
		{
			result = playlist.get(this.nodeIndex);
		}
		return result;
	}

	private final void clearLoggingValue()
	{
		String searchStr = FileChunk.substring(34 + 92, "");
		WMSLoggerFactory.removeGlobalLogValue(searchStr);
	}

	/**
	 * Grows only. After a 4096-byte chunk size, a later 128-byte request keeps the 4096-byte
	 * buffer.
	 */
	private final void allocBuffer(int chunkSize)
	{
		boolean reset = false;
		if (chunkBuffer == null)
		{
			reset = true;
		}
		else if (chunkBuffer.length < chunkSize)
		{
			reset = true;
		}
		if (reset)
		{
			chunkBuffer = new byte[chunkSize];
		}
	}
	
	/**
	 * Interrupting the cursor and clearing running under the stream lock makes an in-progress
	 * play() stop at its next locked checkpoint. The reader is then closed and dropped.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * A forced reset returns to the first node, drops the reader, last timecode and tracker state,
	 * and asks the next start to send a playlist-reset notice. A plain reset only clears ended so
	 * the current node can play again.
	 */
	public void reset(boolean force)
	{
		synchronized (stream)
		{
			if (force)
			{
				nodeIndex = 0;
				if (reader != null)
				{
					reader.close();
				}
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTC = -1;
				lastTracker = null;
				currentFilter = 7;
			}
			ended = false;
		}
	}

	/**
	 * Flags a start and a buffer fill. The work happens in the next play() call.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Sends nothing and returns 0 without a reader. Otherwise it writes a type-18 response
	 * message, then each metadata buffer from the reader as its own type-18 packet at the given
	 * timecode. Bytes and packet counts go into packetStats slots 4 and 5.
	 */
	public int sendMetadata(OutputStream outStream, long[] packetStats, AMFObj outAMFObj, long timecode)
	{
		if (reader == null)
			return 0;
		int bytesSent = 0;

		List current = reader.getMetadata();
		if (current != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			allocBuffer(chunkSize);

			byte[] metaData = null;

			ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createSeekMessage(FileChunk.substring(35 * 59, ""));
			resp.setSrc(stream.getSrc());
			resp.setType(18);
			resp.setTimecode(timecode);
			AMFDataObj paraObj = new AMFDataObj();
			paraObj.put(FileChunk.substring(-43 - -16, ""), new AMFDataItem(Base64.endsWith("", 35 * 21)));
			resp.addBody(paraObj);
			int newBytesSent = resp.write(outStream, true, chunkSize);
			bytesSent += newBytesSent;

			for (ByteBuffer bb : (List<ByteBuffer>) current)
			{
				// ByteBuffer.array() returns the whole backing array, so each buffer is sent in
				// full whatever its position and limit.
				metaData = bb.array();

				packetHeader[0] = 18;
				packetHeader[1] = metaData.length;
				// Masks to the low 32 bits, so a timecode of 0x100000005 goes out as 5.
				packetHeader[2] = (int) (timecode & 0xFFFFFFFFL);

				newBytesSent = StreamUtils.directOutput(metaData, packetHeader, true, stream.getSrc(), outStream, outAMFObj, chunkBuffer, chunkSize);
				bytesSent += newBytesSent;
				packetStats[4] += newBytesSent;
				packetStats[5] += 1L;
			}
		}
		return bytesSent;
	}

	/**
	 * Ends the current node once; it does nothing after ended is set. Timecodes sent to the client
	 * are node-local last timecode plus the start offset, so lastTC 5000 with offset 10000 gives
	 * 15000.
	 */
	private final int finishNode(OutputStream outStream, PlaylistNode node, boolean advancePlaylist)
	{
		long newTC = 0;
		String nodeName = node.getName();
		int bytesSent = 0;
		
		if(!ended)
		{
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			{
				logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			}			
			
			if (advancePlaylist)
			{
				// Logs the stop event and notifies listeners only if a play event is still open,
				// then clears the flag so it is not logged twice.
				if (stream.isSendPlayStopLogEvent())
				{
					replaceLoggingValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", 17 * 63), "", 200, nodeName);
					clearLoggingValue();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
	
				int chunkSize = cursor.getWriteControl().getChunkSize();
				allocBuffer(chunkSize);
	
				nodeIndex += 1;
				// Past the last node, it sends an empty audio packet at the final timecode and, if
				// a start is still open, play status code 2 followed by a stop.
				if (nodeIndex >= playlist.size())
				{
					newTC = cursor.getLastTC() + cursor.getStartTCOffset();
					boolean sendStop = playStopPending;
					playStopPending = false;
					if (logger != null)
					{
						logger.debug(FileChunk.substring(57 + 118, "") + cursor.getLastTC() + FileChunk.substring(906 / 191, "") + newTC);
					}

					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int) (newTC & 0xFFFFFFFFL);
					bytesSent += StreamUtils.directOutput((byte[]) null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);

					if (sendStop)
					{
						bytesSent += stream.sendPlayStatus(outStream, newTC, 2, 0.0D, 0.0D);
						if (logger != null)
						{
							logger.debug(Base64.endsWith("", 1296 / 238) + cursor.getLastTC() + FileChunk.substring(33 * 39, "") + newTC);
						}
						bytesSent += stream.sendPlayStop(outStream, newTC, nodeName);
					}

					// Clamps the index back to the last node so later playlist.get() calls in
					// pause(), length() and size() stay in range.
					nodeIndex = playlist.size() - 1;
					ended = true;
				}
				else
				{
					// A node follows. It sends an empty audio packet and play status code 1,
					// closes the reader so the next play() opens the next node, and flags a fresh
					// start with absolute timecodes.
					newTC = cursor.getLastTC() + cursor.getStartTCOffset();
					playStopPending = false;
					if (logger != null)
					{
						logger.debug(FileChunk.substring(-12 - 33, "") + cursor.getLastTC() + FileChunk.substring(33 * 43, "") + newTC);
					}
	
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int) (newTC & 0xFFFFFFFFL);
					bytesSent += StreamUtils.directOutput((byte[]) null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					bytesSent += stream.sendPlayStatus(outStream, newTC, 1, 0.0D, 0.0D);
	
					if (reader != null)
						reader.close();
					reader = null;
	
					cursor.reset();
	
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// Without advancing, it only sends any pending stop and resets the cursor.
				// nodeIndex is left unchanged.
				newTC = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean sendStop = playStopPending;
				playStopPending = false;
				if (sendStop)
				{
					if (logger != null)
					{
						logger.debug(Base64.endsWith("", 124 / 36) + cursor.getLastTC() + FileChunk.substring(9 * 39, "") + newTC);
					}
					bytesSent += stream.sendPlayStop(outStream, newTC, nodeName);
				}
				cursor.reset();
			}
		}
		
		return bytesSent;
	}
	private final int finishNode(OutputStream outStream, PlaylistNode node)
	{
		return finishNode(outStream, node, true);
	}

	/**
	 * Creates and initialises a reader without opening it. Callers open it later with the storage
	 * path so they can handle failure.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * The factory picks a reader by the lower-cased stream extension, while init gets the
	 * extension as stored on the node. It returns null when the factory yields no reader.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		IMediaReader reader = null;
		String streamExt = node.getStreamExt().toLowerCase();
		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storagePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, node.getStreamExt(), storagePath, node.getName());
			if (open)
				reader.open(storagePath, node.getName());
		}
		return reader;
	}

	/**
	 * Computes the node's start and stop timecodes once, caches them on the node, and returns stop
	 * minus start, clamped to zero. Each seek uses a temporary reader that is closed straight
	 * after. For example, playStart 2000.4 rounds to 2000, and with playLen 5000 the stop is
	 * wherever seek type 4 lands near 7000.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long duration = 0;

		IMediaReader reader = null;

		if (node.isStartTCValid() == false)
		{
			long startTC = 0;
			if (node.getPlayStart() > 0.0D)
			{
				startTC = Math.round(node.getPlayStart());
				if (reader == null)
				{
					reader = createReader(node, true);
				}
				
				// Seek type 1 moves the requested start to a position the reader can actually
				// start from, and the result timecode replaces the rounded one.
				PlaylistSeekResult psr = reader.seek(startTC, 1);
				if (psr != null)
				{
					startTC = psr.getResultTimecode();
				}
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStartTC(startTC);
		}

		if (node.isStopTCValid() == false)
		{
			long endTC = 0;
			if (node.getPlayLen() > 0.0D)
			{
				long startTC = 0;
				if (node.getPlayStart() > 0.0D)
				{
					startTC = Math.round(node.getPlayStart());
				}
				long len = Math.round(node.getPlayLen());
				endTC = startTC + len;
				if (reader == null)
					reader = createReader(node, true);

				PlaylistSeekResult psr = reader.seek(endTC, 4);
				if (psr != null)
				{
					endTC = psr.getResultTimecode();
				}
				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				if (reader == null)
					reader = createReader(node, true);
				endTC = reader.getDuration();
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStopTC(endTC);
		}

		duration = node.getStopTC() - node.getStartTC();

		if (duration < 0L)
		{
			duration = 0L;
		}
		return duration;
	}

	/**
	 * Sums the durations of all preceding nodes and subtracts this node's own start, so node-local
	 * timecode plus offset gives the playlist-wide client timecode. With nodes of 10000 and 8000
	 * ms and a third node starting at 2000, the offset is 16000, and local 2500 becomes 18500.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
		for (int i = 0; i < nodeIndex; i++)
		{
			offset += getNodeDuration(this.playlist.get(i));
		}
		offset -= this.playlist.get(nodeIndex).getStartTC();
		return offset;
	}

	/**
	 * Returns the given tracker, or a new one with the given audio flag. The flag is only set on a
	 * newly created tracker.
	 */
	private final PlaylistTracker createTracker(PlaylistTracker tracker, boolean hasAudio)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.hasAudio = hasAudio;
		}
		return tracker;
	}

	/**
	 * Counts start-pass trackers newer than or equal to the one attached to the client's last
	 * write response for this stream. The walk runs from the tracker before lastTracker and stops
	 * at the first older one. If no acknowledged tracker is found, pendingTC stays -1 and every
	 * start-pass tracker in the chain is counted. Any exception is logged and the count reached so
	 * far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
    {
        int pendingTrackerCount = 0;

        try
        {
			long pendingTC = -1;
			if (stream != null)
			{
				String streamSrc = Base64.endsWith("", -57 - -17) + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener cwl = client.getWriteListener();
					if (cwl != null)
					{
						ClientResponseTracker tracker = cwl.getLastTracker();
						
						if (tracker != null)
						{
							Object obj = tracker.getInfo(streamSrc);
							if (obj != null)
							{
								PlaylistTracker pt = (PlaylistTracker)obj;
								pendingTC = pt.timecode;
							}
						}
					}
				}
			}

			if (lastTracker != null)
			{
				PlaylistTracker src = lastTracker.previous;
				while(src != null)
				{
					// With pending sequence 7 and a chain 9, 8 (start), 7 (start), 6, the walk
					// from 8 counts 8 and 7 and stops at 6, giving 2.
					if (src.timecode >= pendingTC)
					{
						if (src.hasAudio)
						{
							pendingTrackerCount++;
						}
					}
					else
					{
						break;
					}
					src = src.previous;
				}
			}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.substring(910 / 141, "") + e.toString());
        }
        
        return pendingTrackerCount;
    }
	
	/**
	 * One pass of playback. Each call either runs a start pass (a fresh start, seek or unpause
	 * stored in the cursor) or a paced pass that writes packets up to a timecode derived from wall
	 * time, buffer settings and client lag. It returns the bytes written and records a tracker for
	 * them.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj outAMFObj, AMFObj outAMFAudioObj, AMFObj outAMFDataObj,
			long[] packetStats)
	{
		int bytesSent = 0;

		// An empty or missing playlist returns before enterReader(), so there is no matching
		// leaveReader().
		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
		{
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		}			

		synchronized (this.stream)
		{
			// Checked under the stream lock so a shutdown() or interrupt that is already in
			// progress stops the pass before it enters the reader.
			if ((cursor.isBreakLoop()) || (!running))
			{
				return 0;
			}
			cursor.enterReader();
		}

		Client client = (Client) stream.getClient();
		
		// Copies the client's current chunk size every call, since allocBuffer() and all direct
		// writes use it.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		int totalBytes = 0;
		// These values are filled only to build the debug log at the end.
		int videoFilter = -1;
		long timeAhead = -1;
		long bufferMs = -1;
		long sendSeqCount = -1;
		PlaylistTracker sizeTracker = null;
		PlaylistReaderWriteResults writeResults = null;

		ClientWriteListener cwl = client.getWriteListener();

		// Per-stream key under which trackers are stored in, and read back from, the client's
		// shared response trackers.
		String streamSrc = Base64.endsWith("", -58 - 40) + stream.getSrc();

		PlaylistNode node = playlist.get(nodeIndex);

		// every exit from here on still has to leave the reader
		playBlock:
		{
			if (node == null)
				break playBlock;
			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				break playBlock;

			// Opening under the stream lock keeps it from racing with seekInternal(). A not-found
			// message is sent at most once per node. If the file still cannot be opened,
			// finishNode() moves on to the next node.
			if (!reader.isOpen())
			{
				synchronized (this.stream)
				{
					if ((cursor.isBreakLoop()) || (!running))
					{
						break playBlock;
					}
					cursor.reset();
					String storagePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						reader.open(storagePath, node.getName());
						cursor.setStartPlaying(true);
						if (!reader.isOpen())
						{
							if (!node.isSentStreamNotFound())
							{
								bytesSent += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(
								FileChunk.substring(53 * 21, "") + storagePath + "" + node.getName() + FileChunk.substring(47 * 33, "") + e.toString());
						e.printStackTrace();
					}
					if (!reader.isOpen())
					{
						bytesSent += finishNode(outStream, node);
						break playBlock;
					}
				}
			}

			PlaylistWriteControl writeControl = cursor.getWriteControl();

			writeControl.reset();
			writeResults = cursor.getWriteResults();

			FastPlaySettings fastPlay = this.stream.getFastPlaySettings();
			// A non-null fast-play setting suppresses the absolute audio packet and metadata on
			// start and forces unfiltered sending.
			boolean bFastPlay = fastPlay != null;

			// Passed to the reader on every write. It is true when the node's reset value is above
			// 1.
			boolean resetOnFirstBackstep = node.getPlayReset() > 1;
			boolean isProtocolOne = this.stream.getClient().getProtocol() == 1;
			
			// Evaluated on the first pass only, because burstChecked is never set back to true.
			if (burstChecked)
			{
				if (burstEnabled)
				{
					burstActive = isBurstCapable(this.stream);
				}
				
				burstChecked = false;
			}
			
			// A switch is applied only when the new reader can be created. If nothing has played
			// yet, the new reader simply replaces the old one. If video has played, the old reader
			// first writes up to the video timecode where the new file's seek landed, so both join
			// at the same frame. For example, last video 12000 landing at 12040 means the old
			// reader writes up to 12040. In the audio-only case no switch happens.
			PlaylistSwitch pendingSwitch2 = pendingSwitch.getAndSet(null);
			if (pendingSwitch2 != null)
			{
				System.out.println(FileChunk.substring(-50 - -12, "") + pendingSwitch2.toString());
				IMediaReader switchReader = null;
				
				PlaylistNode switchNode = new PlaylistNode();
				switchNode.setName(pendingSwitch2.name);
				switchNode.setStreamExt(pendingSwitch2.streamExt);
				
				switchReader = createReader(switchNode, true);
				if (switchReader != null)
				{
					long lastTC = cursor.getLastTC();
					long lastVideoTC = cursor.getLastVideoTC();
					// Audio-only means audio timecodes have advanced while no video timecode has
					// been recorded.
					boolean audioOnly = lastTC > 0 && lastVideoTC <= 0;
					
					if (lastTC <= 0)
					{
						System.out.println(Base64.endsWith("", 53 * 15));
						node.setName(pendingSwitch2.name);
						node.setStreamExt(pendingSwitch2.streamExt);
						if (reader != null)
							reader.close();
						reader = switchReader;
						switchReader = null;
					}
					else if (!audioOnly)
					{
						if (logger != null)
						{
							logger.debug(FileChunk.substring(-64 - 37, "") + lastVideoTC);
						}
						
						PlaylistSeekResult seekResult = switchReader.seek(lastVideoTC, 2);
						if (seekResult != null)
						{
							IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
							if (videoPos != null)
							{
								long resultVideoTC = seekResult.getResultVideoTimecode();
								if (logger != null)
								{
									logger.debug(Base64.endsWith("", 1641 / 239) + lastVideoTC + "" + resultVideoTC);
								}
								writeControl.setMaxTC(resultVideoTC);
								
								bytesSent += reader.writePackets(stream, outStream, outAMFObj, outAMFAudioObj, outAMFDataObj, cursor, writeControl, writeResults, packetStats, fastPlay, resetOnFirstBackstep);
								cursor.incSendSeqCount();
								if (writeControl.getVideoFilter() != 7)
								{
									cursor.setWaitForKeyFrame(true);
								}
								if (cursor.isDelayedFillBuffer())
								{
									cursor.setDelayedFillBuffer(false);
								}
		
								if (logger != null)
								{
									logger.debug(FileChunk.substring(23 * 35, ""));
								}
								
								node.setName(pendingSwitch2.name);
								node.setStreamExt(pendingSwitch2.streamExt);
								if (reader != null)
									reader.close();
								reader = switchReader;
								switchReader = null;
								// The new reader continues from the video position found by its
								// own seek, and the cursor's sample descriptions are cleared so
								// they are sent again for the new file.
								reader.setStreamPosition(videoPos);
								
								this.stream.sendVODPlaySwitch(outStream, pendingSwitch2.name, resultVideoTC);
								
								cursor.resetSampleDesc();
							}
						}
					}
				}
				// Closes the new reader whenever it was not adopted. It is nulled once adopted.
				if (switchReader != null)
				{
					switchReader.close();
				}
			}

			boolean fill = false;
			boolean infinitePlay = false;
			IMediaReaderStreamPosition currentPosition = null;
			
			// Start pass. Everything here runs under the stream lock so seekInternal() cannot
			// change the cursor halfway through.
			if (cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if ((cursor.isBreakLoop()) || (!running))
					{
						break playBlock;
					}
					
					cursor.setFastPlaySettings(fastPlay);
					if (cursor.isPlaylistReset())
					{
						// Sends the playlist-reset notice requested by a forced reset(), once.
						bytesSent += this.stream.sendPlayReset(outStream, node.getName());
						cursor.setPlaylistReset(false);
					}
					
					long startTC = 0;
					int seekType = cursor.getSeekType();
					switch (seekType)
					{
						// Fresh start. It seeks only when there is a play start or the node has no
						// known duration. A null seek result rewinds to 0.
						case SEEKTYPE_NONE:
						{
							if (node.getPlayStart() > 0.0D || node.getDuration() == 0)
							{
								startTC = Math.round(node.getPlayStart());

								long start = System.currentTimeMillis();
								PlaylistSeekResult result = reader.seek(startTC, 1);
								long end = System.currentTimeMillis();
								if (result == null)
								{
									startTC = 0;
									reader.rewind();
								}
								else
								{
									switch(cursor.getSeekTarget())
									{
										// Target 1 starts from the video position when it is
										// valid. The video position is kept for a generated key
										// frame only when the node has zero play length.
										case 1:
										{
											IMediaReaderStreamPosition videoPos = result.getVideoStreamPos();
											if (videoPos == null || !videoPos.isValid())
											{
												startTC = result.getResultTimecode();
												reader.setStreamPosition(result.getStreamPos());
											}
											else
											{
												startTC = result.getResultVideoTimecode();
												reader.setStreamPosition(result.getVideoStreamPos());
											}
											currentPosition = null;
											if (node.getPlayLen() == 0.0D)
											{
												currentPosition = videoPos;
											}
										}
										break;
										// Targets 3 and 4 start from the general position but keep
										// the video position so the fill step can send a generated
										// key frame first.
										case 3:
										{
											startTC = result.getResultTimecode();
											currentPosition = result.getVideoStreamPos();
											reader.setStreamPosition(result.getStreamPos());
										}
										break;
										case 4:
										{
											startTC = result.getResultTimecode();
											currentPosition = result.getVideoStreamPos();
											reader.setStreamPosition(result.getStreamPos());
										}
										break;
										default:
										break;
									}
								}
								if (logger != null)
								{
									logger.debug(FileChunk.substring(7 * 63, "") + (end - start) + FileChunk.substring(20 - 6, "") + startTC);
								}
								cursor.setSeekReqLocation(startTC);
								cursor.setSeekResLocation(startTC);
							}

							// Keeps the client timecode from going negative. For example, offset
							// -2000 with startTC 500 raises startTC to 2000, which gives client
							// time 0.
							if (startTC + cursor.getStartTCOffset() < 0L)
							{
								startTC = -cursor.getStartTCOffset();
							}

							cursor.setFillBuffer(true);
							node.setStartTC(startTC);

							// An end timecode of -1 means no end. A positive play length sets a
							// snapped end. A length of exactly 0 means infinitePlay, which sends
							// one fill and then ends the node.
							cursor.setEndTC(-1L);
							if (node.getPlayLen() > 0.0D)
							{
								long start = 0;
								if (node.getPlayStart() > 0.0D)
								{
									start = Math.round(node.getPlayStart());
								}
								long len = Math.round(node.getPlayLen());
								long end = start + len;
								PlaylistSeekResult psr = reader.seek(end, 4);
								if (psr != null)
									end = psr.getResultTimecode();
								cursor.setEndTC(end);
								node.setStopTC(end);
							}
							else if (node.getPlayLen() == 0)
							{
								infinitePlay = true;
							}

							cursor.setSendAbsVideoTC(true);
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true);

							cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

							if (fastPlay != null)
							{
								fastPlay.setStartTC(startTC);
								fastPlay.setStartTCOffset(cursor.getStartTCOffset());
							}

							// A stop still open from the previous node is sent, with timecode -1,
							// before the new start notification, and its stop event is logged.
							if (playStopPending)
							{
								PlaylistNode lastNode = cursor.getNode();
								if (lastNode != null)
								{
									bytesSent += this.stream.sendPlayStop(outStream, -1L, lastNode.getName());

									replaceLoggingValue(lastNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", -48 - 11), "", 200, lastNode.getName());
									clearLoggingValue();
									stream.notifyActionStop();
								}
								playStopPending = false;
							}
							long clientTC = startTC + cursor.getStartTCOffset();

							bytesSent += this.stream.sendPlayStart(outStream, node.getName(), !cursor.isFirstStream(), clientTC, cursor.getSeekTypes());
							playStopPending = true;
						}
						break;
						// Seek pass. It uses the requested and resulting locations and the video
						// position that seekInternal() stored, clamped the same way as a fresh
						// start.
						case SEEKTYPE_SEEK:
						{
							startTC = cursor.getSeekResLocation();
							currentPosition = cursor.getSeekVideoStreamPos();
							if (startTC < 0L)
							{
								startTC = 0L;
							}
							if (startTC + cursor.getStartTCOffset() < 0L)
							{
								startTC = -cursor.getStartTCOffset();
							}

							long clientTC = startTC + cursor.getStartTCOffset();
						    if (fastPlay != null)
						    {
						        fastPlay.setStartTC(startTC);
						        fastPlay.setStartTCOffset(cursor.getStartTCOffset());
						    }
							bytesSent += this.stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), clientTC, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
						}
						break;
						// Unpause pass. It is handled like a seek but sends an unpause
						// notification instead of a seek notification.
						case SEEKTYPE_UNPAUSE:
						{
							startTC = cursor.getSeekResLocation();
							currentPosition = cursor.getSeekVideoStreamPos();
							if (startTC < 0L)
							{
								startTC = 0L;
							}
							if (startTC + cursor.getStartTCOffset() < 0L)
							{
								startTC = -cursor.getStartTCOffset();
							}

							long clientTC = startTC + cursor.getStartTCOffset();
							if (fastPlay != null)
							{
								fastPlay.setStartTC(startTC);
								fastPlay.setStartTCOffset(cursor.getStartTCOffset());
							}
							bytesSent += this.stream.sendUnpauseNotify(outStream, clientTC, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
						}
						break;
						default:
						break;
					}

					// Play listeners and the play log event fire only for a fresh start, or when
					// no seek type was recorded, so seeks and unpauses do not count as new plays.
					List<Integer> seekTypes = cursor.getSeekTypes();
					if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
					{
						stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						stream.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1517 / 223, ""), new Long(startTC));
						replaceLoggingValue(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(37 * 49, ""), "", 200, node.getName());
						clearLoggingValue();
					}

					if (!client.isConnected())
					{
						break playBlock;
					}
					
	                // Restores the configured buffer times on each start. When the client reports
	                // no buffer time they drop to 1000, 1000 and 500 ms so the first data goes out
	                // sooner.
	                currentVideoBufferTime = videoBufferTime;
	                currentAudioBufferTime = audioBufferTime;
	                currentDataBufferTime = dataBufferTime;
	                
					if (getBufferTime() <= 0)
					{
		                currentVideoBufferTime = 1000;
		                currentAudioBufferTime = 1000;
		                currentDataBufferTime = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.substring(401 / 125, ""));
					}

					// Every cursor timecode restarts at startTC, and the send sequence count and
					// codec state are cleared so this start is paced and described from scratch.
					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();
					cursor.setNode(node);
					cursor.setLastAudioTC(startTC);
					cursor.setLastVideoTC(startTC);
					cursor.setLastBroadcastTC(startTC);
					cursor.setLastVideoFastTC(startTC);
					cursor.setLastTC(startTC);
					cursor.setStartTC(startTC);
					cursor.setFirstStream(false);
					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();

					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1);
					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);
					
					cursor.setAudioSampleDesc(-1);
					cursor.setVideoSampleDesc(-1);
					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);
					
					ended = false;

					// The start pass gets a start-pass tracker, and lastTrackerTC records its
					// sequence number. The paced pass uses that number to ignore acknowledgements
					// from before this start.
					sizeTracker = createTracker(sizeTracker, true);
		        	lastTrackerTC = sizeTracker.timecode;
					reader.startPlayback();
					
					// Sends an empty audio packet stamped with the client start timecode, clamped
					// at 0, and counts it as an audio packet. The check later in the start pass
					// relies on that count being 1.
					if (cursor.isSendAbsAudioTC())
					{
						if (!bFastPlay && this.stream.isReceiveAudio())
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							allocBuffer(chunkSize);
							packetHeader[0] = 8;
							packetHeader[1] = 0;
							packetHeader[2] = (int) (startTC & 0xFFFFFFFFL);
							packetHeader[2] += cursor.getStartTCOffset();
							if (packetHeader[2] < 0)
								packetHeader[2] = 0;
							bytesSent += StreamUtils.directOutput((byte[]) null, packetHeader, true, stream.getSrc(), outStream, outAMFObj, chunkBuffer, chunkSize);
							writeResults.incAudioPackets();
						}
						cursor.setLastAudioTC(startTC);
						cursor.setSendAbsAudioTC(false);
					}

					if (!bFastPlay)
					{
						long timecode = startTC + cursor.getStartTCOffset();
						if (timecode < 0L)
						{
							timecode = 0L;
						}
						bytesSent += sendMetadata(outStream, packetStats, outAMFDataObj, timecode);
					}

					int sendBufferTime = 0;
					synchronized (this.bufferLock)
					{
						// The client buffer time is clamped to the client's maximum when one is
						// set. For example, 10000 with a maximum of 3000 gives 3000.
						sendBufferTime = getBufferTime();

						int maxSetBufferTime = client.getMaximumSetBufferTime();
						if ((maxSetBufferTime > 0) && 
							(sendBufferTime > maxSetBufferTime))
						{
							sendBufferTime = maxSetBufferTime;
						}
						
						cursor.setLastSendBufferTime(sendBufferTime);
					}
		
					if (cursor.isFillBuffer())
					{
						// The fill sends unfiltered video and unfiltered audio up to the start
						// plus the larger of the send buffer and the video buffer. For example,
						// start 0, send buffer 3000 and video buffer 2000 give 3000, or 2499 when
						// the node ends at 2500. The result is capped at maxTimecodeAhead.
						writeControl.setVideoFilter(7);
						writeControl.setAudioFilter(false);
						
						long maxTC = -1L;
						if ((this.stream.isPlaying()) && (!infinitePlay))
						{
							maxTC = startTC + Math.max(sendBufferTime, currentVideoBufferTime);
							
							if (cursor.getEndTC() >= 0)
							{
								if (maxTC > cursor.getEndTC())
								{
									maxTC = cursor.getEndTC();
									if (maxTC > 0)
									{
										maxTC--;
									}
								}
							}
							if (maxTC > maxTimecodeAhead)
							{
								maxTC = maxTimecodeAhead;
							}
						}
						else
						{
							// While paused, or for an infinite node, the fill sends no audio and
							// stops at timecode 0, so only the frame at the start position goes
							// out.
							maxTC = 0;
							writeControl.setSkipAudio(true);
						}
						writeControl.setMaxTC(maxTC);
						// A seek while playing writes nothing now. It defers the fill to the next
						// paced pass through delayedFillBuffer and asks the client to go idle at
						// once.
						if ((seekType == SEEKTYPE_SEEK) && (this.stream.isPlaying()))
						{
							maxTC = 0;
							writeControl.setMaxTC(maxTC);
							writeControl.setSkipAudio(true);
							cursor.setDelayedFillBuffer(true);
							((Client)(this.stream.getClient())).setImmediateIdle(true);
						}
					}
		
					fill = cursor.isFillBuffer();
				}
			}

			boolean burstStarted = false;
			
			if (fill)
			{
				// The real start timecode and wall time recorded here are what later paced passes
				// measure elapsed time from.
				cursor.setRealStartTC(cursor.getStartTC());
				cursor.setRealStartTime(System.currentTimeMillis());
				videoFilter = writeControl.getVideoFilter();
				timeAhead = 0;
				sendSeqCount = cursor.getSendSeqCount();
				long currentMaxTC = writeControl.getMaxTC();
				
				boolean hasPos = false;
				boolean sentKeyFrame = false;

				IMediaReaderStreamPosition startPosition = reader.getStreamPosition();
				
				if (currentPosition != null)
				{
					hasPos = currentPosition.isValid();
				}
				
				// With a valid saved video position, it writes a generated key frame from that
				// position at the forced start timecode, then restores the reader position and
				// maxTC so normal writing resumes where the seek landed.
				if (hasPos)
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					
					reader.setStreamPosition(currentPosition);
					writeControl.setMaxTC(0L);
					cursor.setForceVideoTC(cursor.getStartTC());
					
					cursor.setSeekStartStreamPos(startPosition);
					
					bytesSent += reader.writeGeneratedKeyFrame(stream, outStream, outAMFObj, outAMFAudioObj, outAMFDataObj, cursor, writeControl, writeResults, packetStats, fastPlay, resetOnFirstBackstep);
					writeControl.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);
					
					reader.setStreamPosition(startPosition);
					writeControl.setMaxTC(currentMaxTC);

					// Seek target 4 does not wait for a key frame after the generated one. The
					// other targets do.
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					
					sentKeyFrame = true;
				}
				
				// Normal packets follow unless a key frame was sent and maxTC is 0. In that case
				// an infinite node gets a zero-length type-9 packet instead.
				if ((!sentKeyFrame) || ((sentKeyFrame) && (currentMaxTC > 0)))
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					
					bytesSent += reader.writePackets(stream, outStream, outAMFObj, outAMFAudioObj, outAMFDataObj, cursor, writeControl, writeResults, packetStats, fastPlay, resetOnFirstBackstep);
					writeControl.setSkipAudio(false);
				}
				else if ((sentKeyFrame) && (currentMaxTC <= 0) && (infinitePlay))
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}

					bytesSent += reader.sendZeroLengthPacket(9, 0, false, stream, outStream, outAMFAudioObj, cursor, writeControl, writeResults, packetStats, false);
				}
				// A deferred fill does not count as a send. The count gates filtering through
				// minSendSeqCount and the threshold check that needs a count above 1.
				if (!cursor.isDelayedFillBuffer())
				{
					cursor.incSendSeqCount();
				}
			}

			if (cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if ((cursor.isBreakLoop()) || (!running))
					{
						break playBlock;
					}
					// Only the absolute audio packet was written while paused or infinite, so it
					// closes the frame with an empty audio packet, a zero-length video packet when
					// video went out, and control bytes when paused.
					if ((fill) && (writeResults.getAudioPackets() == 1) && ((!this.stream.isPlaying()) || (infinitePlay)))
					{
						int chunkSize = cursor.getWriteControl().getChunkSize();
						allocBuffer(chunkSize);
						if (!bFastPlay && this.stream.isReceiveAudio())
						{
							packetHeader[0] = 8;
							packetHeader[1] = 0;
							packetHeader[2] = 0;
							bytesSent += StreamUtils.directOutput((byte[]) null, packetHeader, false, stream.getSrc(), outStream, outAMFObj, chunkBuffer, chunkSize);
						}
						if ((writeResults.getVideoPackets() > 0) &&
								(this.stream.isReceiveVideo()))
						{
							bytesSent += reader.sendZeroLengthPacket(9, 0, false, stream, outStream, outAMFAudioObj, cursor, writeControl, writeResults, packetStats, false);
						}
						if (!this.stream.isPlaying())
						{
							bytesSent += stream.sendControlBytes(1, outStream);
						}
					}

					cursor.setFillBuffer(false);
					cursor.setStartPlaying(false);
					// An infinite node is finished right after its fill. It logs the stop, sends
					// status code 2 and a stop if a start is open, and sets ended.
					if (infinitePlay)
					{
						boolean sendStop = playStopPending;
						playStopPending = false;
						long newTC = cursor.getLastTC() + cursor.getStartTCOffset();

						if (stream.isSendPlayStopLogEvent())
						{
							replaceLoggingValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(-11 - -37, ""), "", 200, node.getName());
							clearLoggingValue();
							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
						}

						if (sendStop)
						{
							bytesSent += this.stream.sendPlayStatus(outStream, newTC, 2, 0.0D, 0.0D);
							bytesSent += this.stream.sendPlayStop(outStream, newTC, node.getName());
						}
						cursor.reset();
						ended = true;
					}
					else if (writeResults.isHitEnd())
					{
						bytesSent += finishNode(outStream, node);
					}
				}
			}

			if (fill)
			{
				if (burstStarted)
				{
					sendBurstEnd(outStream, stream);
				}
			}
			else if (!ended)
			{
				long timeDiff;

	            synchronized (this.stream)
	            {
	            	if ((cursor.isBreakLoop()) || (!running))
	            	{
						break playBlock;
	            	}
	            	if (!this.stream.isPlaying())
	            	{
	            		break playBlock;
	            	}

	            	int sendBufferTime;
	            	int lastSendBufferTime;
					synchronized (this.bufferLock)
					{
						sendBufferTime = getBufferTime();

						int maxSetBufferTime = client.getMaximumSetBufferTime();
						if ((maxSetBufferTime > 0) && (sendBufferTime > maxSetBufferTime))
						{
							sendBufferTime = maxSetBufferTime;
						}
						
						lastSendBufferTime = cursor.getLastSendBufferTime();
						cursor.setLastSendBufferTime(sendBufferTime);
					}
					
					long absTime = System.currentTimeMillis();

					int playBufferTime = Math.max(currentVideoBufferTime, sendBufferTime);
					boolean setSendSeqCount = false;
					// A deferred fill, or a client buffer time larger than last time, restarts the
					// send count so filtering stays off for the next few passes.
					if ((cursor.isDelayedFillBuffer()) || (sendBufferTime > lastSendBufferTime))
					{
						cursor.setSendSeqCount(0);
						if (sendBufferTime > lastSendBufferTime)
						{
							setSendSeqCount = true;
						}
					}

					long elapsed = absTime - cursor.getRealStartTime();
					long startTCDiff = cursor.getLastTCAdj() - cursor.getStartTC();
					// Wall time elapsed since the start, minus media time already written, plus
					// the buffer. If playback started 10 s ago, 9000 ms have been written and the
					// buffer is 3000, timeDiff is 4000 and behindMs is 1000.
					timeDiff = elapsed - startTCDiff + playBufferTime;

					long diff = 0;
					int maxSendBufferTime = 0;
					int filter = 7;
					boolean audFilter = false;
					boolean sendSeqTooFarBehind = false;
					long behindMs = timeDiff - playBufferTime;

					// Takes the tracker the client last acknowledged and walks the newer ones.
					// Along the way it keeps the largest send buffer time, counts start-pass
					// trackers, and cuts the chain below the acknowledged one so the list stays
					// short.
					ClientResponseTracker lastResponse = cwl.getLastTracker();
					if (lastResponse != null)
					{
						PlaylistTracker sentTracker = (PlaylistTracker) lastResponse.getInfo(streamSrc);
						if (sentTracker != null)
						{
							maxSendBufferTime = this.lastTracker.sendBufferTime;
							
							PlaylistTracker prevTracker = this.lastTracker.previous;
							PlaylistTracker currentTracker = null;
							int lastTrackerCount = 0;
							boolean needDiff = sentTracker.timecode < lastTrackerTC;
							while (prevTracker != null)
							{
								if (prevTracker.sendBufferTime > maxSendBufferTime)
								{
									maxSendBufferTime = prevTracker.sendBufferTime;
								}
								if (prevTracker.timecode < sentTracker.timecode)
								{
									prevTracker.previous = null;
									break;
								}
								// If the acknowledgement predates the current start, the current
								// start's tracker is used instead, so lag is measured only within
								// this start.
								if ((needDiff) && (prevTracker.timecode == lastTrackerTC))
								{
									currentTracker = prevTracker;
								}
								if (prevTracker.hasAudio)
								{
									lastTrackerCount++;
								}
								prevTracker = prevTracker.previous;
							}

							if (currentTracker != null)
							{
								sentTracker = currentTracker;
							}
							
							if (sentTracker.timecode >= lastTrackerTC)
							{
								long packetSent = lastResponse.getSent();
								long packetSize = lastResponse.getSize();
								// Estimates the media timecode the client has received by
								// interpolating bytes sent over bytes in the response. First 1000,
								// last 3000 and 500 of 1000 bytes sent give 2000.
								long sentTC = sentTracker.firstTC + (sentTracker.lastTC - sentTracker.firstTC) * packetSent / packetSize;

								// Lag beyond what the buffers explain. Last written 9000, received
								// 2000, send buffer 3000 and audio buffer 2000 give 2000, which
								// with the default thresholds selects video level 3 and no audio
								// filtering.
								diff = this.lastTracker.lastTC - sentTC - maxSendBufferTime - currentAudioBufferTime;
								
								// Two or more unacknowledged start passes, or lag past both the
								// high and audio thresholds, marks the client as too far behind.
								// The dynamic-buffer step then skips this pass.
								if ((lastTrackerCount >= 2) || (diff > Math.max(audioFilterThreshold, highFilterThreshold)))
								{
									sendSeqTooFarBehind = true;
								}

								if (cursor.getSendSeqCount() > 1)
								{
									if (diff > audioFilterThreshold)
									{
										audFilter = true;
									}
									if (diff > highFilterThreshold)
									{
										filter = 0;
									}
									else if (diff > midFilterThreshold)
									{
										filter = 1;
									}
									else if (diff > lowFilterThreshold)
									{
										filter = 3;
									}
								}
							}
						}
					}

		            if (currentFilter != filter)
		            {
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(
								FileChunk.substring(796 / 121, "") + streamSrc + Base64.endsWith("", -41 - -32) + currentFilter + "" + filter
								+ Base64.endsWith("", 796 / 126) + diff + Base64.endsWith("", -16 - 49) + maxSendBufferTime);
		            }
		            
					// Fast play, strict filtering, or too few sends since the start force
					// unfiltered output.
					if ((bFastPlay) || (useStrictFilter) || (cursor.getSendSeqCount() < minSendSeqCount))
					{
						filter = 7;
						audFilter = false;
					}

					// set filter level
			        int streamFilter = this.stream.getReceiveVideoFPS();
			        if (streamFilter < -1)
			        {
			            if (streamFilter == -2 && filter == 7)
			            {
			            	filter = 3;
			            }
			            else if (streamFilter == -3 && (filter == 7 || filter == 3))
			            {
			            	filter = 1;
			            	cursor.setWaitForKeyFrame(true);
			            }
			        }
			        
					writeControl.setVideoFilter(filter);
					writeControl.setAudioFilter(audFilter);
					currentFilter = filter;
					
					videoFilter = writeControl.getVideoFilter();
					timeAhead = behindMs;
					sendSeqCount = cursor.getSendSeqCount();
					bufferMs = timeDiff;
					
					if (cursor.isBreakLoop() || !running)
					{
						break playBlock;
					}

					if (dynamicBuffer)
					{
						// More than the data buffer time ahead of real time means nothing is
						// written this pass.
						if (timeDiff < -currentDataBufferTime)
						{
							break playBlock;
						}
						// Each pass reaches at least the audio buffer time ahead.
						if (timeDiff < currentAudioBufferTime)
						{
							timeDiff = currentAudioBufferTime;
						}
						
						if (sendSeqTooFarBehind)
						{
							// Rebases the wall-clock start so that a pass run right now would
							// compute timeDiff 0, then skips writing to let the client catch up.
							cursor.setRealStartTime(absTime - startTCDiff + playBufferTime);
							break playBlock;
						}
						
						if (timeDiff > maxTimecodeAhead)
						{
							timeDiff = maxTimecodeAhead;
						}
					}
					else
					{
						timeDiff = currentAudioBufferTime;
					}
	            }

				// Each pass writes up to the last adjusted timecode plus timeDiff. When that
				// passes the node end, it stops one below the end and marks the end as reached.
				long tcClip = cursor.getLastTCAdj() + timeDiff;
				long endTC = cursor.getEndTC();

				boolean hitEnd = false;
				if ((endTC >= 0L) && (tcClip > endTC))
				{
					tcClip = endTC;
					hitEnd = true;
					if (tcClip > 0L)
					{
						tcClip -= 1L;
					}
				}
				writeControl.setMaxTC(tcClip);

				if (!burstStarted)
				{
					sendBurstStart(outStream, stream);
				}
				
				int bytesSentChange = (int) reader.writePackets(stream, outStream, outAMFObj, outAMFAudioObj, outAMFDataObj, cursor, writeControl, writeResults, packetStats, fastPlay, resetOnFirstBackstep);

				sendBurstEnd(outStream, stream);
				
				bytesSent += bytesSentChange;
				// A filtered pass makes the cursor wait for a key frame, so the video resumes
				// cleanly when filtering changes.
				cursor.incSendSeqCount();
				if (writeControl.getVideoFilter() != 7)
				{
					cursor.setWaitForKeyFrame(true);
				}
				if (cursor.isDelayedFillBuffer())
				{
					cursor.setDelayedFillBuffer(false);
				}
	
				synchronized (this.stream)
				{
					if (!cursor.isBreakLoop() && running)
					{
						if (hitEnd)
						{
							writeResults.setHitEnd(true);
						}
						if (writeResults.isHitEnd())
						{
							// A node without a known stop takes its stop from the last written
							// timecode, so later offsets and seeks count its real length.
							if ((writeControl.getMaxTC() != 0L) && (!node.isStopTCValid()))
							{
								node.setStopTC(cursor.getLastTC());
							}
							bytesSent += finishNode(outStream, node);
						}
					}
				}
			}
		}
		// Every path through the labelled block arrives here, so each successful enterReader() is
		// matched by leaveReader().
		synchronized (this.stream)
		{
			cursor.leaveReader();
		}
		if (bytesSent > 0 && logger != null)
		{
			String logMsg = "";
			logMsg += FileChunk.substring(-66 - -47, "") + videoFilter;
			logMsg += FileChunk.substring(54 - -32, "") + bufferMs;
			logMsg += Base64.endsWith("", 119 - 27) + timeAhead + "" + this.lowFilterThreshold + "" + this.midFilterThreshold + ""
					+ this.highFilterThreshold + "" + this.audioFilterThreshold + "";
			logMsg += FileChunk.substring(465 / 96, "") + sendSeqCount + "" + this.minSendSeqCount + "";

			logger.debug(Base64.endsWith("", 1142 / 238) + bytesSent + Base64.endsWith("", -1 - 2) + this.cursor.getLastTC()
					+ Base64.endsWith("", 35 * 63) + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
			logger.debug(logMsg);
		}
		// Records what this call wrote and attaches it to the client's pending response under this
		// stream's key. A later play() finds it through getLastTracker() once the client
		// acknowledges. A start pass reuses its start-pass tracker, and any other pass makes a
		// plain one.
		if ((writeResults != null) && (bytesSent > 0))
		{
			PlaylistTracker tracker = createTracker(sizeTracker, false);
			tracker.packetCount = bytesSent;
			tracker.firstTC = writeResults.getFirstTC();
			tracker.lastTC = writeResults.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
			tracker.previous = lastTracker;
			lastTracker = tracker;
			
			cwl.getPendingTracker().putInfo(streamSrc, tracker);
		}
		return bytesSent;
	}


	/**
	 * Turns a playlist-wide seek into a node and a node-local position, seeks the reader, and
	 * stores the results in the cursor for the next play() to send. Seeks and unpauses are refused
	 * while too many start passes are unacknowledged.
	 */
	private final void seekInternal(long seekTC, int seekType)
	{
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(nodeIndex);
		if (node == null)
			return;
		synchronized (stream)
		{
			if ((seekType == SEEKTYPE_SEEK) || (seekType == SEEKTYPE_UNPAUSE))
			{
				if (this.maxPendingTrackers > 0)
				{
					int pendingCount = countPendingTrackers(stream);
					
					if (pendingCount > this.maxPendingTrackers)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(
								Base64.endsWith("", 1126 / 195) + pendingCount + "" + this.maxPendingTrackers + "",
								stream, Base64.endsWith("", 620 / 107), "", 500, node.getName());
						
						// A refused seek leaves playback as it was and only logs a warning.
						return;
					}
				}
			}
			
			long nodeSeekTC = seekTC;
			int totalNodes = playlist.size();
			// Picks the first node whose running end reaches the seek time, or the last node.
			// Durations 10000 and 8000 with a seek to 12000 give node 1 at local 2000. A
			// single-node playlist uses seekTC as node-local directly.
			if (totalNodes > 1)
			{
				long totalLenTC = 0;
				int foundIndex = -1;
				for (int i = 0; i < totalNodes; i++)
				{
					long nodeDuration = getNodeDuration(playlist.get(i));
					if ((seekTC <= totalLenTC + nodeDuration) || (i == totalNodes - 1))
					{
						nodeSeekTC -= totalLenTC;
						foundIndex = i;
						break;
					}
					totalLenTC += nodeDuration;
				}
				if (nodeIndex != foundIndex)
				{
					if (reader != null)
						reader.close();
					reader = null;
					nodeIndex = foundIndex;
					node = playlist.get(nodeIndex);
				}
			}

			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				return;

			if (!reader.isOpen())
			{
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storagePath, node.getName());
					cursor.setStartPlaying(true);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(
							Base64.endsWith("", -36 - 45) + storagePath + "" + node.getName() + FileChunk.substring(44 - -54, "") + e.toString());
				}
			}

			if (!reader.isOpen())
				return;

			// Interrupting the cursor stops a write that is in progress, so the stored seek
			// results are not overwritten by the old position.
			cursor.setSeeking(true);
			cursor.setInterruptPlay();

			if (node.isStartTCValid() == false)
			{
				getNodeDuration(node);
			}
			// Node-local position plus the node's start gives the file timecode to seek to.
			long reqSeekTC = nodeSeekTC + node.getStartTC();
			long endTC = reqSeekTC;
			IMediaReaderStreamPosition currentPosition = null;
			long start = System.currentTimeMillis();
			int seekVideoTarget = cursor.getSeekVideoTarget();
			if( cursor.getSeekTarget() == 1 )
			{
				// An unpause with seek target 1 seeks on video target 1 whatever video target is
				// configured.
				if( seekType == SEEKTYPE_UNPAUSE )
				{
					seekVideoTarget = 1;
				}
			}
			PlaylistSeekResult psr = reader.seek(reqSeekTC, seekVideoTarget);
			long end = System.currentTimeMillis();
			if (psr == null)
			{
				endTC = 0;
				reader.rewind();
			}
			else
			{
				switch(cursor.getSeekTarget())
				{
					case 1:
					{
						// Target 1 prefers the video position when it is valid and keeps it for a
						// generated key frame. Otherwise it uses the general position.
						boolean hasPos = psr.getVideoStreamPos() == null ? false : psr.getVideoStreamPos().isValid();
						
						currentPosition = null;
						if (hasPos)
						{
							endTC = psr.getResultVideoTimecode();
							reader.setStreamPosition(psr.getVideoStreamPos());
							currentPosition = psr.getVideoStreamPos();
						}
						else
						{
							endTC = psr.getResultTimecode();
							reader.setStreamPosition(psr.getStreamPos());
						}
					}
					break;
					case 3:
					{
						endTC = psr.getResultTimecode();
						currentPosition = psr.getVideoStreamPos();
						reader.setStreamPosition(psr.getStreamPos());
					}
					break;
					case 4:
					{
						endTC = psr.getResultTimecode();
						currentPosition = psr.getVideoStreamPos();
						reader.setStreamPosition(psr.getStreamPos());
					}
					break;
					default:
					break;
				}
			}

			cursor.setSeekType(seekType);
			cursor.addSeekType(seekType);
			cursor.setSeekReqLocation(reqSeekTC);
			cursor.setSeekResLocation(endTC);
			cursor.setSeekVideoStreamPos(currentPosition);
			
			cursor.setSendAbsVideoTC(true);
			cursor.setSendAbsBroadcastTC(true);
			cursor.setSendAbsAudioTC(true);

			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);

			// The end timecode is reused from the node when already known. Otherwise it is
			// computed and snapped with seek type 4 from play start plus length. Without a play
			// length, -1 means no end.
			long newEndTC = -1L;
			if (node.getPlayLen() > 0.0D)
			{
				if (node.getStopTC() == -1)
				{
					newEndTC = 0;
					if (node.getPlayStart() > 0.0D)
					{
						newEndTC = Math.round(node.getPlayStart());
					}
					long len = Math.round(node.getPlayLen());
					newEndTC += len;

					PlaylistSeekResult result = reader.seek(newEndTC, 4);
					if (result != null)
					{
						newEndTC = result.getResultTimecode();
					}
					node.setStopTC(newEndTC);
				}
				else
				{
					newEndTC = node.getStopTC();
				}
			}
			cursor.setEndTC(newEndTC);

			cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
			cursor.setSeeking(false);

			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(406 / 78, ""), new Long(endTC));

			// An unpause reopens the play log event so a later stop is logged. A seek logs its own
			// event.
			if (seekType == SEEKTYPE_UNPAUSE)
			{
				stream.setSendPlayStopLogEvent(true);
				replaceLoggingValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", 20 + 47), "", 200, node.getName());
				clearLoggingValue();
			}
			else
			{
				replaceLoggingValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", 59 * 23), "", 200, node.getName());
				clearLoggingValue();
			}
		}
	}
	
	public void seek(long seekTC)
	{
		seekInternal(seekTC, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long timecode)
	{

	}

	/**
	 * A pause of -1 toggles, pausing only when currently playing. 1 pauses, and any other value
	 * unpauses. isPaused actually holds the new playing state. Unpausing seeks back to the given
	 * timecode; the nested lock inside seekInternal() is fine because Java monitors are
	 * re-entrant.
	 */
	public void pause(int pause, long timecode)
	{
		synchronized (stream)
		{
			boolean isPaused = stream.isPlaying();
			boolean sendPause = false;
			if (pause == -1)
			{
				sendPause = isPaused;
			}
			else
			{
				sendPause = pause == 1;
			}

			isPaused = !sendPause;

			stream.setIsPlaying(isPaused);
			if (sendPause)
			{
				PlaylistNode node = playlist.get(nodeIndex);
				stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());

				if (node != null)
				{
					replaceLoggingValue(node);
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(409 / 98, ""), "", 200, node == null ? stream.getName() : node.getName());
				if (node != null)
				{
					clearLoggingValue();
				}
			}
			else
			{
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether there is anything to play. It does not start playback.
	 */
	public boolean play()
	{
		return this.playlist.size() > 0;
	}

	/**
	 * Read by play() on every start pass and paced pass, under the same lock.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	public int getBufferTime(boolean allowRecursion)
	{
		int localBufferTime = 0;
		synchronized (this.bufferLock)
		{
			localBufferTime = bufferTime;
		}
		return localBufferTime;
	}
	
	public void interruptPlay()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Marks a fresh start for the next play(). The cast assumes the stream's player is a
	 * MediaStreamFilePlay, which supplies the throttle flag.
	 */
	public void startPlay()
	{
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			dynamicBuffer = ((MediaStreamFilePlay)(stream.getPlayer())).isThrottled();
		}
	}

	/**
	 * Seconds of the current node's whole file as the reader reports it, not of the playlist or
	 * the node's play range. 93500 ms gives 93.5. Open failures are swallowed and give 0.
	 */
	public double length()
	{
		double length = 0;
		PlaylistNode node = playlist.get(nodeIndex);
		if (node == null)
			return length;
		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return length;
		if (!reader.isOpen())
		{
			synchronized (stream)
			{
				if ((cursor.isBreakLoop()) || (!running))
				{
					return length;
				}
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storagePath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}
		if (!reader.isOpen())
			return length;
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		long durationMs = reader.getDuration();
		length = durationMs / 1000.0D;
		return length;
	}

	/**
	 * Byte length of the current node's file, or 0 when it cannot be opened.
	 */
	public long size()
	{
		long size = 0;
		PlaylistNode node = playlist.get(nodeIndex);
		if (node == null)
			return size;
		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return size;
		if (!reader.isOpen())
		{
			synchronized (stream)
			{
				if ((cursor.isBreakLoop()) || (!running))
				{
					return size;
				}
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storagePath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}
		if (!reader.isOpen())
			return size;
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		size = reader.getLength();
		return size;
	}

	/**
	 * Fills global log values describing the logged or current node: path, extension, size, length
	 * in seconds, names, position and a media URL. The URL is client URI plus name plus extension,
	 * with the query string appended when it is not empty; otherwise the query values are removed.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = removeLoggingValue();
		if (node == null)
			return;
		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return;
		if (!reader.isOpen())
		{
			synchronized (stream)
			{
				if ((cursor.isBreakLoop()) || (!running))
				{
					return;
				}
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storagePath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}
		if (!reader.isOpen())
			return;

		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		String fn = reader.getPath();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(294 / 46, ""), fn);
		String ext = reader.getMediaExtension();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(15 + 46, ""), ext);
		long size = reader.getLength();
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 580 / 189), new Long(size));
		long durationMs = reader.getDuration();
		double len = durationMs / 1000.0D;
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 89 + 32), new Double(len));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 3 * 27), node.getName());
		if (WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 45 * 29)) != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(839 / 195, ""), WMSLoggerFactory.getGlobalLogValue(""));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 25 * 15), node.getName());
		}
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith("", 45 * 55)))
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-18 - -22, ""), new Long(this.cursor.getLastTC()));
		}
		String mediaUrl = stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension();
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 15 * 7), mediaUrl);

		String queryStr = node.getQueryStr();
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -45 - -2), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(502 / 113, ""), queryStr);
			mediaUrl = mediaUrl + "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(23 * 31, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 435 / 132));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -23 - -7), mediaUrl);
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes a reader still held when the player is collected. Errors are ignored so
	 * super.finalize() still runs.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
		}
		super.finalize();
	}
}
