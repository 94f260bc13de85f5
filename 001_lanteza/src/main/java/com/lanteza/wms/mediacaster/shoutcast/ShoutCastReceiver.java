/*
 * Pulls a remote audio feed over a network session and republishes it as a live media stream. init
 * creates and publishes a clientless stream, resolves the stream name to a URL and queues a
 * Reconnector on the vhost thread pool, which opens the session; onData then feeds raw bytes to a
 * ShoutCastDecoder, whose callbacks on the inner FrameReceiver turn MP3 and AAC frames and
 * metadata maps into audio and data packets. A watchdog checks whether play packets keep arriving
 * and forces a reconnect once they stop for longer than streamTimeout. The reconnectScheduled and
 * watchdogRunning flags, guarded by watchdogLock, keep the watchdog and the reconnector from
 * working at the same time. Stream, session and URL state is changed under the shared lock, and
 * metadata listeners are called from copies of the listener set.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener 
{
	/**
	 * Created lazily in onData and set to null by connectToServer, so each new connection decodes
	 * with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Kept across decoders until resetStream sets it to null, which also discards its timecode and
	 * format state.
	 */
	private FrameReceiver frameReceiver = null;
	/**
	 * URL from alias resolution; null after teardown or a failed parse, and a null value makes the
	 * Reconnector stop.
	 */
	private ShoutCastURL primaryUrl = null;
	/**
	 * Set by doRedirect; when non-null, connectToServer connects here instead of primaryUrl. Only
	 * teardown clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Decides whether a closed session or resetConnection schedules a reconnect; teardown clears
	 * it.
	 */
	private boolean aliasResolved = false;
	/**
	 * True from scheduleReconnect until the Reconnector leaves its loop normally; it blocks a
	 * second Reconnector and makes doWatchdog skip its check.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True while doWatchdog runs; the Reconnector sleeps again instead of connecting while it is
	 * set.
	 */
	private boolean watchdogRunning = false;
	private Object watchdogLock = new Object();
	/**
	 * Latest header metadata packet, given to each starting player first by MetaDataProvider;
	 * connectToServer clears it.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets with absolute timecodes, in the order they were added; MetaDataProvider
	 * picks the newest one not later than a player's start and prunes old ones.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	private String characterEncoding = Base64.endsWith("", 16 + 78);
	/**
	 * Number of MP3 frames grouped into one audio packet; with 1 or less each frame is sent as its
	 * own packet. init can override it from the properties.
	 */
	private int packetBufferCount = 4;
	private int packetGroupSize = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, metadata still reaches the listeners, but no packets are built for the stream.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	/**
	 * Receives decoded frames and metadata from the decoder and writes them to the stream under
	 * the shared lock. Timecodes come from a running sample count, so rounding errors do not add
	 * up across frames.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * The first frame goes out at timecode 0 flagged absolute; later frames carry the delta
		 * from the previous one.
		 */
		boolean firstFrame = true;
		
		long baseTimecode = 0;
		long sampleCounter = 0;
		long currentTimecode = 0;
		
		int frameIndex = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacSampleRate = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		/**
		 * Integer division truncates: 1152 samples at 44100 Hz give 1152000 / 44100 = 26 ms. A
		 * freq of 0 throws ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int freq)
		{
			return (samples * 1000) / freq;
		}
		
		
		/**
		 * Builds an AMF list of the method name followed by a mixed array of the map. Four
		 * specific keys are parsed as integers and stored as numbers, and all other values stay
		 * strings. The bytes are wrapped in a packet of type 18, the same data type onMetaData
		 * sets on the stream, for the given stream id.
		 */
		private final AMFPacket buildMetaDataPacket(Map metaData, String methodName, int streamId)
		{
			AMFDataList outList = new AMFDataList();								
			AMFDataMixedArray outData = new AMFDataMixedArray();

			WMSLogger logger = null;
			// The logger is fetched only when debug is on, so the per-key logging below costs
			// nothing otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(Base64.endsWith("", 51 * 39));
			
			Iterator itKeys = metaData.keySet().iterator();
			while(itKeys.hasNext())
			{
				String key = (String)itKeys.next();
				String val = (String)metaData.get(key);
				
				if (logger != null)
					logger.debug(Base64.endsWith("", -39 - -26)+key+FileChunk.substring(104 + 35, "")+val);
				
				if (key.equals(Base64.endsWith("", 83 - 23)))
				{
					int v = 0;
					// A value that does not parse, null included, leaves v at 0, so the key is
					// still sent, with the number 0.
					try
					{
						v = Integer.parseInt(val);
					}
					catch (Exception e)
					{
					}
					outData.put(key, new AMFDataItem((double)v));
				}
				else if (key.equals(Base64.endsWith("", 21 * 23)))
				{
					int v = 0;
					try
					{
						v = Integer.parseInt(val);
					}
					catch (Exception e)
					{
					}
					outData.put(key, new AMFDataItem((double)v));
				}
				else if (key.equals(Base64.endsWith("", -12 - -1)))
				{
					int v = 0;
					try
					{
						v = Integer.parseInt(val);
					}
					catch (Exception e)
					{
					}
					outData.put(key, new AMFDataItem((double)v));
				}
				else if (key.equals(FileChunk.substring(28 - 59, "")))
				{
					int v = 0;
					try
					{
						v = Integer.parseInt(val);
					}
					catch (Exception e)
					{
					}
					outData.put(key, new AMFDataItem((double)v));
				}
				else
				{
					outData.put(key, new AMFDataItem(val));
				}
			}
			outList.add(new AMFDataItem(methodName));
			outList.add(outData);
			
			// The packet is sized to exactly the serialized length.
			byte[] data = outList.serialize();
				
			int len = data.length;
			
			AMFPacket amfPack = new AMFPacket(18, streamId, len);
			amfPack.addData(data, 0, len);
			return amfPack;						
		}
		
		/**
		 * Listeners are notified first, outside the lock, and their exceptions are only logged, so
		 * a failing listener does not stop the stream update. Two packets are then built from the
		 * same map: one is kept in metaDataPackets with the current absolute timecode for players
		 * that join later, and the other is written to the live stream now.
		 */
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.endsWith("", -63 - -16)+e.toString());
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket metaPacket = buildMetaDataPacket(metaData, FileChunk.substring(125 + 61, ""), stream.getSrc());
					metaPacket.setAbsTimecode(currentTimecode);
					metaDataPackets.add(metaPacket);
					
					AMFPacket amfPack = buildMetaDataPacket(metaData, FileChunk.substring(47 + 92, ""), stream.getSrc());
					
					new AMFDataList(amfPack.getData());
					
					// The data type, the absolute timecode and the size are set before
					// startDataPacket, and the bytes follow, the same order the audio paths use.
					stream.setDataType(18);
					stream.setDataTC(currentTimecode, true);
					stream.setDataSize(amfPack.getSize());
					stream.startDataPacket();
					stream.addDataData(amfPack.getData(), 0, amfPack.getSize());
				}
			}
		}
		
		/**
		 * Header metadata is not written to the live stream; it only replaces the single header
		 * packet that MetaDataProvider hands to starting players.
		 */
		public void onHeaderData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataHeaderData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.endsWith("", 276 / 54)+e.toString());
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
					headerMetaDataPacket.set(buildMetaDataPacket(metaData, Base64.endsWith("", 109 - 30), stream.getSrc()));
			}
		}

		/**
		 * Sends the AAC sequence header at absolute timecode 0: the FLV audio byte, then 0 to mark
		 * configuration data, then two bytes of codec configuration written at offset 2.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					int srIndex = frame.getRateIndex();
					int chIndex = frame.getChannelIndex();
	
					// 2-byte audio header followed by the 2-byte codec config
					byte[] audioData = new byte[4];
					final byte AUDIOCODEC_AAC = (byte)0xAF;// FLV audio header: AAC, 44 kHz, 16-bit, stereo
					audioData[0] = AUDIOCODEC_AAC;
					audioData[1] = 0;
					
					AACUtils.encodeAACCodecConfig(frame, audioData, 2);
					
					stream.setAudioSize(audioData.length);
					stream.startAudioPacket();
					stream.addAudioData(audioData, 0, audioData.length);		    		
				}
			}
		}
		
		/**
		 * The first frame records the format and notifies listeners. A later change of rate, frame
		 * size or channel count notifies again and rebases the timing on the current timecode with
		 * the sample count at 0, so the new rate's timestamps continue from where the stream
		 * stands.
		 */
		public void onFrameAAC(AACFrame frame, byte[] data, long timecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int sampCount = frame.getSampleCount();
					int sampRate = frame.getSampleRate();
					int channels = frame.getChannels();

					if (aacSampleRate == -1)
					{
						aacSampleRate = sampRate;
						aacChannels = channels;
						aacSamplesPerFrame = sampCount;
						notifyAACEncodeInfo(sampRate, channels, sampCount);
					}
					
					if ( aacSampleRate != sampRate || aacSamplesPerFrame != sampCount || aacChannels != channels)
					{
						aacSampleRate = sampRate;
						aacSamplesPerFrame = sampCount;
						aacChannels = channels;
						notifyAACEncodeInfo(sampRate, channels, sampCount);

						aacBaseTimecode = currentTimecode;
						sampleCounter = 0;
					}
					
	
					// At 44100 Hz with 1024 samples per frame, the second frame gives 1024000 /
					// 44100 = 23 ms, so the delta is 23; the third gives 46 - 23 = 23; the sixth
					// gives 116 - 92 = 24. The truncated fractions are caught up instead of lost.
					long outTimecode = 0;
					if (firstFrame)
					{
						outTimecode = 0;
						sampleCounter = 0;
						currentTimecode = 0;
					}
					else
					{
						sampleCounter+=sampCount;
						outTimecode = aacBaseTimecode + samplesToMillis(sampleCounter, sampRate) - currentTimecode;
						currentTimecode+=outTimecode;
					}
					
					stream.setAudioTC(outTimecode, firstFrame);
					
					final byte AUDIOCODEC_AAC = (byte)0xAF;// FLV audio header: AAC, 44 kHz, 16-bit, stereo
					byte[] audioData = new byte[2];
					audioData[0] = AUDIOCODEC_AAC;
					// 1 marks a raw AAC frame, in contrast to the 0 of the sequence header.
					audioData[1] = 1;					
					
					// skip the 7-byte ADTS header
					stream.setAudioSize(audioData.length+frame.getSize()-7);
					stream.startAudioPacket();
					stream.addAudioData(audioData, 0, audioData.length);		    			    			    		
					stream.addAudioData(data, (int)(timecode+7), frame.getSize()-7 );
					firstFrame = false; 
				}
			}
		}
		
		
		/**
		 * Uses the same sample-count timing as onFrameAAC and shares sampleCounter and
		 * currentTimecode with it. Unlike the AAC path, the format check and the listener
		 * notification run even when there is no stream.
		 */
		public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] data, byte[] headerData, byte[] frameData)
		{
			synchronized (lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(freq, channels, samplesPerFrame);
				}
	
				if ( mp3Frequency != freq || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(freq, channels, samplesPerFrame);
	
					mp3BaseTimecode = currentTimecode;
					sampleCounter = 0;
				}
	
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long outTimecode = 0;
					if (firstFrame)
					{
						outTimecode = 0;
						sampleCounter = 0;
						currentTimecode = 0;
					}
					else
					{
						// At 44100 Hz with 1152 samples per frame, the deltas run 26, 26 (52 -
						// 26), 26 (78 - 52) and so on.
						sampleCounter+=samplesPerFrame;
						outTimecode = mp3BaseTimecode + samplesToMillis(sampleCounter, freq) - currentTimecode;
						currentTimecode+=outTimecode;
					}
					
					// In grouped mode, frames are appended to a PacketBuffer, and the header bytes
					// are written once per flushed group instead of once per frame.
					if (packetBufferCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetBufferCount);
							
						// packetInfo still holds the previous frame's format, so a change flushes
						// the frames collected under the old format before the new frame is
						// buffered.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(stream, headerData);
						}
						
						// Only the first frame after a flush sets the group's timecode; later
						// calls are ignored until flush resets it.
						packetBuffer.setTimecode(currentTimecode);
						packetBuffer.setSize(data.length+frameData.length);
						packetBuffer.add(data, 0, data.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.inc();
						
						// With a count of 4, frames one to four go out as one packet and the fifth
						// starts a new group.
						if (packetBuffer.frameCount >= packetBufferCount)
						{
							packetBuffer.flush(stream, headerData);
						}
	
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// In ungrouped mode, each frame is one packet of header, data and
						// frameData, carrying its own delta.
						stream.setAudioTC(outTimecode, firstFrame);
						stream.setAudioSize(data.length+headerData.length+frameData.length);
						stream.startAudioPacket();
						
						stream.addAudioData(headerData, 0, headerData.length);		    			    			    		
						stream.addAudioData(data, 0, data.length);
						stream.addAudioData(frameData, 0, frameData.length);
					}
					
					firstFrame = false; 
				}
			}
		}
		
		/**
		 * The lock is taken only when a stream exists.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized (lock)
				{
					stream.trim();
				}
			}    	
		}
	} 
	
	/**
	 * Records the format of the last buffered frame so that grouping can spot a change; -1 means
	 * nothing is recorded yet.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public PacketInfo()
		{
		}

		/**
		 * True once either format has been recorded.
		 */
		public boolean isSet()
		{
			return (mp3Frequency != -1 || aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int freq, int samplesPerFrame, int channels)
		{
			return (aacFrequency == freq && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels);
		}
		
		public boolean isEqualMP3(int freq, int samplesPerFrame, int channels)
		{
			return (mp3Frequency == freq && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels);
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesperFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesperFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
	
	/**
	 * Collects MP3 frame bytes. flush writes the header bytes plus everything buffered as one
	 * audio packet, timed as the delta from the previous flush.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int bufferLength = 0;
		int frameCount = 0;
		long baseTimecode = 0;
		int packetCount = 0;
		/**
		 * -1 means no frame has been added since the last flush.
		 */
		long timecode = -1;
		/**
		 * -1 until the first flush, which is sent as absolute timecode 0. With groups starting at
		 * 0 and 104 ms, the second flush sends the delta 104.
		 */
		long lastFlushedTimecode = -1;
		
		public PacketBuffer(int packetCount)
		{
			this.packetCount = packetCount;
		}
		
		public void flush(IMediaStream stream, byte[] headerData)
		{
			if (buffer != null && bufferLength > 0)
			{
				if (lastFlushedTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(timecode- lastFlushedTimecode, false);
				lastFlushedTimecode = timecode;
				timecode = -1;
				
				stream.setAudioSize(headerData.length+bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(headerData, 0, headerData.length);
				stream.addAudioData(buffer, 0, bufferLength);
			}
			// The counters reset even when nothing was written; the array is kept for reuse.
			bufferLength = 0;
			frameCount = 0;
		}

		public void setTimecode(long _timecode)
		{
			if (timecode < 0)
				timecode = _timecode;
		}

		public void setSize(int dataLength)
		{
			if (buffer == null)
				buffer = new byte[Math.max(dataLength, 512)*packetCount << 1];
		}
		
		public void inc()
		{
			frameCount++;
		}
				
		public void add(byte[] inBuffer, int offset, int length)
		{
			if (buffer == null)
				buffer = new byte[Math.max(length, 512)*packetCount << 1];
			
			System.arraycopy(inBuffer, offset, buffer, bufferLength, length);
			bufferLength += length;
		}
	}
	
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * The header packet comes first and is read without the lock, since it is held in an
		 * AtomicReference. Then the newest stored packet whose absolute timecode is at or before
		 * the start is added.
		 */
		public void onStreamStart(List metaDataPacketList, long timecode)
		{
			AMFPacket packet = (AMFPacket)headerMetaDataPacket.get();
			if (packet != null)
				metaDataPacketList.add(packet);

			synchronized (lock)
			{
				long lastPacketTime = -1;
				AMFPacket lastPacket = null;
				Iterator<AMFPacket> it = ShoutCastReceiver.this.metaDataPackets.iterator();
				while(it.hasNext())
				{
					AMFPacket testPacket = it.next();
					
					if (timecode < testPacket.getAbsTimecode())
						break;
	
					lastPacketTime = testPacket.getAbsTimecode();
					lastPacket = testPacket;
				}
				
				if (lastPacket != null)
				{
					metaDataPacketList.add(lastPacket);
					
					// Pruning takes packets from the front: with packets at 0, 300000 and 900000
					// and a start at 1000000, the first two are more than ten minutes old and
					// removed, and the loop stops at the chosen packet at 900000.
					it = ShoutCastReceiver.this.metaDataPackets.iterator();
					while(it.hasNext())
					{
						AMFPacket testPacket = it.next();
						
						long deltaFromNow = timecode - testPacket.getAbsTimecode();
						if (testPacket.getAbsTimecode() == lastPacketTime)
							break;
						if (deltaFromNow <= 600000) // drop only packets older than ten minutes
							break;
						it.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Resets decoding and timecodes, then retries after a delay until a connect succeeds or the
	 * receiver has no URL, no resolved alias or an invalid stream item. Exceptions end the attempt
	 * and are only logged.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true)
				{
					long now = System.currentTimeMillis();
					int wait = getReconnectDelay(now);
					// The delay from getReconnectDelay is raised to at least 100 ms.
					wait = Math.max(wait, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -35 - -4)+wait);
					if (wait > 0)
						Thread.sleep(wait);
					
					// do not connect while the watchdog is running
					synchronized(watchdogLock)
					{
						if (watchdogRunning)
							continue;
					}
					
					// The stream item's validity is read before the shared lock is taken.
					boolean isStreamActive = getMediaCasterStreamItem().isValid();
					
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// After teardown, primaryUrl is null, so a pending reconnect ends here and
						// clears its flag.
						if (primaryUrl == null || !aliasResolved || !isStreamActive)
						{
							synchronized(watchdogLock)
							{
								reconnectScheduled = false;
							}								
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// Under the lock order used throughout, lock is taken before watchdogLock;
						// doWatchdog takes only watchdogLock and releases it before the watchdog
						// takes lock.
						IoSession session = connectToServer();
						if (session != null)
						{
							setConnectLastSuccess(now);
							
							addSession(session);
							
							synchronized(watchdogLock)
							{
								reconnectScheduled = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
					}
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.substring(39 - 21, "")+e.toString());
			}
		}

	}
	
	/**
	 * The session handler is given this receiver for both of its arguments.
	 */
	public ShoutCastReceiver()
	{
		super();
		this.mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith("", 55 * 61));
	}

	/**
	 * Reads the optional property overrides, then creates, configures and publishes a clientless
	 * stream, and logs the publish. setStream must come before resolveStreamUrl, because the
	 * reconnect that it may queue reaches the vhost through getStream in connectToServer.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterByNameItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String baseStreamName, String streamExt)
	{
		super.init(mediaCasterByNameItem, mediaCasterItem, appInstance, baseStreamName, streamExt);
		
		streamTimeout = getProperties().getPropertyInt(FileChunk.substring(28 + 15, ""), streamTimeout);
		
		characterEncoding = getProperties().getPropertyStr(FileChunk.substring(86 + 71, ""), characterEncoding);
		
		packetBufferCount = getProperties().getPropertyInt(FileChunk.substring(951 / 216, ""), packetBufferCount);
		packetGroupSize = getProperties().getPropertyInt(FileChunk.substring(42 - 9, ""), packetGroupSize);
		
		MediaStreamMap streams = appInstance.getStreams();

		// The stream is taken at the next free index of the application's stream map; teardown
		// removes it by its source id.
		IMediaStream ms = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
        WMSLoggerFactory.getLogger(null).info(null, ms, FileChunk.substring(31 - 45, ""), "", 200, null);
		
		String streamName = mediaCasterItem.idStringToName(baseStreamName); 

        boolean isRecord = false;
		boolean isAppend = ms.isAppend();
		ms.setOpen(true);
       	ms.setPlay(false);
       	ms.setRecord(isRecord);
       	ms.setAppend(isAppend);
       	ms.setName(baseStreamName); 
       	ms.setExt(streamExt);
    	ms.setQueryStr("");
       	
		ms.setMetaDataProvider(new MetaDataProvider());
       	streams.notifyPlayPublish(ms);
		
       	ms.startPublishing();
       	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(33 * 33, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(9 * 9, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(411 / 67, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, Base64.endsWith("", -53 - -55), "", 200, baseStreamName);
			
		ms.notifyActionPublish(baseStreamName, isRecord, isAppend);
		this.setStream(ms);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.substring(758 / 213, "")+packetBufferCount);		
		
		// The name is converted with idStringToName for resolution, while the stream itself is
		// published under baseStreamName.
		resolveStreamUrl(streamName);
	}

	/**
	 * Returns null when there is no primary URL, and prefers the redirect URL otherwise. Each
	 * attempt clears the metadata of the previous connection and drops the decoder, so the first
	 * onData after connecting builds a new one.
	 */
	private final IoSession connectToServer()
	{
		synchronized(lock)
		{
			if (primaryUrl == null)
				return null;
			
			ShoutCastURL url = (redirectUrl == null ? primaryUrl : redirectUrl);
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith("", 1060 / 220)+url.toString());
	
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
	
	    	MediaCasterConnection mcc = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
	    	
			sessionHandler.setPath(url.getPathWithQuery());
			decoder = null;
			
			// the connection timeout is in milliseconds, connect() takes seconds
			int timeOut = Math.max(1, getMediaCasterDef().getConnectionTimeout() / 1000);
			
	    	return mcc.connect(sessionHandler, url.getIp(), url.getPort(), timeOut);
		}
	}

	/**
	 * Returns null when the string does not parse as a URI or has no host. A missing port defaults
	 * to 80, and a missing path becomes the empty string.
	 */
	private final ShoutCastURL parseUrl(String locationStr)
	{
		String host = null;
		int port = -1;
		String pathWithoutQuery = null;
		String query = null;
		
		try
		{
			URI uri = new URI(locationStr);
			
			host = uri.getHost();
			port = uri.getPort();
			pathWithoutQuery = uri.getPath();
			query = uri.getQuery();
		}
		catch (Exception e)
		{
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.substring(257 / 83, "")+e.toString());
		}
		
		if (port == -1)
			port = 80;
		
		if (pathWithoutQuery == null)
			pathWithoutQuery = "";
		else
		{
			if (pathWithoutQuery.length() == 0)
				pathWithoutQuery = "";
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(-24 - -35, "")+locationStr+Base64.endsWith("", -10 - 15)+host+Base64.endsWith("", 652 / 122)+port+Base64.endsWith("", 125 + 94)+pathWithoutQuery);
				
		ShoutCastURL url = null;
		if (host != null)
		{
			url = new ShoutCastURL(host, port, pathWithoutQuery);
			if (query != null)
				url.setQuery(query);
		}
		return url;
	}

	/**
	 * The flag is tested and set under watchdogLock, so at most one Reconnector is queued; the
	 * task is submitted outside that lock.
	 */
	private final void scheduleReconnect()
	{
		boolean connectReceiver = false;
		synchronized(watchdogLock)
		{
			if (!reconnectScheduled)
			{
				this.reconnectScheduled = true;
				connectReceiver = true;
			}
		}
		
		if (connectReceiver)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	//resolve url and set primary url
	private final boolean resolveStreamUrl(String streamName)
	{
		boolean result = false;
		synchronized(lock)
		{
			String aliasName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
			if (streamName != null)
			{
				primaryUrl = parseUrl(streamName);
				if (primaryUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith("", 482 / 99)+streamName+""+primaryUrl.toString());
			    	aliasResolved = true;
			    	result = true;
				    scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(43 * 47, ""));
					aliasResolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.endsWith("", -25 - -41)+aliasName);
				aliasResolved = true;
			}
		}
		return result;
	}

	/**
	 * Clearing the URLs and aliasResolved first makes any running Reconnector exit and stops
	 * sessionClosed from rescheduling. Then the last session is closed, and the stream is
	 * unpublished and removed.
	 */
	private final void teardown()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(34 + 91, "")+primaryUrl);
			primaryUrl = null;
			redirectUrl = null;
			aliasResolved = false;
			
			IoSession lastSession = getLastSession();
			if (lastSession != null)
			{
				removeSession(lastSession);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(15 * 11, ""));
				lastSession.close();
			}
			
			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
		    	// The source id is read before closing, because the stream is removed from the map
		    	// by this id even if unpublishing throws.
		    	int streamId = this.getStream().getSrc();
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 45 + 101), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1200 / 241, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 45 - -31), appInstance.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(407 / 64, ""), "", 200, stream.getName());
					
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.endsWith("", 4 + 55)+e.toString());
				}
				streams.removeStream(streamId);
				this.setStream(null);
			}
		}
	}

	/**
	 * The bytes are passed to the decoder under the lock, so decoder callbacks and watchdog checks
	 * do not interleave. The byte count is then added to the stream's and the application's input
	 * counters.
	 */
	public void onData(ByteBuffer in)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] data = null;
			int limit = in.limit();
			
			try
			{
				// The buffer's backing array is used directly; if array() throws, limit bytes are
				// copied into a new array instead.
				data = in.array();
			}
			catch (Exception e)
			{
			}
			
			if (data == null)
			{
				data = new byte[in.limit()];
				in.get(data);
			}
	
			decoder.addData(data, 0, limit);
			
			IMediaStream stream = this.getStream();
	    	if (stream != null)
	    		stream.getMediaIOPerformance().incrementMessagesIn(limit,1);
	    	
	    	IApplicationInstance appInstance = this.getAppInstance();
	    	if (appInstance != null)
	    		appInstance.getIOPerformanceCounter().incrementMessagesIn(limit,1);
		}
	}

	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can reset their timecodes; any other
	 * stream only logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream ms = this.getStream();
    	if (ms != null)
    	{
    		if (ms instanceof IMediaStreamTimecodeControl)
    		{
        		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.endsWith("", 51 * 19));
    			((IMediaStreamTimecodeControl)ms).resetTimecodes();
    		}
    		else
    			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.substring(35 * 21, ""));
    	}    	
	}

	/**
	 * Dropping frameReceiver works together with connectToServer setting decoder to null: the next
	 * onData builds both anew, so timing and format detection restart for the new connection.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * Only the current session triggers a reconnect; a close of any older session is ignored. The
	 * check must come before removeSession.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.substring(35 * 43, ""));
		
		synchronized(lock)
		{
	    	boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith("", 53 - 17)+isCurrentSession+FileChunk.substring(108 + 19, "")+aliasResolved);
			
			if (isCurrentSession)
			{
				if (aliasResolved)
				    scheduleReconnect();
			}
		}
	}

	/**
	 * isFullShutdown is not used; every shutdown does a full teardown.
	 */
	public void shutdown(boolean isFullShutdown)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith("", 1511 / 229)+primaryUrl);
		teardown();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Closes the last session and, when the alias is resolved, queues a reconnect. The scheduled
	 * flag stops a second Reconnector from being queued if the close also leads to one.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession lastSession = getLastSession();
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.substring(-3 - 45, "")+lastSession);
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			
			if (aliasResolved)
				scheduleReconnect();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}

	
	/**
	 * The next connect uses this location. If it fails to parse, redirectUrl becomes null and
	 * connects fall back to primaryUrl.
	 */
	public void doRedirect(String locationStr)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(locationStr);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.substring(116 + 10, "")+redirectUrl);
	}
	
	/**
	 * Always returns false, since doWatchdogInternal returns false. watchdogRunning is cleared
	 * even when the check throws, so the Reconnector is never left waiting.
	 */
	@Override
	public boolean doWatchdog()
	{
		// skip while a reconnect is pending; the reconnector waits while the watchdog runs
		synchronized(watchdogLock)
		{
			if (reconnectScheduled)
				return false;
			watchdogRunning = true;
		}
		
		boolean result = false;
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.endsWith("", 39 - -39)+e.toString());
		}
		synchronized(watchdogLock)
		{
			watchdogRunning = false;
		}
		
		return result;
	}
	
	/**
	 * Each tick compares the newest play packet's sequence number with the one seen at the
	 * previous tick. With streamTimeout 12000, a first tick without new packets at time 0 starts
	 * the clock, a tick at 10000 does nothing and a tick at 13000 times out. A timeout resets the
	 * connection only if resetMediaCaster agrees.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			// 1: timeout disabled, 2: no session, 4: no stream, 100: receiving, 101: no new packets
			int timeoutReason;
			boolean emptyPackets = true;
			boolean timedOut = false;
			
			long now = System.currentTimeMillis();
			if (this.streamTimeout <= 0)
				timeoutReason = 1;
			else
			{
				synchronized(lock)
				{
			    	IoSession session = getLastSession();
					if (session == null)
						timeoutReason = 2;
					else
					{
						IMediaStream ms = getStream();
						if (ms == null)
							timeoutReason = 4;
						else
						{
							timeoutReason = 100;
							List lastPlayPackets = ms.getPlayPackets();

							if (lastPlayPackets.size() == 0)
								emptyPackets = true;
							else
							{
								emptyPackets = false;
								AMFPacket lastPlayPacket = (AMFPacket)lastPlayPackets.get(lastPlayPackets.size()-1);
								long playSeq = lastPlayPacket.getSeq();
								// An equal sequence number means no packet arrived since the last
								// tick, which counts the same as an empty list.
								if (playSeq != streamLastSeq)
									streamLastSeq = playSeq;
								else
									emptyPackets = true;
							}
													
							if (emptyPackets)
							{
								timeoutReason = 101;

								if (streamMissingTime == -1)
									streamMissingTime = now;
								else
								{
									if ((now - streamMissingTime) > this.streamTimeout)								
										timedOut = true;
								}
							}
							else
								streamMissingTime = -1;

							if (timedOut)
							{
								//doing reset
								if (resetMediaCaster())
								{
									setStreamRunning(false);

									setStreamTimeoutLastReset(now);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.substring(110 - 56, "")+this.primaryUrl+Base64.endsWith("", 61 * 53));
									// forceReset takes the same lock again, which Java monitors
									// allow on the same thread.
									forceReset();
								}
							}
							else
							{
								if (!emptyPackets)
									setStreamRunning(true);							
							}
						}
					}
				}
			}
			
			// The reason and the time are recorded on every validated tick, even when the timeout
			// is disabled.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(now);
		}
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	/**
	 * Adding and removing synchronize on the set itself, which the notify methods also lock while
	 * copying it.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			 return metaDataListeners.remove(listener);
		}
	}
	
	/**
	 * The set is copied under its lock and the callbacks run without it, so a listener may add or
	 * remove listeners during a callback without a ConcurrentModificationException.
	 */
	public void notifyMetaDataHeaderData(Map<String,String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify l = it.next();
			l.onHeaderData(this, metaData);
		}
	}
	
	public void notifyMetaDataMetaData(Map<String,String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify l = it.next();
			l.onMetaData(this, metaData);
		}
	}

	/**
	 * FrameReceiver calls this when the first AAC frame arrives and whenever the AAC format
	 * changes.
	 */
	public void notifyAACEncodeInfo(int sampRate, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify l = it.next();
			l.onAACEncodeInfo(this, sampRate, channels, samplesPerFrame);
		}
	}
	
	/**
	 * FrameReceiver calls this when the first MP3 frame arrives and whenever the MP3 format
	 * changes.
	 */
	public void notifyMP3EncodeInfo(int sampRate, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify l = it.next();
			l.onMP3EncodeInfo(this, sampRate, channels, samplesPerFrame);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Packets should be added in timecode order: MetaDataProvider stops at the first stored packet
	 * later than a player's start, so a packet placed after it is never chosen.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}

	/**
	 * The packet set here is cleared by the next connectToServer.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}
}
