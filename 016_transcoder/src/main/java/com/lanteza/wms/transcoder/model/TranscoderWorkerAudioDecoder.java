/*
 * Decodes the audio packets of a live transcoding session and feeds the decoded frames to the
 * session's audio encoders. handlePacket queues packets in the shared session audio object under
 * its lock, and run pops them one at a time while the worker is active and the session offers a
 * next decoder frame slot. run then calls processPacket outside the lock. processPacket sends
 * packets to pass-through encoders and learns codec info from the AAC codec config or from the
 * first MP3, G.711 or Speex packet. It then creates the native decoder and sets up the encoders
 * once. After that it decodes a first frame to learn the real sample rate and channels,
 * initializes the encoders and allocates the decoder buffers. From then on it decodes each frame
 * into a ring slot and queues one frame record for each non-pass-through encoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio audioSource = null;
	
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Both flags stay true until the first packet that yields codec info is handled. Clearing them
	 * means a later codec config neither recreates the decoder nor sets up the encoders again.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	/**
	 * Overwritten with the layer from the first MP3 header before createDecoder runs, so the MP3
	 * decoder is built for the layer actually in the stream.
	 */
	private int mp3DecoderImpl = 3;

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceAudio sourceAudio)
	{
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		// Taking the lock from the session audio object makes this worker and the session
		// synchronize on one monitor.
		lock = sessionAudio.getLock();
		audioSource = sourceAudio;
	}
	
	private final void allocateDecoderBuffers(int codec,int chans, int sampleRate)
	{
		try
		{
			
			long err = 0;
			
			// The ring gets getDecoderTotalFrames slots. Each slot is then allocated with a buffer
			// size chosen per codec: 2048 for MP3, 1024 for AAC and every other codec.
			err = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (err != 0)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.util.Base64.endsWith("", 315)+err);
				return;
			}

			// Failures are logged and end the method early. No error reaches the caller, which
			// carries on with the encoders it has already initialized.
			long bufferSize = 1024;

			switch (codec)
			{
				case 2: // MP3
					bufferSize = 2048;
					break;
					
				case 10: // AAC
					bufferSize = 1024;
					break;
					
			}

			err = nativeSession.audioDecoderBuffersAllocate(nativeObj, bufferSize, chans, sampleRate);
			doNativeLogging();
			if (err != 0)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.io.FileChunk.substring(3, "")+err);
				return;
			}
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(com.lanteza.util.Base64.endsWith("", 45)+e.toString());
		}
	}
	
	private final void createDecoder(int codec)
	{
		try
		{
			long err = 0;
			
			// Other codecs use the implementation configured on the transcoder.
			int decodeImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codec);
			// MP3 uses the layer found in the stream header
			if (codec == 2)
				decodeImplementation = mp3DecoderImpl;

			err = nativeSession.audioDecoderCreate(nativeObj, codec, decodeImplementation);
			doNativeLogging();
			if (err != 0)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.util.Base64.endsWith("", 703)+err);
				return;
			}

			err = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (err != 0)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.util.Base64.endsWith("", 5)+err);
				return;
			}

			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();

			StringBuffer sb = new StringBuffer();
			
			if (codecInfo != null)
			{
				// The info line gives codec, object type, sample rate and channels. AAC and MP3
				// object types are rendered by name, and other codecs show them as a number.
				sb.append(com.lanteza.util.Base64.endsWith("", 989)+com.lanteza.util.FLVUtils.audioCodecToString(codecInfo.getCodecId())+com.lanteza.io.FileChunk.substring(15, ""));
				sb.append(com.lanteza.util.Base64.endsWith("", 93)+(codecInfo.getCodecId()==10 || codecInfo.getCodecId()==2 ?
													com.lanteza.wms.media.aac.AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) :
													codecInfo.getAudioObjectType()+"")+com.lanteza.io.FileChunk.substring(3, ""));
				sb.append(com.lanteza.util.Base64.endsWith("", 3)+codecInfo.getAudioSampleFrequency()+com.lanteza.util.Base64.endsWith("", -94));
				sb.append(com.lanteza.util.Base64.endsWith("", 4)+codecInfo.getAudioChannels());
			}
			
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString()+"", null,com.lanteza.util.Base64.endsWith("", 50),"", 200, liveStreamTranscoder.getStreamName());
			
			audioSource.setLogStop(true);
			
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(com.lanteza.util.Base64.endsWith("", 1305)+e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker never reports waiting work.
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();

			return false;			
		}		
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{	
		synchronized(lock)
		{			
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized(lock)
		{			
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass takes the next packet under the lock and decodes it outside the lock, so producers
	 * can queue packets during the native decode. The loop ends when the worker is inactive, when
	 * no decoder slot is free (a negative next frame), when the queue is empty, or when loopCnt
	 * exceeds maxCycleCount. Because the check comes before the increment, a maxCycleCount of 10
	 * processes 11 packets in one run.
	 */
	public void run()
	{
		int loopCnt = 0;
		
		
		while(true)
		{
			try
			{
				// get packet
				AMFPacket packet = null;
				long decoderNextFrame = -1;
				
				boolean processPacket = true;
				
				synchronized(lock)
				{					
					if (!active || loopCnt > maxCycleCount || (decoderNextFrame = sessionAudio.getDecoderNextFrame()) < 0)
					{
						// isRunning is cleared inside the lock before runIfNeeded, so this state
						// change and the queue check happen together with any packet a producer
						// adds.
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					TranscoderAMFPacketHolder holder = sessionAudio.popPacket();
					if (holder != null)
					{
						packet = holder.packet;
						
						// a decoder filter of 255 drops every packet except codec config
						if (packet != null && !com.lanteza.util.FLVUtils.isAudioCodecConfig(packet))
						{
							// A null packet skips this filter and is still counted, and
							// processPacket ignores it later.
							if (sessionAudio.getDecoderFilter() == 255)
								processPacket = false;
						}
						
						// only packets that are processed count toward the cycle limit
						if (processPacket)
							loopCnt++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// process packet
				if (processPacket)
				{
					processPacket(packet, decoderNextFrame);
				}
			}
			catch (Exception e)
			{
				// An exception drops only the current packet, and the loop goes on to the next
				// one.
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(com.lanteza.util.Base64.endsWith("", 73)+e.toString());
			}		
		}
	}
	
	private final void processPacket(AMFPacket packet,long decoderNextFrame)
	{
		try
		{
			long err = 0;
			
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			boolean processPacket = true;
			
			List<TranscoderWorkerAudioEncoder> encoderList = transcodingSession.getAudioEncoderWorkers();
			
			// 8 is the audio packet type
			if (packet != null && packet.getType() == 8)
			{
				
				if (sessionAudio.getPassThroughCount() > 0)
				{
					// only add the packet to the encoders who want it
					int encoderCnt = 0;
					for(int i=0;i<encoderList.size();i++)
					{
						TranscoderWorkerAudioEncoder encoderXcoder = encoderList.get(i);
						if (encoderXcoder.isPassThrough())
							encoderXcoder.addPassThroughPacket(packet);
						else
							encoderCnt++;
					}
					
					// If every encoder is pass-through, the frame is counted as sent and marked
					// done for all of them, and decoding is skipped. Codec detection below still
					// runs and still records the codec info.
					if (encoderCnt == 0)
					{
						synchronized(lock)
						{			
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							processPacket = false;
						}
					}
				}
				
				
				boolean isCodecConfig = com.lanteza.util.FLVUtils.isAudioCodecConfig(packet);
				byte[] packetData = packet.getData();
				int packetSize = packet.getSize();

				// This runs after pass-through forwarding, so packets of two bytes or fewer still
				// reach pass-through encoders. Decoding needs the tag byte plus payload, and AAC
				// needs two header bytes.
				if (packetSize <= 2)
					return;
					
				long timecode = packet.getAbsTimecode();
			
				int codec = com.lanteza.util.FLVUtils.getAudioCodec(packetData[0]);
				// The offset skips the leading tag byte, from which the codec is read.
				int offset = 1;

				boolean mediaConfigChanged = false;
				
				// AAC packets carry an extra packet type byte
				if (codec == 10)
				{
					offset++;

				}
				
				com.lanteza.wms.media.model.MediaCodecInfoAudio mediaCodecInfo = null;
				
				if (isCodecConfig)
				{
					// AAC
					if (codec == 10)
					{
						com.lanteza.wms.media.aac.AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, offset);
						
						if (aacFrame != null)
						{
							// For example, a 4-byte AAC config packet with offset 2 yields a
							// 2-byte codec setup.
							byte[] codecSetup = new byte[packet.getSize()-offset];
							System.arraycopy(packetData, offset, codecSetup, 0,codecSetup.length);
							
							mediaCodecInfo = new com.lanteza.wms.media.model.MediaCodecInfoAudio();
							mediaCodecInfo.setCodecId(codec);
							mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							mediaCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							mediaCodecInfo.setAudioChannels(aacFrame.getChannels());
							mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							mediaCodecInfo.setCodecConfig(codecSetup);
							
							sessionAudio.setCodecInfo(mediaCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
						}
					}
					// This is set for every codec config packet, even one whose AAC config could
					// not be parsed.
					mediaConfigChanged = true;
				}
				else if (decoderPending || encoderPending)
				{
					switch (codec)
					{
						case 2: // MP3
						{
							// The tag byte plus the 4-byte frame header copied from offset 1 are
							// needed. When no header syncs, the pending flags stay set and the
							// next packet is tried.
							if (packet.getSize() < 5)
								break;
							
							byte[] headerBytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();

							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

							int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
							if (header == 0)
								break;

							MP3BufferedDecoder.decodeHeader(header, 0, headerData);
							
							int channels = 2;
							
							switch (headerData.h_mode)
							{
								case 0: // stereo
									channels = 2;
									break;
								case 1: // joint stereo
									channels = 2;
									break;
								case 2: // dual channel
									channels = 2;
									break;
								case 3: // mono
									channels = 1;
									break;
							}
						
							mediaCodecInfo = new com.lanteza.wms.media.model.MediaCodecInfoAudio();
							mediaCodecInfo.setCodecId(codec);
							mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							mediaCodecInfo.setAudioChannels(channels);
							mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							
							mp3DecoderImpl = headerData.h_layer;
							
							sessionAudio.setCodecInfo(mediaCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
							mediaConfigChanged = true;

						}
							break;

						case 7: // G.711 A-law
						case 8: // G.711 mu-law
							
							// The codec info here is fixed at mono 16000 Hz. The native
							// first-frame setup below uses its own rate, 8000 or the RTP track's
							// timescale.
							mediaCodecInfo = new com.lanteza.wms.media.model.MediaCodecInfoAudio();
							mediaCodecInfo.setCodecId(codec);
							mediaCodecInfo.setAudioObjectType(0);
							mediaCodecInfo.setAudioSamplesPerFrame(1024);
							
							int chans = 1;
							int sampleRate = 16000;
							mediaCodecInfo.setAudioChannels(chans);
							mediaCodecInfo.setAudioSampleFrequency(sampleRate);
							sessionAudio.setCodecInfo(mediaCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
							mediaConfigChanged = true;
							break;

						case 11: // Speex
							
							mediaCodecInfo = new com.lanteza.wms.media.model.MediaCodecInfoAudio();
							mediaCodecInfo.setCodecId(codec);
							mediaCodecInfo.setAudioObjectType(1);
							mediaCodecInfo.setAudioSamplesPerFrame(320);
							
							// chans and sampleRate were declared in the G.711 case. Speex assigns
							// them again because all switch cases share one scope.
							chans = 1;
							sampleRate = 16000;
							mediaCodecInfo.setAudioChannels(chans);
							mediaCodecInfo.setAudioSampleFrequency(sampleRate);
							sessionAudio.setCodecInfo(mediaCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
							mediaConfigChanged = true;
							break;

					}
				}
				
				if (processPacket)
				{

					if (mediaConfigChanged)
					{
						if (decoderPending)
						{
							// With no encoders, no decoder is created, yet the flag below is still
							// cleared. A failed config decode returns first and leaves the flag
							// set for the next config packet.
							if (sessionAudio.getEncoderCount() > 0)
							{
								
								createDecoder(codec);
								if (isCodecConfig)
								{
									err = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, packetData, offset, packetSize-offset);
									doNativeLogging();
									if (err != 0)
									{
										com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.io.FileChunk.substring(1815, "")+err);
										return;
									}
								}
							}
							
							decoderPending = false;
						}
						
						if (encoderPending)
						{
							// Every encoder is set up, including pass-through ones.
							for (TranscoderWorkerAudioEncoder transcoderXcoder : encoderList)
							{
								transcoderXcoder.setupEncoder();
							}
							encoderPending = false;
						}	
					}
				
					if (!isCodecConfig)
					{
						if (!decoderPending && !encoderPending && sessionAudio.getEncoderCount() > 0)
						{
		
							long isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							doNativeLogging();
							if (isFirstFrameDecoded == 0)
							{
								// G.711 A-law or mu-law
								if (codec == 7 || codec == 8)
								{
									// setup block: 1, sample rate, channels
									byte[] setupData = new byte[9];
									int setupSampleRate = 8000;
									int setupChannels = 1;
									
									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											com.lanteza.wms.rtp.model.RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												com.lanteza.wms.rtp.model.RTPTrack audioTrack = rtpStream.getAudioTrack();
												if (audioTrack != null)
												{
													setupSampleRate = audioTrack.getTimescale();
												}
											}
										}
									}
									
									// The 9-byte setup block holds 1 in byte 0, the sample rate in
									// bytes 1 to 4 and the channel count in bytes 5 to 8, laid out
									// by BufferUtils.intToByteArray.
									setupData[0] = 1;
									
									int outOffset = 1;
									
									com.lanteza.util.BufferUtils.intToByteArray(setupSampleRate,setupData,outOffset,4);
									outOffset = outOffset+4;
									
									com.lanteza.util.BufferUtils.intToByteArray(setupChannels,setupData,outOffset,4);
									
									
									err = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, setupData, 0, setupData.length);
								}
								else
								{
									// For other codecs, the packet itself primes the decoder. If
									// the decoder then reports a first frame, the same packet is
									// decoded again in full below.
									err = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, packetData, offset, packetSize-offset);
								}
								doNativeLogging();
								if (err != 0)
								{
									com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.util.Base64.endsWith("", 107)+err);
									return;
								}
								
								isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								if (isFirstFrameDecoded == 0)
									return;
								
								TranscoderLongByReference sampleRate = new TranscoderLongByReference();
								nativeSession.audioDecoderGetSampleRate(nativeObj,sampleRate);
								doNativeLogging();
								
								int sampleRateInt = (int)sampleRate.value;
								
								TranscoderLongByReference chans = new TranscoderLongByReference();
								nativeSession.audioDecoderGetChannels(nativeObj,chans);
								doNativeLogging();
	
								int chansInt = (int)chans.value;
								
								// The encoders are initialized with the channels and rate the
								// decoder reports, not with the codec info. This happens before
								// the buffers are allocated and the session records the values.
								for (TranscoderWorkerAudioEncoder transcoderXcoder : encoderList)
								{
									transcoderXcoder.initializeEncoder(chansInt, sampleRateInt);
								}
								
								allocateDecoderBuffers(codec, chansInt, sampleRateInt);
		
								sessionAudio.setDecoderAudioInfo(chansInt, sampleRateInt);
							}
							
							if (isFirstFrameDecoded != 0)
							{
								// The frame goes into ring slot decoderNextFrame %
								// decoderTotalFrames; for example, next frame 11 with 8 slots
								// lands in slot 3.
								err = nativeSession.audioDecoderDecodeFrame(nativeObj, packetData, offset, packetSize-offset, timecode, decoderNextFrame % decoderTotalFrames);
								doNativeLogging();
								if (err != 0)
								{
									com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.util.Base64.endsWith("", -58)+err);
									return;
								}
	
								synchronized(lock)
								{			
	
									sessionAudio.incDecoderSentFrames();
									
									int frameCounter = 0;
									// Each non-pass-through encoder gets a record of the slot.
									// frameCounter, the number of encoders handed this slot, is
									// then registered against decoderNextFrame.
									for (TranscoderWorkerAudioEncoder transcoderXcoder : encoderList)
									{
										if(transcoderXcoder.isPassThrough())
											continue;

										frameCounter++;
										
										TranscoderDecodedFrame encoderFrame = new TranscoderDecodedFrame(); 
										
										encoderFrame.decoderNextFrame = decoderNextFrame;
										transcoderXcoder.addEncoderFrame(encoderFrame);
									}
									
									if (frameCounter > 0)
									{
									    sessionAudio.addEncoderFrameCounter(decoderNextFrame,frameCounter);
	                                }
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and the packet is dropped, while the caller's loop continues.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.io.FileChunk.substring(375, "")+e.toString());
			e.printStackTrace();
		}
	}
}
