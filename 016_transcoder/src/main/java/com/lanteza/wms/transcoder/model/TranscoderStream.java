/*
 * Holds one transcoding template: a single source, a map of named destinations and a set of name
 * groups, with helpers that count destinations by audio and video mode. Every access to the
 * destinations map synchronizes on the map itself. The list and name getters return fresh copies,
 * so callers can iterate them without holding the lock. init and shutdown only forward the live
 * transcoder to the name groups.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	/**
	 * Each placeholder wraps its name as "${" + name + "}", for example "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";
	
	/**
	 * These negative codec values mark special modes, kept apart from real codec numbers;
	 * TranscoderStreamDestination compares a track's codec against them.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE =-2;
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * An alias for the same value, 1, as DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	/**
	 * Each FOURCC packs the four characters of its name into an int, with the first character in
	 * the lowest byte.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination name; the map also serves as the lock for all of its accesses.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public TranscoderStream()
	{
		super();
	}
	
	public void init(LiveStreamTranscoder liveTranscoder, TranscoderStream templateStream)
	{
		nameGroups.init(liveTranscoder, templateStream);
	}
	
	public void shutdown(LiveStreamTranscoder liveTranscoder)
	{
		nameGroups.shutdown(liveTranscoder);
	}
	
	/**
	 * Counts destinations whose audio is set and passes through. A destination with no audio is
	 * counted neither here nor in getCountOfTrueAudioEncodes, so the two counts can add up to less
	 * than the number of destinations.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				if(audio != null && audio.isPassTrough())
					count++;
			}
		}
		
		return count;
	}

	/**
	 * Counts destinations whose audio is set and is not pass-through.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0; 
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				if(audio != null && !audio.isPassTrough())
					count++;
			}
		}
		
		return count;
	}

	/**
	 * Same rule as the audio counts, applied to the video track.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				if(video != null && video.isPassTrough())
					count++;
			}
		}
		
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				if(video != null && !video.isPassTrough())
					count++;
			}
		}
		
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * A put with an existing name replaces the earlier destination.
	 */
	public void putDestination(String name, TranscoderStreamDestination streamDestination)
	{
		synchronized(destinations)
		{
			destinations.put(name, streamDestination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}
	
	/**
	 * Returns a copy of the key set, so later map changes do not affect it.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> nameSet = new HashSet<String>();
		synchronized(destinations)
		{
			nameSet.addAll(destinations.keySet());
		}
		return nameSet;
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> destinationList = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			destinationList.addAll(destinations.values());
		}
		return destinationList;
	}

	/**
	 * Renders the source, then each destination's toString, then a closing brace. It walks the
	 * copy from getDestinations, so the lock is not held while destinations render themselves.
	 */
	public String toString()
	{
		StringBuffer responseBuffer = new StringBuffer();
		
		responseBuffer.append(Base64.endsWith("",484 / 71));
		responseBuffer.append(FileChunk.substring(51 * 5, "")+source.toString()+FileChunk.substring(-11 - -24, "/\"/"));
		responseBuffer.append(FileChunk.substring(47 * 49, ""));
		
		int count=0;
		for(TranscoderStreamDestination streamDestination : getDestinations())
		{
			// The separator goes only between entries; three destinations get two separators.
			if(count > 0)
				responseBuffer.append(FileChunk.substring(63 - 21, "&+"));
			
			responseBuffer.append(streamDestination.toString());
			count++;
		}
		responseBuffer.append("}");

		return responseBuffer.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
