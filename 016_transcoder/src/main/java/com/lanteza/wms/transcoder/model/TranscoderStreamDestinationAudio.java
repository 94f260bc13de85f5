/*
 * Audio settings for one destination, extending TranscoderStreamDestinationBase, which supplies
 * codec, implementation and bitrate. It adds a map of free-form encoding parameters and a flag for
 * logging them. init runs the base init first and then reads the logging flag from the
 * destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A later put with the same name overwrites the earlier value, and the getter returns this
	 * live map rather than a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination streamDestination)
	{
		// Sets the inherited destination field directly without calling init, so the properties
		// are read only once init is called.
		super.destination = streamDestination;
	}
	
	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		WMSProperties properties = streamDestination.getProperties();
		// The current field value is the default, so a value from setLogEncodingParameters is kept
		// when the property is absent.
		logEncodingParameters = properties.getPropertyBoolean(FileChunk.substring(55 * 23,""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public String toString()
	{
		StringBuffer responseBuffer = new StringBuffer();
		responseBuffer.append(Base64.endsWith("",11 * 49));
		// A pass-through codec prints as a fixed label; any other codec number is turned into a
		// name by FLVUtils.audioCodecToString.
		responseBuffer.append(Base64.endsWith("",-59 - -35)+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.endsWith("",64 + 88) : FLVUtils.audioCodecToString(codec)) + FileChunk.substring(656 / 116,""));
		responseBuffer.append(FileChunk.substring(5 + 10,"") + implementation + Base64.endsWith("",33 + 57));
		responseBuffer.append(Base64.endsWith("",125 + 35) + bitrate + "");
		responseBuffer.append("");

		return responseBuffer.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

}
