/*
 * Decodes one live stream's video for a transcoding session and feeds decoded frames to the
 * scaler. Incoming packets are queued on the shared session video object through handlePacket, and
 * run drains that queue under the session lock, applying frame filters before each packet is
 * decoded. decodePacket does the heavy work outside the lock. Codec config packets set up the
 * native decoder, the encoder buffers and every encoder worker once. Media packets are sent to the
 * native decoder, and each ready frame is matched to its timecode and handed to the scaler worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{	
	/**
	 * Stream source that supplies the decoder fourcc, GPU id, encoding parameters and logging
	 * flags read in initDecoder.
	 */
	private TranscoderStreamSourceVideo source = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler scalerWorker = null;
	
	/**
	 * One-shot flag cleared after initDecoder runs on the first codec config, and only when the
	 * session has encoders. While it is true, decodePacket sends no media frames to the native
	 * decoder.
	 */
	private boolean decoderInitPending = true;
	
	/**
	 * One-shot flag cleared after every encoder worker has been given source dimensions and set
	 * up. It is cleared whether or not the session has encoders.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * FIFO of timecode and frame-type records, one per frame handed to the native decoder. Each
	 * ready output frame takes the oldest entry, so frames are paired with timestamps in arrival
	 * order.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	/**
	 * Must be called before any packet arrives. It adopts the session video's lock as this
	 * worker's lock, so this worker and the session state it touches are all guarded by that one
	 * object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo source)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.source = source;
		this.scalerWorker = transcodingSession.getVideoScalerWorker();		
	}
	
	/**
	 * Called from decodePacket once the decoder is created, with the display size taken from the
	 * codec config.
	 */
	public void allocateEncoderBuffers(long decoderWidth, long decoderHeight)
	{	
		// Starts at 0, so an exception thrown by the create call leaves it at 0 and the per-size
		// loop still runs.
		long result = 0;
		
		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("",28)+ex.toString());
		}

		// A nonzero native result means no buffer sets exist, so no sizes are added.
		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(164,"")+sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			List<TranscoderVideoFrameSizeHolder> videoEncodeFrameSizes = sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder videoFSHolder : videoEncodeFrameSizes)
			{
				// Each holder's output size is derived from the decoder's size before its native
				// buffer is requested.
				videoFSHolder.calculateActualSize(decoderWidth, decoderHeight);
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Preset to -1 so that an index the native call never writes, including when it
				// throws, stays negative and the holder is skipped below.
				frameIndex.value = -1;
				
				TranscoderVideoFrameSize fs = videoFSHolder.getVideoFrameSize();
				
				try
				{
					result = nativeSession.videoEncoderBufferAdd(nativeObj, videoFSHolder.getActualWidth(), videoFSHolder.getActualHeight(), fs.getFitMode(), fs.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("",23)+videoFSHolder.toString()+Base64.endsWith("",475)+ex.toString());
				}
				
				// A failed holder keeps whatever frame index it already had, and the remaining
				// sizes are still tried.
				if (result != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(1007,"")+videoFSHolder.toString()+FileChunk.substring(1827,""));
					continue;
				}
				
				videoFSHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("",-70)+e.toString());
		}
		
	}
	
	/**
	 * Runs the native decoder setup in a fixed order: create, set GPU, apply parameters,
	 * optionally read them back for logging, initialize, then create frame buffers. Each nonzero
	 * result is only logged and the next step still runs, so a later step may act on a partly
	 * built decoder.
	 */
	private final void initDecoder(int codecId)
	{
		try
		{
			long result = 0;
			
			result = nativeSession.videoDecoderCreate(nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), source.getFourcc());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(16,"")+result);
			
			result = nativeSession.videoDecoderSetGPUID(nativeObj, source.getGPUID());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("",2205)+result);

			// Parameters must be applied before videoDecoderInitialize below.
			Map<String, String> encodingParameters = source.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size()>0)
			{		
				List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (parameterValues != null && parameterValues.size()>0)
				{
					TranscoderNativeParameterValue[] decodeParameters = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
					result = nativeSession.videoDecoderSetParameterValues(nativeObj, decodeParameters);
					doNativeLogging();
					if (result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(6,"")+result);
				}
			}
			// Reads back the current values of the listed decoder parameters and logs each one's
			// type, description, group, name and value.
			if (source.isLogDecodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> decodeParameters = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (decodeParameters != null && decodeParameters.size()>0)
				{
					TranscoderNativeParameterValue[] parameterArray = decodeParameters.toArray(new TranscoderNativeParameterValue[decodeParameters.size()]);
					result = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterArray);
					doNativeLogging();
					if (result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(-54,"")+result);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.endsWith("",222));
						for(int i=0; i<parameterArray.length; i++)
						{
							// The cast assumes every element of the list is a
							// TranscoderNativeParameterHolder.
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder) parameterArray[i];
							logger.info(Base64.endsWith("",-57)+param.dataTypeToString()+FileChunk.substring(4,"")+param.getDescription());
							logger.info(param.getGroupName()+""+param.getVariableName()+Base64.endsWith("",1275)+param.valueToString());
						}
					}
				}
			}
			
			result = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("",65)+result);

			// Allocates as many decoder frame slots as the session's decoder total. run and
			// decodePacket later address these slots by frame number modulo that total.
			result = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("",899)+result);

			MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();

			StringBuffer sb = new StringBuffer();
			// Builds a summary of codec, profile, level, coded size, display size and frame rate.
			// With no codec info the buffer stays empty and an empty summary is logged.
			if (videoCodecInfo != null)
			{
				sb.append(FileChunk.substring(1045,"")+FLVUtils.videoCodecToString(videoCodecInfo.getCodecId())+Base64.endsWith("",-64));

				// Only codec id 7 has its profile and level rendered through H264Utils, and other
				// codecs print the raw numbers.
				sb.append(FileChunk.substring(19,"")+(
						videoCodecInfo.getCodecId() == 7 ? 
						H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) :
						videoCodecInfo.getVideoProfile()+""
						)+FileChunk.substring(513,""));

				sb.append(Base64.endsWith("",145)+(
						videoCodecInfo.getCodecId() == 7 ? 
						H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) :
						videoCodecInfo.getVideoLevel()+""
						)+FileChunk.substring(5,""));

				sb.append(Base64.endsWith("",37)+videoCodecInfo.getVideoWidth()+""+videoCodecInfo.getVideoHeight()+FileChunk.substring(81,""));
				sb.append(FileChunk.substring(125,"")+videoCodecInfo.getDisplayWidth()+""+videoCodecInfo.getDisplayHeight()+FileChunk.substring(31,""));
				sb.append(FileChunk.substring(207,"")+videoCodecInfo.getFrameRate());

			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString()+"", null, Base64.endsWith("",56)
							, "", 200, liveStreamTranscoder.getStreamName());

			source.setLogStop(true);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("",92)+ex.toString());
		}
		
	}
	
	/**
	 * Reports no work while inactive. Otherwise it defers to the session's own check for waiting
	 * decoder work.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Queues the packet on the session under the lock, then asks the base class to run the worker
	 * if needed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Advancing the session's decoder frame counter under the lock can make a decoder slot
	 * available, so the worker is given a chance to run.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Worker loop. Each pass picks at most one packet under the lock, then decodes outside it. A
	 * pass exits when the worker is inactive, when no decoder frame slot is free (next frame below
	 * 0), when the queue is empty, or when the cycle cap is passed. Only passes that decode are
	 * counted, so with maxCycleCount 3 the loop decodes four times (counts 0 to 3) before
	 * stopping.
	 */
	public void run()
	{
		int decodeCount = 0;
		long decoderNextFrame = -1;
		
		while(true)
		{
			try
			{
				boolean allDone = false;
                AMFPacket packet = null;
                boolean doDecode = true;
				synchronized(lock)
				{
					if (!active || decodeCount> maxCycleCount)
                        allDone = true;
					else
					{
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
							allDone = true;
						else
						{
                            // While the native decoder still holds an earlier packet, nothing is
                            // popped. packet stays null and doDecode stays true, so decodePacket
                            // only pulls more output from that packet.
                            if (sessionVideo.isPacketInProcess() == false)
                            {
                                TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
                                if (packetHolder == null)
                                    allDone = true;
                                else
                                {
                                    packet = packetHolder.packet;
                                    doDecode = true;
                                    boolean isIFrame = false;
                                    boolean lastDecodeKeyFrame = false;
                                    // Codec config packets skip every filter and are always
                                    // decoded.
                                    if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
                                    {
                                        isIFrame = FLVUtils.isVideoKeyFrame(packet);
                                        lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
                                        // With filter 1, lastDecodeKeyFrame lets the first frame
                                        // after a decoded key frame through. For key, P, P, the
                                        // key frame and the first P are decoded, and the second P
                                        // is dropped.
                                        int filter = sessionVideo.getDecoderFilter();
                                        // 255 drops every frame, 1 drops frames that are not key frames
                                        if (filter == 255 || (filter == 1 && !isIFrame && !lastDecodeKeyFrame))
                                            doDecode = false;
                                        else if (sessionVideo.isWaitForKeyFrame())
                                        {
                                            // While waiting for a key frame, frames are dropped
                                            // until the first key frame arrives, and that frame
                                            // ends the wait.
                                            if (isIFrame)
                                                sessionVideo.setWaitForKeyFrame(false);
                                            else
                                                doDecode = false;
                                        }
                                    }
                                }
                            }
                            if (doDecode)
                                decodeCount++;
						}
					}
					
					// isRunning is cleared before runIfNeeded, which is called under the same
					// lock, so that call sees the worker as stopped.
					if (allDone)
					{
						isRunning = false;
						runIfNeeded();
                        return;
					}
                }
                // A dropped packet is popped but never decoded, and it is not counted toward the
                // cycle cap.
                if (doDecode)
                    decodePacket(packet, decoderNextFrame);
            }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("",5)+e.toString());
			}
		}
	}
	
	/**
	 * Decodes one popped packet, or with a null packet continues the one already held by the
	 * native decoder. Payload bytes start at offset 5 of the packet data. The output slot is
	 * decoderNextFrame modulo the decoder total. For example, with 4 slots, frame 9 writes slot 1,
	 * and a total of 0 throws ArithmeticException, which the catch logs.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{		
			long result = 0;
            long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
			
			if (packet != null)
			{
				// Packets whose type is not 9 are ignored.
				if (packet.getType() != 9)
					return;
				
				boolean doDecode = true;
				
				// Sends the packet to every pass-through encoder. passThroughCount is incremented
				// only for encoders that are not pass-through, so a count of 0 marks all encoder
				// work done for this frame and skips decoding.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					List<TranscoderWorkerVideoEncoder> encoderWorkers = transcodingSession.getVideoEncoderWorkers();
					Iterator<TranscoderWorkerVideoEncoder> it = encoderWorkers.iterator();
					int passThroughCount = 0;
					while(it.hasNext())
					{
						TranscoderWorkerVideoEncoder encoder = it.next();
						if (encoder.isPassThrough())
							encoder.addPassThroughPacket(packet);
						else
							passThroughCount++;
					}
					if (passThroughCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						doDecode = false;
					}
				}
				
				// The key-frame flag is recorded before the size check, even for packets skipped
				// as pass-through. run's filter 1 reads this flag.
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
                boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
                if (!isCodecConfig)
                    sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte[] packetData = packet.getData();
				
				int dataSize = packet.getSize();
				// A packet of 5 bytes or fewer carries no payload after the offset and is dropped.
				if (dataSize <= 5)
					return;
				
				long valueTimestamp = packet.getAbsTimecode();
				long videoTimeCodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(packetData[0]);
				int codecId = FLVUtils.getVideoCodec(packetData[0]);
				
				// Frame time is the absolute timecode plus the packet's offset, so 1000 plus 66
				// gives 1066.
				long frameTimecode = valueTimestamp + videoTimeCodeOffset;
				
				MediaCodecInfoVideo videoCodecInfo = null;
				// Parses the config for the codec, stores it on the session, and notifies the
				// transcoder. The display size and frame rate it yields drive buffer allocation
				// and encoder setup. If parsing fails or the codec has no case, width, height and
				// frame rate stay 0.
				if (isCodecConfig)
				{
					int width = 0;
					int height = 0;
					double frameRate = 0;
					
					switch(codecId)
					{
						case FLVUtils.CODEC_VID_H264:
						{
							H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
							if (codecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(codecConfigInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfigBuf = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecConfigBuf, 0, codecConfigBuf.length);

								videoCodecInfo.setCodecId(codecId);

								videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);

								videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);

								videoCodecInfo.setVideoWidth(codecConfigInfo.width);
								videoCodecInfo.setVideoHeight(codecConfigInfo.height);
								
								videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfigBuf);
								
								width = codecConfigInfo.displayWidth;
								height = codecConfigInfo.displayHeight;
								frameRate = codecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);

								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						}
						// Codec id 11 is parsed through MPEG2Utils, and codec id 10 below through
						// MPEG4Utils, with the same fields copied into the codec info.
						case 11:
						{
							MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(packetData, 5, packetData.length - 5);
							if (codecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(codecConfigInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfigBuf = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecConfigBuf, 0, codecConfigBuf.length);

								videoCodecInfo.setCodecId(codecId);

								videoCodecInfo.setVideoLevel(codecConfigInfo.level);

								videoCodecInfo.setVideoProfile(codecConfigInfo.profile);

								videoCodecInfo.setVideoWidth(codecConfigInfo.frameWidth);
								videoCodecInfo.setVideoHeight(codecConfigInfo.frameHeight);
								
								videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfigBuf);
								
								width = codecConfigInfo.displayWidth;
								height = codecConfigInfo.displayHeight;
								frameRate = codecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);

								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						}
						case 10:
						{
							MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(packetData, 5, packetData.length - 5);
							if (codecConfigInfo != null)
							{
								System.out.println(FileChunk.substring(99,"")+codecConfigInfo.toString());
								sessionVideo.setDecoderConfigInfo(codecConfigInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfigBuf = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecConfigBuf, 0, codecConfigBuf.length);

								videoCodecInfo.setCodecId(codecId);

								videoCodecInfo.setVideoLevel(codecConfigInfo.level);

								videoCodecInfo.setVideoProfile(codecConfigInfo.profile);

								videoCodecInfo.setVideoWidth(codecConfigInfo.frameWidth);
								videoCodecInfo.setVideoHeight(codecConfigInfo.frameHeight);
								
								videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfigBuf);
								
								width = codecConfigInfo.displayWidth;
								height = codecConfigInfo.displayHeight;
								frameRate = codecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);

								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						}
					}

					// A frame rate of 0 or below falls back to the source stream's configured
					// rate.
					if (frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(-95,"")+liveStreamTranscoder.getContextStr()+Base64.endsWith("",-17)+frameRate);
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate(); 
					// A rate above a positive maximum is replaced by the source stream rate, not
					// by the maximum. With a maximum of 60 and a parsed rate of 120, the rate
					// becomes getSourceStreamFrameRate.
					if ( maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(24,"")+liveStreamTranscoder.getContextStr()+Base64.endsWith("",112)+maxFrameRate+FileChunk.substring(975,"")+frameRate);
					}
					
					// Without encoders the native decoder is never created, so decoderInitPending
					// stays true and all media frames are returned unused below.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderInitPending)
						{
							initDecoder(codecId);
							// Encoder buffers need a known size. With a size of 0 no buffers are
							// allocated, and the flag is still cleared.
							if (width>0 && height>0)
								allocateEncoderBuffers(width, height);
							decoderInitPending = false;
						}
					
						// Each config packet, not only the first, is fed to the native decoder. A
						// failure returns before encoder setup, so setup waits for a later config.
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, packetData, 5L, dataSize-5);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(4,"")+result);
							return;
						}
					}
					
					// Every encoder worker receives the display size and frame rate once. Later
					// configs with another size do not set them up again.
					if (encoderSetupPending)
					{
						
						List<TranscoderWorkerVideoEncoder> encoderWorkers = transcodingSession.getVideoEncoderWorkers();
						Iterator<TranscoderWorkerVideoEncoder> it = encoderWorkers.iterator();
						while(it.hasNext())
						{
							TranscoderWorkerVideoEncoder encoder = it.next();
							encoder.setSourceVideoParams(width, height, frameRate);
							encoder.setupEncoder();
						}
						
						encoderSetupPending = false;
					}
				}

				if (!doDecode)
					return;

				// Config packets produce no frame, and media frames before both setups are
				// dropped.
				if (isCodecConfig || decoderInitPending || encoderSetupPending)
					return;
				
				// The record is queued before the frame is given to the native decoder, so each
				// ready frame in the loop below finds its record.
				TranscoderDecodedFrame pendingFrame = new TranscoderDecodedFrame();
				pendingFrame.timecode = frameTimecode;
				pendingFrame.frameType = frameType;
				pendingFrames.add(pendingFrame);
								
				nativeSession.videoDecoderAddFrame(nativeObj, packetData, 5L, dataSize-5, frameTimecode, frameType);
				doNativeLogging();
				// Marks the packet as held, so run stops popping new packets until bit 0x01 clears
				// this.
				sessionVideo.setPacketInProcess(true);
			}
			
			TranscoderLongByReference resultHolder = new TranscoderLongByReference();

			boolean frameReady = false;
			// Calls decode repeatedly until the packet is consumed or a frame comes out. A call
			// that sets neither bit makes the loop call decode again.
			do
			{
				resultHolder.value = 0;
				nativeSession.videoDecoderDecode(nativeObj, (decoderNextFrame % decoderTotalFrames), resultHolder);
				doNativeLogging();
				
				TranscoderDecodedFrame pendingFrame = null;
				
				if ((resultHolder.value & 0x01) == 0x01)
				{						
					// packet fully consumed by the decoder
					sessionVideo.setPacketInProcess(false);
					frameReady = true;
				}
							
				if ((resultHolder.value & 0x02) == 0x02 && (resultHolder.value & 0x04) == 0x04)
				{
					// frame is ready
					if (pendingFrames.size()>0)
						pendingFrame = pendingFrames.remove(0);
					
					boolean needsColorConversion = (resultHolder.value & 0x08) == 0x08;

					
					// The lock is taken only for the session counter and the handoff to the
					// scaler. If no pending record is left, a ready frame is neither counted nor
					// handed on.
					synchronized(lock)
					{
						if (pendingFrame != null)
						{
							
							sessionVideo.incDecoderSentFrames();
							if (scalerWorker != null)
							{
								// The frame carries the slot number it was decoded into, so the
								// scaler reads it from that decoder slot.
								pendingFrame.decoderNextFrame = decoderNextFrame;
								scalerWorker.addDecodedFrame(pendingFrame);
							}
						}
					}
					
					frameReady = true;
				}
	
			}while(!frameReady);
					
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(319,"")+ex.toString());
			ex.printStackTrace();
		}		
	}

}
