/*
 * Relays a live stream that already exists in the application's stream map into a Publisher, one
 * play call at a time. The constructor, or the first play that finds packets, records the sequence
 * number and absolute timecode of the source's newest packet. Each later play forwards only
 * packets with higher sequence numbers. sendPacket rebases timecodes against that start plus a
 * fixed offset, sends metadata and codec configuration once, and routes each packet by type.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	// Properties
	private long timecodeOffset = 0;
	private String streamName = null;
	private boolean sendInitialPackets = true;
	private long lastSeq = -1;
	private long lastAbsTimecode = -1;
	private long startTime = -1;
	/**
	 * While true, video packets that are not key frames are skipped, but audio and data still go
	 * through; it starts true and is set again when packets were missed.
	 */
	private boolean skipToKeyFrame = true;
    private boolean debug = false;
    private boolean sendVideoConfig = true;
    private boolean sendAudioConfig = true;
    /**
     * When positive, play returns false once this many milliseconds have passed since its first
     * call.
     */
    private long duration = 0;
    private boolean active = true;
    private long startMillis = -1;
    private boolean sendStreamStart = true;
	
	public PublishingProviderLive(Publisher p, long timecode, String streamName)
	{
		this.timecodeOffset = timecode;
		this.streamName = streamName;
		
		// When the source or its packets are missing, lastSeq stays -1 and debug logging stays
		// off; play then takes the starting point itself.
		IMediaStream stream = p.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> pktList = stream.getPlayPackets();
		if (pktList.size() == 0)
			return;
		
		AMFPacket lastPkt = pktList.get(pktList.size()-1);
		this.lastSeq = lastPkt.getSeq();
		this.lastAbsTimecode = lastPkt.getAbsTimecode();
		
        if (WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled())
        	debug = true;
	}
	
	private final void sendPacket(IMediaStream stream, Publisher p, AMFPacket pkt, long absTimecode)
	{
		// With lastAbsTimecode 5000, an absolute time of 5400 and an offset of 1000, the publisher
		// gets 1400. A packet older than the start gives a negative value and is dropped. A
		// non-negative absTimecode argument overrides the packet's own time.
		long timecode = (absTimecode < 0 ? pkt.getAbsTimecode() : absTimecode) - this.lastAbsTimecode;
    	if (timecode < 0)
    		return;
    	
    	timecode += this.timecodeOffset;
    	
    	// Runs on the first packet that is not dropped. If the inherited sendOnMetadata is set,
    	// packets from onStreamStart are written as data, and any failure is logged without
    	// stopping the packet itself.
    	if (sendStreamStart)
    	{
    		if (sendOnMetadata)
    		{
    			try
    			{
    				IMediaStreamMetaDataProvider metadata = stream.getMetaDataProvider();
    				if (metadata != null)
    				{
    					List<AMFPacket> pktList = new ArrayList<AMFPacket>();
    					metadata.onStreamStart(pktList, absTimecode);
    					for(AMFPacket onMetaDataPkt : pktList)
    					{
			    			if (onMetaDataPkt == null || onMetaDataPkt.getSize() <= 0)
			    				continue;
			    			
			    			byte[] ds = onMetaDataPkt.getData();
			    			if (ds == null)
			    				continue;
			    			
				            if (debug)
					            WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.substring(47 * 57, "")+timecode);
				            
				    		p.addDataData(ds, ds.length, timecode);
    					}
    				}
    			}
    			catch(Exception e)
    			{
    	            WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.substring(-22 + 51, "")+e.toString());
    	            e.printStackTrace();
    			}
    		}
    		
    		sendStreamStart = false;
    	}
    	
	  	if (pkt == null)
	  	{
	        if (debug)
	            WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.substring(109 + 3, "")+timecode+Base64.endsWith("", 736 / 137));
	
	        // no packet: send an empty audio packet
	        byte[] b = {};
	        p.addAudioData(b, 0, timecode);
	  	}
	  	else if (pkt.getType() == 9)
		{
            if (debug)
                WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith("", 49 * 17)
							+(FLVUtils.isVideoKeyFrame(pkt)?"":"")+""+timecode+""+pkt.getSeq());
            
	        // The configuration packet is sent once, before the first video packet; the flag
	        // clears even when no configuration exists, and audio follows the same rule.
	        if (sendVideoConfig)
	        {
	        	AMFPacket cfg = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
	        	if (cfg != null)
	        		p.addVideoData(cfg.getData(), cfg.getSize(), timecode);
	        	sendVideoConfig = false;
	        }
	        
		    p.addVideoData(pkt.getData(), pkt.getSize(), timecode);
		}
		else if (pkt.getType() == 8)
		{
            if (debug)
                WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith("", -14 - -20)+timecode+""+pkt.getSeq());
            
            if (sendAudioConfig)
	        {
	        	AMFPacket cfg = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
	        	if (cfg != null)
	        		p.addAudioData(cfg.getData(), cfg.getSize(), timecode);
	        	sendAudioConfig = false;
	        }
            
		    p.addAudioData(pkt.getData(), pkt.getSize(), timecode);
		}
		else if (pkt.getType() == 18 || pkt.getType() == 15)
		{
            if (debug)
                WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.substring(40 - 18, "")+timecode+""+pkt.getSeq());
            
		    // Types 18 and 15 both go to addDataData, which writes type 18; any other type is not
		    // sent.
		    p.addDataData(pkt.getData(), pkt.getSize(), timecode);
		}
	}
	
	public void close()
	{
		
	}
	
	/**
	 * Returns false only after the duration has passed. A missing source or an empty packet list
	 * returns true without sending anything.
	 */
	public boolean play(Publisher p)
	{
		
		MediaStreamMap streams = p.getAppInstance().getStreams();
		long currTime = System.currentTimeMillis();
		
		if (startMillis < 0)
			startMillis = currTime;
		
		if (duration > 0 && (currTime - startMillis) >= duration)
		{
			active = false;
			return active;
		}
		
		IMediaStream stream = streams.getStream(this.streamName);
		if (stream == null)
			return active;
		
		List<AMFPacket> pktList = stream.getPlayPackets();
		if (pktList.size() <= 0)
			return active;
		
		if (startTime < 0)
			startTime = currTime;
		
		// An empty audio packet and the last key frame are both sent at the starting timecode, so
		// each reaches the publisher at timecodeOffset.
		if (sendInitialPackets)
		{
			AMFPacket lastPkt = pktList.get(pktList.size()-1);
			if (lastSeq == -1)
			{
				lastSeq = lastPkt.getSeq();
				lastAbsTimecode = lastPkt.getAbsTimecode();
			}
			
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			if (lastKeyFrame != null)
			{
				sendPacket(stream, p, null, this.lastAbsTimecode);
				sendPacket(stream, p, lastKeyFrame, this.lastAbsTimecode);
			}
			
			sendInitialPackets = false;
		}
		
		// Get last packet
		AMFPacket lastPkt = pktList.get(pktList.size()-1);
		if (lastPkt.getSeq() == lastSeq)
			return active;
		
		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith("", 5 + 79)+pktList.size()+""+lastPkt.getSeq()+""+lastSeq);

		// With 10 packets, newest sequence 57 and lastSeq 54, this gives 10 - 3 = 7, so indices 7
		// to 9 are sent. A negative result means more packets arrived than the list holds, so
		// sending restarts at index 0 and waits for a key frame.
		int seqOffset = (int)(pktList.size()-(lastPkt.getSeq()-lastSeq));
		if (seqOffset < 0)
		{
			skipToKeyFrame = true;
			seqOffset = 0;
		}

		for(int i=seqOffset; i < pktList.size(); i++)
		{
			AMFPacket pkt = pktList.get(i);
			
			if (skipToKeyFrame && pkt.getType() == 9)
			{
				if (!FLVUtils.isVideoKeyFrame(pkt))
					continue;
				skipToKeyFrame = false;
			}

			sendPacket(stream, p, pkt, -1);
			this.lastSeq = pkt.getSeq();
		}
		
		return active;
	}
	
	/**
	 * Live relay has no seeking; both overloads return false.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}
	
	public boolean seek(long timecode, int seekType)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.startTime = realTimeStartTime;
	}
	
}
