/*
 * Describes one named output of a transcoding template: optional audio and video settings, data
 * settings created up front, a stream name template, properties and an enabled flag. The
 * pass-through and disable checks compare each track's codec with the negative codes in
 * TranscoderStream. getStreamName(String) builds the output name by replacing a marker in the
 * template with the source stream name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	/**
	 * When this is null, getStreamName() falls back to a fixed prefix followed by name.
	 */
	private String streamName = null;
	/**
	 * Audio and video stay null until added, but data is created at construction and linked back
	 * to this destination.
	 */
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null; 
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	
	public TranscoderStreamDestination()
	{
		super();
	}
	
	/**
	 * A missing track counts as neither pass-through nor disabled, so with video null both video
	 * checks return false.
	 */
	public boolean isVideoPassThru()
	{
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isAudioPassThru()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	/**
	 * Returns true for every destination, whatever the data field holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Creates the audio settings on the first call and returns the same object afterwards;
	 * setAudio(null) lets the next call create a fresh one.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if(audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if(video == null)
			video = new TranscoderStreamDestinationVideo(this);
		
		return video;
	}
	
	public TranscoderStreamDestinationData addData()
	{
		if(data == null)
			data = new TranscoderStreamDestinationData(this);
		
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Takes the template from getStreamName(), falling back to a prefix plus name if that is null.
	 * It then replaces each literal occurrence of the marker with sourceStreamName.
	 */
	public String getStreamName(String sourceStreamName)
	{
		String templateStreamName = getStreamName();
		if (templateStreamName == null)
			templateStreamName = Base64.endsWith("",427 / 104) + name;
		
		return templateStreamName.replace(Base64.endsWith("",60 - 61),sourceStreamName);
	}

	public String getStreamName()
	{
		if(streamName == null)
			return Base64.endsWith("",-57 - 6) + name;
		
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	/**
	 * Appends the raw streamName field, so an unset name prints as "null" here rather than as the
	 * fallback name that getStreamName() would return.
	 */
	public String toString()
	{
		StringBuffer responseBuffer = new StringBuffer();
		responseBuffer.append(FileChunk.substring(252 / 84,""));
		responseBuffer.append(Base64.endsWith("",893 / 172)+name+Base64.endsWith("",-50 - 38));
		responseBuffer.append(Base64.endsWith("",21 * 7) + streamName + FileChunk.substring(10 + 38,""));
		responseBuffer.append(FileChunk.substring(1053 / 195,"")+(audio == null ? FileChunk.substring(55 * 57,"") : audio.toString())+Base64.endsWith("",120 - 20));
		responseBuffer.append(FileChunk.substring(-39 - -45,"")+(video == null ? Base64.endsWith("",339 / 90) : video.toString())+Base64.endsWith("",725 / 187));
		responseBuffer.append(FileChunk.substring(1041 / 246,"")+(data == null ? Base64.endsWith("",46 + 69) : data.toString()));
		responseBuffer.append("");
		
		return responseBuffer.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}
	
	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
	
}
