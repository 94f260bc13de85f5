/*
 * Manages one transcoder output: it publishes the destination stream for a source stream and
 * builds the onMetaData that is sent on it. init expands the source-name variable in the
 * destination name, creates a Publisher, marks the new stream as a transcode result, registers it,
 * and then replaces any earlier publisher. Codec-info updates and source metadata updates all go
 * through updateWaitingOnMetadata. It merges the source onMetaData with encoder details for the
 * tracks that are not passthrough, then queues the result. sendOnMetadataUpdate later serializes
 * the queued list and hands it to the session's data encoder worker. Mutable fields are read and
 * written while holding lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;

	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;

	private Publisher publisher = null;

	/**
	 * Guards this object's mutable fields. getLock exposes it so that callers can synchronize with
	 * these methods.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Holds the raw bytes of the latest source onMetaData packet. It is parsed again each time
	 * updateWaitingOnMetadata runs.
	 */
	private byte[] onMetadataData = null;	
	/**
	 * Holds the last serialization handed out by sendOnMetadataUpdate. It is used to skip queueing
	 * metadata that has not changed.
	 */
	private byte[] lastMetadataBytes = null;
	private AMFDataList pendingMetadata = null;
	private long metadataTimecode = -1L;
	/**
	 * True when the queued metadata was forced by a source update. In that case
	 * sendOnMetadataUpdate sends the list without the extra leading item.
	 */
	private boolean isUpdate = false;

	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;

		this.name = destination.getName();

		String fixedDstStreamName = destination.getStreamName();
		// Splits the configured destination name into a base name and an extension, passing a
		// default as the second argument. init may later overwrite dstStreamName with an expanded
		// form.
		String[] nameAndExt = ModuleUtils.decodeStreamExtension(fixedDstStreamName,Base64.endsWith("", 29 * 3));
		dstStreamName = nameAndExt[0];
		dstStreamExt = nameAndExt[1];

	}

	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Publishes the destination stream for the given source stream, replacing any existing publisher
	 * @param stream
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();

			// The map holds one variable bound to the source stream name.
			// expandEnvironmentVariables substitutes it into dstStreamName, and the result
			// replaces the field.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.endsWith("", 33 * 15), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, vars);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.endsWith("", 797 / 213) + appInstance.getContextStr() + "" + stream.getName()
				+ Base64.endsWith("", -19 - -36) + dstStreamName);

		Publisher tmpPublisher = null;
		// The publisher is set up outside lock, so other lock holders are not held up while it
		// publishes. If a step after createInstance throws, tmpPublisher stays non-null and still
		// replaces the old publisher below.
		try {
			tmpPublisher = Publisher.createInstance(appInstance);
			tmpPublisher.setFileExtension(dstStreamExt);
			tmpPublisher.setStreamType(appInstance.getStreamType());
			tmpPublisher.publish(dstStreamName);
			
			MediaStreamMap mediaStreams = appInstance.getStreams();
			IMediaStream dstStream = tmpPublisher.getStream();
			// Flags the published stream as transcoder output.
			dstStream.setTranscodeResult(true);

			byte[] sinfaddr = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String tsl = dstStream.getExt()+"" + dstStream.getName()+""+ BufferUtils.encodeHexString(sinfaddr)+Base64.endsWith("", 779 / 211);
			byte[] tsib = tsl.getBytes();
			// hash of the destination stream identity for its license entry
			int tchecksum = 0x7FFFFFFF;
			// Because + binds tighter than ^, each step computes (t +
			// (t<<1)+(t<<4)+(t<<7)+(t<<8)+(t<<24)) ^ byte. The int arithmetic wraps, and the final
			// mask keeps the result non-negative.
			for (int i=0; i< tsib.length; i++)
				tchecksum = tchecksum + ((tchecksum << 1) + (tchecksum << 4) + (tchecksum << 7) + (tchecksum << 8) + (tchecksum << 24)) ^ tsib[i];

			((MediaStream)dstStream).setTss(tchecksum & 0x7FFFFFFF);

			mediaStreams.addLicense(dstStream, 2);
						
		}
			
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", -20 - 52) + appInstance.getContextStr() + "" + stream.getName() +
					FileChunk.substring(-58 - 17, "")+dstStreamName + FileChunk.substring(13 + 93, "") + e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			// The old publisher is unpublished and closed only when a new one exists. If closing
			// it fails, the error is logged and the swap still goes ahead.
			if (tmpPublisher != null)
			{
				if (publisher != null)
				{
					try {
						publisher.unpublish();
						publisher.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(698 / 231, "") + dstStreamName + FileChunk.substring(153 / 31, "") + e.toString());
						e.printStackTrace();
					}
				}
				publisher = tmpPublisher;
			}
		}

				
	}

	/**
	 * publisher is nulled even when unpublish or close throws, so a second call does nothing.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(62 - -54, "") + dstStreamName + FileChunk.substring(69 + 13, "") + e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 *  Handlers for meta data updates
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			videoCodecInfo = codecInfo;
		}

		// Passes sendUpdate false, so the new metadata is queued only if its serialization differs
		// from the last one sent.
		updateWaitingOnMetadata(timecode,false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			audioCodecInfo = codecInfo;
		}

		updateWaitingOnMetadata(timecode,false);
	}
	
	public void updateOnMetadata(AMFPacket metaData, long timecode, boolean destinationChanged)
	{
		// A source metadata update forces queueing unless the destination itself changed. When the
		// destination changed, queueing falls back to the changed-bytes check.
		boolean sendUpdate = !destinationChanged;
		synchronized(lock)
		{
			onMetadataData = metaData.getData();
		}

		updateWaitingOnMetadata(timecode,sendUpdate);
	}
	
	/**
	 * Rebuilds the output onMetaData on every call from the stored source bytes and the current
	 * codec info, so repeated calls do not build up stale fields. The source list is reused only
	 * if it has the expected string-name layout. Otherwise a fresh list of one name item plus an
	 * empty mixed array is built. The result is only queued in pendingMetadata, never sent from
	 * here.
	 */
	public void updateWaitingOnMetadata(long timecode,boolean sendUpdate)
	{
		synchronized(lock)
		{
			AMFDataList outputList = null;

			IAMFDataObj metaDataObj = null;
			AMFDataArray entryArray = null;
			if (onMetadataData != null)
			{
				try
				{
					
					byte[] onMetaDataBytes = onMetadataData;
					AMFDataList inputList = null;
					int offset = 0;
					
					if(onMetaDataBytes.length>0) 
					{
						// A leading zero byte is skipped before the bytes are parsed as AMF
						// values.
						if(onMetaDataBytes[0]==0) offset++;
						inputList = new AMFDataList(onMetaDataBytes,offset,onMetaDataBytes.length-offset);
					}
					
					// Requires at least two items, with the first being an AMF string (type 2).
					if (inputList!=null && inputList.size()>1 && inputList.get(0).getType() == 2) 
					{
						String onMetaDataString = inputList.getString(0);
						int objIndex=0;
			            // When the first string matches one particular wrapper name, the metadata
			            // name and object are looked for one position later.
			            if (onMetaDataString.equals(Base64.endsWith("", 11 * 55))) {
			                objIndex++;
			            }
			            
				        // The item at objIndex must be a string that matches the expected name,
				        // ignoring case. Otherwise the source list is discarded.
				        if (inputList.size()>objIndex+1 && inputList.get(objIndex).getType() == 2)
				        {
				            if (inputList.getString(objIndex).equalsIgnoreCase(Base64.endsWith("", 25 + 118)))
				            	outputList = inputList;
				        }

				        if (outputList != null)
				        {
					        // The item right after the name is taken as the metadata object. A
					        // cast failure here is caught and logged below.
					        if (outputList.size() > 1)
					        	metaDataObj = (IAMFDataObj)outputList.get(objIndex+1); 
				        }
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.substring(297 / 51, "")
							+ name + Base64.endsWith("", 39 + 36) + e.toString());
				}
			}
			
			if (metaDataObj == null)
				metaDataObj = new AMFDataMixedArray();
			if (outputList == null)
			{
				outputList = new AMFDataList();
				outputList.add(new AMFDataItem(Base64.endsWith("", -20 + 59)));
				outputList.add((AMFData)metaDataObj);
			}

			// The entry array is fetched by key and created and attached when it is absent, so
			// later code can add to it without a null check.
			if (metaDataObj != null)
				entryArray = (AMFDataArray)metaDataObj.get(Base64.endsWith("", -45 - 14));
			if (entryArray == null)
			{
				entryArray = new AMFDataArray();
				metaDataObj.put(FileChunk.substring(39 - -39, ""), entryArray);
			}
	
			
			// For transcoded video, the source video fields are stripped and replaced with values
			// from the encoder's codec info. The scan below removes only the last matching video
			// entry from the array.
			if (!this.destination.isVideoPassThru())
			{
				metaDataObj.remove(Base64.endsWith("", 59 - -18));
				metaDataObj.remove(Base64.endsWith("", -37 - -22));
				metaDataObj.remove(Base64.endsWith("", 15 - 55));
				metaDataObj.remove(FileChunk.substring(-29 - -12, ""));
				metaDataObj.remove(Base64.endsWith("", 46 - -35));
				metaDataObj.remove(FileChunk.substring(-4 - 20, ""));
				metaDataObj.remove(FileChunk.substring(25 * 45, ""));
				metaDataObj.remove(FileChunk.substring(-21 - -12, ""));
				
				if (entryArray != null)
				{
					for(int j=entryArray.size()-1; j>=0; j--)
					{
						AMFDataObj entry = (AMFDataObj)entryArray.get(j);
						String value = entry.getString(FileChunk.substring(10 + 125, ""));
						if (value != null && value.equalsIgnoreCase(FileChunk.substring(54 - 23, "")))
						{
							entryArray.remove(j);
							break;
						}
					}
				}
				
	
				if (videoCodecInfo != null)
				{
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
					int onMetaDataWidth = videoCodecInfo.getVideoWidth();
					int onMetaDataHeight = videoCodecInfo.getVideoHeight();
					int dispWidth = videoCodecInfo.getDisplayWidth();
					int dispHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0.0;
	
					AMFDataObj videoEntry = new AMFDataObj();
					videoEntry.put(FileChunk.substring(63 * 35, ""), "");
					
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// Codec id 7 is H.264 (AVC) in FLV terms. Its AVCC config supplies the
						// profile and parameter-set strings and possibly dimensions and frame
						// rate.
						switch(videoCodecInfo.getCodecId())
						{
							case 7:
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig,0,codecConfig.length);
									if (parts != null)
									{
										String sprop = parts.getProfileLevelIdStr();
										String pset = parts.getSpropParameterSetsStr();
										videoEntry.put(FileChunk.substring(389 / 85, ""), sprop);
										videoEntry.put(FileChunk.substring(1 - 27, ""), pset);
									}
			
									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfig);
									if (configInfo != null)
									{
										videoEntry.put(Base64.endsWith("", 61 - 41), configInfo.toString());
										// Decoded dimensions are used only when the codec info
										// gives both width and height as non-positive.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = configInfo.displayWidth;
											videoHeight = configInfo.displayHeight;
											onMetaDataWidth = configInfo.width;
											onMetaDataHeight = configInfo.height;
											dispWidth = configInfo.displayWidth;
											dispHeight = configInfo.displayHeight;
										}
										frameRate = configInfo.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith("", 34 + 114)
											+ name + FileChunk.substring(19 - 38, "") + e.toString());
								}
								break;
						}
					}
			
					metaDataObj.put(Base64.endsWith("", 3 - -35), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// Dimension fields are written only when both are positive. Frame rate is
					// written only when it is above zero.
					if (videoWidth > 0 && videoHeight > 0)
					{
						metaDataObj.put(Base64.endsWith("", 33 * 57), new AMFDataItem(videoWidth));
						metaDataObj.put(FileChunk.substring(-25 - -64, ""), new AMFDataItem(videoHeight));
						metaDataObj.put(Base64.endsWith("", 45 * 23), new AMFDataItem(onMetaDataWidth));
						metaDataObj.put(FileChunk.substring(1339 / 230, ""), new AMFDataItem(onMetaDataHeight));
						metaDataObj.put(Base64.endsWith("", 97 + 107), new AMFDataItem(dispWidth));
						metaDataObj.put(Base64.endsWith("", 49 * 19), new AMFDataItem(dispHeight));
					}
					if (frameRate > 0.0)
						metaDataObj.put(Base64.endsWith("", 63 * 9), new AMFDataItem(frameRate));
					
					entryArray.add(videoEntry);
				}
			}

			// Same treatment for audio. Channels and sample rate come from the codec info unless
			// an AAC config (FLV codec id 10) decodes, in which case the decoded frame's values
			// win.
			if (!this.destination.isAudioPassThru())
			{
				metaDataObj.remove(Base64.endsWith("", 273 / 40));
				metaDataObj.remove(FileChunk.substring(39 * 27, ""));
				metaDataObj.remove(FileChunk.substring(57 * 35, ""));
				
				if (entryArray != null)
				{
					for(int j=entryArray.size()-1; j>=0; j--)
					{
						AMFDataObj entry = (AMFDataObj)entryArray.get(j);
						String value = entry.getString(Base64.endsWith("", -27 - 59));
						if (value != null && value.equalsIgnoreCase(FileChunk.substring(51 - -32, "")))
						{
							entryArray.remove(j);
							break;
						}
					}
				}
					
				if (audioCodecInfo != null)
				{
					AMFDataObj audioEntry = new AMFDataObj();
					audioEntry.put(Base64.endsWith("", 40 + 51), "");

					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						audioEntry.put(FileChunk.substring(39 * 31, ""), BufferUtils.encodeHexString(codecConfig));

						switch(audioCodecInfo.getCodecId())
						{
							case 10:
								
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										audioEntry.put(Base64.endsWith("", 53 + 104), aacFrame.toString());

										audioChannels = aacFrame.getChannels();
										audioSampleRate = aacFrame.getSampleRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith("", -49 - 43)
											+ name + Base64.endsWith("", 1181 / 210) + e.toString());
								}
								break;
						}
					}

					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					metaDataObj.put(FileChunk.substring(31 * 61, ""), new AMFDataItem(audioChannels));
					metaDataObj.put(Base64.endsWith("", 1226 / 230), new AMFDataItem(audioSampleRate));
					metaDataObj.put(Base64.endsWith("", 83 - 67), new AMFDataItem(audioCodec));
					
					entryArray.add(audioEntry);
				}
			}

			// If serialization fails, onMetadataBytes stays null and nothing is queued.
			byte[] onMetadataBytes = null;
			try{
				onMetadataBytes = outputList.serialize();	
			}		
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.substring(16 - 12, "")+name+FileChunk.substring(39 * 37, "") + e.toString());
			}
	
			if (onMetadataBytes != null)
			{
				// lastMetadataBytes changes only in sendOnMetadataUpdate, so identical rebuilds
				// before a send keep replacing the same pending list.
				if (sendUpdate || !Arrays.equals(onMetadataBytes, lastMetadataBytes))
				{
					// queued here, sent later by sendOnMetadataUpdate
					pendingMetadata = outputList;
					metadataTimecode = timecode;
					// isUpdate is only ever set here, never cleared. A later unforced queue keeps
					// a forced flag until the send clears it.
					if (sendUpdate)
						isUpdate = true;
				}
			}
		}
	}

	/**
	 * Hands off the metadata queued by updateWaitingOnMetadata. It does nothing when nothing is
	 * pending.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] onMetaDataBytes = null;
		
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					onMetaDataBytes = pendingMetadata.serialize();
					// Recorded before the leading item is inserted, so it matches the form that
					// updateWaitingOnMetadata serializes and compares against.
					lastMetadataBytes = onMetaDataBytes;
					
					// Unforced sends get one extra leading item and are serialized again. Forced
					// updates go out as built.
					if (!isUpdate)
					{
						// prepend an extra leading item before serializing again
						pendingMetadata.add(0,new AMFDataItem(FileChunk.substring(60 - 44, "")));
						onMetaDataBytes = pendingMetadata.serialize();
					}
				}		
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith("", 55 * 41)+name+FileChunk.substring(790 / 212, "") + e.toString());
				}
				// The pending state is cleared even when serialization failed, so a failed list is
				// not retried.
				pendingMetadata = null;
				isUpdate = false;
			}					
		}
		
		if (onMetaDataBytes != null) 
		{
        	// Packet type 18 is FLV script data. It is stamped with the timecode saved when the
        	// metadata was queued.
        	AMFPacket onMetaDataPacket = new AMFPacket(18, 0, onMetaDataBytes.length);
			onMetaDataPacket.setAbsTimecode(metadataTimecode);
			onMetaDataPacket.addData(onMetaDataBytes,0,onMetaDataBytes.length);

			// The worker is looked up by this destination's name. If there is none, the packet is
			// dropped.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(this.name);
			if (dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(onMetaDataPacket);
		}
	}
	
	
}
