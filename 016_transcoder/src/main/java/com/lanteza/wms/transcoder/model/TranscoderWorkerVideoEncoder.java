/*
 * Encodes decoded video frames for one transcoder destination with a native encoder and publishes
 * the result. It also forwards pass-through and pre-sorted packets without re-encoding them. init
 * reads the destination settings and registers a frame size with the shared video session, and
 * setupEncoder then configures the native encoder one step at a time, stopping at the first
 * nonzero result. Producers queue work through the three add methods under the session video lock,
 * and run drains that queue, applies frame skipping and forced key frames, submits frames and
 * collects encoded packets. The first encoded packet produces codec info (and, for codec 7, a
 * sequence header) before any frame is sent, either to the session's packet sorter or straight to
 * the publisher under the destination lock.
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Sorter holders built in this class pass this worker as their sender, and queued sorter holders
 * are written to the publisher by sendSorterHolder.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Slot of this destination's frame size in the session's encoder buffers, copied from the
	 * frame size holder in setupEncoder; stays -1 if no holder was found.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Native encoder handle filled in by videoEncoderAdd; remains -1 when adding the encoder
	 * fails.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed to videoEncoderSetDefaults together with the profile id; no code in this class
	 * changes it.
	 */
	private long defaultFlags = 0;
	private long profileId = 0;
	/**
	 * Guarded by this.lock. Items are always removed from the head, so work is handled in arrival
	 * order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private int codec = -1;
	/**
	 * Stays true until codec config has been produced for the first time. While it is true,
	 * encoded packets are not published as frames.
	 */
	private boolean sendCodecConfig = true;
	/**
	 * Destination-level skip count; run adds the encode session's own skip count to it to get the
	 * number of frames dropped between sent frames.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode encodeSession = null;
	/**
	 * -1 means no H.264 frame has been sent yet, so the first frame gets a timecode offset of 0.
	 */
	private long lastTimecode = -1;
	private boolean followSourceKeyFrame = true;
	/**
	 * Used only when followSourceKeyFrame is false, as the modulus applied to frameCounter to
	 * decide when to force a key frame.
	 */
	private int keyFrameInterval = 60;
	/**
	 * Counts only frames that are submitted to the encoder; frames dropped by the skip logic do
	 * not advance it.
	 */
	private long frameCounter = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		// Must run before any other method, because the fields read here (session objects, lock,
		// codec, skip and key-frame settings) are used by setupEncoder and run.
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		// The session video lock is shared, so the frame queue and the session's decoder and
		// encode state are all guarded by one monitor.
		this.lock = this.sessionVideo.getLock();

		this.passThrough = streamDestination.isPassTrough();

		// Pass-through destinations register no frame size and leave frameSize null. Code that
		// reads the frame size (setupEncoder, sendVP8CodecConfig) must not rely on it in that
		// case.
		if (!this.passThrough)
		{
			this.frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc());
			// Registering the size here lets setupEncoder look up the matching holder and its
			// buffer slot later.
			this.sessionVideo.addEncoderFrameSize(this.frameSize);
		}
		this.streamDestination = streamDestination;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
		this.profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		this.codec = streamDestination.getCodec();
		this.skipFrameCount = streamDestination.getSkipFrameCount();
		this.encodeSession = this.sessionVideo.getEncode(this.destinationName);
		this.followSourceKeyFrame = streamDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return this.passThrough;
	}

	/**
	 * Stores the source dimensions and rate on the shared session under the lock. setupEncoder
	 * reads the decoder frame rate back from the session, so the rate only reaches the encoder if
	 * this is called first.
	 */
	public void setSourceVideoParams(int width, int height, double framerate)
	{
		synchronized (this.lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(framerate);
		}
	}

	/**
	 * Native setup steps run in a fixed order, and each one runs only when the previous call
	 * returned 0. A failure logs a warning and skips every later step. Whatever happens, including
	 * pass-through, a missing frame size, a failed step or an exception, the encode session is
	 * marked set up and the transcoder is notified at the end.
	 */
	public void setupEncoder()
	{
		long result = 0;
		try
		{
			if (!this.streamDestination.isPassTrough())
			{
				TranscoderVideoFrameSizeHolder holder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
				// A null holder means this frame size was never registered with the session; the
				// encoder is then left without a handle.
				if (holder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 3 * 13) + this.destinationName + FileChunk.substring(54 - 14, "") + this.frameSize.toString());
				}
				else
				{
					this.encoderFrameIndex = holder.getFrameIndex();
					int crop[] = this.streamDestination.getCrop();
					int srcRect[] = this.streamDestination.getSrcRect();
					// Crop takes precedence over a source rectangle, and only one of them is
					// applied. Only the first four entries are copied, widened to long for the
					// native call; for example, crop {10, 20, 30, 40} becomes a long array with
					// the same four values.
					if (crop != null)
					{
						long crop2[] = new long[4];
						for (int i = 0; i < 4; i++)
						{
							crop2[i] = crop[i];
						}
						this.nativeSession.videoEncoderBufferSetCrop(this.nativeObj, this.encoderFrameIndex, crop2);
					}
					else if (srcRect != null)
					{
						long srcRect2[] = new long[4];
						for (int i = 0; i < 4; i++)
						{
							srcRect2[i] = srcRect[i];
						}
						this.nativeSession.videoEncoderBufferSetSourceRect(this.nativeObj, this.encoderFrameIndex, srcRect2);
					}

					// Out-parameter that receives the new encoder's handle when videoEncoderAdd
					// returns 0.
					TranscoderLongByReference handleRef = new TranscoderLongByReference();

					result = this.nativeSession.videoEncoderAdd(this.nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), handleRef);
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 2 + 102) + this.destinationName + FileChunk.substring(31 * 17, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()));
					}
					else
					{
						this.encoderHandle = handleRef.value;
						// Registers a log context key, built from a fixed prefix and the encoder
						// handle, that maps to this destination's name.
						this.transcodingSession.addLogContextMap(FileChunk.substring(25 - -7, "") + this.encoderHandle, destinationName);

						this.doNativeLogging();

						// Defaults are applied first because the rate, bitrate, size and key-frame
						// calls that follow are made against the encoder after its defaults are
						// set.
						result = this.nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderHandle, this.profileId, this.defaultFlags);
						this.doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(16 + 39, "") + this.destinationName + Base64.endsWith("", 3 * 11) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.substring(1118 / 161, "") + result);
						}
						else
						{
							// Uses the decoder frame rate stored on the session by
							// setSourceVideoParams, not a rate from the destination settings.
							result = this.nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderHandle, this.sessionVideo.getDecoderFrameRate());
							this.doNativeLogging();

							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 9 - -47) + this.destinationName + FileChunk.substring(-25 - 9, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.endsWith("", -35 - -63) + result);
							}
							else
							{
								result = this.nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderHandle, streamDestination.getBitrate());
								this.doNativeLogging();

								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 1065 / 226) + this.destinationName + Base64.endsWith("", -23 - -34) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.substring(270 / 46, "") + result);
								}
								else
								{
									// Uses the holder's actual width and height, the same values
									// later recorded on the encode session.
									result = this.nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderHandle, holder.getActualWidth(), holder.getActualHeight());
									this.doNativeLogging();

									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(958 / 180, "") + this.destinationName + FileChunk.substring(45 * 45, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.endsWith("", 834 / 140) + result);
									}
									else
									{
										// The boolean follow-source setting is passed to the
										// native call as 1 or 0.
										result = this.nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderHandle, streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
										this.doNativeLogging();
										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 49 - 28) + this.destinationName + FileChunk.substring(17 * 15, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.substring(851 / 212, "") + result);
										}
										else
										{
											result = this.nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderHandle, streamDestination.getGPUID());
											this.doNativeLogging();
											if (result != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 45 + 78) + this.destinationName + FileChunk.substring(1014 / 236, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.endsWith("", 616 / 204) + result);
											}
											else
											{
												// Extra encoding parameters are optional. A failure
												// while setting them is only logged, and parameter
												// logging and initialization still run afterwards.
												Map parameterValueMap = streamDestination.getEncodingParameters();
												if (parameterValueMap != null && parameterValueMap.size() > 0)
												{
													// The raw parameter map is resolved against the
													// chosen implementation; if nothing resolves, no
													// native call is made.
													List<TranscoderNativeParameterValue> transcoderNativeParameterValueInstance = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(parameterValueMap, streamDestination.getImplementation());
													if (transcoderNativeParameterValueInstance != null && transcoderNativeParameterValueInstance.size() > 0)
													{
														TranscoderNativeParameterValue transcoderNativeParameterArray[] = transcoderNativeParameterValueInstance.toArray(new TranscoderNativeParameterValue[transcoderNativeParameterValueInstance.size()]);
														result = this.nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderHandle, transcoderNativeParameterArray);
														this.doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(21 * 61, "") + this.destinationName + Base64.endsWith("", 709 / 173) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.substring(-13 - 23, "") + result);
														}
													}
												}

												if (streamDestination.isLogEncodingParameters())
												{
													// When parameter logging is requested, the encoder's
													// current values are read back and each one is
													// logged as two lines: its data type and
													// description, then its group, name and value.
													List<? extends TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getImplementation(), true);
													if (parameterList != null && parameterList.size() > 0)
													{
														TranscoderNativeParameterValue parameterArray[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
														result = this.nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderHandle, parameterArray);
														this.doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(61 * 13, "") + this.destinationName + Base64.endsWith("", 678 / 182) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.endsWith("", 29 * 43) + result);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(Base64.endsWith("", 13 * 43) + this.destinationName + FileChunk.substring(1131 / 233, ""));
															for (int pi = 0; pi < parameterArray.length; pi++)
															{
																// Each returned element is cast to
																// TranscoderNativeParameterHolder to reach its
																// description and value formatting.
																TranscoderNativeParameterHolder tempParam = (TranscoderNativeParameterHolder) parameterArray[pi];
																logger.info(FileChunk.substring(57 * 37, "") + tempParam.dataTypeToString() + FileChunk.substring(106 + 112, "") + tempParam.getDescription());
																logger.info(tempParam.getGroupName() + "" + tempParam.getVariableName() + FileChunk.substring(22 - -37, "") + tempParam.valueToString());
															}
														}
													}
												}

												// Initialization comes last, after every setting
												// above, so the encoder starts with the configured
												// values.
												result = this.nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderHandle);
												this.doNativeLogging();
												if (result != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 13 * 51) + this.destinationName + FileChunk.substring(-18 + 43, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.substring(446 / 73, "") + result);
												}
												else
												{
													// Locks are taken in the order session video lock,
													// then encode lock, matching the nesting used
													// elsewhere in this class.
													synchronized (this.lock)
													{
														TranscoderSessionVideoEncode encode = this.sessionVideo.getEncode(this.destinationName);
														if (encode != null)
														{
															synchronized (encode.getLock())
															{
																encode.setEncoderWidth((int) holder.getActualWidth());
																encode.setEncoderHeight((int) holder.getActualHeight());
																encode.setEncoderFrameRate(this.sessionVideo.getDecoderFrameRate());
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs the result of the last native step that completed before the exception.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 19 * 49) + this.destinationName + FileChunk.substring(54 + 33, "") + result);
		}

		// Runs after the try block, so setup is reported complete even when configuration failed.
		this.encodeSession.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.encodeSession);
	}

	/**
	 * Builds one info line from the destination name, bitrate and, when codec info exists, codec,
	 * profile, level, coded and display size and frame rate. Codec id 7 gets H.264 profile and
	 * level names, while other codecs print the raw numbers. It then sets the destination's
	 * log-stop flag.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo videoCodecInfo = this.encodeSession.getCodecInfo();
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.substring(-4 - -12, "") + destinationName + Base64.endsWith("", 1284 / 241));
		sb.append(FileChunk.substring(-41 - -22, "") + this.streamDestination.getBitrate() + FileChunk.substring(32 + 80, ""));
		if (videoCodecInfo != null)
		{
			sb.append(Base64.endsWith("", 47 - 17) + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + Base64.endsWith("", 53 - 10));
			sb.append(FileChunk.substring(932 / 173, "") + ((videoCodecInfo.getCodecId() == 7) ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile() + "") + FileChunk.substring(34 + 33, ""));
			sb.append(Base64.endsWith("", 90 + 98) + ((videoCodecInfo.getCodecId() == 7) ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel() + "") + Base64.endsWith("", 499 / 105));
			sb.append(FileChunk.substring(739 / 141, "") + videoCodecInfo.getVideoWidth() + "" + videoCodecInfo.getVideoHeight() + Base64.endsWith("", -59 - -3));
			sb.append(FileChunk.substring(44 - -40, "") + videoCodecInfo.getDisplayWidth() + "" + videoCodecInfo.getDisplayHeight() + FileChunk.substring(106 + 25, ""));
			sb.append(FileChunk.substring(85 - 79, "") + videoCodecInfo.getFrameRate());
		}

		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, Base64.endsWith("", 6 + 77), "", 200, liveStreamTranscoder.getStreamName());

		this.streamDestination.setLogStop(true);
	}

	/**
	 * Each add method wraps its payload in a TranscoderEncodeFrameHolder and queues it under the
	 * lock. run later checks the holder's three payload fields one by one. runIfNeeded is called
	 * while the lock is still held.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized (this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized (this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			this.runIfNeeded();
		}
	}

	/**
	 * An inactive worker reports no work even when frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (!this.active)
				return false;

			return this.frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String destination)
	{
		this.destinationName = destination;
	}

	/**
	 * Writes a 5-byte FLV video tag header ahead of the encoded data. Byte 0 holds the frame type
	 * in the upper nibble and the codec id in the lower; for example, codec 7 with frameType 1
	 * gives 0x17. Byte 1 is 1, marking a NALU packet, and bytes 2 to 4 hold a 24-bit composition
	 * time offset, which is always 0 here. An empty or null buffer returns false, and any other
	 * packet returns true, even when the inner send failed and was only logged.
	 */
	public boolean sendH264Frame(TranscoderPacket encodedPacket)
	{
		boolean result = false;

		try
		{
			if (encodedPacket.buffer != null && encodedPacket.len > 0)
			{
				int compositionTimeOffset = 0;

				long timecodeOffset = 0;
				if (this.lastTimecode >= 0)
					timecodeOffset = encodedPacket.timecode - this.lastTimecode;
				this.lastTimecode = encodedPacket.timecode;

				byte cfh[] = new byte[5];
				cfh[0] = (byte) (this.codec + (encodedPacket.frameType << 4));
				cfh[1] = 0x01;
				cfh[2] = (byte) ((compositionTimeOffset >> 16) & 0xFF);
				cfh[3] = (byte) ((compositionTimeOffset >> 8) & 0xFF);
				cfh[4] = (byte) (compositionTimeOffset & 0xFF);

				try
				{
					// With a packet sorter, header and payload are placed as two fragments in a
					// holder of tag type 9 (FLV video) and the sorter decides when they are sent.
					// Without one, they are written directly to the publisher under the
					// destination lock.
					TranscoderPacketSorterSession sorter = this.transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder priorFrameHolder = new TranscoderPacketSorterHolder(this, 9, encodedPacket.timecode);
						priorFrameHolder.addFragment(cfh, 0, cfh.length);
						priorFrameHolder.addFragment(encodedPacket.buffer, 0, (int) encodedPacket.len);
						sorter.addVideoPacket(this.destinationName, priorFrameHolder);
					}
					else
					{
						synchronized (this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								// startVideoData is given the total length of header plus payload,
								// and the two incremental writes that follow must add up to
								// exactly that length.
								publisher.startVideoData((int) (cfh.length + encodedPacket.len), encodedPacket.timecode);
								publisher.addVideoDataInc(cfh, 0, cfh.length);
								publisher.addVideoDataInc(encodedPacket.buffer, 0, (int) encodedPacket.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 965 / 139) + this.destinationName + FileChunk.substring(20 + 91, "") + e.toString());
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(748 / 227, "") + this.destinationName + Base64.endsWith("", 445 / 68) + e.toString());
		}

		return result;
	}

	/**
	 * Uses a 1-byte header: 8 in the lower nibble and the frame type in the upper, so a frame type
	 * of 1 gives 0x18. Routing and return value follow the same rules as sendH264Frame.
	 */
	public boolean sendVP8Frame(TranscoderPacket encodedPacket)
	{
		boolean result = false;

		try
		{
			if (encodedPacket.buffer != null && encodedPacket.len > 0)
			{
				byte cfh[] = new byte[1];
				cfh[0] = (byte) (8 | (encodedPacket.frameType << 4));

				try
				{
					TranscoderPacketSorterSession sorter = this.transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder priorFrameHolder = new TranscoderPacketSorterHolder(this, 9, encodedPacket.timecode);
						priorFrameHolder.addFragment(cfh, 0, cfh.length);
						priorFrameHolder.addFragment(encodedPacket.buffer, 0, (int) encodedPacket.len);
						sorter.addVideoPacket(this.destinationName, priorFrameHolder);
					}
					else
					{
						synchronized (this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (1 + encodedPacket.len), encodedPacket.timecode);
								publisher.addVideoDataInc(cfh, 0, cfh.length);
								publisher.addVideoDataInc(encodedPacket.buffer, 0, (int) encodedPacket.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", -39 - 14) + this.destinationName + FileChunk.substring(94 + 6, "") + e.toString());
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 92 + 15) + this.destinationName + Base64.endsWith("", 47 * 21) + e.toString());
		}

		return result;
	}

	/**
	 * The AMF packet's data is forwarded as-is with its absolute timecode and no header added.
	 * Without a sorter or publisher, nothing is written but the method still returns true.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;

		try
		{
			TranscoderPacketSorterSession sorter = this.transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorter.addVideoPacket(this.destinationName, sorterHolder);
			}
			else
			{
				synchronized (this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(55 * 47, "") + this.destinationName + FileChunk.substring(27 - -45, "") + e.toString());
		}

		return result;
	}

	/**
	 * No bitstream is parsed and nothing is published to the stream. Codec info is built from the
	 * encoder frame size and pushed to the encode session, the destination and the transcoder. If
	 * the frame size lookup fails, the resulting exception is caught and false is returned, so run
	 * keeps sendCodecConfig set and tries again on the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder encoderFrameSize = this.sessionVideo.getEncoderFrameSize(this.frameSize);

			videoCodecInfo.setCodecId(8);
			videoCodecInfo.setVideoWidth((int) encoderFrameSize.getActualWidth());
			videoCodecInfo.setVideoHeight((int) encoderFrameSize.getActualHeight());
			videoCodecInfo.setDisplayWidth((int) encoderFrameSize.getActualWidth());
			videoCodecInfo.setDisplayHeight((int) encoderFrameSize.getActualHeight());
			this.encodeSession.setCodecInfo(videoCodecInfo);
			this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.encodeSession, videoCodecInfo);

			this.logCodecInfo();
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 13 * 25) + this.destinationName + FileChunk.substring(28 + 14, "") + e.toString());
		}

		return result;
	}

	/**
	 * Takes the parameter sets from an encoded frame, converts them to an AVCC record and decodes
	 * that record again to obtain profile, level, sizes and frame rate. Codec info is then stored
	 * and announced, and the AVCC record is published as a sequence header. If any step yields
	 * null, false is returned and run tries again with the next encoded packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
				if (codecConfig != null)
				{
					byte[] data = H264Utils.codecConfigInfoToAVCC(codecConfig);
					if (data != null)
					{
						H264CodecConfigInfo codecInfoH264 = H264Utils.decodeAVCC(data, 0);
						if (codecInfoH264 != null)
						{
							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(codecInfoH264.levelIDC);
							videoCodecInfo.setVideoProfile(codecInfoH264.profileIDC);
							videoCodecInfo.setVideoWidth(codecInfoH264.width);
							videoCodecInfo.setVideoHeight(codecInfoH264.height);
							videoCodecInfo.setDisplayWidth(codecInfoH264.displayWidth);
							videoCodecInfo.setDisplayHeight(codecInfoH264.displayHeight);
							videoCodecInfo.setFrameRate(codecInfoH264.frameRate);
							// The AVCC bytes are kept with the codec info as well as being
							// published below.
							videoCodecInfo.setCodecConfig(data);
							this.encodeSession.setCodecInfo(videoCodecInfo);
							this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
							this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.encodeSession, videoCodecInfo);

							this.logCodecInfo();

							int compositionTimeOffset = 0;
							byte cfh[] = new byte[5];
							// key frame type in the upper nibble
							cfh[0] = (byte) ((1 << 4) + this.codec);
							// 0 marks an AVC sequence header, where regular frames use 1.
							cfh[1] = 0;
							cfh[2] = (byte) ((compositionTimeOffset >> 16) & 0xFF);
							cfh[3] = (byte) ((compositionTimeOffset >> 8) & 0xFF);
							cfh[4] = (byte) (compositionTimeOffset & 0xFF);

							try
							{
								TranscoderPacketSorterSession sorter = this.transcodingSession.getPacketSorter();
								if (sorter != null)
								{
									TranscoderPacketSorterHolder priorFrameHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
									priorFrameHolder.addFragment(cfh, 0, cfh.length);
									priorFrameHolder.addFragment(data, 0, data.length);
									sorter.addVideoPacket(this.destinationName, priorFrameHolder);
								}
								else
								{
									synchronized (this.sessionDestination.getLock())
									{
										Publisher publisher = this.sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(cfh.length + data.length, packet.timecode);
											publisher.addVideoDataInc(cfh, 0, cfh.length);
											publisher.addVideoDataInc(data, 0, data.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(99 + 10, "") + this.destinationName + Base64.endsWith("", 508 / 78) + e.toString());
							}

							result = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(56 - -34, "") + this.destinationName + FileChunk.substring(189 / 38, "") + e.toString());
		}

		return result;
	}

	/**
	 * Records the output codec id on the publisher's stream. Nothing happens when the destination
	 * has no publisher yet.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);
		}
	}

	/**
	 * Called for queued sorter holders. It starts a video packet using fragmentList.size() as the
	 * length and the holder's timecode, then writes every fragment in order. Returns true even
	 * when there is no publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean result = false;
		try
		{
			synchronized (this.sessionDestination.getLock())
			{
				Publisher publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					List<RTPPacketFragment> fragmentList = sorterHolder.fragmentList.getFragments();
					for (RTPPacketFragment fragment : fragmentList)
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(889 / 225, "") + this.destinationName + Base64.endsWith("", 45 + 35) + e.toString());
		}
		return result;
	}

	/**
	 * Each invocation takes at most maxCycleCount + 1 items from the queue. For example, with
	 * maxCycleCount 2 it stops when count reaches 3. It then clears isRunning and calls
	 * runIfNeeded under the lock, as producers do after queueing.
	 */
	public void run()
	{
		long commandId = 0;
		int count = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				synchronized (this.lock)
				{
					boolean stop = false;

					// Stops once the worker is inactive, the cycle budget is used up or the queue
					// is empty; all three cases take the same exit path.
					if (!this.active || count > this.maxCycleCount)
						stop = true;
					else if (this.frameQueue.size() > 0)
					{
						frameHolder = this.frameQueue.remove(0);
						count++;
					}
					else
						stop = true;

					if (stop)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}

				if (frameHolder.encoderNextFrame != null)
				{
					boolean sendFrame = true;

					synchronized (this.lock)
					{
						// With keyFramesOnly, only frames of type 1 are sent. Otherwise, with a
						// combined skip count N, a type 1 frame or N skipped frames in a row lets
						// the frame through and resets the counter. For example, with N = 2,
						// non-key frames are skipped, skipped, then sent, so one frame in three is
						// sent.
						int localSkip = this.skipFrameCount + this.encodeSession.getSkipFrameCount();
						boolean keyFramesOnly = this.encodeSession.isKeyFramesOnly();
						int framesSkipped = this.encodeSession.getFramesSkipped();

						if (keyFramesOnly)
						{
							sendFrame = frameHolder.encoderNextFrame.frameType == 1;
							framesSkipped = 0;
						}
						else if (localSkip > 0)
						{
							if (frameHolder.encoderNextFrame.frameType == 1 || framesSkipped >= localSkip)
							{
								framesSkipped = 0;
							}
							else
							{
								sendFrame = false;
								framesSkipped++;
							}
						}
						else
						{
							framesSkipped = 0;
						}

						// The skip counter lives on the encode session, so it carries over between
						// frames and between run invocations.
						this.encodeSession.setFramesSkipped(framesSkipped);
					}

					if (sendFrame)
					{
						try
						{
							// Send to encoder
							List<TranscoderPacket> encodeFrames = new ArrayList<TranscoderPacket>();
							long gop = 0;

							// 1 forces a key frame, 2 an inter frame
							if (!this.followSourceKeyFrame)
								gop = (this.frameCounter % this.keyFrameInterval) == 0 ? 1 : 2;

							this.frameCounter++;

							if (this.streamDestination.isOverlayAvailable())
							{
								// Pending overlays are taken and cleared in one call. A null entry
								// clears that overlay slot, disabled overlays are left untouched,
								// and an enabled overlay is loaded and applied only when its
								// frame's a() check passes.
								Map<Integer, TranscoderVideoOverlayFrame> pendingOverlayMap = this.streamDestination.getAndClearPendingOverlays();
								for (int overlayIndex : pendingOverlayMap.keySet())
								{
									TranscoderVideoOverlayFrame overlayFrame = pendingOverlayMap.get(overlayIndex);
									if (overlayFrame == null)
									{
										this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, this.encoderFrameIndex, overlayIndex, null);
									}
									else if (overlayFrame.isEnabled())
									{
										overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
										TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
										if (videoFrame.a())
											this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, this.encoderFrameIndex, overlayIndex, videoFrame);
									}
								}
							}

							// Taking the scaler frame number modulo the encoder total frames maps
							// it to a buffer slot; for example, frame 19 with 8 total frames uses
							// slot 3. A nonzero result is only logged, and the code then goes on
							// to fetch encoded frames.
							commandId = this.nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderHandle, frameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, gop);
							this.doNativeLogging();
							if (commandId != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.substring(1202 / 180, "") + this.destinationName + FileChunk.substring(91 - 23, "") + commandId);

							// The native call fills encodeFrames, which can hold any number of
							// packets, including none.
							commandId = this.nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderHandle, encodeFrames);
							this.doNativeLogging();
							if (commandId != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.substring(29 * 27, "") + this.destinationName + FileChunk.substring(767 / 137, "") + commandId);

							if (this.streamDestination.isFrameGrabAvailable())
							{
								// Frame grabs read the same buffer slot that was just submitted. A
								// grab is handed to the vhost handler thread pool only when the
								// native call filled in its bytes.
								List<TranscoderFrameGrabHolder> pendingFrameGrabs = this.streamDestination.getAndClearPendingFrameGrabs();
								for (TranscoderFrameGrabHolder pendingFrameGrab : pendingFrameGrabs)
								{
									TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
									nativeVideoFrame.setWidth(pendingFrameGrab.width);
									nativeVideoFrame.setHeight(pendingFrameGrab.height);
									this.nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, frameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, nativeVideoFrame);
									if (nativeVideoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(pendingFrameGrab, nativeVideoFrame);
										this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}

							// Push to output stream
							for (TranscoderPacket encodedPacket : encodeFrames)
							{
								// Codec config is produced from the first encoded packet. When
								// that succeeds, the same packet is also sent as a frame in this
								// pass, because sendCodecConfig is already false by the check
								// below. When it fails, the packet is dropped. For codecs other
								// than 7 and 8, the flag is cleared but no send branch matches, so
								// nothing is published.
								if (this.sendCodecConfig)
								{
									this.setPublishCodec(this.codec);

									switch (this.codec)
									{
										case 7:
											if (this.sendH264CodecConfig(encodedPacket))
												this.sendCodecConfig = false;
											break;
										case 8:
											if (this.sendVP8CodecConfig(encodedPacket))
												this.sendCodecConfig = false;
											break;
										default:
											this.sendCodecConfig = false;
											break;
									}
								}

								if (!this.sendCodecConfig)
								{
									switch (this.codec)
									{
										case 7:
											sendH264Frame(encodedPacket);
											break;
										case 8:
											sendVP8Frame(encodedPacket);
											break;
									}
								}
							}

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("", 679 / 183) + this.destinationName + Base64.endsWith("", 20 - -6) + e.toString());
						}
					}

					// Runs for every queued decoded frame, whether it was skipped or sent, and
					// also after an encode exception, because that exception is caught just above.
					this.videoScalerWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.encoderNextFrame);
				}

				// The payload fields are checked independently; each one that is set is forwarded.
				if (frameHolder.packet != null)
					this.sendPassThroughPacket(frameHolder.packet);

				if (frameHolder.sorterHolder != null)
					this.sendSorterHolder(frameHolder.sorterHolder);

				// Runs once for every item taken from the queue, whatever its payload.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Errors are logged and the loop continues, so a failure on one item does not end
				// the run.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(25 * 11, "") + e.toString());
				e.printStackTrace();
			}

		}
	}

}
