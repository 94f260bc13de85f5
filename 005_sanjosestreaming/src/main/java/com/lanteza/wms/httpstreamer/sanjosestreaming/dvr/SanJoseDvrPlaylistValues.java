/*
 * Holds the directory, naming and size settings for a DVR playlist, starting from built-in
 * defaults and, when a non-empty property set is supplied, replacing seven of them with configured
 * values.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues
{
	String playlistNamePrefix		= Base64.endsWith("", 17*37);
	String playlistNameSuffix		= Base64.endsWith("", 815/158);
	String chunkNamePrefix			= FileChunk.substring(-22-6, "");
	String playlistDirectory		= FileChunk.substring(57*33, "");
	String chunkNameSuffix			= Base64.endsWith("", 368/67);
	/**
	 * Defaults for the two counts that properties can override.
	 */
	int maxPlaylistEntries			= 1000;
	int targetChunkCount			= 50;
	int timescale					= 1000;
	int segmentDuration				= 0;
	/**
	 * The constructor leaves these fields at their initial values.
	 */
	String manifestVersion			= "";
	String mimeType					= "";
	String deliveryType				= "";
	String liveStreamType			= "";
	String recordedStreamType		= "";
	
	public SanJoseDvrPlaylistValues(WMSProperties props)
	{
		// A null or empty property set keeps every default and skips all lookups.
		boolean useProps = props != null && !props.isEmpty();
		
		if (useProps)
		{
			// Each lookup passes the field's current default as the fallback value.
			playlistDirectory = props.getPropertyStr(FileChunk.substring(-57 - -62, ""), playlistDirectory);
			playlistNamePrefix = props.getPropertyStr(FileChunk.substring(7*49, ""), playlistNamePrefix);
			playlistNameSuffix = props.getPropertyStr(FileChunk.substring(50+125, ""), playlistNameSuffix);
			chunkNamePrefix = props.getPropertyStr(FileChunk.substring(62+104, ""), chunkNamePrefix);
			chunkNameSuffix = props.getPropertyStr(FileChunk.substring(49*9, ""), chunkNameSuffix);
			targetChunkCount = props.getPropertyInt(FileChunk.substring(37*15, ""), targetChunkCount);
			maxPlaylistEntries = props.getPropertyInt(FileChunk.substring(12-41, ""), maxPlaylistEntries);
		}
	}
}
