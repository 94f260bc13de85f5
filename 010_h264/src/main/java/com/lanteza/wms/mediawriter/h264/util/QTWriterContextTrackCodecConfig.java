/*
 * Holds a track's codec setup: H.264 or AAC config bytes are decoded when set, and their video
 * size or audio rate and channel count are copied into plain fields, while MP3 frames are parsed
 * for the same audio values. Pre-formatted bytes can also be stored, and itemCount follows
 * whichever of addDataType, setBytes or setItemCount ran last. Derived fields keep their previous
 * values when decoding yields nothing, so set the config before reading the sizes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo	h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	/**
	 * Type names kept in call order; duplicates are kept too, and each one raises itemCount.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	
	private int videoHeight = -1;
	private int videoWidth = -1;
		
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	
	/**
	 * Starts at 1, so a config with no data types and no pre-formatted bytes still counts as one
	 * item.
	 */
	private int itemCount = 1;
		
	public void addDataType(String type)
	{
		dataTypes.add(type);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so callers can't change the list that itemCount was taken from.
		List<String> dataTypesList = new ArrayList<String>();
		dataTypesList.addAll(dataTypes);
		return dataTypesList;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	/**
	 * Walks the buffer as back-to-back atoms, reading the 4-byte size at pos and jumping by it;
	 * e.g. 20 bytes holding atoms of size 8 and 12 go from pos 0 to 8 to 20 and return 2. A
	 * trailing piece shorter than 4 bytes is not counted.
	 */
	private final int countAtoms(byte[] data)
	{
		int atomCount = 0;
		int pos = 0;
		while(pos+4 <= data.length)
		{
			long size = BufferUtils.byteArrayToLong(data,pos,4);
			pos += size;
			atomCount++;
			if (pos >= data.length)
				break;
		}
		return atomCount; 
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// A null argument clears the pre-formatted bytes but leaves itemCount at its earlier
		// value.
		if (this.bytes != null)
		{
			// if data is preformated then count number of atoms
			itemCount = countAtoms(bytes);
		}
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
		
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if (this.h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		
		// Width and height change only when decoding succeeds; a null or undecodable config keeps
		// the old values, which start at -1.
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.endsWith("", 13*51)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if (this.aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		
		// Channel count and sample rate keep their earlier values (2 and 0 by default) when there
		// is no decodable AAC config.
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.endsWith("", -3-(-60))+aacFrame.toString());
		}
	}
	
    public void extractAudioDataFromMP3Frame(byte[] frameData) 
    {
    	try 
    	{
			MP3HeaderData header = new MP3HeaderData();
			int headerData = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte) 0, frameData, header);
			// A zero result means no frame header was found, so the audio fields stay as they
			// were.
			if (headerData != 0)
			{
				javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(headerData, 0, header);
				// mode 3 is single channel
				audioChannelCount = (header.h_mode == 3) ? 1:2;
				audioSampleRate = javazoom.jl.decoder.buffered.MP3BufferedDecoder.frequency(header);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.substring(429/86, "")+audioChannelCount+FileChunk.substring(8-25, "")+audioSampleRate);
			}
		} catch (Exception e) {
			// Any parse failure is logged and swallowed, and the audio fields keep their values.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.endsWith("", 99-42)+e.toString());
			e.printStackTrace();
		}
    }
    
	public byte[] getH264CodecConfig() 
	{
		return h264CodecConfig;
	}
	
	public byte[] getAACCodecConfig() 
	{
		return aacCodecConfig;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}
	
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
