/*
 * Collects the stream's video packets into one buffer sized to each message's target level; once
 * the buffer is full, it decodes the buffer with DvrRepeaterHolder and applies the result to the
 * DVR stream manager that serves as the stream's live packetizer. init resolves the stream name
 * and packetizer name that key every packetizer lookup. The first video packet replaces that
 * packetizer with a new one marked as a repeater edge, and close removes it. Audio and data
 * payloads are only counted, never stored. A single flag limits the two decryption error logs to
 * one message per receiver.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/*
 * Live receiver that collects the stream's video packets into complete buffers,
 * deserializes them as DVR repeater messages (stream reset, initial manifest,
 * manifest entries, purges, switch points) and applies them to the stream's
 * DVR stream manager.
*/
public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	/**
	 * Holds the message being assembled. It is allocated at the target size on the first packet of
	 * a message and dropped once the message is complete.
	 */
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private boolean needsRepeaterSetup = true;
	/**
	 * Either of the two decryption errors clears this flag, so after one of them is logged,
	 * neither is logged again.
	 */
	private boolean encryptionErrorPending = true;
	
	@Override
	public void init(IMediaStream stream)
    {
		super.init(stream);
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		// The bare name comes from parsing the id string. If it contains the marker from
		// FileChunk.substring, it is decoded as a URL. If decoding returns null, streamName keeps
		// the full name from getName rather than the bare one.
		String name = MediaCasterItem.parseIdString(streamName).getName();
		if(name.indexOf(FileChunk.substring(76-38, "")) >= 0)
		{
			String newStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if(newStreamName != null)
				streamName = newStreamName;
		}
		else
			streamName = name;

		// Together with streamName, this keys every packetizer lookup, removal and recreation in
		// this class.
		packetizerName = this.stream.getLiveStreamPacketizer();
    }
	
	@Override
	public void close()
	{
		super.close();		
		this.stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	// recreates the stream's live packetizer and marks it as a repeater edge
	private final void reregisterAsRepeaterEdge()
	{
		MediaStreamMap streams = this.stream.getStreams();
		// Removal and recreation happen under the map's packetizer lock, so code that synchronizes
		// on the same lock sees either the old packetizer or the new one, never neither.
		synchronized(streams.getLiveStreamPacketizerLock())
		{		
			streams.removeLiveStreamPacketizer(streamName, packetizerName);		
			// Passing true makes the map create a fresh packetizer, because the old one was just
			// removed.
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	

	/**
	 * Returns the bytes still needed for the current message. For example, a target of 100 with 40
	 * counted gives 60.
	 */
	public int getAudioMissing(int targetLevel) {
		return(targetLevel - (super.audioLevel));
	}

	public int getDataMissing(int targetLevel) {
		return(targetLevel - (super.dataLevel));
	}

	public int getVideoMissing(int targetLevel) {
		return(targetLevel - (super.videoLevel));
	}

	public void addAudioData(byte data[],int offset,int len,int targetLevel,long time) {
		// Audio bytes are only counted. The count wraps to zero once it reaches the target, which
		// starts the next message.
		super.audioLevel += len;
		if (super.audioLevel >= targetLevel)
			super.audioLevel = 0;
	}

	public void addDataData(byte data[],int offset,int len,int targetLevel,long time) {
		super.dataLevel += len;
		if (super.dataLevel >= targetLevel)
			super.dataLevel = 0;
	}	
	
	private final void ensureVideoBuffer(int len)
	{
		// A buffer is allocated only when no message is in progress, so the targetLevel passed
		// with later packets of the same message never resizes it.
		if (videoBuffer == null) {
			videoBuffer = new byte[len];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte data[],int offset,int len,int targetLevel,long time)
	{	
		if(needsRepeaterSetup)
		{
			reregisterAsRepeaterEdge();
			needsRepeaterSetup = false;
		}

		ensureVideoBuffer(targetLevel);

		try {
			// Copies at the current fill level. If a packet overruns the buffer, arraycopy throws
			// and the error is logged, and nothing from that packet is stored.
			System.arraycopy(data,offset,videoBuffer,super.videoLevel,len);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(57 + 114, ""), 
					FileChunk.substring(39 * 15, ""), getContextStr(), ex.toString()));
		}
		// The level advances even when the copy failed, so the message still reaches its target
		// and the buffer is released below.
		super.videoLevel += len;
		
		try
		{
			if(super.videoLevel >= targetLevel && videoBuffer != null)
			{
				// a complete repeater message has been received
				MediaStreamMap streams = this.stream.getStreams();
				boolean createStream = true;
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, createStream);	
				if(liveStreamPacketizer != null)
				{
					if(liveStreamPacketizer instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager dsm = (DvrStreamManagerBase) liveStreamPacketizer;
						// Touching the manager with the current time marks it as fed by this
						// message, even when decoding later fails.
						dsm.touch(System.currentTimeMillis());
						String sharedSecret = dsm.getEncryptionRepeaterSharedSecret();
						// If the buffer looks encrypted and no shared secret is configured, the
						// message is dropped and the error is logged only once.
						if(DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(sharedSecret))
						{
							if(encryptionErrorPending)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 259/74), 
										FileChunk.substring(92-25, ""), getContextStr(), Base64.endsWith("", -23-59)));
								encryptionErrorPending = false;
							}
						}
						else
						{						
							// A null result means the message could not be decoded with the given
							// secret.
							DvrRepeaterHolder serializedData = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, sharedSecret);
							if(serializedData != null)
							{							
								String versionedStreamName = serializedData.getVersionedStreamName();
								switch(serializedData.getRepeaterType())
								{
									case 3:	// stream reset
										dsm.resetStream();									// don't need any data
										break;
									case 4:	// initial manifest
										dsm.initialManifest(versionedStreamName, serializedData.getManifest());
										break;
									case 5:	// added manifest entries
										dsm.addManifestEntries(versionedStreamName, serializedData.getManifestEntries());
										break;
									case 6:	// purged manifest entries
										dsm.purgeManifestEntries(versionedStreamName, serializedData.getEntryRanges());
										break;
									case 100:	// repeater message
										// Only the message text equal to this marker string
										// triggers re-registration; any other type-100 text is
										// ignored.
										if(serializedData.getRepeaterMessage().equals(FileChunk.substring(61 * 49, "")))
										{
											// reregister as a repeater edge
											synchronized(streams.getLiveStreamPacketizerLock())
											{		
												streams.removeLiveStreamPacketizer(streamName, packetizerName);		
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
												liveStreamPacketizer.setRepeaterEdge(true);
												IDvrStreamManager dvrStreamManager = (IDvrStreamManager) liveStreamPacketizer;
											}
										}
										break;
									default:
										break;									
								}
							}
							else
							{
								// A decode failure is logged only when a secret is set; without a
								// secret, the message is dropped silently.
								if(encryptionErrorPending && !StringUtils.isEmpty(sharedSecret))
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 676/143), 
											FileChunk.substring(56+28, ""), getContextStr(), Base64.endsWith("", 44+79)));
									encryptionErrorPending = false;
								}
							}
						} 					
					}
				}				
			}
	    }
	    catch(Exception e)
	    {
	    	// Any failure while applying the message is logged and swallowed, so the reset below
	    	// still runs.
	    	WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(-10-5, "")+e.toString());
	    	e.printStackTrace();
	    }
		
		// Resetting outside the try discards a complete message whether or not it was applied, so
		// the next packet starts a new buffer.
		if (super.videoLevel >= targetLevel)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
	
	/**
	 * Builds the log context by joining the application name, instance name and stream name with
	 * no separator, or a fixed prefix plus the stream name when there is no application instance.
	 */
	public String getContextStr()
	{
    	String msgStr = null;
    	if(appInstance != null)
    		msgStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
    	else
    		msgStr = Base64.endsWith("", 64+10)+streamName;
    	return msgStr;
	}
}
