/*
 * Records a published stream by forwarding almost every operation to a RecordReceiver created in
 * the constructor and bound to this stream. init runs the base initialisation, reads two boolean
 * flags from the stream properties and hands them to the receiver before calling its init, so the
 * flags are in place when the receiver starts. Incoming audio, video and data packets are passed
 * on together with the inherited size and timecode fields for that track. length and size come
 * from the base class while in play mode and from the receiver otherwise. play always returns
 * false, and reset, resetNoLookup and trim do nothing here.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Created once per instance and never replaced, so every forwarding method below can use it
	 * without a null check.
	 */
	private RecordReceiver recordReceiver = null;
	
    public MediaStreamRecord()
    {
    	super();
    	recordReceiver = new RecordReceiver(this);
    }
    
    @Override
    public void init(MediaStreamMap streamMap, int streamId, WMSProperties properties)
    {
    	// Base initialisation comes first; the property lookups below go through getProperties
    	// rather than the properties argument.
    	super.init(streamMap, streamId, properties);
        
        // Each flag defaults to false when the property is absent.
        boolean versionFile = getProperties().getPropertyBoolean(FileChunk.substring(19 + 104, ""), false);
        boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(FileChunk.substring(51 * 41, ""), false);
        recordReceiver.setVersionFile(versionFile);
        recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	recordReceiver.init();
    }
    
    public boolean play()
    {
    	return false;
    }
    
    @Override
    public void reset()
    {
    }
    
    public void resetNoLookup()
    {
    }

    public void resetRecord()
    {
    	recordReceiver.resetRecord();
    }
    
    public void trim()
    {
    }
    
    public void addVideoData(byte videodata[], int offset, int size)
    {
    	// The receiver gets the values that videoSize and videoTC hold at the moment of this call.
    	recordReceiver.addVideoData(videodata, offset, size, videoSize, videoTC);
    }
    
    public void addDataData(byte datadata[], int offset, int size)
    {
    	recordReceiver.addDataData(datadata, offset, size, dataSize, dataTC);
    }

    public void addAudioData(byte audiodata[], int offset, int size)
    {
    	recordReceiver.addAudioData(audiodata, offset, size, audioSize, audioTC);
    }

    public int getAudioMissing()
    {
    	// The receiver computes the missing count against the current audioSize.
    	return recordReceiver.getAudioMissing(audioSize);
    }

    public int getVideoMissing()
    {
    	return recordReceiver.getVideoMissing(videoSize);
    }

    public int getDataMissing()
    {
    	return recordReceiver.getDataMissing(dataSize);
    }

    public void publish()
    {
    	recordReceiver.publish();
    	// Calls the base reset directly, because this class's own reset override is empty; it runs
    	// after the receiver has published.
    	super.reset();
    }
    
    @Override
    public void updateLoggingValues()
    {
    	super.updateLoggingValues();
    	// Receiver logging values are refreshed only outside play mode.
    	if(!isPlay())
    		recordReceiver.updateLoggingValues();
    }
    
    @Override
    public double length()
    {
    	double length = 0;
    	// In play mode the base class reports the length; otherwise the receiver's recorded length
    	// is used.
    	if(isPlay())
    		length = super.length();
    	else
    		length = recordReceiver.length();
    	return length;
    }

    @Override
    public long size()
    {
    	long size = 0;
    	if(isPlay())
    		size = super.size();
    	else
    		size = recordReceiver.size();
    	return size;
    }
    
    public void startPublishing()
    {
    	recordReceiver.startPublishing();
    }

    public void stopPublishing()
    {
    	recordReceiver.stopPublishing();
    }

    public void setVersionFile(boolean versionFile)
    {
    	// Overrides whatever value init read from the properties.
    	recordReceiver.setVersionFile(versionFile);
    }

    public void startAudioPacket()
    {
    	recordReceiver.startAudioPacket();
    }

    public void startVideoPacket()
    {
    	recordReceiver.startVideoPacket();
    }

    public void startDataPacket()
    {
    	recordReceiver.startDataPacket();
    }

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int vcodecid)
	{
		recordReceiver.setVideoCodecId(vcodecid);
	}

	public void setPublishAudioCodecId(int acodecid)
	{
		recordReceiver.setAudioCodecId(acodecid);
	}

}
