/*
 * Reassembles audio, video and data packets from fragments and stores each finished packet as a
 * buffer with a time delta in per-type parallel lists. It hands those lists, in chunks of at least
 * RECORD_CHUNKTIME or the stream's buffer time, to a MediaStreamRecordWriter run on a
 * single-thread pool. The add...Data methods create the writer on first use and call
 * flush...Chunk, which records the delta and asks flushReadyChunks whether a chunk is complete.
 * Chunks are released only after startPublishing has set publishing. publish() sends the rest as a
 * final chunk, waits for the writer, keeps the duration and resets the buffering state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver 
{
    /**
     * Minimum span of one chunk in milliseconds; flushReadyChunks uses the larger of this and the
     * stream's buffer time.
     */
    public static final int RECORD_CHUNKTIME = 5000;	//5s

    IMediaStream stream = null;	

    /**
     * Packet being reassembled per type; null between packets, and sized to the packet's total
     * length on its first fragment.
     */
    private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

    /**
     * Chunk and time lists for one type are parallel: entry i of audioTimes is the delta for
     * buffer i of audioChunks, and data also keeps its type in dataTypes at the same index.
     */
    private List audioChunks = new ArrayList();
	private List videoChunks = new ArrayList();
	private List dataChunks = new ArrayList();

	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Timestamp of the previous finished packet per type, used to turn each new timestamp into a
	 * delta; -1 means no packet yet.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	
	//checking for missing audio/video chunks
	private long audioTimeSum = -1;
	private long firstAudioTime = -1;
    private long videoTimeSum = -1;
    private long dataTimeSum = -1;
    private long firstVideoTime = -1;
    private long firstDataTime = -1;
    private int audioCount = 0;	
    private int videoCount = 0;
    private int dataCount = 0;
    /**
     * Start of the chunk being collected; -1 until flushReadyChunks first finds enough buffered
     * media, then advanced by chunkTime after each released chunk.
     */
    private long readyTime = -1;
    private long firstPacketTime = -1;
    private boolean firstChunk = true;
	/**
	 * True once the first entry of that time list has had timeOffset taken off, so that later
	 * chunks do not subtract it again.
	 */
	private boolean audioTimesAdjusted = false;
	private boolean videoTimesAdjusted = false;
	private boolean dataTimesAdjusted = false;
    private long timeOffset = 0;
    
    private long duration = 0;
    
    private ThreadPoolExecutor threadPool = null;

    private MediaStreamRecordWriter recordWriter = null;
    private IMediaWriter mediaWriter = null;
    
    /**
     * recording is cleared at the end of publish() so that startPublishing knows to reset;
     * publishing gates the release of chunks in flushReadyChunks.
     */
    private boolean recording = true;
    private boolean publishing = false;
    
    private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	/**
	 * Guards both codec ids, which are written by the add methods and the setters and read by the
	 * getters.
	 */
	private Object codecLock = new Object();
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    
    public RecordReceiver(IMediaStream stream)
    {
    	this.stream = stream;
    }
    
    /**
     * Lazily builds a pool with one thread, a 3000 ms keep-alive and an unbounded queue, so queued
     * writer runs execute one after another.
     */
    private final ThreadPoolExecutor getThreadPool()
    {
    	if (threadPool == null)
    	{
    		threadPool = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    	}
    	
    	return threadPool;
    }
    
    private final void shutdownThreadPool()
    {
    	if (threadPool != null)
    	{
    		try
    		{
    			threadPool.shutdown();
    		}
    		catch (Exception e)
    		{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.substring(-32 - 15, "") + e.toString());
    		}
    	}
    	// Cleared even when shutdown fails, so the next getThreadPool call builds a new pool.
    	threadPool = null;
    }
    
    /**
     * Picks the writer by the stream's lower-cased extension from the virtual host's writer set
     * and copies this receiver's version-file and key-frame settings into it.
     */
    private final IMediaWriter createMediaWriter(IMediaStream stream)
    {
    	String ext = stream.getExt().toLowerCase();
    	IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
    	mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	return mediaWriter;
    }
    
    public void init()
    {
    	recording = true;
    }
    
    public void startPublishing()
    {
    	
    	// recording is false only after a previous publish() ended, so the leftover counters and
    	// lists from that run are cleared before the new one starts.
    	if (!recording)
    	{
    		resetRecord();
    	}

    	recording = true;
    	publishing = true;
    }
    
    public void stopPublishing()
    {

    }
    
    /**
     * Leaves the partial packet buffers, the codec ids and duration in place, so getDuration still
     * reports the last recording after publish() calls this.
     */
    public void resetRecord()
    {
    	audioChunks = new ArrayList();
    	videoChunks = new ArrayList();
    	dataChunks = new ArrayList();

    	audioTimes = new ArrayList();
    	videoTimes = new ArrayList();
    	dataTimes = new ArrayList();
    	dataTypes = new ArrayList();

    	lastAudioTime = -1;
    	lastVideoTime = -1;
    	lastDataTime = -1;
    	
    	audioTimeSum = -1;
    	firstAudioTime = -1;
        videoTimeSum = -1;
        dataTimeSum = -1;
        firstVideoTime = -1;
        firstDataTime = -1;
        audioCount = 0;	
        videoCount = 0;
        dataCount = 0;
        readyTime = -1;
        firstPacketTime = -1;
        firstChunk = true;
    	audioTimesAdjusted = false;
    	videoTimesAdjusted = false;
    	dataTimesAdjusted = false;
        timeOffset = 0;
        // Clearing both writers makes the next ensureRecordWriter build a new pair for the next
        // recording.
        mediaWriter = null;
        recordWriter = null;

    }
    
    /**
     * The null check on mediaWriter makes this cheap to call on every packet; on an exception it
     * logs and the next call tries again only while mediaWriter is still null.
     */
    private final void ensureRecordWriter()
    {
    	if (mediaWriter != null)
    		return;
    	try
    	{
    		mediaWriter = createMediaWriter(stream);
    		recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);    		
			duration = 0;
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.substring(9 + 29, "") + e.toString());
			e.printStackTrace();
		}    	
    }
    
    /**
     * A buffer still present at the start of a new packet means the previous packet never received
     * all its bytes, so it is dropped with a warning.
     */
    public void startVideoPacket()
    {
    	if (videoBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 15 * 51));
    		videoBuffer = null;
    	}
    }
    
    /**
     * Fragments are appended until the buffer position reaches totalLength; only then is the
     * packet complete and flushed with ts.
     */
    public void addVideoData(byte [] buf, int offset, int length, int totalLength, long ts)
    {
    	ensureRecordWriter();
    	
    	try
    	{
    		if (videoBuffer == null)
    		{
    			videoBuffer = ByteBuffer.allocate(totalLength);
    		}
    		videoBuffer.put(buf, offset, length);
    		if (videoBuffer.position() == totalLength)
    		{
    			if (totalLength > 0)
    			{
    				int frameType = (int)videoBuffer.get(0);
    				// The codec id is the low four bits of the first byte, e.g. 0x17 gives 7.
    				int videoCodecId = frameType & 0x0f;
    				synchronized(codecLock)
    				{
    					this.videoCodecId = videoCodecId;
    				}
    			}
    			flushVideoChunk(ts);
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith("", 37 * 45) + e.toString());
    		e.printStackTrace();
    	}
    }
    
    public void startDataPacket()
    {
    	if (dataBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 9 * 7));
    		dataBuffer = null;
    	}
    }
    
    /**
     * Same fragment assembly as video, but a complete packet is first parsed to decide whether it
     * becomes a data chunk or only feeds the writer's metadata.
     */
    public void addDataData(byte [] buf, int offset, int length, int totalLength, long ts)
    {
    	ensureRecordWriter();
    	
    	try
    	{
    		if (dataBuffer == null)
    		{
    			dataBuffer = ByteBuffer.allocate(totalLength);
    		}
    		dataBuffer.put(buf, offset, length);
    		if (dataBuffer.position() == totalLength)
    		{
    			boolean isChunk = true;
    			try
    			{
    				// array() returns the whole backing array, whose length equals totalLength
    				// because the buffer was allocated at that size.
    				dataBuffer.flip();	// index 0
    				byte [] dataBufArray = dataBuffer.array();				
    				int offsetBufArray = 0;
    				
    				if (dataBufArray != null && dataBufArray.length > 0)
    				{
    					// A leading zero byte is skipped so the AMF list is parsed from the second
    					// byte.
    					if (dataBufArray[0] == 0x00)
    						offsetBufArray++;

    					// types 2: string, 3: object, 8: mixed array
    					AMFDataList amfData = new AMFDataList(dataBufArray, offsetBufArray, dataBufArray.length - offsetBufArray);
    					// Needs at least three values with the first two being strings before the
    					// strings are compared against the two fixed values.
    					if (amfData.size() >= 3 && amfData.get(0).getType() == 2 && amfData.get(1).getType() == 2)
    					{
    						String string1 = amfData.getString(0);
    						String string2 = amfData.getString(1);
    						
    						if (string1.equals(Base64.endsWith("", 101 - 8)) && string2.equals(FileChunk.substring(63 * 5, "")))
    						{
    							// A matching packet is consumed as metadata and is not stored as a
    							// chunk; each key of the object or mixed array is passed to the
    							// writer.
    							isChunk = false;
    							
    							if (amfData.get(2).getType() == 3)
    							{
    								AMFDataObj amfDataObj = (AMFDataObj)amfData.get(2);
    							    List<String> lkeys = amfDataObj.getKeys();
    							    for (String key:lkeys)
    							    {
    							    	AMFData amfTmp = amfDataObj.get(key);
    							    	if (mediaWriter != null)
    								    	mediaWriter.putMetaData(key, amfTmp);
    							    }
    							}
    							else if (amfData.get(2).getType() == 8)
    							{
    								AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)amfData.get(2);
    							    List<String> lkeys = amfDataMixedArray.getKeys();
    							    for (String key:lkeys)
    							    {
    							    	AMFData amfTmp = amfDataMixedArray.get(key);
    							    	if (mediaWriter != null)
    								    	mediaWriter.putMetaData(key, amfTmp);
    							    }
    							}
    						}
    					}
    				}						
				}
				catch (Exception e)
				{
					// A parse failure is only logged; isChunk stays true, so the packet is still
					// stored as an ordinary data chunk.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.endsWith("", 62 + 57)+e.toString());
				}
				
				if (isChunk)
					flushDataChunk(ts, stream.getDataType());
				else
					dataBuffer = null;
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith("", 55 * 19) + e.toString());
    		e.printStackTrace();
    	}
    }
    
    public void startAudioPacket()
    {
    	if (audioBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 53 * 9));
    		audioBuffer = null;
    	}
    }
    
    /**
     * Unlike video, zero-length fragments skip put, so a packet with totalLength 0 completes at
     * once and is flushed with an empty buffer.
     */
    public void addAudioData(byte [] buf, int offset, int length, int totalLength, long ts)
    {
    	ensureRecordWriter();
    	
    	try 
    	{
    		if (audioBuffer == null)
    		{
    			audioBuffer = ByteBuffer.allocate(totalLength);
    		}

    		if (length > 0)
    			audioBuffer.put(buf, offset, length);
    		
    		if (audioBuffer.position() == totalLength)
    		{
    			if (totalLength > 0)
    			{
    				byte headerByte = audioBuffer.get(0);
    				// The codec id is the high four bits of the first byte; the mask removes the
    				// sign extension of the byte shift, e.g. 0xAF gives 10.
    				int audioCodecId = (headerByte >> 4) & 0x0f;
    				synchronized(codecLock)
    				{
    					this.audioCodecId = audioCodecId;
    				}
    				
    			}
    			flushAudioChunk(ts);
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith("", 903 / 146) + e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Stores the delta from the previous video timestamp, or ts itself for the first packet, e.g.
     * ts 1000 then 1040 store 1000 then 40.
     */
    private final void flushVideoChunk(long ts)
    {
		boolean isFirstPacket = lastVideoTime == -1 ? true : false;
		long videoTime = lastVideoTime == -1 ? 0 : ts - lastVideoTime;
		if (isFirstPacket)
			videoTime = ts;
		// Updated even when not recording, so deltas stay correct if recording resumes.
		lastVideoTime = ts;

		if (recording)
		{
			// Rewinding puts the position back to 0 so the writer reads the packet from its start.
			videoBuffer.rewind();
			videoChunks.add(videoBuffer);
			videoTimes.add(new Long(videoTime));
		
			// The -1 arguments tell flushReadyChunks which type this call is for: only the first
			// non-negative time is counted.
			flushReadyChunks(-1, videoTime, -1);
		}

		videoBuffer = null;
    }

    private final void flushDataChunk(long ts, int dataType)
    {
		boolean isFirstPacket = lastDataTime == -1 ? true : false;
		long dataTime = lastDataTime == -1 ? 0 : ts - lastDataTime;
		if (isFirstPacket)
			dataTime = ts;
		lastDataTime = ts;

		if (recording)
		{
			dataBuffer.rewind();
			dataChunks.add(dataBuffer);
			dataTimes.add(new Long(dataTime));
			dataTypes.add(new Integer(dataType));
		
			flushReadyChunks(-1, -1, dataTime);
		}

		dataBuffer = null;
    }
    
    private final void flushAudioChunk(long ts)
    {
		boolean isFirstPacket = lastAudioTime == -1 ? true : false;
		long audioTime = lastAudioTime == -1 ? 0 : ts - lastAudioTime;
		if (isFirstPacket)
			audioTime = ts;
		lastAudioTime = ts;
    	
		if (recording)
		{
			audioBuffer.rewind();
			audioChunks.add(audioBuffer);
			audioTimes.add(new Long(audioTime));
		
			flushReadyChunks(audioTime, -1, -1);
		}

		audioBuffer = null;    	
    }
    

    /**
     * Counts the new packet, fixes readyTime once enough media is buffered, and when every present
     * audio and video stream has reached readyTime plus chunkTime, hands the buffered lists to the
     * writer while keeping later entries for the next chunk.
     */
    private final void flushReadyChunks(long audioTime, long videoTime, long dataTime)
    {
        boolean isComplete = false;	// set once a full chunk period of audio and video is buffered
        
    	ensureRecordWriter();
    	
    	// For example a buffer time of 8000 ms gives chunks of 8000 ms, and anything below 5000
    	// gives 5000.
    	int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
    	
    	if (audioTime >= 0)
    	{
   			audioCount++;

   			if (firstAudioTime == -1)
    		{
	    		firstAudioTime = audioTime;
	    		audioTimeSum = audioTime;
	    	}
	    	else
	    	{
	    		audioTimeSum += audioTime;
	    	}
    	}
    	else if (videoTime >= 0)
    	{
   			videoCount++;

   			if (firstVideoTime == -1)
	    	{
	    		firstVideoTime = videoTime;
	    		videoTimeSum = videoTime;
	    	}
	    	else
	    	{
	    		videoTimeSum += videoTime;
	    	}
    	}
    	else if (dataTime >= 0)
    	{
   			dataCount++;

   			if (firstDataTime == -1)
	    	{
	    		firstDataTime = dataTime;
	    		dataTimeSum = dataTime;
	    	}
	    	else
	    	{
	    		dataTimeSum += dataTime;
	    	}
    	}
    	
    	if (readyTime == -1)
    	{
    		// With all three types present, the chunk starts at the earliest first timestamp among
    		// them.
    		if (audioCount > 0 && videoCount > 0 && dataCount > 0)
    		{
    			readyTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
    		}
    	}

    	// Otherwise only the first present type in audio, video, data order is checked, and it
    	// must span more than chunkTime, e.g. first 1000 and latest 6040 with chunkTime 5000.
    	if (readyTime == -1)
    	{
    		if (audioCount > 0)
    		{
    			if (audioTimeSum > firstAudioTime + chunkTime)
    			{
    				readyTime = firstAudioTime;
    			}
    		}
    		else if (videoCount > 0)
    		{
    			if (videoTimeSum > firstVideoTime + chunkTime)
    			{
    				readyTime = firstVideoTime;
    			}
    		}
    		else if (dataCount > 0)
    		{
    			if (dataTimeSum > firstDataTime + chunkTime)
    			{
    				readyTime = firstDataTime;
    			}
    		}
    	}
    	
    	if (publishing && readyTime >= 0)
    	{
    		// A type with no packets counts as Long.MAX_VALUE so it cannot hold back completion.
    		long aSum = Long.MAX_VALUE;
	    	if (audioCount > 0)
	    		aSum = audioTimeSum ;
	    	long vSum = Long.MAX_VALUE;
	    	if (videoCount > 0)
	    		vSum = videoTimeSum;
	    	long dSum = Long.MAX_VALUE;
	    	if (dataCount > 0)
	    		dSum = dataTimeSum;

	    	long sum  = Math.min(aSum, vSum);
	    	
	    	// With readyTime 1000 and chunkTime 5000, the chunk completes once the smaller of the
	    	// latest audio and video timestamps reaches 6000.
	    	if (sum >= readyTime + chunkTime)
	    		isComplete = true;
    	}
    	
    	if (isComplete)
    	{
    		int audioSize = audioTimes.size();
    		int videoSize = videoTimes.size();
    		int dataSize = dataTimes.size();
    	
    		if (firstChunk)
    		{
				// On the first chunk firstPacketTime becomes the earliest first timestamp of the
				// present types, and FLVUtils.adjustFirstPacketTCs receives the three time lists
				// and returns timeOffset.
				long audioTS = audioCount > 0 ? firstAudioTime : Long.MAX_VALUE;
				long videoTS = videoCount > 0 ? firstVideoTime : Long.MAX_VALUE;
				long dataTS = dataCount > 0 ? firstDataTime : Long.MAX_VALUE;
    			firstPacketTime = Math.min(audioTS, Math.min(videoTS, dataTS));
				timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
    			// Lists that were non-empty during that call count as adjusted; an empty one gets
    			// its first entry reduced by timeOffset below, in a later chunk.
    			audioTimesAdjusted = audioSize > 0 ? true : false;
    			videoTimesAdjusted = videoSize > 0 ? true : false;
    			dataTimesAdjusted = dataSize > 0 ? true : false;
    		}
    		
    		if (!audioTimesAdjusted && audioSize > 0)
    		{
   				long chunkTime0 = ((Long)audioTimes.get(0)).longValue();
   				audioTimes.set(0, new Long(chunkTime0-timeOffset));
   				audioTimesAdjusted = true;
    		}

    		if (!videoTimesAdjusted && videoSize > 0)
    		{
   				long chunkTime0 = ((Long)videoTimes.get(0)).longValue();
   				videoTimes.set(0, new Long(chunkTime0-timeOffset));
   				videoTimesAdjusted = true;
    		}

    		if (!dataTimesAdjusted && dataSize > 0)
    		{

   				long chunkTime0 = ((Long)dataTimes.get(0)).longValue();
   				dataTimes.set(0, new Long(chunkTime0-timeOffset));
   				dataTimesAdjusted = true;
    		}
    		
    		// The full lists are taken for the writer and fresh ones installed, so new packets
    		// never touch lists the writer has been given.
    		List tmpAudioChunks = audioChunks;
    		List tmpVideoChunks = videoChunks;
    		List tmpDataChunks = dataChunks;
    		List tmpAudioTimes = audioTimes;
    		List tmpVideoTimes = videoTimes;
    		List tmpDataTimes = dataTimes;
    		List tmpDataTypes = dataTypes;
    		audioChunks = new ArrayList();
    		videoChunks = new ArrayList();
    		dataChunks = new ArrayList();
    		audioTimes = new ArrayList();
    		videoTimes = new ArrayList();
    		dataTimes = new ArrayList();    		
    		dataTypes = new ArrayList();
    		
    		List tmpAudioTimes1 = null;
    		List tmpVideoTimes1 = null;
    		List tmpDataTimes1 = null;

    		ListIterator iAudio2 = tmpAudioTimes.listIterator(tmpAudioTimes.size());
    		ListIterator iAudio1 = tmpAudioChunks.listIterator(tmpAudioChunks.size());

    		// Walks backwards from the newest entry and moves each whose firstPacketTime plus
    		// stored time reaches readyTime plus chunkTime to the front of the new lists, keeping
    		// order; it stops at the first entry below that bound.
    		while (iAudio2.hasPrevious() && iAudio1.hasPrevious()) 
    		{
    		    Object obj2 = iAudio2.previous();
    		    Object obj1 = iAudio1.previous();
    		
    		    long atime = ((Long)obj2).longValue();
    		
    		    // For example with firstPacketTime 1000, readyTime 1000 and chunkTime 5000, a
    		    // stored time of 5000 or more is carried into the next chunk.
    		    if (firstPacketTime + atime < readyTime + chunkTime)
    		    	break;

    		    audioTimes.add(0, obj2);
    		    audioChunks.add(0, obj1);
    		    
    		    iAudio2.remove();
    		    iAudio1.remove();
    		}

    		ListIterator iVideo2 = tmpVideoTimes.listIterator(tmpVideoTimes.size());
    		ListIterator iVideo1 = tmpVideoChunks.listIterator(tmpVideoChunks.size());

    		while (iVideo2.hasPrevious() && iVideo1.hasPrevious()) 
    		{
    		    Object obj2 = iVideo2.previous();
    		    Object obj1 = iVideo1.previous();
    		
    		    long atime = ((Long)obj2).longValue();
    		
    		    if (firstPacketTime + atime < readyTime + chunkTime)
    		    	break;

    		    videoTimes.add(0, obj2);
    		    videoChunks.add(0, obj1);
    		    
    		    iVideo2.remove();
    		    iVideo1.remove();
    		}

    		ListIterator iData2 = tmpDataTimes.listIterator(tmpDataTimes.size());
    		ListIterator iData4 = tmpDataTypes.listIterator(tmpDataTypes.size());
    		ListIterator iData1 = tmpDataChunks.listIterator(tmpDataChunks.size());

    		while (iData2.hasPrevious() && iData1.hasPrevious() && iData4.hasPrevious()) 
    		{
    		    Object obj2 = iData2.previous();
    		    Object obj4 = iData4.previous();
    		    Object obj1 = iData1.previous();
    		
    		    long atime = ((Long)obj2).longValue();
    		
    		    if (firstPacketTime + atime < readyTime + chunkTime)
    		    	break;

    		    dataTimes.add(0, obj2);
    		    dataTypes.add(0, obj4);
    		    dataChunks.add(0, obj1);
    		    
    		    iData2.remove();
    		    iData1.remove();
    		}

    		// Adding and starting run under the writer's monitor; the writer goes onto the pool
    		// only when it reports not running, so at most one submission is live per run flag.
    		if (recordWriter != null)
    		{
    			synchronized(recordWriter)
    			{
	    			recordWriter.add(tmpAudioChunks, tmpVideoChunks, tmpDataChunks, tmpAudioTimes, tmpVideoTimes, tmpDataTimes, tmpDataTypes, firstChunk, false);
	        		if (!recordWriter.isRunning())
	        		{
	        			recordWriter.setRunning(true);
	        			getThreadPool().execute(recordWriter);
	        		}
    			}
    		}
    		
    		// From here on, chunks are no longer first and readyTime moves to the start of the
    		// next chunk span.
    		firstChunk = false;
    		readyTime += chunkTime;
    	}
    }
    
    /**
     * Returns how many bytes the current audio packet still needs, e.g. 300 total with 120
     * buffered gives 180; with no buffer the whole size is missing.
     */
    public int getAudioMissing(int audioPacketSize)
    {
    	int missing = audioPacketSize;
    	if (audioBuffer != null)
    	{
    		missing = audioPacketSize - audioBuffer.position();
    	}
    	return missing;
    }
    
    public int getVideoMissing(int videoPacketSize)
    {
    	int missing = videoPacketSize;
    	if (videoBuffer != null)
    	{
    		missing = videoPacketSize - videoBuffer.position();
    	}
    	return missing;
    }
    
    public int getDataMissing(int dataPacketSize)
    {
    	int missing = dataPacketSize;
    	if (dataBuffer != null)
    	{
    		missing = dataPacketSize - dataBuffer.position();
    	}
    	return missing;
    }
    
    /**
     * Ends a recording: if anything was counted, the remaining lists go to the writer as the final
     * chunk, then this call blocks until the writer finishes and the pool is shut down.
     */
    public void publish()
    {
    	try
    	{
    		if (!recording)
    			return;
    		
    		if (audioCount + videoCount + dataCount > 0)
    		{
    			ensureRecordWriter();
    			
    			if (recordWriter == null)
    				return;
    			
    			synchronized(recordWriter)
    			{
		    		int audioSize = audioTimes.size();
		    		int videoSize = videoTimes.size();
		    		int dataSize = dataTimes.size();
		    	
		    		// Applies the same first-chunk offset and first-entry adjustment as
		    		// flushReadyChunks, for recordings that end before any chunk completed.
		    		if (firstChunk && audioSize + videoSize + dataSize > 0)
		    		{
						long audioTS = audioCount > 0 ? firstAudioTime : Long.MAX_VALUE;
						long videoTS = videoCount > 0 ? firstVideoTime : Long.MAX_VALUE;
						long dataTS = dataCount > 0 ? firstDataTime : Long.MAX_VALUE;
		    			firstPacketTime = Math.min(audioTS, Math.min(videoTS, dataTS));
						timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
		    			audioTimesAdjusted = audioSize > 0 ? true : false;
		    			videoTimesAdjusted = videoSize > 0 ? true : false;
		    			dataTimesAdjusted = dataSize > 0 ? true : false;
		    		}
		    		
		    		if (!audioTimesAdjusted && audioSize > 0)
		    		{
		   				long chunkTime0 = ((Long)audioTimes.get(0)).longValue();
		   				audioTimes.set(0, new Long(chunkTime0-timeOffset));
		   				audioTimesAdjusted = true;
		    		}
		
		    		if (!videoTimesAdjusted && videoSize > 0)
		    		{
		   				long chunkTime0 = ((Long)videoTimes.get(0)).longValue();
		   				videoTimes.set(0, new Long(chunkTime0-timeOffset));
		   				videoTimesAdjusted = true;
		    		}
		
		    		if (!dataTimesAdjusted && dataSize > 0)
		    		{
		   				long chunkTime0 = ((Long)dataTimes.get(0)).longValue();
		   				dataTimes.set(0, new Long(chunkTime0-timeOffset));
		   				dataTimesAdjusted = true;
		    		}
			    	
			    	// The last argument is true here and false in flushReadyChunks, marking this
			    	// as the last chunk.
			    	recordWriter.add(audioChunks, videoChunks, dataChunks, audioTimes, videoTimes, dataTimes, dataTypes, firstChunk, true);
		    		if (!recordWriter.isRunning())
		    		{
		    			recordWriter.setRunning(true);
		    			getThreadPool().execute(recordWriter);
		    		}
		    	}
    			
    			synchronized(recordWriter)
    			{
    				// Waits on the writer's monitor only while it is running, so this thread
    				// returns once it is notified.
    				if (recordWriter.isRunning())
    					recordWriter.wait();
    			}
    			shutdownThreadPool();
    			
    			// get the duration (for logging)
    			duration = recordWriter.getDuration();
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith("", 103 + 18) + e.toString());
    		e.printStackTrace();
    	}
    	finally
    	{
    		// Runs on every exit path, so the next startPublishing sees recording false and resets
    		// again.
    		recording = false;
    		publishing = false;
    		resetRecord();
    	}
    }
 
    public long getDuration()
    {
    	return duration;
    }

    public void setDuration(long duration)
    {
    	this.duration = duration;
    }
    
    public void updateLoggingValues()
    {
    	// Only when the global log value under a fixed key equals a fixed value are the file
    	// details below published; any other non-null value publishes zero size and length.
    	String loggingType = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(19 * 27, ""));
    	
    	if (loggingType != null)
    	{
	    	if (loggingType.equals(FileChunk.substring(13 * 35, "")))
	        {
	    		File streamFile = stream.getStreamFileForRead();

	    		String file = streamFile.getPath();
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-57 - -28, ""), file);
	    		
				// Splits the path on a fixed separator and keeps the last non-empty result as the
				// file segment value.
				String[] segments = file.split(Base64.endsWith("", 27 - -35));
	    		String fileSegment = "";
				if (segments.length > 0)
					fileSegment = segments[segments.length-1];
				if (fileSegment.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 33 - -15), fileSegment);
				
				
				// A file that does not exist is reported with size 0.
				long size = streamFile.exists() ? streamFile.length() : 0;
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(42 + 18, ""), new Long(size));
				
				// Converts the millisecond duration to seconds, e.g. 12500 gives 12.5.
				double length = (double)(duration / 1000.0);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(96 + 26, ""), new Double(length));
	        }
	    	else
	    	{
	    		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -35 - 38), new Long(0));
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(43 * 45, ""), new Double(0));       		
	    	}
    	}
    }

    public double length()
    {
    	return (double)(duration / 1000.0);
    }
    
    /**
     * Reports 0 when the stream has no file or the file does not exist.
     */
    public long size()
    {
    	long size = 0;
		File streamFile = stream.getStreamFileForRead();
		if (streamFile != null)
			size = streamFile.exists() ? streamFile.length() : 0;
		
		return size;
    }

    public boolean isVersionFile()
    {
    	return versionFile;
    }

    public void setVersionFile(boolean versionFile)
    {
    	this.versionFile = versionFile;
    }

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
    
	/**
	 * Returns -1 until a complete packet of that type has been seen or a setter has been called.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}
		
	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}
		
	public void setVideoCodecId(int codecId)
	{
		synchronized(codecLock)
		{
			videoCodecId = codecId;
		}
	}
		
	public void setAudioCodecId(int codecId)
	{
		synchronized(codecLock)
		{
			audioCodecId = codecId;
		}
	}


}
