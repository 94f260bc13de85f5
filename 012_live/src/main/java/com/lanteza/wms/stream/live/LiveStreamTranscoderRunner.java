/*
 * Queues packets, metadata, reset and close commands from one stream and delivers them to that
 * stream's live transcoders on a thread pool task. Each producer method appends a PacketHolder
 * under lock and submits the runner only when it is not already scheduled, so a new submission
 * waits until run clears the flag at its end. run takes holders in arrival order, up to
 * maxCycleCount per run, and passes each one to every listed transcoder the stream still returns;
 * it then clears the flag and resubmits itself if work remains. A TranscoderInfo per transcoder
 * name records the codec ids seen and whether a codec config packet must go out first, and a codec
 * change resets that transcoder.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.command and tested by run to choose what each
	 * transcoder receives.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	
	private ThreadPool threadPool = null;
	/**
	 * Only kept here; run looks each transcoder up by name through stream.getLiveStreamTranscoder.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Per-name state, created the first time run meets a name and touched only inside run.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	
	/**
	 * Pending commands in arrival order, read and written only while holding lock.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from submission until run's final lock block, so producers submit at most once while
	 * work is pending.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Holders handled per run: with 20, cycles 1 to 20 each take one holder and cycle 21 ends the
	 * run, leaving the rest for a resubmission.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Copy of the map's keys at the last setLiveStreamTranscoders call; later changes to the map
	 * are not seen until that setter runs again.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}
	
	/**
	 * Queued like a packet, so transcoders reset only after all earlier packets have reached them.
	 */
	public void resetTimecodes()
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
    			scheduled = true;
    			threadPool.execute(this);
			}
		}
	}

	/**
	 * The timecode and the drop flag travel in the holder's timecode and flag fields until run
	 * passes them on.
	 */
	public void handleOnMetadata(AMFPacket amfPacket, long absTimecode, boolean canDropFrames)
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(amfPacket, absTimecode, canDropFrames));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Queued behind earlier packets, so those packets reach the transcoders before shutdown.
	 */
	public void close()
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called from run while it already holds lock; Java monitors are reentrant, so this does not
	 * block.
	 */
	private final void scheduleIfPending()
	{
		synchronized(lock)
		{
			if (!scheduled && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * Each cycle takes one holder under lock and dispatches it after releasing the lock, so
	 * producers are not blocked while transcoders work.
	 */
	public void run()
	{
		int cycleCount = 0;
		boolean done = false;

		stream.getName();
		stream.getStreams();
		
		do
		{
			// An exception while dispatching a holder is logged and the loop goes on with the next
			// holder; transcoders after the failing one miss that holder.
			try
			{
				PacketHolder holder=null;
				synchronized (lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						done = true;
						// Leaves the do-while directly; the holder count for this run is used up.
						break;
					}
					else if (packetQueue.size() > 0)
					{
						@SuppressWarnings("unused")
						int size = packetQueue.size();
						holder = packetQueue.remove(0);
					}
					else
					{
						done = true;
					}
				}
				// A null holder means the queue was empty or the cycle limit was reached.
				if (holder == null)
					break;

				
				for(String transcoderName : transcoderNames)
				{
					// A name whose transcoder the stream no longer returns is skipped, and its
					// TranscoderInfo is kept.
					ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
					if (liveStreamTranscoder == null)
						continue;
					TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
					if (transcoderInfo == null)
					{
						transcoderInfo = new TranscoderInfo();
						transcoderInfos.put(transcoderName, transcoderInfo);
					}

					if (holder.command == COMMAND_PACKET)
					{
						AMFPacket packet = null;
						boolean doReset = false;

						int packetType = holder.packet.getType();
						// FLV tag type 8 is audio and 9 is video; empty packets never set or
						// compare codec ids.
						if (packetType == 8)
						{
							if (holder.packet.getSize() > 0)
							{
								int codecId = FLVUtils.getAudioCodec(holder.packet);

								// -1 means no codec seen yet. Example: audio codec 10 is recorded,
								// then a packet with codec 2 triggers a reset. The reset puts the
								// codec back to -1, so the next packet records the new id.
								if (transcoderInfo.audioCodec < 0)
								{
									transcoderInfo.audioCodec = codecId;
								}
								else if (transcoderInfo.audioCodec != codecId)
								{
									doReset = true;
								}
							}
						}
						else if (packetType == 9)
						{
							if (holder.packet.getSize() > 0)
							{
								int codecId = FLVUtils.getVideoCodec(holder.packet);

								if (transcoderInfo.videoCodec < 0)
								{
									transcoderInfo.videoCodec = codecId;
								}
								else if (transcoderInfo.videoCodec != codecId)
								{
									doReset = true;
								}
							}
						}
						
						if (doReset)
						{
							resetTranscoder(liveStreamTranscoder,transcoderInfo);
						}
						
						// While a waiting flag is set, the first non-empty packet of that kind
						// clears it. If that packet is codec 10 audio (AAC) or codec 7 video (AVC)
						// and not itself a config packet, the stored config for its timecode is
						// fetched to go out first. If no stored config exists, the flag stays set
						// for the next packet.
						if (transcoderInfo.waitingAudioConfig || transcoderInfo.waitingVideoConfig)
						{
							if (transcoderInfo.waitingAudioConfig && packetType == 8)
							{
								transcoderInfo.waitingAudioConfig = false;
								if (holder.packet.getSize() <= 0)
								{
									transcoderInfo.waitingAudioConfig = true;
								}
								else if (FLVUtils.getAudioCodec(holder.packet) == 10
										&& !FLVUtils.isAudioCodecConfig(holder.packet))
								{
									packet = stream.getAudioCodecConfigPacket(holder.packet.getAbsTimecode());
									if (packet == null)
									{
										transcoderInfo.waitingAudioConfig = true;
									}
								}
							}
							else if (transcoderInfo.waitingVideoConfig && packetType == 9)
							{
								transcoderInfo.waitingVideoConfig = false;
								if (holder.packet.getSize() <= 0)
								{
									transcoderInfo.waitingVideoConfig = true;
								}
								else if (FLVUtils.getVideoCodec(holder.packet) == 7
										&& !FLVUtils.isVideoCodecConfig(holder.packet))
								{
									packet = stream.getVideoCodecConfigPacket(holder.packet.getAbsTimecode());
									if (packet == null)
									{
										transcoderInfo.waitingVideoConfig = true;
									}
								}
							}
						}


						// A transcoder with no license holder, or one that is not valid, receives
						// nothing, although its codec state above is still updated.
						LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
						if (packet != null)
						{
							// Sent as a copy stamped with the current packet's timecode, so the
							// config reaches the transcoder at the same time as the packet it
							// precedes.
							AMFPacket cloneCodecConfigPacket = new AMFPacket(packet.getType(), packet.getSrc(), packet.getSize());
							cloneCodecConfigPacket.setAbsTimecode(holder.packet.getAbsTimecode());
							cloneCodecConfigPacket.addData(packet.getData(), 0, packet.getSize());
							if (lh != null && lh.isValid())
								liveStreamTranscoder.handlePacket(stream, cloneCodecConfigPacket);
						}
						
						if (lh != null && lh.isValid())
							liveStreamTranscoder.handlePacket(stream, holder.packet);
						
					}
					else if (holder.command == COMMAND_ONMETADATA)
					{
						LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
						if (lh != null && lh.isValid())
							liveStreamTranscoder.handleOnMetadata(stream, holder.packet, holder.timecode, holder.flag);
					}
					else if (holder.command == COMMAND_RESETSTREAM)
					{
						resetTranscoder(liveStreamTranscoder, transcoderInfo);
					}
					else if (holder.command == COMMAND_CLOSE)
					{
						// A failure to shut down is only logged, so the license release below
						// still runs.
						try
						{
							liveStreamTranscoder.shutdown(stream);
							stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.substring(1891,"")+ex.toString());
						}

						// With a holder present, the license is released from the application
						// instance's counter. The key is built by XORing a copy of
						// ModuleConnect.lc with the byte form of a value read from
						// MediaStreamBase.sinfo.
						LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
						if (lh != null)
						{
							IApplicationInstance appInstance = stream.getStreams().getAppInstance();
							int licenseType = 1;
							BigInteger modulusaudio = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(38,""));
							BigInteger modulusvideo = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("",59));
							byte[] modulusBytes=modulusaudio.toByteArray();
							byte[] modulusvideoBytes=modulusvideo.toByteArray();
							byte[] filebuf=(byte[])null;
							// Works on a copy, so the XOR never changes ModuleConnect.lc itself.
							byte[] key = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
							for(int i=0;i<key.length;i++)
								key[i]^=(modulusBytes[((i+11)%modulusBytes.length)]);
							// Holds the server's counter object for this license type during the
							// disconnect.
							synchronized(Server.getInstance().getLicenseCounter(licenseType))
							{
								((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(lh, key);
							}
							// derive the key a second time and exit if it differs from the one used above
							byte[] checkKey = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
							for(int i=0;i<ModuleConnect.lc.length;i++)
							{
								byte start=checkKey[i];
								byte afterAudio=(checkKey[i]^=(modulusBytes[((i+11)%modulusBytes.length)]));
								byte end=(checkKey[i]^=(modulusvideoBytes[((i+8)%modulusvideoBytes.length)]));
								if(key[i]!=checkKey[i])
								{
									String errStr = Base64.endsWith("",-28)+i+FileChunk.substring(-29,"")+key[i]+FileChunk.substring(118,"")+checkKey[i]+FileChunk.substring(3,"")+start+""+afterAudio+""+end+""+FileChunk.substring(5,"")
											+modulusBytes.length+""+modulusvideoBytes.length+Base64.endsWith("",1785)+key.length+""+ModuleConnect.lc.length+""+checkKey.length+"";
									WMSLoggerFactory.getLogger(null).error(errStr);
									System.exit(1);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.substring(38,"")+e.toString());
			}
		} while(!done);

		// Clears the flag, then resubmits if holders remain, for example after the cycle limit, or
		// when items arrived while the flag kept producers from submitting.
		synchronized (lock)
		{
			scheduled = false;
			scheduleIfPending();
		}
	}
	
	/**
	 * Flags go back to waiting and codecs to unknown before the stream reset, so the next audio
	 * and video packets carry config again.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.resetFlags();
		liveStreamTranscoder.resetStream(stream);
	}
	
	/**
	 * One queued command; packet stays null for reset and close commands.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet=packet;
			this.command = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket amfPacket, long absTimecode, boolean canDropFrames)
		{
			this.packet=amfPacket;
			this.timecode = absTimecode;
			this.flag = canDropFrames;
			this.command = COMMAND_ONMETADATA;
		}
	}

	/**
	 * The waiting flags start true, so each transcoder's first audio and video packets get codec
	 * config sent ahead when it is needed.
	 */
	class TranscoderInfo
	{
		boolean waitingAudioConfig = true;
		boolean waitingVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void resetFlags()
		{
			waitingAudioConfig = true;
			waitingVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
}
