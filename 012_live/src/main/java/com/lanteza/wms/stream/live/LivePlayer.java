/*
 * Streams a live source's buffered packets to one playing client, one batch per play call,
 * choosing where to start, what to drop and which timecodes to send. play dispatches either to
 * playKeyFrame, which sends one still key frame and ends, or to playAll. playAll runs
 * playAllInternal on the current stream and, once a pending switch reaches its target key frame,
 * runs it again on the switched-to stream. State kept between calls decides each batch: the last
 * sent sequence, the first packet timecode, start and setup flags, and the tracker from the
 * previous write; resetInternal clears it. Play calls and resets serialize on a shared lock
 * object, while switchName posts a switch request through an atomic reference that the next play
 * call reads.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter behind LiveTracker.trackerSeq; each new tracker pre-increments it, so tracker
	 * numbers start at 1 and rise per player.
	 */
	protected long trackerSeqSource = 0;
	/**
	 * Playing stream this player belongs to; its parent supplies the client, stream map,
	 * properties and the play status messages.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer for packet output, grown by checkWorkBuffer to at least the client's send
	 * chunk size and never shrunk.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet handled; the next batch starts at the packet after it,
	 * and -1 means start from the list's beginning or the instant-on point.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	
	/**
	 * Source timecode that becomes relative zero; set by the first packet sent, or forced to 0
	 * when original timecodes are sent, and -1 until then.
	 */
	protected long firstPacketTC = -1;
	
	/**
	 * Refreshed from the client before sending; when true, key frames at a start are bracketed by
	 * seek start and seek end video command packets.
	 */
	protected boolean isEnhancedSeekCapable = false;
	/**
	 * When true, each play call's packets are wrapped by burst start and end packets from the
	 * stream.
	 */
	protected boolean isBurstCapable = false;
	/**
	 * True until the first batch has sent its opening key frame and metadata; while true, the
	 * buffer-fill wait and the instant-on start apply.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * When true, the next playAllInternal call re-reads client capabilities and then clears it.
	 */
	protected boolean checkStreamProperties = true;
	/**
	 * sendFirstVideoFrame and sendFirstAudioFrame mark that codec configuration must precede the
	 * next video or audio packet; each clears once sent and is set again by a switch or a reset.
	 */
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * Play start is sent with the first outgoing packet after a reset; sendPlayStop marks that a
	 * matching stop is still owed before the next start.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	/**
	 * Set when a switch completes, so the first packet of the new stream is preceded by a play
	 * switch status and its metadata.
	 */
	protected boolean sendPlaySwitch = false;
	
	protected long lastSendTime = -1;
	/**
	 * While true, video is held back until a key frame arrives; set after a reset, after a
	 * sequence gap, when video is turned back on, and when filtering leaves only key frames or
	 * none.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * How far behind the client was on the last call, in timecode units, as reported by
	 * getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Frame filter of the last throttled call; starts at 7, which lets every frame type through.
	 */
	protected int lastTCFilter = 0x07;
	/**
	 * Tracker for the previous batch; its lastTC is compared with what the client has actually
	 * received to measure lag.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of buffered timecodes skipped by instant-on, subtracted from the lag so the skipped
	 * backlog is not counted as delay.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the tracker created with the first key frame; trackers numbered lower came
	 * before the latest reset and are ignored.
	 */
	protected long trackerStartSeq = -1;


	/**
	 * Makes play() report a missing stream only once until the next reset.
	 */
	protected boolean sendStreamNotFound = true;
	/**
	 * This and the settings below are read in init; the values here are the defaults when the
	 * application properties leave them unset.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall clock time when the buffer-fill wait started, or -1 before the first wait.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper limit in milliseconds on the buffer-fill wait, applied with min against the stream
	 * buffer time.
	 */
	protected int maximumLiveLatency = 8000;
	
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds: over behindDropDFrames only frame types 1 and 2 pass, over behindDropPFrames
	 * only key frames pass, over behindDropKFrames no video passes, and over behindDropAudio audio
	 * is skipped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	/**
	 * Receive flags as seen by the last batch; a change triggers a play seek and an empty audio
	 * packet, or a wait for a key frame when video returns.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Start, length and transition from setName; a length of 0 sends one key frame, a positive
	 * length stops playback at that relative timecode, and -1 plays without end.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	/**
	 * Set once playback has ended for this request; every later play call returns 0 until reset.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a call found no buffered packets; after that, instant-on applies only if
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Lock for play, close and reset; setLock can replace it so that several objects share one
	 * monitor.
	 */
	protected Object lock = new Object();
	/**
	 * Pending stream switch, posted by switchName and cleared by playAll when it completes, or by
	 * a reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	/**
	 * When true, firstPacketTC is 0, so packets go out with their source timecodes; also forced on
	 * when the client reports live repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packetOutput call; startPacketsSent holds its value at the start of
	 * a play call, so burst markers bracket only that call's packets.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Passed to StreamUtils.packetOutput; switched by the rolling packet size average unless the
	 * threshold is 0 or less.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 sent packet sizes, with their running total and a count of all sizes
	 * recorded.
	 */
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, isBurstCapable is not refreshed and keeps its current value.
	 */
	private boolean burstCheckEnabled = true;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock=lock;
	}
	
	/**
	 * True only when the stream has a client and the client's version test returns 0 or more;
	 * without a client this returns false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Same client test as isEnhancedSeekCapable, used to decide whether burst markers are sent.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst start bytes; write exceptions are caught and ignored, so a failed
	 * marker does not stop packet delivery.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] packetData = stream.getBurstStartStop(true);
			try
			{
				outStream.write(packetData);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart using the stream's burst stop bytes, sent after a play call
	 * that output at least one packet.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] packetData = stream.getBurstStartStop(false);
			try
			{
				outStream.write(packetData);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Every packet goes through here: the first packet of a play call triggers the burst start,
	 * then the count grows and the packet is written with the current referenceWrite choice.
	 * Returns the byte count StreamUtils reports, which callers sum into their results.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream,AMFPacket packet,long sendTimecode,AMFObj packetObj,byte[] workBuffer,int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		packetsSent++;
		return StreamUtils.packetOutput(outStream,stream, packet, sendTimecode, packetObj, workBuffer, sendChunkSize, referenceWrite);		
	}
	
	/**
	 * Builds the packet sequence that moves a client onto another stream at relTC and returns the
	 * bytes written; counters holds audio bytes and count at 0 and 1, video at 2 and 3. Order: an
	 * empty audio packet, an AVC end of sequence if the last codec was AVC, play status and play
	 * start, another empty audio packet, an optional type 18 message with the setup packet, then
	 * the video packet with its markers and tail.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters, long relTC, byte lastVideoCodec, AMFPacket mediaSetupPacket, AMFPacket mediaTailPacket, AMFPacket videoPacket)
	{
		int retv = 0;
		int sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
        AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			counters[0] += 0;
			counters[1]++;
			retv += packetOutput(outStream, stream, audioPacket, relTC, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket avcEndPacket = null;
		
		// The low nibble of an FLV video tag's first byte is the codec id; 7 is AVC, whose decoder
		// is sent an explicit end of sequence before the new stream.
		if ((lastVideoCodec & 0x0F) == 7)
		{
			avcEndPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (avcEndPacket != null)
			{
				byte[] vbuff = new byte[5];
				// 0x10 plus the codec gives frame type 1 with the same codec; the second byte 2 is
				// the AVC end of sequence packet type, followed by a zero composition time.
				vbuff[0] = (byte)(0x10 + (byte)(lastVideoCodec & 0x0F));
				vbuff[1] = 0x02;
				vbuff[2] = 0x00;
				vbuff[3] = 0x00;
				vbuff[4] = 0x00;
				avcEndPacket.addData(vbuff, 0, vbuff.length);
			}
		}
		
		if (avcEndPacket != null)
		{
			counters[2] += avcEndPacket.getSize();
			counters[3]++;
			retv += packetOutput(outStream, stream, avcEndPacket, relTC, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		// Play status and play start reset the client's playback before the new stream's data.
		retv += stream.sendPlayStatus(outStream, relTC, 1, 0, 0);		
		retv += stream.sendPlayStart(outStream, stream.getName(), true, true, relTC, null);
		
		if (audioPacket != null)
		{
			counters[0] += 0;
			counters[1]++;
			retv += packetOutput(outStream, stream, audioPacket, relTC, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}
		
		if (mediaSetupPacket != null)
		{
			ResponseFunction seekMsg = null;
			
			// Data message of type 18 sent ahead of the setup packet, carrying a single named
			// value in its body.
			seekMsg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			seekMsg.createSeekMessage(Base64.endsWith("", 1 - -37));
			seekMsg.setSrc(stream.getSrc());
	    	seekMsg.setType(18);
	    	seekMsg.setTimecode(relTC);

	    	AMFDataObj body = new AMFDataObj();
	    	body.put(FileChunk.substring(35 + 118, ""), new AMFDataItem(Base64.endsWith("", -57 - 47)));

	    	seekMsg.addBody(body);

	    	retv += seekMsg.write(outStream, true, sendChunkSize);
			
			retv += packetOutput(outStream, stream, mediaSetupPacket, relTC, dataObj, workBuffer, sendChunkSize);
		}
		
		if (videoPacket != null)
		{
			AMFPacket keyFrameVideoPacket = null;
			byte firstByte = (byte)videoPacket.getFirstByte();

			// Same end of sequence bytes as above, built from the incoming video packet's own
			// codec so the marker matches what follows.
			if ((firstByte & 0x0F) == 7)
			{
				keyFrameVideoPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (keyFrameVideoPacket != null)
				{
					byte[] vbuff = new byte[5];
					vbuff[0] = (byte)(0x10 + (byte)(firstByte & 0x0F));
					vbuff[1] = 0x02;
					vbuff[2] = 0x00;
					vbuff[3] = 0x00;
					vbuff[4] = 0x00;
					keyFrameVideoPacket.addData(vbuff, 0, vbuff.length);
				}
			}

			// With enhanced seek, the video is bracketed by seek start (second byte 0) and seek
			// end (second byte 1) command packets.
			if (isEnhancedSeekCapable && keyFrameVideoPacket!=null)
				retv += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, firstByte, true),relTC, videoObj, workBuffer, sendChunkSize);

			if (keyFrameVideoPacket != null)
			{
				counters[2] += keyFrameVideoPacket.getSize();
				counters[3]++;
				retv += packetOutput(outStream, stream, keyFrameVideoPacket, relTC, videoObj, workBuffer, sendChunkSize);
			}
			counters[2] += videoPacket.getSize();
			counters[3]++;
			retv += packetOutput(outStream, stream, videoPacket, relTC, videoObj, workBuffer, sendChunkSize);
			
			if (isEnhancedSeekCapable && keyFrameVideoPacket!=null)
				retv += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, firstByte, false),relTC, videoObj, workBuffer, sendChunkSize);
		
			if (mediaTailPacket != null)
				retv += packetOutput(outStream, stream, mediaTailPacket, relTC, videoObj, workBuffer, sendChunkSize);

		}

		return retv;
	}
	
	/**
	 * Loads player settings from the parent stream's application properties, each lookup
	 * defaulting to the field's current value, and caches whether debug logging is on. Without
	 * properties the defaults stay.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.endsWith("", 37 * 23), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.substring(-65 - -45, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.endsWith("", 782 / 139), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(FileChunk.substring(23 * 55, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.substring(-47 - -30, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.substring(47 * 13, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.endsWith("", 47 * 7), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.substring(97 + 55, ""), behindDropKFrames);
			// The audio drop threshold defaults to the key frame threshold, so it follows that
			// setting unless it is set on its own.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.substring(964 / 190, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(Base64.endsWith("", 25 * 39), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.substring(4 - -33, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.substring(13 * 51, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.substring(-9 - -15, ""), referenceWrite);
			burstCheckEnabled = props.getPropertyBoolean(Base64.endsWith("", -53 - -11), burstCheckEnabled);
		}
		
		isDebugLog = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
	}
 
	
	/**
	 * Reads the frame type from bits 4-5 of the video tag's first byte and tests bit (type - 1) of
	 * the filter. Example: 0x27 gives type 2 and bit value 2; filter 3 sends it, filter 1 drops
	 * it.
	 */
	protected boolean testVideoFrame(int frameFilter, int firstByte)
	{
		return (frameFilter & (1 << (((firstByte & 0x30) >> 4) - 1) )) != 0;
	}
	
	/**
	 * Grows only when the buffer is missing or smaller than the chunk size, so repeated calls
	 * reuse one buffer.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean allocate = false;
		if (workBuffer==null)
			allocate = true;
		else if (workBuffer.length<sendChunkSize)
			allocate = true;
		if (allocate)
			workBuffer = new byte[sendChunkSize];
	}
	
	/**
	 * Two-byte video packet with frame type 5 (an FLV video info/command frame) and the given
	 * codec; a second byte of 0 begins a client-side seek and 1 ends it.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream,int lastVideoCodec,boolean isBegin)
	{
		AMFPacket packet =  new AMFPacket(9, stream.getSrc(), 2);
		byte[] vbuff = new byte[2];
		vbuff[0] = (byte)(0x50 | (byte)(lastVideoCodec & 0x0F));
		vbuff[1] = (byte)(isBegin?0x00:0x01);
		packet.addData(vbuff, 0, vbuff.length);
		return packet;
	}
	
	/**
	 * Serves a zero-length play. Once the source has a key frame, it sends play start, metadata,
	 * codec config, that key frame, an empty audio packet and, for AVC, an end of sequence, then
	 * completes and stops playback, all at relative timecode 0. With no key frame yet nothing is
	 * sent and the next call tries again; after success, playlistEnd makes later calls return 0.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outStream,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int retv = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		if (playlistEnd)
			return 0;
		
		// Marks the start of this call's burst, so packetOutput opens it with the first packet.
		startPacketsSent = packetsSent;
		
		synchronized(lock)
		{
			// The chunk size comes from the parent's client, cast to Client; the work buffer must
			// hold at least one chunk.
			int sendChunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
			if(burstCheckEnabled)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			AMFPacket videoPacket = null;
			
			videoPacket = getLastKeyFrame(stream);
			
			if (videoPacket != null)
			{
				long relTC = 0;
				int lastVideoCodec = FLVUtils.getVideoCodec(videoPacket.getFirstByte());
				
				// Sends a pending stop first so the client never sees two starts in a row, then
				// marks the three channel objects new.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						retv += this.stream.getParent().sendPlayStop(outStream, relTC, this.stream.getParent().getName());
						sendPlayStop = false;
					}

					retv += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), relTC, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					// The global log value is reset to 0 before the play event is logged and
					// listeners are notified.
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 438 / 76), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), FileChunk.substring(1686 / 242, ""),"",200,this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
				
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					// Metadata from the provider goes out behind a type 18 seek message, ahead of
					// any media packet.
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaList, 0);
						if (metaList.size() > 0)
						{
							ResponseFunction seekMsg = null;

							seekMsg = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
							seekMsg.createSeekMessage(FileChunk.substring(-12 - 47, ""));
							seekMsg.setSrc(this.stream.getParent().getSrc());
					    	seekMsg.setType(18);
					    	seekMsg.setTimecode(relTC);

	                    	AMFDataObj body = new AMFDataObj();
	                    	body.put(Base64.endsWith("", 33 * 47), new AMFDataItem(Base64.endsWith("", 17 * 39)));

					    	seekMsg.addBody(body);
					    	
					    	retv += seekMsg.write(outStream, true, sendChunkSize);

							for (AMFPacket metaPacket : metaList)
								retv += packetOutput(outStream, this.stream.getParent(), metaPacket, relTC, dataObj, workBuffer, sendChunkSize);
						}
					}
					
					boolean needAudioSetup=false;
					// Video codec configuration, taken for the key frame's timecode, must precede
					// the key frame; needAudioSetup then makes the seek markers wrap the key
					// frame.
					if (sendFirstVideoFrame)
					{
						AMFPacket videoCodecInitPacket = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
						if (videoCodecInitPacket != null)
						{
							retv += packetOutput(outStream, this.stream.getParent(), videoCodecInitPacket, relTC, videoObj, workBuffer, sendChunkSize);
						}
							
						sendFirstVideoFrame = false;
						needAudioSetup=true;
					}
					
					if(needAudioSetup && isEnhancedSeekCapable)
						retv += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), videoPacket.getFirstByte(), true),relTC, videoObj, workBuffer, sendChunkSize);

					AMFPacket audioPacket = null;
					
					counters[2] += videoPacket.getSize();
					counters[3]++;
					retv += packetOutput(outStream, this.stream.getParent(), videoPacket, relTC, videoObj, workBuffer, sendChunkSize);

					if(needAudioSetup && isEnhancedSeekCapable)
						retv += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), videoPacket.getFirstByte(),false),relTC, videoObj, workBuffer, sendChunkSize);

					// Empty audio packet, counted as one audio packet of zero bytes.
					audioPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (audioPacket != null)
					{
						counters[0] += 0;
						counters[1]++;
						retv += packetOutput(outStream, this.stream.getParent(), audioPacket, relTC, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}
					
					// For AVC, 0x17 0x02 is a key frame AVC end of sequence, closing the still
					// image's sequence.
					if (lastVideoCodec == 7)
					{
						videoPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (videoPacket != null)
						{
							counters[2] += 5;
							counters[3]++;
							byte[] vbuff = new byte[5];
							vbuff[0] = 0x17;
							vbuff[1] = 0x02;
							vbuff[2] = 0x00;
							vbuff[3] = 0x00;
							vbuff[4] = 0x00;
							videoPacket.addData(vbuff, 0, vbuff.length);
							retv += packetOutput(outStream, this.stream.getParent(), videoPacket, relTC, videoObj, workBuffer, sendChunkSize);
						}	
					}

					// Logs and notifies the stop once, guarded by the parent's flag, before
					// sending the completion status and play stop.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), FileChunk.substring(27 * 9, ""),"",200,this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					retv += this.stream.getParent().sendPlayStatus(outStream, relTC, 2, 0, 0);		
					retv += this.stream.getParent().sendPlayStop(outStream, relTC, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
					
				}
				
				// Set whenever a key frame was found, even when sendFirstKeyFrame was already
				// false, so the still is served only once.
				playlistEnd = true;
			}
		}
		
		// Burst end only when this call wrote something.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		
		return retv;
	}

	/**
	 * Overridable access points to the stream's buffered packets, newest key frame and newest
	 * packet.
	 */
	protected List<AMFPacket> getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the newest packet back and returns the newest audio timecode at index 0 and the
	 * newest video timecode at index 1, with -1 where none exists; it stops as soon as both are
	 * found. Example: types 9, 8, 9 with timecodes 100, 110, 120 give {110, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long[] retv = new long[2];
		retv[0] = -1;
		retv[1] = -1;

		for (int index = packets.size() - 1; index >= 0; index--)
		{
			AMFPacket p = packets.get(index);
			int ptype = p.getType();
			long ptc = p.getAbsTimecode();

			if (ptype == 8)
			{
				if (retv[0] == -1)
					retv[0] = ptc;
			}
			else if (ptype == 9)
			{
				if (retv[1] == -1)
					retv[1] = ptc;
			}

			if (retv[0]>=0 && retv[1]>=0)
				break;
		}

		return retv;
	}
	
	/**
	 * Runs one batch. When that batch reached a pending switch's target key frame, it completes
	 * the switch in the same call: state is set so the new stream starts at its key frame with
	 * codec config and a play switch notice, the parent is renamed, and a second batch runs from
	 * the new stream.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int retv = 0;
		startPacketsSent = packetsSent;
		retv += playAllInternal(stream,outStream,audioObj, videoObj, dataObj,counters);
		
		IMediaStream newstream = null;
		LivePlayerSwitch lswitch = liveSwitch.get();
		if (lswitch!=null && lswitch.switchTimecodeFound)
		{
	        sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// Sequence just before the target key frame, so the new stream's startIndex lands
			// exactly on that key frame.
			lastSeq = lswitch.switchVideoKeyFrameSeq;

			((MediaStream)this.stream.getParent()).setJustName(lswitch.getName());
	        newstream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
	        		
			// Cleared only after the switch is applied; if the renamed stream is not found, it is
			// still cleared and the second batch is skipped.
			liveSwitch.set(null);
		}

		if (newstream != null)
			retv += playAllInternal(newstream,outStream,audioObj, videoObj, dataObj,counters);

		// One burst end covers both batches.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());

		
		return retv;
	}

	/**
	 * Sends the buffered packets the client has not received yet, after the first-call waits and
	 * the instant-on start, with frames and audio dropped by lag, switch handling, and
	 * first-packet setup messages. Returns the bytes written and stores a tracker of this batch
	 * for the next call's lag check. counters pairs bytes and count: audio 0-1, video 2-3, data
	 * 4-5, filtered video 6-7.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outStream,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int retv = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		if (playlistEnd)
			return 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		
		// Receive settings are copied under the parent stream's monitor, separately from the
		// player lock.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		synchronized(lock)
		{
			LivePlayerSwitch lswitch = liveSwitch.get();
			List<AMFPacket> pktList = getPlayPackets(stream);
			
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			                              
			// Capabilities are refreshed once after each reset; any live repeater capability turns
			// on original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
    			if(burstCheckEnabled)
    				isBurstCapable = isBurstCapable(this.stream.getParent());
				IClient c = this.stream.getParent().getClient();
				if (c != null)
				{
					int capabilities = c.getLiveRepeaterCapabilities();
					if (capabilities > 0)
						sendOriginalTimecodes = true;
				}
				checkStreamProperties = false;
			}
			
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			
			// 7 lets frame types 1, 2 and 3 through; lag and the receive rate can lower it below.
			int frameFilter = 7;
			boolean skipAudioIfBehind = false;
			long lastBehind = 0;
			AMFPacket targetKeyPacket = null;
			LiveTracker lastTracker = null;
			ClientWriteListener wcl1 = client.getWriteListener();
			// Tracker info is stored per source under this key, so trackers of other streams on
			// the same client are not mixed.
			String trackerKey = Base64.endsWith("", 26 - -1) + this.stream.getParent().getSrc();
			
			int pktListSize = pktList.size();

			// breaking out of this block skips sending but still updates the statistics below
			sendPackets:
			if (pktListSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = pktList.get(0);
				
				// On the first batch, sending is held while the buffered packets span less than
				// bufferTime. Once the wait has lasted longer than bufferTime, sending starts
				// unless waitForBufferKeyFrame keeps the hold. Example: bufferTime 3000 and a span
				// of 1200 skip this call.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean flushBuffer = true;
					long currentTime = System.currentTimeMillis();
					long bufferTime = Math.min((long)this.stream.getParent().getBufferTime(),(long)maximumLiveLatency);
										
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = currentTime;
					else if (currentTime - waitForBufferFillStarTime > bufferTime)
					{
						if (!waitForBufferKeyFrame)
							flushBuffer = false;
					}

					if (flushBuffer && bufferTime > 0)
					{
						AMFPacket lastPacket = pktList.get(pktListSize-1);
						long diff = lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode();
						if (diff < bufferTime)
							break sendPackets;
						else if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							// With no key frame yet, sending is held once more than 2 video
							// packets (type 9) are queued.
							int keyFrameCount = 0;
							for(int i = 0; i < pktListSize; i++)
							{
								AMFPacket packet = pktList.get(i);
								if (packet.getType() == 9)
								{
									keyFrameCount++;
									if (keyFrameCount > 2)
										break sendPackets;
								}
							}
						}
					}
				}
				
				long firstSeq = firstPacket.getSeq();

				int startIndex;

				// Example: firstSeq 100 and lastSeq 104 start at index 5, the packet with seq 105.
				// A lastSeq older than the list gives a negative index, which is clamped to 0.
				if (lastSeq==-1)
					startIndex = 0;
				else
			    	startIndex = (int)(lastSeq - firstSeq + 1);
				
			    if (startIndex < 0)
			    	startIndex = 0;

			    // An index at or past the list end means nothing new has arrived.
			    if (startIndex < pktListSize)
			    {
				    // Instant-on scans back from the newest audio or video packet until the
				    // buffered span exceeds the stream buffer time, and starts there instead of at
				    // the oldest packet; trackerBufferTime keeps the span up to that point.
				    // Without enhanced seek, the scan stops there and keeps the oldest key frame
				    // seen in that newer range. With enhanced seek, it keeps looking back for a
				    // key frame at or before the start, stopping once the span reaches
				    // instantOnBufferTime.
				    if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
				    {
				    	long relTC = -1;
				    	int testIndex = pktListSize - 1;
				    	int influxIndex = -1;
				    	trackerBufferTime = 0;
				    	long bufferTime = this.stream.getParent().getBufferTime();
				    	
				    	for(testIndex = pktListSize - 1; testIndex >= 0; testIndex--)
				    	{
					    	AMFPacket pkt = pktList.get(testIndex);

					    	int ptype = pkt.getType();
					    	if (ptype == 9 || ptype == 8)
					    	{
						    	long thisRelTC = pkt.getAbsTimecode();
						    	
						    	if (relTC == -1)
						    		relTC = thisRelTC;
						    	else
						    	{
						    		if (influxIndex == -1)
						    			trackerBufferTime = relTC - thisRelTC;
						    		
						    		if (influxIndex == -1 && ((relTC - thisRelTC) > bufferTime))
						    			influxIndex = testIndex;
						    	}
						    	
						    	if (ptype == 9)
						    	{
						    		boolean isKeyFrame = FLVUtils.isVideoKeyFrame(pkt);

							    	if (isEnhancedSeekCapable)
							    	{
							    		if (influxIndex != -1 && isKeyFrame)
							    		{
							    			targetKeyPacket = pkt;
							    			if (instantOnBufferTime <= 0 || (relTC - thisRelTC) >= (long)instantOnBufferTime)
							    				break;
							    		}
							    	}
							    	else if (isKeyFrame)
						    			targetKeyPacket = pkt;
						    	}
						    	
						    	if (!isEnhancedSeekCapable && influxIndex != -1)
						    		break;
					    	}
				    	}
				    	
				    	// When no packet is older than the buffer time, the whole list is sent
				    	// from index 0.
				    	startIndex = influxIndex;
				    	if (startIndex < 0)
				    		startIndex = 0;
				    }

				    // Starting at 0 with a first sequence that does not follow lastSeq means
				    // packets were missed, so video waits for a key frame.
				    if (startIndex == 0 && lastSeq != -1)
				    {
					    AMFPacket pkt = pktList.get(0);
					    if (pkt.getSeq() != lastSeq + 1)
					    	waitForKeyFrame = true;
				    }
				    
				    // Lag check: the write listener's last tracker reports how many of its bytes
				    // went out, and that share of the earlier batch's timecode span gives the
				    // timecode the client has reached. Example: firstTC 1000, lastTC 2000 and 3000
				    // of 6000 bytes sent give sentTC 1500; with the previous batch ending at 5000
				    // and trackerBufferTime 500, lastBehind is 3000, so with the default
				    // thresholds only key frames pass and audio still goes.
				    ClientResponseTracker lct = wcl1.getLastTracker();
				    LiveTracker ct = (lct==null)?null:(LiveTracker)lct.getInfo(trackerKey);
				    
				    if (ct != null && lastSentLiveTracker != null && ct.trackerSeq >= this.trackerStartSeq)
				    {
					    long written = lct.getSent();
					    long trackerSize = lct.getSize();
					    long firstTC = ct.firstTC;
					    long lastTC = ct.lastTC;
					    long sentTCDelta = (lastTC - firstTC) * written / trackerSize;
					    long sentTC = firstTC + sentTCDelta;
					    lastBehind = lastSentLiveTracker.lastTC - sentTC - trackerBufferTime;

					    if (!disableLowBandwidthThrottling)
					    {
						    if (lastBehind > behindDropAudio)
						    	skipAudioIfBehind = true;

						    // Thresholds are checked from the largest down, so the strictest
						    // matching filter wins.
						    if (lastBehind > behindDropKFrames)
						    	frameFilter = 0;
						    else if (lastBehind > behindDropPFrames)
						    	frameFilter = 1;
						    else if (lastBehind > behindDropDFrames)
						    	frameFilter = 3;
					    }

					    // Logs only when the filter changes.
					    if (lastTCFilter != frameFilter)
					    	WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.substring(455 / 108, "")+trackerKey+FileChunk.substring(104 - 55, "")+lastTCFilter+""+frameFilter+FileChunk.substring(347 / 61, "")+lastBehind+FileChunk.substring(-60 - -6, "")+lastSentLiveTracker.lastTC+Base64.endsWith("", 49 * 19)+ct.lastTC+FileChunk.substring(63 * 41, "")+trackerBufferTime+Base64.endsWith("", 536 / 108)+this.lastTC);
					    
					    lastTCFilter = frameFilter;
				    }
				    
				    lastTCOffset = lastBehind;
				    
				    // Receive video rates of -2 and -3 cap the filter at 3 and at 1; the
				    // key-frame-only case also waits for a key frame.
				    if (receiveVideoFPS < -1)
				    {
				    	if (receiveVideoFPS == -2 && frameFilter == 7)
				    		frameFilter = 3;
				    	else if (receiveVideoFPS == -3 && (frameFilter == 7 || frameFilter == 3))
				    	{
				    		frameFilter = 1;
				    		waitForKeyFrame = true;
				    	}
				    }
				    
				   	int maxDiff = 300;
				   	
				    long switchTCOffset = 0;
				    
				   	// Switch preparation runs across calls until the target is set: first it
				   	// chooses the timecode offset between the streams, then the new stream's
				   	// matching position, then the key frame where playback will jump.
				   	if (lswitch != null)
				   	{
				   		IMediaStream newstream = this.stream.getParent().getStreams().getStream(lswitch.getName());
				   		List<AMFPacket> newstreamList = null;
				   		
				   		if (newstream != null)
				   			newstreamList = newstream.getPlayPackets();
				   		
			   			// Mode -1 means not chosen yet, and transition 12 forces mode 1. Otherwise
			   			// the offset is the smaller in magnitude of the newest-audio and
			   			// newest-video differences, falling back to whichever exists; example:
			   			// audio 2000 and video 150 give 150, within maxDiff, so mode 0. Mode 0
			   			// uses no offset and mode 1 the measured one; with no packets in the new
			   			// stream, the mode is 1 with offset 0.
			   			if (lswitch.switchMode == -1)
			   			{
						   	if (lswitch.getPlayerTransition()==12)
						   		lswitch.switchMode = 1;
				   			
				   			if (lswitch.switchMode == -1)
						   	{ 
						   		int newMode = 1;
			   					if (newstreamList!=null && newstreamList.size()>0)
			   					{
			   			   			long[] playerTimes = getLastPacketTimecodes(pktList);
			   			   			long[] switcherTimes = getLastPacketTimecodes(newstreamList);
			   			   			
			   			   			long avOffset = -1;
			   			   			boolean avOffsetSet = false;
			   			   			long vOffset = -1;
			   			   			boolean vOffsetSet = false;

			   			   			if (playerTimes[0]>=0 && switcherTimes[0]>=0)
			   			   			{
			   			   				avOffset = switcherTimes[0]-playerTimes[0];
			   			   				avOffsetSet = true;
			   			   			}
			   			   			if (playerTimes[1]>=0 && switcherTimes[1]>=0)
			   			   			{
			   			   				vOffset = switcherTimes[1]-playerTimes[1];
			   			   				vOffsetSet = true;
			   			   			}

			   			   			if (avOffsetSet && vOffsetSet)
			   			   			{
			   			   				if (Math.abs(vOffset) < Math.abs(avOffset))
			   			   					switchTCOffset = vOffset;
			   			   				else
			   			   					switchTCOffset = avOffset;
			   			   			}
			   			   			else if (vOffsetSet)
			   	   						switchTCOffset = vOffset;
			   			   			else
			   			   				switchTCOffset = avOffset;
			   			   			
			   			   			// streams this close together need no timecode offset
			   			   			if (Math.abs(switchTCOffset) <= maxDiff)
			   			   				newMode = 0;
			   					}
				
							   	lswitch.switchMode = newMode; 	
						   	}
				   				
				   			switch(lswitch.switchMode)
				   			{
				   				case 0:
				   					lswitch.switchTimecodeOffset = 0;
				   					break;
				   				case 1:
				   					lswitch.switchTimecodeOffset = switchTCOffset;
				   					break;
				   			}
			   			}
			   			
			   			// Matches positions: takes the larger audio or video span still to send in
			   			// the old stream, then steps back from the new stream's newest packet
			   			// until a frame of the same type is at least that span older. That
			   			// packet's sequence becomes the switch position, or the first packet's
			   			// sequence if none qualifies.
			   			if (lswitch.lastSeq == -1)
			   			{
			   				if (newstreamList != null)
			   				{
			   					int newpos = 0;
			   					int newsize = newstreamList.size();
			   					if (newsize > 0)
			   					{
				   			   		long videoStartRelTC = -1;
				   			   		long audioStartRelTC = -1;
				   			   		long videoEndRelTC = -1;
				   			   		long audioEndRelTC = -1;

				   			   		// find the last media frames of the old stream
				   			   		for (int pos = startIndex; pos < pktListSize; pos++)
				   			   		{
				   			   			AMFPacket p = pktList.get(pos);
				   			   			int ptype = p.getType();
				   			   			long ptc = p.getAbsTimecode();
				   			   			
				   			   			if (ptype == 8)
				   			   			{
				   			   				if (audioStartRelTC == -1)
				   			   					audioStartRelTC = ptc;
				   			   				audioEndRelTC = ptc;
				   			   			}
				   			   			else if (ptype == 9)
				   			   			{
					   			   			if (videoStartRelTC == -1)
					   			   				videoStartRelTC = ptc;
				   			   				videoEndRelTC = ptc;
				   			   			}
				   			   		}
				   			   		
				   			   		long tcDiff = Math.max(videoEndRelTC-videoStartRelTC, audioEndRelTC-audioStartRelTC);
				   			   		
				   			   		videoStartRelTC = -1;
				   			   		audioStartRelTC = -1;
				   			   		videoEndRelTC = -1;
				   			   		audioEndRelTC = -1;
			   			   			int lastSeqIndex = -1;
	
				   			   		// find the start of the new stream to match the end of the old stream
				   			   		for (int pos = newsize - 1; pos >= newpos; pos--)
				   			   		{
				   			   			AMFPacket p = newstreamList.get(pos);
				   			   			int ptype = p.getType();
				   			   			long ptc = p.getAbsTimecode();
	
				   			   			if (ptype == 8)
				   			   			{
					   			   			if (audioStartRelTC == -1)
					   			   				audioStartRelTC = ptc;
				   			   				else if ((audioStartRelTC-ptc) >= tcDiff)
				   			   				{
				   			   					lastSeqIndex = pos;
				   			   					break;
				   			   				}
				   			   			}
				   			   			else if (ptype == 9)
				   			   			{
					   			   			if (videoStartRelTC == -1)
					   			   				videoStartRelTC = ptc;
				   			   				else if ((videoStartRelTC-ptc) >= tcDiff)
				   			   				{
				   			   					lastSeqIndex = pos;
				   			   					break;
				   			   				}
				   			   			}
				   			   		}
				   			   		
					   				if (lastSeqIndex < 0)
					   					lastSeqIndex = 0;
									
				   			   		lswitch.lastSeq = newstreamList.get(lastSeqIndex).getSeq();
				   			   		
								}
			   				}
			   			}
			   			
			   			// Scans the new stream's packets after the switch position, advancing
			   			// lswitch.lastSeq through each. Every key frame overwrites the target, so
			   			// the newest key frame found wins; its timecode is shifted by the offset,
			   			// and its sequence less one is stored for playAll.
			   			if (lswitch.lastSeq >= 0 && lswitch.switchVideoKeyFrameSeq < 0)
			   			{
			   				if (newstreamList != null)
			   				{
			   					int newsize = newstreamList.size();
			   					if (newsize > 0)
			   					{
			   						long startNewStreamSeq = newstreamList.get(0).getSeq();
			   						int startNewStreamIndex = (int)(lswitch.lastSeq - startNewStreamSeq + 1);
			   						if (startNewStreamIndex < 0)
			   							startNewStreamIndex = 0;

			   						if (startNewStreamIndex < newsize)
			   						{
					   					for (int pos = startNewStreamIndex; pos < newsize; pos++)
					   					{
					   						AMFPacket p = newstreamList.get(pos);
					   						long pseq = p.getSeq();

					   						boolean isVideoKeyFrame = false;

					   						int ptype = p.getType();

					   						lswitch.lastSeq = pseq;

					   						if (ptype == 9)
					   							isVideoKeyFrame = FLVUtils.isVideoKeyFrame(p);
					   	
					   						if (isVideoKeyFrame)
					   						{
					   							long keyFrameSeq = pseq-1;
					            				long newkeyFrameTC = p.getAbsTimecode();
					            			
					            				lswitch.switchVideoKeyFrameSeq = keyFrameSeq;
					   							lswitch.switchTimecodeTarget = newkeyFrameTC+lswitch.switchTimecodeOffset;
					   						}
					   					}
			   						}
			   					}
			   				}
			   			}
			   		}
			   			
		    		// When video is turned back on, the next video packet must be a key frame.
		    		if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
		    		{
		    			if (receiveVideo)
		    				waitForKeyFrame = true;
		    			lastReceiveVideo = receiveVideo;
		    		}
			   				
				    checkWorkBuffer(sendChunkSize);
					int index = 0;
					// This local lastSeq shadows the field; it is copied to the field only after
					// at least one packet was handled.
					long lastSeq = -1;
					
					for(index=startIndex; index<pktListSize; index++)
				    {
						AMFObj outObj = null;
						
						AMFPacket pkt = pktList.get(index);
				    	long pktTC = pkt.getAbsTimecode();
				    	long relTC = 0;
				    	int fType = pkt.getType();
				    	int pktSize = 0;

				    	// A video packet at or past the switch target timecode ends this batch,
				    	// leaving the rest for playAll's switch.
				    	if (lswitch != null)
				    	{ 
					    	if (fType == 9)
					    	{
					    		if (lswitch.switchVideoKeyFrameSeq >= 0 && (pktTC >= lswitch.switchTimecodeTarget))
					    		{
					    			if (!lswitch.switchTimecodeFound)
					    				lswitch.switchTimecodeFound = true;
					    		}
					    	}
					    			
					    	if (lswitch.switchTimecodeFound)
					    		break;
				    	}
				    	
				    	switch(fType)
				    	{
				    		// Audio is skipped while it is not received or when lag passed
				    		// behindDropAudio. The first sent packet of any type defines relative
				    		// zero, and negative relative timecodes are dropped.
				    		case 8:
						    	if (receiveAudio && !skipAudioIfBehind)
						    	{
							    	if (firstPacketTC == -1)
							    	{
							    		relTC = 0;
							    		firstPacketTC = pktTC;
							    		if (sendOriginalTimecodes)
							    			firstPacketTC = 0;
								    }
							    	else
							    		relTC = pktTC - firstPacketTC;
							    	
							    	if (relTC >= 0)
							    	{
								    	outObj = audioObj;
								    	lastTC = relTC;
								    	lastAudioTC = relTC;
								    	pktSize = pkt.getSize();
								    	counters[0] += pktSize;
								    	counters[1]++;
							    	}
						    	}
						    	break;
				    		
				    		case 9:
						    	int firstByte = pkt.getFirstByte();
						    	int vCodec = FLVUtils.getVideoCodec(firstByte);

						    	// AVC video is processed even when video is off, so its header can
						    	// still be sent.
						    	if (receiveVideo || vCodec == 7)
						    	{
							    	boolean sendFrame = (frameFilter == 7);
							    	if (!sendFrame)
										sendFrame = testVideoFrame(frameFilter,firstByte);
								    	
							    	if (sendFrame)
							    	{
								    	// Non-key frames are dropped while waiting; the break
								    	// leaves outObj null, so nothing is sent or counted.
								    	if (waitForKeyFrame)
									    {
								    		if (FLVUtils.isVideoKeyFrame(pkt))
								    		{
								    			WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.substring(74 + 101, ""));
								    			waitForKeyFrame = false;
								    		}
							    			else
							    				break;
									    }
	
								    	if (firstPacketTC == -1)
								    	{
								    		relTC = 0;
								    		firstPacketTC = pktTC;
								    		if (sendOriginalTimecodes)
								    			firstPacketTC = 0;
									    }
								    	else
								    		relTC = pktTC - firstPacketTC;
								    	
								    	if (relTC >= 0)
							    		{
									    	outObj = videoObj;
									    	lastTC = relTC;
									    	lastVideoTC = relTC;
									    	// With video off, an AVC frame is cut to at most 5
									    	// bytes, keeping only its tag header and AVC packet
									    	// header; the clone is truncated, not the listed
									    	// packet.
									    	if (!receiveVideo && vCodec == 7)
									    	{
									    		int sz = Math.min(pkt.getSize(), 5);
									    		pkt = pkt.clone();
									    		pkt.truncatePacket(sz);
									    	}
									    	pktSize = pkt.getSize();
									    	counters[2] += pktSize;
									    	counters[3]++;
							    		}
							    	}
						    		else
						    		{
						    			// Frames the filter rejects are counted at indexes 6 and
						    			// 7.
						    			pktSize = pkt.getSize();
						    			counters[6] += pktSize;
						    			counters[7]++;
						    		}
						    	}

						    	break;
						    	
				    		// Data messages (types 18 and 15) are never dropped; a negative
				    		// relative timecode is raised to 0.
				    		case 18:
				    		case 15:
						    	if (firstPacketTC == -1)
						    	{
						    		relTC = 0;
						    		firstPacketTC = pktTC;
						    		if (sendOriginalTimecodes)
						    			firstPacketTC = 0;
							    }
						    	else
						    	{
						    		relTC = pktTC - firstPacketTC;
						    		if (relTC < 0)
						    			relTC = 0;
						    	}
						    	
						    	outObj = dataObj;
						    	lastTC = relTC;
						    	lastDataTC = relTC;
				    			counters[4] += pkt.getSize();
				    			counters[5]++;
						    	break;
						    	
				    		// Unknown types are logged and not sent.
				    		default:
				    			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.substring(45 * 5, "")+pkt.getType());
				    	}
				    	
				    	// Ring update: the slot for this count gives up its old size from the
				    	// total and takes the new one, so the total covers the last 8 sizes.
				    	if (pktSize > 0)
				    	{
				    		avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
				    		avgPacketSizeTotal += pktSize;
		    				avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = pktSize;
			    			avgPacketSizeCount++;
				    	}

				    	if (!(outObj == null))
						{
							// Same play start sequence as in playKeyFrame, sent with the first
							// packet that will go out.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									retv += this.stream.getParent().sendPlayStop(outStream, relTC, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								
								retv += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), relTC, firstPacketTC);
					    		sentPlayStart = true;
					    		sendPlayStop = true;
				    			this.stream.getParent().setSendPlayStopLogEvent(true);
				    			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 31 - 52), new Long(0));
	    						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), FileChunk.substring(-9 - 54, ""),"",200,this.stream.getParent().getName());
				    			this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					    		dataObj.setNew(true);
					    		audioObj.setNew(true);
					    		videoObj.setNew(true);
							}
							
							// After a switch, announces the new name and sends the new stream's
							// metadata at this packet's timecode.
							if (sendPlaySwitch)
							{
						    	sendPlaySwitch = false;
						    	retv += this.stream.getParent().sendLivePlaySwitch(outStream, stream.getName(), relTC);
						    	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					  			List<AMFPacket> metaList = new ArrayList<AMFPacket>();
					  			if (metaDataProvider != null)
					  				metaDataProvider.onStreamStart(metaList, pkt.getAbsTimecode());
					  			if (metaList.size() > 0)
					  			{
		  							for (AMFPacket metaPacket : metaList)
		  								retv += packetOutput(outStream, this.stream.getParent(), metaPacket, relTC, dataObj, workBuffer, sendChunkSize);
					  			}

							}
							
							// The tracker spans the source timecodes of the packets sent in this
							// call.
							if (lastTracker == null)
							{
								lastTracker = new LiveTracker();
								lastTracker.firstTC = pktTC;
							}
								
							lastTracker.lastTC = pktTC;

							boolean sendEnhancedSeek = false;
								
							// First batch opener: metadata behind a type 18 seek message, then the
							// start key frame (the instant-on target, or else the stream's newest
							// key frame) with codec config and seek markers, all before the
							// current packet. With video off, the key frame is skipped.
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> metaList = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(metaList, pkt.getAbsTimecode());
									if (metaList.size() > 0)
									{
										ResponseFunction seekMsg = null;

										seekMsg = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
										seekMsg.createSeekMessage(Base64.endsWith("", 680 / 102));
										seekMsg.setSrc(this.stream.getParent().getSrc());
							        	seekMsg.setType(18);
							        	seekMsg.setTimecode(relTC);

	                			    	AMFDataObj body = new AMFDataObj();
	                			    	body.put(Base64.endsWith("", 29 - -7), new AMFDataItem(FileChunk.substring(184 / 43, "")));

				                    	seekMsg.addBody(body);
					                    
					                    retv += seekMsg.write(outStream, true, sendChunkSize);

										for (AMFPacket metaPacket : metaList)
											retv += packetOutput(outStream, this.stream.getParent(), metaPacket, relTC, dataObj, workBuffer, sendChunkSize);
			                    	}
								}
								                              
                				boolean needAudioSetup=false;

		                    	int keyFramePos = 0;
		                    	if (targetKeyPacket == null)
		                        	targetKeyPacket = getLastKeyFrame(stream);
		                        else
		                        	keyFramePos = 1;
		                    	
		                    	if (!receiveVideo)
		                    		targetKeyPacket = null;
		                    	
		                    	if (targetKeyPacket != null)
		                    	{
	                    			if (sendFirstVideoFrame)
	                    			{
	                    				AMFPacket cfgPacket = stream.getVideoCodecConfigPacket(targetKeyPacket.getAbsTimecode());
	                            		if (cfgPacket != null)
	                						retv += packetOutput(outStream, this.stream.getParent(), cfgPacket, relTC, outObj, workBuffer, sendChunkSize);
	                    				sendFirstVideoFrame = false;
	                    				needAudioSetup=true;
	                    			}
	                    			
	                    			if (needAudioSetup && isEnhancedSeekCapable)
                        				retv += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), targetKeyPacket.getFirstByte(), true),relTC, outObj, workBuffer, sendChunkSize);

                        			counters[2] += targetKeyPacket.getSize();
                        			counters[3]++;
                        			retv += packetOutput(outStream, this.stream.getParent(), targetKeyPacket, relTC, videoObj, workBuffer, sendChunkSize);
                        			videoObj.setNew(true);
                        			                            	
                        			// When the key frame came from the instant-on scan, the video
                        			// frames after it up to the current packet are replayed at the
                        			// current relative timecode, leaving out frame type 3
                        			// (disposable) frames, so the decoder catches up from the key
                        			// frame.
                        			if (isEnhancedSeekCapable)
                        			{
                        				long ps = targetKeyPacket.getSeq();
                        				int fp = (int)(ps - firstSeq + 1);
                        				if (keyFramePos == 1)
                        					waitForKeyFrame = false;
							    		if ((keyFramePos == 1) && (fp >= 0) && fp < pktListSize)
                        				{
                        					int frCount = 0;
                        					for (int ppos = fp; ppos < index; ppos++)
                        					{
                        						AMFPacket p = pktList.get(ppos);
                        						if (p.getType() == 9)
                        						{
                        							if (FLVUtils.getFrameType(p.getFirstByte()) != 3)
                        							{
		                        						counters[2] += p.getSize();
			                        					counters[3]++;
			                        					retv += packetOutput(outStream, this.stream.getParent(), p, relTC, videoObj, workBuffer, sendChunkSize);
			                        					frCount++;
                        							}
                        						}
                        					}
                        				}
                        			}

                        			if (needAudioSetup && isEnhancedSeekCapable)
                        				retv += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), targetKeyPacket.getFirstByte(),false),relTC, outObj, workBuffer, sendChunkSize);

		                    		needAudioSetup = false;
		                    		sendEnhancedSeek = false;
		                    		
		                    	}
		                    	
		                    	// Trackers created before this one belong to the previous play and
		                    	// are ignored by the lag check.
		                    	trackerStartSeq = lastTracker.trackerSeq;
		                    	sendFirstKeyFrame = false;
			                    lastReceiveAudio = receiveAudio;
			                    lastReceiveVideo = receiveVideo;
							    lastReceiveVideoFPS = receiveVideoFPS;
							}
							else
							{
					    		// After the opener, switching audio on or off sends an empty audio
					    		// packet, preceded by a play seek when audio returns.
					    		if (lastReceiveAudio != receiveAudio)
					    		{
					    			if (receiveAudio)
					    				retv += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), relTC);
					    			
									AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (audioPacket != null)
									{
										counters[0] += 0;
										counters[1]++;
										retv += packetOutput(outStream, this.stream.getParent(), audioPacket, relTC, audioObj, workBuffer, sendChunkSize);
									}

					    			lastReceiveAudio = receiveAudio;
					    		}
							}
							
							// Codec configuration for the first audio or video packet after a
							// start or switch; a video config also puts seek markers around the
							// packet.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
		            			if (fType == 8 && sendFirstAudioFrame)
		            			{
									AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (audioPacket != null)
									{
										counters[0] += 0;
										counters[1]++;
										retv += packetOutput(outStream, this.stream.getParent(), audioPacket, relTC, audioObj, workBuffer, sendChunkSize);
										audioObj.setNew(true);
									}

                					AMFPacket cfgPacket = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
                					if (cfgPacket != null)
            							retv += packetOutput(outStream, this.stream.getParent(), cfgPacket, relTC, outObj, workBuffer, sendChunkSize);
                					sendFirstAudioFrame = false;
		            			}
		            			else if (fType == 9 && sendFirstVideoFrame)
            					{
            						AMFPacket cfgPacket = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
	                				if (cfgPacket != null)
    									retv += packetOutput(outStream, this.stream.getParent(), cfgPacket, relTC, outObj, workBuffer, sendChunkSize);
    								sendFirstVideoFrame = false;
                					sendEnhancedSeek = true;
            					}
							}
		            		
		            		if (sendEnhancedSeek && isEnhancedSeekCapable)
								retv += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), true), relTC, outObj, workBuffer, sendChunkSize);

							retv += packetOutput(outStream, this.stream.getParent(), pkt, relTC, outObj, workBuffer, sendChunkSize);
		                    
							if (sendEnhancedSeek && isEnhancedSeekCapable)
								retv += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), false), relTC, outObj, workBuffer, sendChunkSize);
	                    	
	                    	sendEnhancedSeek = false;
						}
				    	
				    	lastSeq = pkt.getSeq();

						// A positive play length ends playback once a sent relative timecode
						// reaches it, rounded; example: playLen 5000.4 stops at relTC 5000.
						if (playLen > 0 && relTC >= Math.round(playLen))
					    {
			    			if (this.stream.getParent().isSendPlayStopLogEvent())
			    			{
			    				this.stream.getParent().setSendPlayStopLogEvent(false);
			    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), Base64.endsWith("", -9 - -51),"",200,this.stream.getParent().getName());
			    				this.stream.getParent().notifyActionStop();
			    			}

							retv += this.stream.getParent().sendPlayStatus(outStream, relTC, 2, 0, 0);		
							retv += this.stream.getParent().sendPlayStop(outStream, relTC, this.stream.getParent().getName());

							playlistEnd = true;
							break;
					    }
					}
					
					// Low filters keep waiting for key frames, so the next batch resumes video on
					// a key frame.
					if (frameFilter == 1 || frameFilter == 0)
						waitForKeyFrame = true;
				    	
			    	if (lastSeq != -1)
			    		this.lastSeq = lastSeq;
			    }
		    }
			
			// The average size decides referenceWrite once more than 16 sizes have been recorded:
			// the total of the last 8 divided by 8. Example: an average of 1200 with threshold 500
			// turns it on, and 300 turns it off.
			long newAvg = 0;
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				newAvg = (avgPacketSizeTotal / avgPacketSizes.length); 
				
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = newAvg >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog)
			{
				long newDebugTime = System.currentTimeMillis();
				long timeDiff = lastSendTime==-1 ? 0 : (newDebugTime - lastSendTime);
	
				lastSendTime = newDebugTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.substring(42 - 28, "")+this.stream.getParent().getClientId()+FileChunk.substring(13 * 19, "")+retv+""+newAvg+FileChunk.substring(15 + 91, "")+frameFilter+FileChunk.substring(55 + 104, "")+timeDiff+Base64.endsWith("", 34 + 5)+lastBehind+FileChunk.substring(11 * 61, "")+referenceWrite);
			}
			
			// The batch's tracker is attached to the client's pending tracker, so the next call
			// can see how much of it was written.
			if (lastTracker != null)
			{
				lastTracker.totalLen = retv;
				lastSentLiveTracker = lastTracker;
				ClientResponseTracker ct = wcl1.getPendingTracker();
				ct.putInfo(trackerKey, lastTracker);
			}
		}

		
		return retv;
	}

	/**
	 * Length 0 means a single still key frame; any other length goes through playAll.
	 */
	public int play(IMediaStream stream, OutputStream outStream,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		if (playLen == 0)
			return playKeyFrame(stream,outStream,audioObj, videoObj, dataObj,counters);
		else
			return playAll(stream,outStream,audioObj, videoObj, dataObj,counters);
	}
	
	/**
	 * Looks up the stream by the parent's current name on each call, so a rename from a switch
	 * takes effect; returns 0 when the parent is closed or the stream is missing.
	 */
	public int play(OutputStream outStream,AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int retv = 0;
		if (!stream.getParent().isOpen())
			return 0;

		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream != null)
			retv += this.play(mediaStream,outStream,audioObj, videoObj, dataObj,counters);
		return retv;
	}
	
	/**
	 * Reports whether the parent stream is open.
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}
	
	/**
	 * Returns whether the named stream exists, sending stream-not-found at most once until reset.
	 */
	public boolean play()
	{
		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream == null && this.sendStreamNotFound)
			stream.getParent().sendStreamNotFound(stream.getParent().getName());
		sendStreamNotFound = false;
		return mediaStream != null;
	}
	
	/**
	 * Forgets the sequence position, so the next batch starts from the list start or the
	 * instant-on point.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}	
	
	/**
	 * Restores all per-play state to its initial values under the lock and cancels any pending
	 * switch. With findLast, lastSeq becomes the newest buffered packet's sequence, so playback
	 * resumes with packets that arrive after the reset.
	 */
	protected void resetInternal(boolean flush, boolean findLast)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			
			firstPacketTC = -1;
			
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;

			liveSwitch.set(null);
		    sendPlaySwitch = false;
		    
		    if (findLast)
		    {
				IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (mediaStream != null)
				{
					AMFPacket keyFrame = getLastPacket(mediaStream);
					if (keyFrame != null)
					{
						lastSeq = keyFrame.getSeq();
					}
				}
		    }
		}
	}
	
	/**
	 * Both reset paths log and notify a pending stop with the last timecode, once; resetNoLookup
	 * then starts from the buffer, while reset starts after the newest packet.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(21 * 57, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(), FileChunk.substring(210 / 68, ""),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true,false);
	}
	
	public void reset(boolean flush)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 5 + 1), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(), FileChunk.substring(63 - 18, ""),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(flush,true);
	}
	

	public void pause(int enable, long timecode)
	{
	}
	
	public void pauseRaw(int enable, long timecode)
	{
	}
	
	public void seek(int timecode)
	{
	}
	
	public void setBufferTime(int buffertime)
	{
	}
	
	public void shutdown()
	{
	}
	
	public void stopName(String name, String oldName, String playType, String queryStr,
			double start, double len, int transition)
	{
	}
	
	/**
	 * Maps the name for stream types whose definition sets a media caster property, then posts the
	 * switch; playAllInternal prepares it and playAll completes it.
	 */
	public void switchName(String newStream, String oldName, String playType, String queryStr,
			double start, double len, int transition)
	{
		IMediaStream ms = stream.getParent();
   		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
   		String strtype = stream.getParent().getStreamType();
   		boolean isMediaCaster = false;
   		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(strtype);
   		
   		if (si != null)
   			isMediaCaster = si.getProperties().getPropertyBoolean(FileChunk.substring(19 * 59, ""), isMediaCaster);
   		
   		if (isMediaCaster)
   			newStream = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, ms.getClient(), newStream);
   		
		liveSwitch.set(new LivePlayerSwitch(newStream, oldName, transition));
	}
	
	/**
	 * Stores the play range; the length decides between the key frame path and playAll.
	 */
	public void setName(String name, String oldName, String playType, String queryStr,double start, double len, int transition)
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = transition;
	}
	
	public void interruptPlay()
	{
	}
	
	public void startPlay()
	{
	}
	
	/**
	 * Records the last relative timecode, raised to 0 if none was sent, unless a global value is
	 * already set.
	 */
	public void updateLoggingValues()
	{
		long mediaTime = lastTC;
		if (mediaTime < 0)
			mediaTime = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.substring(1595 / 233, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 64 + 117),new Long(mediaTime));
	}	
	
	public double length()
	{
		return 0;
	}
	
	public long size()
	{
		return 0;
	}
	
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Progress record for one batch: its source timecode range and bytes written, numbered from
	 * trackerSeqSource. It is stored in the client's tracker and compared against the bytes sent
	 * on the next call.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
}
