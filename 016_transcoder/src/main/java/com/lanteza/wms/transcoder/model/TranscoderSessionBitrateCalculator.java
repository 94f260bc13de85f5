/*
 * Estimates the audio and video bitrates of a live source by adding up packet sizes and the
 * timecode gaps between packets. The outer handlePacket sends audio packets (type 8) and video
 * packets (type 9) to separate CalculatorValues instances, after skipping codec-config packets.
 * Once the configured wall-clock window has passed since the first call, calculating is cleared.
 * Nothing here stops counting, so later packets are still added if callers keep passing them. init
 * should run before any packets so that property overrides for the window and the per-track gap
 * limits take effect.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	protected boolean calculating = true;
	
	protected long startTimecode = -1L;
	/**
	 * Length of the measuring window in milliseconds of wall-clock time. It is compared against
	 * System.currentTimeMillis, not against packet timecodes.
	 */
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	class CalculatorValues
	{
		long firstTimecode = -1L;
		long lastTimecode = -1L;
		int lastSize = -1;
		long totalBytes = -1L;
		long totalDuration = -1L;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String streamKey = "";
		
		/**
		 * Each packet's size is credited to the gap that follows it, so a packet's bytes are
		 * counted only when the next packet arrives. A negative gap, or one above maxDuration, is
		 * replaced by defaultDuration. For example, with max 1000 and default 30, a 1500 ms jump
		 * counts as 30 ms.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long absTimecode = packet.getAbsTimecode();
			int size = packet.getSize();

			if (firstTimecode < 0)
				firstTimecode = absTimecode;
			else
			{
				long duration = absTimecode - lastTimecode;
				if (duration < 0)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;
				
				totalDuration += duration;
				totalBytes += lastSize;
			}
			
			lastTimecode = absTimecode;
			lastSize = size;
		}
		
		/**
		 * Converts bytes per millisecond into bits per second. For example, 12500 bytes over 1000
		 * ms gives 12500*8*1000/1000 = 100000. It returns 0 until some positive duration has been
		 * added up.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0)
				return (totalBytes * 8 * 1000) / totalDuration;
			return 0;
		}

		
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();    	
    	// Each property lookup falls back to the field's current value when the property is not
    	// set.
    	bitrateCalculatorDuration = props.getPropertyInt(FileChunk.substring(87 - 30, ""), bitrateCalculatorDuration);
    	bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(FileChunk.substring(118 + 56, ""),bitrateCalculatorDefaultAudioDuration);
    	bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.endsWith("", 99 + 15),bitrateCalculatorDefaultVideoDuration);
    	bitrateCalculatorMaxAudioDuration = props.getPropertyInt(Base64.endsWith("", 652 / 98),bitrateCalculatorMaxAudioDuration);
    	bitrateCalculatorMaxVideoDuration = props.getPropertyInt(FileChunk.substring(497 / 137, ""),bitrateCalculatorMaxVideoDuration);

    	String streamKey = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
		
		// Copies the per-track limits into each accumulator, so they apply to every later
		// handlePacket call.
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.streamKey = streamKey+Base64.endsWith("", 29 * 53);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.streamKey = streamKey+FileChunk.substring(328 / 55, "");
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    	long currentTimecode = System.currentTimeMillis();

    	if (startTimecode<0)
    		startTimecode = currentTimecode;

		switch(packet.getType())
		{
			case 8:
		    	if (FLVUtils.isAudioCodecConfig(packet))
		    		break;
		    	
		    	audioValues.handlePacket(stream, packet);
				break;
			case 9:
		    	if (FLVUtils.isVideoCodecConfig(packet))
		    		break;
		    	
		    	videoValues.handlePacket(stream, packet);
				break;
		}
    	// The comparison is strictly greater, so calculating turns false on the first packet that
    	// arrives after the window has fully passed.
    	if (currentTimecode-startTimecode > bitrateCalculatorDuration)
    	{
    		calculating = false;
    	}
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public long getVideoBitrate()
	{
		return videoValues.getBitrate();		
	}

	public long getAudioBitrate()
	{
		return audioValues.getBitrate();		
	}

}
