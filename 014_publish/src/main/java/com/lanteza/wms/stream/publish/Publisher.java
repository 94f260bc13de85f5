/*
 * Feeds media into a server-side stream that has no client connection. publish creates that stream
 * from the application instance's stream map on first use, then starts or stops publishing it
 * under a name, and the start and add methods push audio, video and data packets into it.
 * Instances come only from createInstance, which registers them with an application instance under
 * the virtual host's application write lock; close unregisters them the same way. The lock object
 * serializes publishing, packet writes, flush, close and the timecode getters. Each timed write
 * also records the newest timecode per media type and overall.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	private String fileExtension = FileChunk.substring(-45 - 8, "");
	private IMediaStream stream = null;
	/**
	 * Type passed to getStreamClientless when publish first creates the stream; changing it later
	 * does not affect a stream that already exists.
	 */
	private String streamType = FileChunk.substring(699 / 213, "");

	private IApplicationInstance applicationInstance = null;

	/** Guards the stream and the timecode fields */
	private Object lock = new Object();
	/**
	 * Largest timecode given to any timed start or add method across all media types; video at
	 * 1000 followed by audio at 980 leaves it at 1000.
	 */
	private long maxTimecode = 0;
	/**
	 * Last audio, video and data timecodes written; each stays -1 until a packet of that type
	 * arrives.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Private, so applicationInstance is set only by createInstance.
	 */
	private Publisher()
	{
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		this.publish(streamName, Base64.endsWith("", 783 / 176));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return applicationInstance;
	}

	/**
	 * Called from publish while the lock is held; a stream that does not implement
	 * IMediaStreamTimecodeControl keeps its timecodes.
	 */
	private final void resetStreamTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.substring(529 / 165, ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * A null name makes publish take its stop branch; the stream object is kept and can be
	 * published again under a new name.
	 */
	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Without an application instance, only an error is logged. The stream is created on the first
	 * call even when stopping, so calling unpublish first creates a stream and then stops it.
	 */
	public void publish(String streamName, String mode)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 20 - 56));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();
			if (stream == null)
			{
				stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
				stream.setMergeOnMetadata(false);
				WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith("", 38 - 30), "", 200, null);
			}

            // Stop branch: the stream is closed, publish and stopPublishing are called in turn,
            // listeners and the map are notified, the name is cleared from the map, and the
            // timecodes are reset.
            if (streamName == null)
            {
				stream.close();
				stream.publish();
				stream.stopPublishing();

				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.substring(-56 - -44, ""), "", 200, stream.getName());
				}
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.substring(9 * 39, ""), "", 200, stream.getName());

				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				streams.notifyPlayUnpublish(stream);
				streams.clearStreamName(stream.getName(), stream);

				resetStreamTimecodes();
            }
            else
            {
                boolean isRecord = false;
                boolean isAppend = stream.isAppend();
                // The mode is compared, ignoring case, against three fixed strings: two of them
                // turn on recording and one turns on append. A null or unmatched mode publishes
                // without recording and keeps the stream's current append flag.
                if (mode != null)
                {
                    if (mode.compareToIgnoreCase(Base64.endsWith("", 1220 / 254)) == 0)
                    	isRecord = true;

                    if (mode.compareToIgnoreCase(FileChunk.substring(45 - -15, "")) == 0)
                    	isRecord = true;

                    if (mode.compareToIgnoreCase(FileChunk.substring(-42 - -17, "")) == 0)
                    	isAppend = true;
                }

        		// A stream that already exists under this name only causes a warning; publishing
        		// still goes ahead.
        		IMediaStream s = streams.getStream(streamName);
        		if (s != null)
        		{
            		WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.endsWith("", 61 * 59)+streamName);
        		}
        		
                // Flags, name, extension and query string are all set before startPublishing, and
                // the publish notifications follow it.
                stream.setOpen(true);
                stream.setPlay(false);
                stream.setRecord(isRecord);
                stream.setAppend(isAppend);

                stream.setName(streamName);
                stream.setExt(this.fileExtension);
                stream.setQueryStr("");

                stream.startPublishing();

                streams.notifyPlayPublish(stream);
                stream.notifyActionPublish(streamName, isRecord, isAppend);

                WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.substring(47 * 55, ""), "", 200, streamName);
                if (isRecord)
    				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith("", 37 + 118), "", 200, streamName);
            }
		}
	}

	/**
	 * The shorter overloads pass offset 0 with either the whole array or the given size to the
	 * four-argument form.
	 */
	public void addVideoData(byte[] b, long timecode)
	{
		addVideoData(b, 0, b.length, timecode);
	}

	public void addVideoData(byte[] b, int size, long timecode)
	{
		addVideoData(b, 0, size, timecode);
	}

	/**
	 * Writes one complete video packet: it sets timecode and size, opens the packet, then adds the
	 * bytes. While no stream exists, before publish or after close, the packet is dropped and an
	 * error is logged.
	 */
	public void addVideoData(byte[] b, int offset, int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(42 - -31, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(b, offset, size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Opens a video packet of the given size with no bytes; the payload follows through
	 * addVideoDataInc calls. Timecodes are recorded here, not in the Inc method.
	 */
	public void startVideoData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(34 - 32, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the packet opened by startVideoData; it sets no timecode or size, so it
	 * depends on that earlier call.
	 */
	public void addVideoDataInc(byte[] b, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", -10 - -22));
			return;
		}

		synchronized(lock)
		{
			stream.addVideoData(b, offset, size);
		}
	}

	/**
	 * Audio counterpart of startVideoData; addAudioDataInc fills the packet.
	 */
	public void startAudioData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 29 * 17));
			return;
		}

		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}


	public void addAudioDataInc(byte[] b, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 19 + 78));
			return;
		}

		synchronized(lock)
		{
			stream.addAudioData(b, offset, size);
		}
	}

	public void addAudioData(byte[] b, long timecode)
	{
		addAudioData(b, 0, b.length, timecode);
	}

	public void addAudioData(byte[] b, int size, long timecode)
	{
		addAudioData(b, 0, size, timecode);
	}

	/**
	 * Same order as addVideoData, but it updates lastAudioTimecode.
	 */
	public void addAudioData(byte[] b, int offset, int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 15 - -9));
			return;
		}

		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(b, offset, size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] b, long timecode)
	{
		addDataData(b, 0, b.length, timecode);
	}

	public void addDataData(byte[] b, int size, long timecode)
	{
		addDataData(b, 0, size, timecode);
	}

	/**
	 * Data packets are always written as type 18, set before the timecode and size.
	 */
	public void addDataData(byte[] b, int offset, int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 2 - 17));
			return;
		}

		synchronized(lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			stream.addDataData(b, offset, size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}
	
	public void startDataData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 43 * 15));
			return;
		}

		synchronized(lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	public void addDataDataInc(byte[] b, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(12 + 40, ""));
			return;
		}

		synchronized(lock)
		{
			stream.addDataData(b, offset, size);
		}
	}
	
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * First, under the object lock, the stream is removed from the map by its source and dropped.
	 * Then the publisher is unregistered under the virtual host's application write lock, which is
	 * taken only after the first lock is released. From here on, the local name lock means that
	 * read-write lock, not the field.
	 */
	public void close()
	{
        synchronized (lock)
        {
           	if (stream != null)
           	{
           		IApplicationInstance appInstance = getAppInstance();
           		if (appInstance != null)
           			appInstance.getStreams().removeStream(stream.getSrc());

           		stream = null;
           	}
        }
   		
		IVHost vhost = applicationInstance.getVHost();
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();
        try
        {
			applicationInstance.removePublisher(this);
        }
        catch (Exception e)
		{
			// The failure is logged and not rethrown; the finally block still releases the write
			// lock.
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(-58 - 61, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		return Publisher.createInstance(vhost, appName, FileChunk.substring(6 + 123, ""));
	}

	/**
	 * Returns null when the application is missing (a warning is logged), when it gives no
	 * instance, or when getApplication or getAppInstance throws. If addPublisher throws, the error
	 * is logged and the publisher already created is still returned.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String instName)
	{
		Publisher publisher = null;
        IApplicationInstance appInstance = null;

        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();
        try
        {
        	IApplication app = vhost.getApplication(appName);
        	if (app != null)
        		appInstance = app.getAppInstance(instName);
        	else
        	{
        		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith("", 63 * 9)+appName+Base64.endsWith("", 1149 / 169));
        	}

        	if (appInstance != null)
        	{
        		publisher = new Publisher();
        		publisher.applicationInstance = appInstance;
        		appInstance.addPublisher(publisher);
        	}
        }
        catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(77 + 35, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}
	
	/**
	 * Returns null for a null instance. Otherwise it registers under that instance's virtual host
	 * application write lock, and if addPublisher throws it logs the error and still returns the
	 * created publisher.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		if (appInstance == null)
			return publisher;
        
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
        try
        {
        	if (appInstance != null)
        	{
        		publisher = new Publisher();
        		publisher.applicationInstance = appInstance;
        		appInstance.addPublisher(publisher);
        	}
        }
        catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(65 + 106, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}
	
	/**
	 * These getters take the same lock as the writers, so each returns a value from a completed
	 * write.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return this.maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return this.lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return this.lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return this.lastDataTimecode;
		}
	}

}
