/*
 * Turns a repeated live stream back into packetizer calls. Video packets carry serialized repeater
 * records, which arrive in pieces, are collected into one buffer and replayed. `init` settles the
 * stream and packetizer names. The first video packet recreates the packetizer and flags it as a
 * repeater edge. Each complete buffer is deserialized into a `CupertinoRepeaterHolder`, and its
 * type picks the packetizer call: chunk start, data or end, reset, codec info, or a message that
 * recreates the packetizer. Audio and data packets only move their fill levels, and `close`
 * removes the packetizer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
    private byte[] videoBuffer = null;
    
    private String streamName = null;
	private String packetizerName = null;
	
	private IApplicationInstance appInstance = null;
    
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	
	 private boolean needsInit = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
		 appInstance = stream.getStreams().getAppInstance();
		streamName=mediaStream.getName();
		// The stream name is the name parsed from the media caster id. If that name contains a
		// fixed marker it is decoded as a stream URL instead, and the parsed name is kept when
		// decoding returns null.
		String mediaCasterStreamName=MediaCasterItem.parseIdString(streamName).getName();
		if (mediaCasterStreamName.indexOf(FileChunk.substring(15 * 59, ""))>=0)
		{
	    	String resolvedName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterStreamName);
	    	if (resolvedName != null)
	    		streamName = resolvedName;
		}
		else
			streamName = mediaCasterStreamName;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();

	    
	}
	
	@Override
	public void close()
	{
	    super.close();
	    
	    WMSLoggerFactory.getLogger(logClass).info(FileChunk.substring(47 - -38, "") + getContextStr() + "" + streamName + "" + packetizerName);
	    // Removes the packetizer under the same resolved name and packetizer name that
	    // `addVideoData` used to create it.
	    mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

	    
	}
	
    public String getContextStr()
    {
    	return appInstance.getApplication().getName() + "" + appInstance.getName()  + "" + streamName;
    }

    /**
     * Removes any existing packetizer and creates a fresh one flagged as a repeater edge. Both
     * steps run under the map's packetizer lock, so the remove and the create happen as one step
     * with respect to other holders of that lock.
     */
    private final void resetRepeaterEdge()
    {
	    MediaStreamMap streams = mediaStream.getStreams();

	    WMSLoggerFactory.getLogger(logClass).info(FileChunk.substring(37 * 31, "") + getContextStr() + "" + streamName + "" + packetizerName);

	    synchronized(streams.getLiveStreamPacketizerLock())
	    {
		    streams.removeLiveStreamPacketizer(streamName,packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer=streams.getLiveStreamPacketizer(streamName,packetizerName,true);
			liveStreamPacketizer.setRepeaterEdge(true);
	    }
    }

    /**
     * Gives the bytes still needed to fill a packet of the given size; for example, size 100 with
     * 40 bytes received gives 60.
     */
    public int getAudioMissing(int audioPacketSize)
    {
        return audioPacketSize - super.audioLevel;
    }

    public int getDataMissing(int dataPacketSize)
    {
        return dataPacketSize - super.dataLevel;
    }

    public int getVideoMissing(int videoPacketSize)
    {
        return videoPacketSize - super.videoLevel;
    }

	/**
	 * Audio bytes are not stored; only the level is counted, and it drops to 0 once it reaches
	 * `al`. With `al` = 100 and two calls of 60 bytes, the level goes to 60 and then to 120, which
	 * resets it to 0.
	 */
	public void addAudioData(byte[] ab, int off, int len, int al, long timecode)
	{
        super.audioLevel += len;

        if (super.audioLevel >= al)
            super.audioLevel  = 0;
	}
	public void addDataData(byte[] ab, int off, int len, int dl, long timecode)
	{
        super.dataLevel += len;

        if (super.dataLevel >= dl)
            super.dataLevel  = 0;
	}

    /**
     * Allocates a buffer of exactly `vl` bytes only when none is held, and starts the level at 0.
     * Because the buffer is nulled after each complete record, every record gets a buffer sized to
     * its own `vl`.
     */
    private final void allocateVideoBuffer(int vl)
    {
        if (videoBuffer == null)
        {
            videoBuffer = new byte[vl];
            super.videoLevel = 0;
        }
    	
    }
    
	public void addVideoData(byte[] ab, int off, int len, int vl, long timecode)
	{
	    
	    // The first video packet rebuilds the packetizer before any record is replayed into it.
	    if (needsInit)
	    {
		resetRepeaterEdge();
		needsInit = false;
	    }
	    
	    allocateVideoBuffer(vl);
	    try
	    {
	         // A failed copy is logged, but the level below still advances by `len`, so the record
	         // still completes on schedule.
	         System.arraycopy(ab, off, videoBuffer, super.videoLevel, len);
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(29 * 49, "") + e.toString());
	    }
	    
	    super.videoLevel += len;

	    try
	    {
		   
		    // The record is complete once the accumulated bytes reach the announced total `vl`;
		    // until then nothing is decoded.
		    if (super.videoLevel >= vl)
		    {
		        if (videoBuffer != null)
		        {

		        	MediaStreamMap streams = mediaStream.getStreams();

		        	// The `true` argument requests creation when no packetizer exists under this
		        	// name.
		        	ILiveStreamPacketizer liveStreamPacketizer=streams.getLiveStreamPacketizer(streamName,this.packetizerName,true);

		            if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		        	{
		        		LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
		        		// Marks the packetizer as active with the current wall-clock time on every
		        		// complete record.
		        		liveStreamPacketizerCupertino.touch( System.currentTimeMillis());

						CupertinoRepeaterHolder crh = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
						if (crh != null)
						{
							switch (crh.getRepeaterType())
							{
								case CupertinoRepeaterHolder.TYPE_CHUNKSTART:
									liveStreamPacketizerCupertino.startChunkTS(crh.getChunkId(), true, crh.getStreamMode(), crh.getVideoCodec(), crh.getAudioCodec(), crh.getTimecode(), crh.getEncUrl(), crh.getEncRepeaterBytes());
					    			break;
				    				
								case CupertinoRepeaterHolder.TYPE_CHUNKEND:
									// `chunkCount` is cleared at each chunk end and incremented
									// for each data record; it is only counted here.
									// `audioChunkCount` works the same way below.
									chunkCount=0;
									liveStreamPacketizerCupertino.endChunkTS(crh.getTimecode());
					    			break;

		    					case CupertinoRepeaterHolder.TYPE_CHUNKDATA:
							    	chunkCount++;
									liveStreamPacketizerCupertino.addToChunkTS(crh.getHolder());
					    			break;

					    		case CupertinoRepeaterHolder.TYPE_RESET:
									 liveStreamPacketizerCupertino.resetStream();
					    			break;
					    			
					    		case CupertinoRepeaterHolder.TYPE_CODECINFOVIDEO:
									 liveStreamPacketizerCupertino.setCodecInfoVideo(crh.getCodecInfoVideo());
					    			break;
							    	
								case CupertinoRepeaterHolder.TYPE_CODECINFOAUDIO:
									liveStreamPacketizerCupertino.setCodecInfoAudio(crh.getCodecInfoAudio());
									break;
									
								case CupertinoRepeaterHolder.TYPE_AUDIOCHUNKSTART:
									liveStreamPacketizerCupertino.startChunkAudioTS(crh.getChunkId(), true, crh.getStreamMode(), crh.getVideoCodec(), crh.getAudioCodec(), crh.getTimecode(), crh.getEncUrl(), crh.getEncRepeaterBytes());
									 break;
									 
	    							case CupertinoRepeaterHolder.TYPE_AUDIOCHUNKEND:
        							audioChunkCount=0;
									liveStreamPacketizerCupertino.endChunkAudioTS( crh.getTimecode());
	    							break;

	    							case CupertinoRepeaterHolder.TYPE_AUDIOCHUNKDATA:
							    	audioChunkCount++;
									liveStreamPacketizerCupertino.addToChunkAudioTS(crh.getHolder());
	    							 break;
					    		 
	    							 case CupertinoRepeaterHolder.TYPE_MESSAGE:
						    	 
						    	 
						    	 // Only a message equal to one specific string acts; it recreates
						    	 // the packetizer exactly as `resetRepeaterEdge` does.
						    	 if (crh.getRepeaterMessage().equals(FileChunk.substring(542 / 163, "")))
						    	 {
							    		synchronized(streams.getLiveStreamPacketizerLock())
										    
								    	{
								    	    
									    	streams.removeLiveStreamPacketizer(streamName,this.packetizerName);
									    	ILiveStreamPacketizer ls2=streams.getLiveStreamPacketizer(streamName,this.packetizerName,true);
											ls2.setRepeaterEdge(true);
					

											LiveStreamPacketizerCupertino ls3 = (LiveStreamPacketizerCupertino)ls2;
								    	}
								    	 
						    	 }
						    	 
						    	 
						    	 
					    			break;
					    			
					    			
							}
						}
		        	}

		        	
		            
		        }
		    }
	        
        }
        catch(Exception e)
        {
        	// Errors while decoding or dispatching are logged and printed. The reset below still
        	// runs, so the next record starts with an empty buffer.
        	WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 508 / 109) + e.toString());
        	e.printStackTrace();
        }
        	
        
	    // The level and buffer are cleared after every complete record, whether or not replay
	    // succeeded.
	    if (super.videoLevel >= vl)
	    {
		    super.videoLevel = 0;
		    videoBuffer = null;
	    }
	}
	
}
