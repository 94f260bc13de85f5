package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ====================================================================================================
// MEDIA WRITER MODULE CLASS
// ====================================================================================================

public class MediaWriterH264 implements IMediaWriter
{

	// VARIABLES 
	// ====================================================================================================

	private IMediaStream mediaStream = null; 												// RTMP stream assigned to the module		

	private MediaWriterItem writerItem = null;												// Writer item
	private Map extraMetadata = new HashMap();												// Extra metadata to put into the file
	
	private boolean versionFile = false;													// Enable the versioning of the file name to prevent overwriting existing file names
	
	private boolean audioCodecPending = true;												// Audio codec required
	private boolean videoCodecPending = true;												// Video codec required
	private boolean dataCodecPending = true;												// Data packet required	
	
	private boolean audioTimeReset = true;													// Audio time reset
	private boolean videoTimeReset = true;													// Video time reset
	private boolean dataTimeReset = true;													// Data time reset
	
	private int audioCodecType = -1;														// Audio codec type
	private int videoCodecType = -1;														// Video codec type
	
	private int videoHeaderSize = 1;														// Video header size
	private int audioHeaderSize = 1;														// Audio header size
														
	private int placeholderCount = 1;

	private QTWriterContext writerContext = new QTWriterContext();							// QTWriter instance
	private QTWriterContextTrack audioTrack = null;											// Audio Track
	private QTWriterContextTrack videoTrack = null;											// Video Track
	private QTWriterContextTrack dataTrack = null;											// Data Track
	
	private long[] interleaveTimes = new long[3];											// used to keep time container when interleaving packets
	
	private boolean audioCodecUnsupportedLogged = true; 									// if the current audio codec isn't supported then log it once
	private boolean videoCodecUnsupportedLogged = true; 									// if the current vidio codec isn't supported then log it once
	
	private boolean waitForVideoKeyFrame = false;											// used to control when the writer should wait for a video key frame to start writing packets
	private boolean skipPackets = false;													// pause adding packets to the track
	private boolean keyFrameSeen = false;													// keep track of whether an initial video key frame has been received
	private long timeOffset = 0;															// time offset to remove from a recorded packet's timecode
	private boolean timeBaseSet = false;													// flag to determine whether the packet's time offset was set 

	// FIELDS
	// ====================================================================================================
	private double placeholderValue = 0.0;
	private long duration = 0;
	private boolean debugLogging = false;													// enable additional debug logging

	private long appendDurationMillis = 0;
	
	public MediaWriterH264() 
	{		
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(41 + 13, ""));
	}
	
    /**
     * Method to set a media writer item containing information about the requested file.
     * @see com.lanteza.wms.stream.MediaWriterItem
     * @see com.lanteza.wms.stream.IMediaWriter
	 * @param writerItem MediaWriterItem instance
	 */
	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(43 - 7, "")+getClientIdForLog()+FileChunk.substring(-58 - 16, "")+writerItem);
		
		this.writerItem = writerItem;
	}
	
    /**
     * Method which sets the IMediaStream instance to which the IMediaWriter instance is attached.
     * @see com.lanteza.wms.stream.IMediaStream
	 * @param mediaStream IMediaStream instance
	 */
    public void setParent(IMediaStream mediaStream)
    {
    	this.mediaStream = mediaStream;
		
    	if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 1332 / 222)+getClientIdForLog()+Base64.endsWith("", 61 * 39)+mediaStream);
    }
	
    /**
     * <code>writePackets</code> writes out the packets collected for the stream. The packets are passed in separate lists
     * per packet type together with their timecodes, and all lists are cleared once the packets have been written.
     * @see com.lanteza.wms.stream.IMediaWriter
	 * @param audioPackets List of audio packets
	 * @param videoPackets List of video packets
	 * @param dataPackets List of data packets
	 * @param audioTimecodes List of audio timecodes
	 * @param videoTimecodes List of video timecodes
     * @param dataTimecodes List of data timecodes
     * @param packetSizes additional list passed on to the packet interleaving, may be null
     * @param startWrite true when writing starts
     * @param finish true when writing finishes
	 */
    public void writePackets(List audioPackets, List videoPackets, List dataPackets,
			List audioTimecodes, List videoTimecodes, List dataTimecodes, List packetSizes,
			boolean startWrite, boolean finish)
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(31 * 9, "")+getClientIdForLog()+FileChunk.substring(96 - 61, "")+startWrite+Base64.endsWith("", 845 / 200)+startWrite);
    	
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, packetSizes, startWrite, finish);
		
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();

		if (packetSizes != null)
			packetSizes.clear();
    }

    private final String getClientIdForLog()
    {
    	String logStr = Base64.endsWith("", 1099 / 236);
    	
    	if (mediaStream != null)
    	{
    		IClient client = mediaStream.getClient();
    		if (client != null)
    			logStr = client.getClientId()+"";
    	}
    	
    	return logStr;
    }
    
    @SuppressWarnings("unused")
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets,
			List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List packetSizes,
			boolean startWrite, boolean finish)
    {
    	if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(51 * 63, "")+getClientIdForLog()+Base64.endsWith("", -36 - 26)+startWrite+Base64.endsWith("", 31 * 23)+startWrite+Base64.endsWith("", 47 - 40)+mediaStream.isAppend());
    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaWriterH264.class);
    	logger.debug(FileChunk.substring(1431 / 219, "")+startWrite+FileChunk.substring(236 / 62, "")+finish+FileChunk.substring(74 + 9, "")+audioPackets.size()+Base64.endsWith("", 45 * 17)+videoPackets.size()+FileChunk.substring(19 * 7, "")+dataPackets.size());
 		
    	// get the main mp4 file path based on the streams path
    	File writeFile = mediaStream.getStreamFileForWrite();
    	
    	// get the temp file path
    	File tmpFile = new File(writeFile.getAbsolutePath()+FileChunk.substring(15 * 17, ""));
    	
    	boolean isAppend = false;

    	if (startWrite)
		{			
			logger.debug(FileChunk.substring(106 - 32, "") + writeFile.getAbsolutePath() + FileChunk.substring(13 * 63, "") + tmpFile.getAbsolutePath());

			// version the existing file instead of deleting it when requested
			boolean renamefile = this.versionFile;

			isAppend = mediaStream.isAppend();
			
			// set the output path
			writerContext.setOutPath(writeFile.getAbsolutePath());


			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 57 - 4)+getClientIdForLog()+Base64.endsWith("", 682 / 223));

				// delete a tmp version of the file if this is the beginning of a new stream
				try { 
					tmpFile.delete(); 
				} catch (Exception e) {}
			}

			// if the file already exists and appending is true then if the tmp file is successfully loaded then leave the existing file and append to the end of it
			if (writeFile.exists())
			{
				if (isAppend)
				{
					RandomAccessFile outFile = null;
					RandomAccessFile tmpOutFile = null;
					
					try {
						// try to open the primary file
						outFile = new WowzaRandomAccessFile(writeFile, FileChunk.substring(-52 - -8, ""));
					} catch (Exception e){}
					
					if (outFile != null)
					{
						try {
							// try to open the temp file
							tmpOutFile = new WowzaRandomAccessFile(tmpFile, Base64.endsWith("", -3 - -1));
						} catch (Exception e){}
						
						if (tmpOutFile != null)
						{
							if (!QTWriterUtils.loadForAppend(outFile, tmpOutFile, writerContext))
							{
								isAppend = false;
								renamefile = true;
							}

							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					
					if (tmpOutFile != null)
					{
						try {
							tmpOutFile.close();
						} catch (Exception e) {}
						
						tmpOutFile = null;
					}
					
					if (outFile != null)
					{
						try {
							outFile.close();
						} catch (Exception e) {}
						
						outFile = null;
					}
				}
			
				if (!isAppend)
				{
					if (renamefile) 
						FileUtils.versionFile(writeFile);
					else
					{
						try { 
							writeFile.delete(); 
						} catch (Exception e) {}
					}
				}
			}
			else
				isAppend = false;
		}

		if (audioCodecPending && audioPackets.size() > 0)
		{
			long packetTimecode = audioTimecodes.get(0);
			
			ByteBuffer packetData = audioPackets.get(0);
			if (packetData.limit() > 0)
			{
				audioCodecType = (packetData.get(0) >> 4) & 0x0F;
				String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
				
				logger.debug(Base64.endsWith("", 91 - 67) + packetTimecode + FileChunk.substring(788 / 137, "") + Integer.toHexString(audioCodecType)+FileChunk.substring(56 + 30, "")+codecName+Base64.endsWith("", -11 - 43)+audioHeaderSize);
				if (audioCodecType == 10)		// AAC
				{
					audioHeaderSize = 2;

					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
	
					// load the aac codec info from the stream
					QTWriterUtils.extractAACCodecInfoFromStream(mediaStream, audioTrack, packetTimecode);

				}
				else if (audioCodecType == 2)		// MP3
				{
					byte[] mp3CodecInfo = audioPackets.get(0).array();

					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();

					// extract the mp3 codec info
					QTWriterUtils.extractMP3CodecInfoFromPacket(mp3CodecInfo, audioTrack);
				}
				else
				{
					logger.warn(FileChunk.substring(-64 - 22, "")+codecName);
				}
					
				audioCodecPending = false;
			}
		}
		
		if (videoCodecPending && videoPackets.size() > 0)
		{
			long packetTimecode = videoTimecodes.get(0);
			
			ByteBuffer packetData = videoPackets.get(0);
			if (packetData.limit() > 0)
			{
				videoCodecType = packetData.get(0) & 0x0F;
				String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
				
				logger.debug(Base64.endsWith("", 699 / 208) + packetTimecode + Base64.endsWith("", 158 / 42) + Integer.toHexString(videoCodecType)+Base64.endsWith("", 748 / 133)+codecName+Base64.endsWith("", 288 / 54)+videoHeaderSize);
				if (videoCodecType == 7)		// H264
				{
					videoHeaderSize = 5;
					
					if (videoTrack == null)
						videoTrack = writerContext.getVideoTrack();
					
					// load the codec info from the sps and pps sent in the stream
					QTWriterUtils.extractH264CodecInfoFromStream(mediaStream, videoTrack, packetTimecode);
				}
				else
				{
					logger.warn(Base64.endsWith("", -57 - 26)+codecName);
				}
				
				videoCodecPending = false;
			}
		}
	
		if (dataCodecPending && dataPackets.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = writerContext.getDataTrack();
			
			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig dataTrackConfig = new QTWriterContextTrackCodecConfig();
				dataTrackConfig.addDataType(FileChunk.substring(-8 - 14, ""));
				dataTrackConfig.addDataType(Base64.endsWith("", 39 + 5));

				dataTrack.addCodecConfig(dataTrackConfig);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000L);

				dataCodecPending = false;
			}
		}

		if (startWrite)
		{
			if (waitForVideoKeyFrame)
				skipPackets = videoPackets.size() > 2;	
		}
		
		// open the output file and the temp file
		RandomAccessFile randOut = null;		
		RandomAccessFile tmpRandOut = null;
		
		try {
			randOut = new WowzaRandomAccessFile(writeFile, Base64.endsWith("", 29 * 21));
			randOut.seek(randOut.length());
			
			tmpRandOut = new WowzaRandomAccessFile(tmpFile, FileChunk.substring(-44 - 27, ""));
			tmpRandOut.seek(tmpRandOut.length());
			
			writerContext.setTmpOut(tmpRandOut);

			if (startWrite)
			{
				if (!isAppend)
					QTWriterUtils.writeNewFileHeader(randOut, writerContext);
			}
			
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, packetSizes, interleaveTimes);

			for (AMFPacket packet : packets)
			{
				long timecode = packet.getAbsTimecode() - timeOffset;
				
				if (timecode < 0)
					timecode = 0;
				
				byte[] packetData = packet.getData();
				int packetSize = packet.getSize();
				int packetType = packet.getType();
				
				if (packetSize <= 0)
					continue;
					
				int firstByte = packet.getFirstByte();

				if (packetType == 18 || packetType == 15)
				{
					if (!timeBaseSet)
					{
						timeOffset = timecode;
						timecode = 0;
						timeBaseSet = true;
					}
					
					if (dataTimeReset)
					{
					    byte[] tsPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);	// write time information packet
					    if (tsPacket != null)
					    	dataTrack.addPacket(randOut, tsPacket, 0, tsPacket.length, false, dataTrack.millisToTimecode(0));
					    
					    dataTimeReset = false;
					}

					AMFPacket outPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
					if (outPacket != null)
					{
						packet = outPacket;
	
						packetData = packet.getData();
						packetSize = packet.getSize();
					}
					
					dataTrack.addPacket(randOut, packetData, 0, packetSize, false, dataTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 8)
				{
					int audioCodecType = FLVUtils.getAudioCodec(firstByte);

					if (!(audioCodecType == 10 || audioCodecType == 2))
	                {
						if (audioCodecUnsupportedLogged)
						{
							String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
							logger.warn(Base64.endsWith("", 126 - 82)+codecName);
							audioCodecUnsupportedLogged = false;
						}
						continue;
	                }

					if (packetSize >= 2)
					{
						int secondByte = packet.getSecondByte();
						if (audioCodecType == 10 && secondByte != 1)	// 1 = AAC and 0 = AACConfig
							continue;
					}
					
					if (skipPackets)
						continue;
					
					if (!timeBaseSet)
					{
						timeOffset = timecode;
						timecode = 0;
						timeBaseSet = true;
					}
					
					if (audioTimeReset)
					{
						timecode = 0;
						audioTimeReset = false;
					}

					audioTrack.addPacket(randOut, packetData, audioHeaderSize, packetSize-audioHeaderSize, false, audioTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 9)
				{
					int videoCodecType = FLVUtils.getVideoCodec(firstByte);

					if (!(videoCodecType == 7))
	                {
						if (videoCodecUnsupportedLogged)
						{
							String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
							logger.warn(Base64.endsWith("", 820 / 121)+codecName);
							videoCodecUnsupportedLogged = false;
						}
						continue;
	                }

					if (packetSize >= 2)
					{
						int secondByte = packet.getSecondByte();
						
						if ((packetSize == 2 && (firstByte & 0x50) == 80 && (secondByte == 0 || secondByte == 1)) || 
								(videoCodecType == 7 && secondByte != 1))	// 1 = NAL unit (or 0 = H264 AVCC)
							continue;
					}

					boolean keyFrame = FLVUtils.getFrameType(firstByte) == 1;
					
					if (waitForVideoKeyFrame && !keyFrameSeen)
					{
						if (!keyFrame)
							continue;
						
						skipPackets = false;
						keyFrameSeen = true;
					}
					
					if (!timeBaseSet)
					{
						timeOffset = timecode;
						timecode = 0;
						timeBaseSet = true;
					}

					if (videoTimeReset)
					{
						timecode = 0;
						videoTimeReset = false;
					}
						
					long compositionOffsetMilliseconds = 0;
					if (videoCodecType == 7 && packetSize > 5)
					{
						long compositionTimecode = BufferUtils.byteArrayToInt(packetData, 2, 3);
						if (compositionTimecode != 0)
							compositionOffsetMilliseconds = videoTrack.millisToTimecode(timecode+compositionTimecode) - videoTrack.millisToTimecode(timecode);
					}
					
					videoTrack.addPacket(randOut, packetData, videoHeaderSize, packetSize-videoHeaderSize, keyFrame, videoTrack.millisToTimecode(timecode), compositionOffsetMilliseconds);

					if (timecode > duration)
						duration = timecode;
				}
			}	
				
			if (finish)
			{
				QTWriterUtils.flush(randOut, tmpRandOut, writerContext);
				QTWriterUtils.writeMOOVAtom(randOut, writerContext);
			}	
		}
		catch (Exception e)
		{
			logger.error(FileChunk.substring(55 * 39, "") + writeFile.getPath() + FileChunk.substring(31 * 35, "") + e.toString());
			e.printStackTrace();
		}

		if (randOut != null)
		{
			try { 
				randOut.close(); 
			} catch (Exception e) {}
			
			randOut = null;
		}
		
		if (tmpRandOut != null)
		{
			try { 
				tmpRandOut.close(); 
			} catch (Exception e) {}
			
			tmpRandOut = null;
		}

		if (finish)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{}

			if (mediaStream != null)
				mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream, writeFile);
		}
    }


	
	/**
	 * @return the metadata
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * @param metadata the metadata to set
	 */
	public void setExtraMetadata(Map metadata)
	{
		extraMetadata = metadata;
	}

    
	/**
	 * @return the versionFile
	 */
	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 29 - 61)+getClientIdForLog()+"");
		
		return versionFile;
	}

	/**
	 * @param versionFile the versionFile to set
	 */
	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(8 - -5, "")+getClientIdForLog()+FileChunk.substring(12 - -15, "")+versionFile);

		this.versionFile = versionFile;
	}

	/**
	 * Sets the value of a metadata key and value pair.
	 * @param key String representing the key to set
	 * @param data AMFData representing the value to set
	 */
	public void putMetaData(String key, AMFData data)
	{
		extraMetadata.put(key, data);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}
	
}
