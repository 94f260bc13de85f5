/*
 * Reads an MP4/QuickTime-style media file and streams its H.264 video, audio and data tracks as
 * FLV-typed messages in RTMP-style chunks, or as AMFPacket lists. The order of use is
 * setMediaReaderItem, then init, then open. open parses the container, builds the onMetaData
 * message and creates an H264Cursor that interleaves samples from the three tracks. The
 * writePackets variants, writeGeneratedKeyFrame and writePacketsFastPlay walk that cursor under a
 * shared lock. They get sample bytes through read-ahead requests that batch file reads on the
 * virtual host's IO scheduler, and they emit codec configuration whenever a sample's description
 * changes. seek and the stream-position methods move the same cursor that the write loops consume.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Stream reader that owns the parsed container, the playback cursor and the read-ahead pipeline;
 * every write method mutates the shared chunkHeaderValues and chunkWorkBuffer, so calls must not
 * overlap except through the lock.
 */
public class MediaReaderH264
implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Set through setMediaReaderItem and must be present before init, because init reads the file
	 * extension from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for the write loops; init replaces it with the stream object when one is given, so
	 * locking is shared with other users of that stream.
	 */
	protected Object lock = new Object();
	
	/**
	 * Lower-cased in init and then copied into mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.endsWith("", 9 * 53);
	protected String mediaReaderExt = Base64.endsWith("", -32 - 36);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.endsWith("", 1014 / 205);

	/**
	 * Non-null only while a file is successfully open; isOpen and most public methods test it
	 * before using cursor.
	 */
	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor shared by seek, rewind, the stream-position methods and all write
	 * loops.
	 */
	protected H264Cursor cursor = null;

	/**
	 * Separate cursor used only to plan read-ahead batches, so planning never moves the playback
	 * cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Batch currently serving packets; nextReadAhead is the prefetched batch that follows it.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, used read-ahead requests are kept in readAheadCache and cleared for reuse instead
	 * of being dropped.
	 */
	protected boolean cacheReadAhead = false;
	
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget of one read-ahead batch; readAheadTrigger defaults to half of it (65536 gives
	 * 32768).
	 */
	protected int readAheadSize = 65536;
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Passed to the parse context in open to size the index reading buffer.
	 */
	protected int indexBufferSize = 16384;

	
	/**
	 * When true, onMetaData reports the display size as the main width and height; otherwise it
	 * reports the frame size.
	 */
	protected boolean useDisplaySize = true;

	/**
	 * Reader for sample data; metaFileStream is a second reader for the container index and may be
	 * closed after parsing.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	
	/**
	 * Holds a single ByteBuffer with the serialized onMetaData message after readMetadata, or null
	 * when closed or never parsed.
	 */
	protected List metaData = null;
	/**
	 * Duration in milliseconds, -1 until readMetadata computes it; getDuration returns it directly
	 * once it is non-negative.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for chunk headers; checkWorkBuffer only grows it, to at least the current
	 * chunk size.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-packet header values: [0] message type, [1] payload size, [2] timestamp in milliseconds
	 * (absolute or delta), [3] the first tag byte from getFirstByte.
	 */
	protected int chunkHeaderValues[] = null;
	/**
	 * Set by startPlayback; doSendEnhanceSeek is consumed by the next key-frame or config write
	 * and reset to false.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	
	/**
	 * Stops repeated warnings: only the first failure after a successful open is logged.
	 */
	protected boolean errorReported = false;
	/**
	 * First byte of every audio tag and the size of the audio tag header; readMetadata switches
	 * these to 0x2f and 1 for some audio types.
	 */
	protected int audioType = 0xAF;
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = FileChunk.substring(-37 - 12, "");

	protected IApplicationInstance appInstance = null;
	
	/**
	 * Video codec id; while it is 7, writePackets still emits video messages when the stream does
	 * not receive video, but with empty payloads.
	 */
	protected int videoCodec = 7;
	/**
	 * Audio codec id; the AMFPacket writer only sends audio configuration packets while it is 10,
	 * and readMetadata may change it to 2.
	 */
	protected int audioCodec = 10;
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;

	/**
	 * Indexes of the tracks chosen from the container for each media kind; they must be set before
	 * open to take effect.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	protected String trackDataCharSet = Base64.endsWith("", 35 - 34);

	/**
	 * Handler given to every new read-ahead request for turning data-track samples into AMF; it
	 * defaults to this reader's dataDataToAMF.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	static long reservedValue = -1L;
	
	/**
	 * Allocates the five-slot header array that the write paths reuse for every packet.
	 */
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}

	/**
	 * Reads tuning properties, each falling back to its current value. readAheadTrigger is reset
	 * to half the new read-ahead size before its own property is read, so an explicit trigger
	 * setting wins.
	 */
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(FileChunk.substring(41 + 39, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;  
		readAheadTrigger = properties.getPropertyInt(Base64.endsWith("", 829 / 121), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(FileChunk.substring(539 / 89, ""), indexBufferSize);  
		cacheReadAhead = properties.getPropertyBoolean(Base64.endsWith("", 101 - 24), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(FileChunk.substring(735 / 132, ""), randomAccessReaderClass);
		useDisplaySize = properties.getPropertyBoolean(Base64.endsWith("", 17 * 55), useDisplaySize);

		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith("", -23 - 7) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(51 * 19, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith("", -15 - -3) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith("", 35 * 15) + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context, derives the extension from the media reader item and creates two
	 * random-access readers for the same file: one for the index and one for sample data. Nothing
	 * is opened here; open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String keyName, String mediaBasePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		
		// Synchronizing on the stream makes this reader's loops exclusive with other code that
		// locks the stream.
		if (stream != null)
			this.lock = stream;

		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = mediaBasePath;
		this.mediaName = mediaName;
		
		mediaExtension = mediaReaderItem.getFileExtension();

		// Two independent readers let index parsing and sample reads keep separate file positions.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, mediaBasePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, mediaBasePath, mediaName, mediaExtension, stream);
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Opens both readers, parses the container and prepares metadata and the cursor. On any
	 * failure it logs once and leaves container null, so isOpen reports false.
	 */
	public void open(String baseName, String ext)
	{
		synchronized(lock)
		{
			// Reopening first releases the previous file and resets all derived state through
			// close.
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith("", 45 + 65) + e.toString(), null, Base64.endsWith("", 11 * 9), "", 404, mediaName);
				}
				errorReported = true;
			}

			// If opening failed, the catch above has already logged, so this returns quietly with
			// no container.
			if (metaFileStream == null || !metaFileStream.isOpen())
				return;

			try
			{
				length = metaFileStream.length();
	
				QTParseContext parseContext = new QTParseContext();
				parseContext.setClientId(stream.getClientId());
				parseContext.setIndexBufferSize(indexBufferSize);
				parseContext.setParseAudioTrack(openAudioTrack);
				parseContext.setParseVideoTrack(openVideoTrack);
				
				// Parses the whole container from the index reader; a null result means the file
				// could not be read as a media container.
				container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);
				if (container != null)
				{
					this.appInstance.notifyMediaReaderOpen(this, stream);
					
					readMetadata();
					
					this.appInstance.notifyMediaReaderExtractMetaData(this, stream);
	

		    		// A missing track of any kind is passed to the cursor as null; the cursor then
		    		// reports it as absent through containsAudio, containsVideo and containsData.
		    		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		    		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		    		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		    		// Sample counts are copied out so that writePackets can detect the last video
		    		// sample.
		    		cursor = new H264Cursor(videoTrak, audioTrak, dataTrak,2);

					if (cursor != null)
					{
						videoSampleCount = cursor.getVideoSampleCount();
						audioSampleCount = cursor.getAudioSampleCount();
						dataSampleCount = cursor.getDataSampleCount();
					}
					
					// When the parse context holds no index references, the index reader is no
					// longer needed and is closed and dropped.
					if (parseContext.getIndexRefCount() <= 0)
					{
						metaFileStream.close();
						metaFileStream = null;
					}
				}
				
				if (container == null)
				{
					if (!errorReported)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.substring(85 - 48, ""), null, FileChunk.substring(7 * 19, ""), "", 500, mediaName);
					}
					errorReported = true;				
				}
			}
			catch (Exception e)
			{
				// Any exception while parsing discards the partial container, so later calls
				// behave as if the file were not open.
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith("", 8 - 5) + e.toString(), null, Base64.endsWith("", -41 - 55), "", 404, mediaName );
				}
				errorReported = true;				
				container = null;
			}
		}
	}

	/**
	 * Opening the files alone is not enough; this is true only once a container was parsed.
	 */
	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Releases both readers and the cursor and resets the cached metadata, duration, sample counts
	 * and length to their unopened values. A close error is logged and does not stop the reset or
	 * the close notification.
	 */
	public void close()
	{
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(571 / 97, "") + e.toString());
		}
		
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the onMetaData AMF message from the selected video and audio tracks plus a per-track
	 * list, serializes it into metaData and, as a side effect, fixes the audio tag header format.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			this.metaData = null;
			return;
		}
		
		// A fresh list each time, so a re-parse never appends a second metadata message.
		metaData = new ArrayList();
		
		AMFDataMixedArray onMetaData = new AMFDataMixedArray();
		
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoTrack == null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack == null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		// Describes every track in the container, not only the selected ones: its timescale,
		// duration and the data types of its sample descriptions.
		AMFDataArray tracksArray = new AMFDataArray();
		int trakCount = moovAtom.getTrakCount();
		for(int i=0; i<trakCount; i++)
		{
			QTAtomtrak trak = moovAtom.getTrak(i);
			if (trak == null)
				continue;
			AMFDataObj trackObj = new AMFDataObj();
			trackObj.put(Base64.endsWith("", 63 + 57),new AMFDataItem(trak.getMdiaAtom().getTimescale()));
			trackObj.put(Base64.endsWith("", 43 - 38),new AMFDataItem(trak.getMdiaAtom().getDuration()));
			trackObj.put(FileChunk.substring(108 + 29, ""),new AMFDataItem(FileChunk.substring(101 + 90, "")));
			AMFDataArray trackDataTypes = new AMFDataArray();
			List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			for(String dataType : dataTypes)
			{
				AMFDataObj trackObjDataType = new AMFDataObj();
				trackObjDataType.put(FileChunk.substring(648 / 155, ""),new AMFDataItem(dataType));
				trackDataTypes.add(trackObjDataType);
			}
			trackObj.put(FileChunk.substring(-33 - -61, ""),trackDataTypes);
			tracksArray.add(trackObj);
		}
		onMetaData.put(FileChunk.substring(57 * 15, ""),tracksArray);
		
		if (audioStbl != null)
		{
			onMetaData.put(FileChunk.substring(23 * 57, ""),new AMFDataItem(audioStbl.getAudioChannels()));
			onMetaData.put(FileChunk.substring(43 + 86, ""),new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
		}
		
		if (videoStbl != null)
		{
			// Frame rate is the timescale divided by the first sample delta; for example 30000 /
			// 1001 gives about 29.97.
			long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
			double frameRate = 0;
			// Stays 0 when the track has no time-to-sample table.
			if (videoStbl.getTimeToSample() != null)
				frameRate = (double)videoTimeScale / (long)videoStbl.getTimeToSample().get(0, 1);
			onMetaData.put(Base64.endsWith("", 17 * 31),new AMFDataItem(frameRate));
		}
		// Constant 2.0 entry written for every file.
		onMetaData.put(Base64.endsWith("", 9 * 31),new AMFDataItem(2.0));
		
		if (videoStbl != null)
		{
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				onMetaData.put(FileChunk.substring(3 + 100, ""),new AMFDataItem(avccData.getAvcLevel()));
				onMetaData.put(FileChunk.substring(17 + 37, ""),new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		
		if (audioStbl != null)
			onMetaData.put(FileChunk.substring(96 + 31, ""),new AMFDataItem((String)audioStbl.getDataTypes().get(0)));
		
		if (videoStbl != null)
			onMetaData.put(Base64.endsWith("", 51 * 55),new AMFDataItem((String)videoStbl.getDataTypes().get(0)));
		
		// Frame and display sizes are always written under their own keys; useDisplaySize only
		// chooses which pair fills the main width and height entries.
		if (videoStbl != null)
		{
			if (useDisplaySize)
			{
				onMetaData.put(FileChunk.substring(23 * 17, ""),new AMFDataItem(videoStbl.getDisplayWidth()));
				onMetaData.put(Base64.endsWith("", 7 * 37),new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else
			{
				onMetaData.put(FileChunk.substring(49 * 15, ""),new AMFDataItem(videoStbl.getFrameWidth()));
				onMetaData.put(Base64.endsWith("", 597 / 135),new AMFDataItem(videoStbl.getFrameHeight()));
			}
			onMetaData.put(FileChunk.substring(54 + 69, ""),new AMFDataItem(videoStbl.getFrameWidth()));
			onMetaData.put(FileChunk.substring(105 + 19, ""),new AMFDataItem(videoStbl.getFrameHeight()));
			onMetaData.put(FileChunk.substring(852 / 150, ""),new AMFDataItem(videoStbl.getDisplayWidth()));
			onMetaData.put(FileChunk.substring(803 / 208, ""),new AMFDataItem(videoStbl.getDisplayHeight()));
			// This second frame-rate entry is written only when the sample table reports a
			// positive rate.
			double frameRate = videoStbl.getFrameRate(); 
			if (frameRate > 0)
				onMetaData.put(FileChunk.substring(-59 - 46, ""),new AMFDataItem(frameRate));
		}

		// Offset just past the 8-byte header of the moov atom.
		onMetaData.put(Base64.endsWith("", 39 * 47),new AMFDataItem(container.getMoovAtom().getOffset()+8));
		
		// Each track duration in seconds is duration / timescale; for example 900000 / 90000 = 10
		// s. The longer of audio and video wins.
		double audioDuration = 0;
		if (audioTrack != null)
		{
			long timeScale = audioTrack.getMdiaAtom().getTimescale();
			long durationScaled = audioTrack.getMdiaAtom().getDuration();
			audioDuration = (double)durationScaled / timeScale;	
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith("", 25 + 10) + audioDuration + "" + timeScale + "" + durationScaled);
		}

		double videoDuration = 0;
		if (videoTrack != null)
		{
			long timeScale = videoTrack.getMdiaAtom().getTimescale();
			long durationScaled = videoTrack.getMdiaAtom().getDuration();
			videoDuration = (double)durationScaled / timeScale;	
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(117 - 67, "") + videoDuration + "" + timeScale + "" + durationScaled);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(21 - -47, "") + Math.max(audioDuration, videoDuration));
		
		double duration = Math.max(audioDuration, videoDuration);
		// Stored in milliseconds, so 10.0 s becomes 10000.
		this.duration = Math.round(1000*duration);
		onMetaData.put(FileChunk.substring(164 / 42, ""),new AMFDataItem(duration));

		
		// The message is a name string followed by the mixed array, serialized as one AMF data
		// list.
		AMFDataList metaDataWrapper = new AMFDataList();
		metaDataWrapper.add(new AMFDataItem(FileChunk.substring(53 - 62, "")));
		metaDataWrapper.add(onMetaData);
		
		byte[] metaDataBytes = metaDataWrapper.serialize();
		ByteBuffer metaDataBuffer = ByteBuffer.wrap(metaDataBytes);
		metaData.add(metaDataBuffer);	

		// Some audio data types, or one type that has no codec config for description 0, get a
		// one-byte audio tag header (0x2f) and codec 2 instead of the two-byte 0xAF form.
		if (audioStbl != null)
		{
			List audioDataTypes = audioStbl.getDataTypes();
			byte[] audioConfig = getAudioCodecConfig(0);

			if (audioDataTypes.contains(Base64.endsWith("", 47 * 33)) || (audioDataTypes.contains(Base64.endsWith("", 910 / 134)) && audioConfig == null))
			{
				audioType = 0x2f;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}
		
	/**
	 * Returns the cached duration when open; otherwise it opens and parses the file with a
	 * temporary reader just to read track durations. Any failure yields 0, and the temporary
	 * reader is always closed.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;	

		double duration = 0;

		IRandomAccessReader metaFileReader = null;
		try
		{
			metaFileReader = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaFileReader.open();

			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			// A parse that returns null raises an exception on the next line, which the empty
			// catch turns into a duration of 0.
			QTMediaContainer md = QTUtils.parseQTMediaContainer(metaFileReader, metaFileReader.length(), parseContext);

    		QTAtomtrak videoTrak = md.getMoovAtom().getVideoTrack(trackIndexVideo);
    		QTAtomtrak audioTrak = md.getMoovAtom().getAudioTrack(trackIndexAudio);
		
			double audioDuration = 0;
			if (audioTrak != null)
			{
				long timeScale = audioTrak.getMdiaAtom().getTimescale();
				long durationScaled = audioTrak.getMdiaAtom().getDuration();
				audioDuration = (double)durationScaled / timeScale;	
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith("", 1629 / 235) + audioDuration + "" + timeScale + "" + durationScaled);
			}
	
			double videoDuration = 0;
			if (videoTrak != null)
			{
				long timeScale = videoTrak.getMdiaAtom().getTimescale();
				long durationScaled = videoTrak.getMdiaAtom().getDuration();
				videoDuration = (double)durationScaled / timeScale;	
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(23 * 3, "") + videoDuration + "" + timeScale + "" + durationScaled);
			}
	
			duration = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
		}
		
		if (metaFileReader != null)
		{
			try
			{
				metaFileReader.close();
			}
			catch (Exception e)
			{
			}
		}
		metaFileReader = null;
		
		// Seconds to milliseconds, rounded; for example 12.3456 s gives 12346.
		return Math.round(1000*duration);
	}


	/**
	 * With no open file it returns a default position; otherwise it snapshots the cursor's current
	 * audio, video and data sample numbers.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.getDataSample());
	}

	/**
	 * Restores a position taken from getStreamPosition; the position must be an H264StreamPosition
	 * or the cast fails.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		if (container == null)
			return;
		
		H264StreamPosition h264StreamPos = (H264StreamPosition)position;
		long audioSample = h264StreamPos.getAudioSample();
		long videoSample = h264StreamPos.getVideoSample();
		long dataSample = h264StreamPos.getDataSample();
		
		// A negative sample number means "leave as is", so a component can be restored on its own.
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
	}

	/**
	 * Reports the data reader's length, which can be queried even before open parses the
	 * container.
	 */
	public long getLength()
	{
		if (videoFileStream != null)
			return videoFileStream.length();
		return 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}

	/**
	 * Moves every track back to its first sample; ignored when nothing is open.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative times are clamped to 0 before searching.
	 */
	public PlaylistSeekResult seek(long timecode, int keyMode)
	{	
		if (timecode <= 0)
			timecode = 0;
		return internalSeek(timecode, keyMode);
	}
	
	/**
	 * Maps a time in milliseconds to sample numbers in each track and repositions the result. With
	 * keyMode 1, 2 or 3 it also finds a video key frame and aligns audio and data to that key
	 * frame. Any other keyMode leaves the key position at -1 for all tracks.
	 */
	protected PlaylistSeekResult internalSeek(long timeMillis, int keyMode)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(timeMillis);
		if (container == null)
			return result;
		
		// -1 marks a track that is absent or not searched.
		long foundAudioSample = -1;
		long foundKeySample = -1;
		long foundVideoSample = -1;
		long foundDataSample = -1;
		
		// Each track converts milliseconds into its own timescale before looking up the sample.
		if (cursor.containsAudio())
		{
			long audioTimeCode = cursor.audioTimeMillisToTimecode(timeMillis);
			foundAudioSample = cursor.audioTimecodeToSample(audioTimeCode);
		}
		if (cursor.containsData())
		{
			long dataTimeCode = cursor.dataTimeMillisToTimecode(timeMillis);
			foundDataSample = cursor.dataTimecodeToSample(dataTimeCode);
		}
		if (cursor.containsVideo())
		{
			long videoTimeCode = cursor.videoTimeMillisToTimecode(timeMillis);
			foundVideoSample = cursor.videoTimecodeToSample(videoTimeCode);
			// The keyMode is passed through to videoFindKeySample; other values leave
			// foundKeySample at -1.
			switch (keyMode)
			{
				case 1 : 
					foundKeySample = cursor.videoFindKeySample(foundVideoSample, 1);
					break;
				case 2 : 
					foundKeySample = cursor.videoFindKeySample(foundVideoSample, 2);
					break;
				case 3 : 
					foundKeySample = cursor.videoFindKeySample(foundVideoSample, 3);
					break;
			}
		}
		
		// Audio and data are positioned at the key frame's time, not at the requested time, so
		// playback from the key frame starts in sync.
		if (foundKeySample >= 0)
		{
			long foundKeyTimeCode = cursor.videoSampleToTimecode(foundKeySample);
			long foundKeyTimeMillis = cursor.videoTimecodeToTimeMillis(foundKeyTimeCode);
			// The key frame's time goes through milliseconds because each track has its own
			// timescale.
			long foundKeyTimeCodeAudio = cursor.audioTimeMillisToTimecode(foundKeyTimeMillis);
			long foundKeySampletAudio = cursor.audioTimecodeToSample(foundKeyTimeCodeAudio);
			long foundKeyTimeCodeData = cursor.dataTimeMillisToTimecode(foundKeyTimeMillis);
			long foundKeySampleData = cursor.dataTimecodeToSample(foundKeyTimeCodeData);

			// If the matched audio sample starts before the key frame, one step forward is tried,
			// but only when that next sample exists.
			long foundKeyTimeCodeAudioVerify = cursor.audioSampleToTimecode(foundKeySampletAudio);
			if (foundKeyTimeCodeAudioVerify < foundKeyTimeCode)
			{
				if (cursor.getAudioSampleValid(foundKeySampletAudio+1))
				{
					foundKeySampletAudio++;
					foundKeyTimeCodeAudioVerify = cursor.audioSampleToTimecode(foundKeySampletAudio);
				}
			}

			
			H264StreamPosition streamPos = new H264StreamPosition(foundKeySampletAudio, foundKeySample, foundKeySampleData);
			result.setVideoStreamPos(streamPos);
			// The reported video time is the earlier of the key frame and its aligned audio
			// sample, so no media before it is skipped.
			if (foundAudioSample >= 0)
			{
				long foundMinTimeCode = Math.min(cursor.audioTimecodeToTimeMillis(foundKeyTimeCodeAudioVerify), foundKeyTimeMillis);
				result.setResultVideoTimecode(foundMinTimeCode);
			}
			else
			{
				result.setResultVideoTimecode(foundKeyTimeMillis);
			}
			// Clears any end-of-track state so playing can resume after a seek past the end.
			cursor.resetVideoAtEnd();
		}
		else
		{
			// No key frame was found, so every track in the key position is -1.
			H264StreamPosition streamPos = new H264StreamPosition(-1,-1,-1);
			result.setVideoStreamPos(streamPos);
		}
		
		// The plain result time is the earlier of the audio and video sample times when both
		// exist; otherwise it is the one that exists, or 0.
		long foundTimeMillis = 0;
		if (foundAudioSample >= 0 && foundVideoSample >= 0)
		{
			long audioTimeCode = cursor.audioSampleToTimecode(foundAudioSample);
			long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimeCode);
			long videoTimeCode = cursor.videoSampleToTimecode(foundVideoSample);
			foundTimeMillis = Math.min(audioTimeMillis, cursor.videoTimecodeToTimeMillis(videoTimeCode));
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (foundVideoSample >= 0)
		{
			long videoTimeCode = cursor.videoSampleToTimecode(foundVideoSample);
			foundTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimeCode);
			cursor.resetVideoAtEnd();
		}
		else if (foundAudioSample >= 0)
		{
			long audioTimeCode = cursor.audioSampleToTimecode(foundAudioSample);
			foundTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimeCode);
			cursor.resetAudioAtEnd();
		}
		if (foundDataSample >= 0)
		{
			cursor.resetDataAtEnd();
		}
		
		// The plain (non-key) position uses the exact samples found for the requested time.
		H264StreamPosition streamPos = new H264StreamPosition(foundAudioSample, foundVideoSample, foundDataSample);
		result.setResults(streamPos, foundTimeMillis, 0x08, 0x01);
		result.setResultTimecode(foundTimeMillis);
		result.setSearchTimecode(timeMillis);

		return result;
	}

	/**
	 * Grows chunkWorkBuffer to at least size and never shrinks it; for example a 4096-byte buffer
	 * becomes 8192 when asked for 8192, and stays 4096 when asked for 128.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean allocateBuffer = false;
		if (chunkWorkBuffer == null)
		{
			allocateBuffer = true;
		}
		else 
		{
			if (chunkWorkBuffer.length < size)
				allocateBuffer = true;
		}
		if (allocateBuffer)
			chunkWorkBuffer = new byte[size];
	}

	
	/**
	 * Arms one-time sends for the next write. Only doSendEnhanceSeek is read within this class; it
	 * is consumed and cleared by the next key-frame or config write.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * Returns true only when a client is attached and its testFlashVersion result is non-negative.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean enhancedSeek = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			int[] numbers = {};
			enhancedSeek = client.testFlashVersion(numbers) >= 0;
		}
		return enhancedSeek;
	}
	
	/**
	 * Prefers the sample description from the read-ahead batch covering the sample and falls back
	 * to the cursor. Going through the read-ahead may wait for, or start, a batch read.
	 */
	protected long getSampleDesc(H264Cursor cursor, long cursorSample, int cursorType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(cursorType, cursorSample);
		
		if (readAheadPacket != null)
		{
			sampleDesc = readAheadPacket.getSampleDesc();
		}
		else
		{ 
			sampleDesc = cursor.getSampleDesc();
		}

		return sampleDesc;
	}

	
	/**
	 * Writes video samples only, for seek previews. Audio and data samples are passed over. When
	 * seekTarget is 4 it keeps writing until the cursor reaches the video sample of the seek start
	 * position; otherwise it stops after the first video message. Optional enhanced-seek commands
	 * bracket the output.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, FastPlaySettings fastPlaySettings, boolean isSeekWrite)
	{
		if (container == null)
			return 0;
		
		int totalSize = 0;
		
		int packetCount = 0;

		// The one-time flag is read into a local and cleared at once, so only this call sends the
		// bracketing commands.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		
		boolean firstChunk = true;
		
		// -1 when no seek start position is recorded; with seekTarget 4 the loop then stops after
		// its first advance.
		long startVideoSample = pllcpByteFile.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)pllcpByteFile.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = pllcpByteFile.getSeekTarget();
		// The forced timecode is consumed here and reset to -1 so later writes do not reuse it.
		long forceVideoTC = pllcpByteFile.getForceVideoTC();
		pllcpByteFile.setForceVideoTC(-1);
		
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		
		// All headers and payload slices are split at this chunk size, so the scratch buffer must
		// be at least this large.
		int chunkSize = (int)pllcpByteFile.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);


		// Read-ahead and file reads go forward for this path.
		videoFileStream.setDirecton(1);

    	long timecode = 0;
    	long sample = 0;
		long sampleDesc = 0;
				
		TOP_LOOP:
		while(true)
		{
			synchronized(lock)
			{
				// Checked on every pass under the lock, so another thread can stop the loop
				// between packets.
				if (pllcpByteFile.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					resultsWriteBytes.setHitEnd(true);
					break;
				}
				
				// Only the low 32 bits of the cursor time are kept; the mask on timecode below
				// recovers an unsigned value.
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	    	
	        	sample = cursor.getSample();
	        	
	        	sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
	        	
	        	timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

				switch(chunkHeaderValues[0])
				{
					// Only video samples are written; the default branch just advances past other
					// types.
					case 9 : 
						if (stream.isReceiveVideo())
						{
							// The first message after a seek may carry the forced absolute
							// timecode plus the start offset; otherwise its delta is 0, so preview
							// frames stack at one time.
							boolean doSendAbsVideoTC = pllcpByteFile.isSendAbsVideoTC();
							if (doSendAbsVideoTC)
							{
								timecode = forceVideoTC;
								chunkHeaderValues[2] = (int)(timecode + pllcpByteFile.getStartTCOffset());
								pllcpByteFile.setSendAbsVideoTC(false);
							}
							else
							{
								chunkHeaderValues[2] = 0;
							}
							
							pllcpByteFile.setLastVideoTC(forceVideoTC);
							pllcpByteFile.incVideoPacketCount();
	
							if (isSeekWrite)
							{
								chunkHeaderValues[2] = 0;
							}
							
							// The opening enhanced-seek command goes out once, before the first
							// video message.
							if (firstChunk)
							{
								firstChunk = false;
								if (enhancedSeekCapable && doSendEnhanceSeek)
								{
									totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], doSendAbsVideoTC, stream, outStream, amfObjVideo, writeInfo, chunkSize);
								}
							}

		        			// When the sample description changes, new codec configuration is sent
		        			// unless the cursor already holds equal config bytes. A sent config
		        			// resets the delta to 0 and drops the absolute-timestamp request,
		        			// because the config message has already carried it.
		        			if (sampleDesc != pllcpByteFile.getVideoSampleDesc())
		        			{
			        			byte[] newConfigBytes = getVideoCodecConfig(sampleDesc); 
		        				if (!pllcpByteFile.compareAndSetVideoCodecConfig(newConfigBytes))
		        				{
				        			int trakSize = sendVideoTrakData(chunkHeaderValues[2], doSendAbsVideoTC, stream, outStream, amfObjVideo, pllcpByteFile, control, resultsWriteBytes, writeInfo, isSeekWrite, newConfigBytes);
				        			if (trakSize > 0)
				        			{
										chunkHeaderValues[2] = 0;
										doSendAbsVideoTC = false;
				        			}
		        				}
			                	pllcpByteFile.setVideoSampleDesc(sampleDesc);
		        			}

							// Writes the sample as chunks; the returned byte count feeds the
							// totals and the video counters in writeInfo[2] and [3].
							int chunkSize2 = directOutput(chunkHeaderValues, sample, doSendAbsVideoTC, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, cursor, false);
							totalSize += chunkSize2;

							resultsWriteBytes.incVideoPackets();
							resultsWriteBytes.setLastTC(forceVideoTC);

							writeInfo[2] += chunkSize2;
							writeInfo[3]++;
							packetCount++;
						}
						break;
					default :
						break;
				}

				// The cursor advances even when a sample was skipped, so the loop always makes
				// progress.
				cursor.moveNextSample();
				if (seekTarget == 4)
				{
					if (cursor.getVideoSample() >= startVideoSample)
						break TOP_LOOP;
				}
				else
				{
					if (packetCount > 0)
						break TOP_LOOP;
				}
			}
			
		}

		// The closing enhanced-seek command is sent only when at least one video message opened
		// the sequence.
		if (firstChunk == false)
		{
    		if (enhancedSeekCapable && doSendEnhanceSeek)
    		{
    			totalSize += writeEnhancedCmd(87, 1, 0, false, stream, outStream, amfObjVideo, writeInfo, chunkSize);
    		}
		}		
		
		resultsWriteBytes.setTotalSize(totalSize);
		
		return totalSize;
	}
	
	/**
	 * Returns the FLV tag's first byte: audioType for audio, 0x17 for a video key frame, 0x27 for
	 * other video frames, and 0 for data types 15 and 18 or any other type.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte frameType = 0;
		switch (cursor.getCurrentType())
		{
			case 8 : 
				frameType = (byte)audioType;
				break;
			case 9 : 
				frameType = (byte)(cursor.isKeyFrame()?0x17:0x27);
				break;
			case 15 : 
			case 18 : 
				frameType = 0;
				break;
		}
		return frameType;
	}
	
	/**
	 * Sends a 2-byte video message of command code and flag. When the stream is a fast writer it
	 * is wrapped in writeControl begin and end calls, which get 1 for flag 0 and 2 otherwise.
	 * Nothing is written when no client is attached, and errors are logged rather than thrown.
	 */
	protected int writeEnhancedCmd(int cmdCode,  int cmdFlag, int timecode, boolean forceFullHeader, IMediaStream stream, OutputStream outStream, AMFObj amfObjVideo, long[] writeInfo, int chunkSize)
	{
		int totalSize = 0;
		IClient client = stream.getClient();
		if (client == null)
			return totalSize;
		
		IFasterByteArrayWriteControl m_wrapper = outStream instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)outStream : null;
		try
		{
			if (m_wrapper != null)
			{
				m_wrapper.writeControl(stream.getSrc(), true, cmdFlag==0?1:2, null);
			}
			
			// Uses its own header array so the caller's shared chunkHeaderValues stay intact.
			int chunkHeaderValues2[] = new int[5];
			chunkHeaderValues2[1] = 0;
			chunkHeaderValues2[2] = timecode;
			chunkHeaderValues2[0] = 9;
			
			byte fieldBytes[] = new byte[2];
			fieldBytes[0] = (byte)cmdCode;
			fieldBytes[1] = (byte)(0xff & cmdFlag);
			chunkHeaderValues2[1] = 2;
			int chunkSize2 = directOutputBuf(chunkHeaderValues2, forceFullHeader, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, fieldBytes);
			totalSize += chunkSize2;
			
			writeInfo[2] += chunkSize2;
			writeInfo[3]++;

			if (m_wrapper != null)
			{
				m_wrapper.writeControl(stream.getSrc(), false, cmdFlag==0?1:2, null);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(59 * 41, "") + e.toString());
		}
		
		return totalSize;
	}
	
	/**
	 * For video only, writes a 5-byte key-frame tag of AVC packet type 1 with no NAL data, at the
	 * given timecode. Other types write nothing and return 0.
	 */
	public int sendZeroLengthPacket(int currentType, int timecode, boolean isTimecodeAbsolute, IMediaStream stream, OutputStream outStream, AMFObj amfObjVideo, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, boolean isSeekWrite)
	{
		int totalSize = 0;
		switch (currentType)
		{
			case 9 :
				{
					byte[] configBytes = null;
					
		        	QTAtommoov moovAtom = container.getMoovAtom();
		        	if (moovAtom != null)
		        	{
			    		QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
			    		if (videoTrak != null)
			    		{
			    			QTAtommdia mdiaAtom = videoTrak.getMdiaAtom();
			    			if (mdiaAtom != null)
			    			{
			    				QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
			    				if (minfAtom != null)
			    				{
			    					QTAtomstbl stblAtom = minfAtom.getStblAtom();
									if (stblAtom != null)
									{
										long videoSampleDesc = pllcpByteFile.getVideoSampleDesc();
										if (videoSampleDesc < 0)
											videoSampleDesc = 0;
										AVCCData avccData = stblAtom.getAVCCData((int)videoSampleDesc);  
										if (avccData != null)
											configBytes = avccData.getAvccBytes();
									}
			    				}
			    			}
			    		}
		        	}

		        	// The scratch buffer is sized here because this public method can be called
		        	// before any write loop.
		        	int chunkSize = (int)pllcpByteFile.getWriteControl().getChunkSize();
		    		checkWorkBuffer(chunkSize);

		        	byte[] fieldBytes = new byte[5];
		        	
		    		int chunkHeaderValues2[] = new int[5];
					chunkHeaderValues2[1] = 0;
					chunkHeaderValues2[2] = timecode;
					chunkHeaderValues2[0] = 9;

					int pos = 0;
					fieldBytes[pos++] = (byte)0x17;
					fieldBytes[pos++] = (byte)0x01;
					fieldBytes[pos++] = (byte)0x00;
					fieldBytes[pos++] = (byte)0x00;
					fieldBytes[pos++] = (byte)0x00;
					
					// Payload size is the number of tag bytes filled in, 5 here.
					chunkHeaderValues2[1] = pos;
					int chunkSize2 = directOutputBuf(chunkHeaderValues2, isTimecodeAbsolute, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, fieldBytes);
					totalSize += chunkSize2;
					
					writeInfo[2] += chunkSize2;
					writeInfo[3]++;
				}
		}
		return totalSize;
	}
	
	/**
	 * Looks up the avcC bytes of the selected video track for a sample description index; it
	 * returns null when any atom on the path or the avcC record is missing.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] configBytes = null;
		
    	QTAtommoov moovAtom = container.getMoovAtom();
    	if (moovAtom != null)
    	{
    		QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
    		if (videoTrak != null)
    		{
    			QTAtommdia mdiaAtom = videoTrak.getMdiaAtom();
    			if (mdiaAtom != null)
    			{
    				QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
    				if (minfAtom != null)
    				{
    					QTAtomstbl stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							AVCCData avccData = stblAtom.getAVCCData((int)sampleDesc);  
							if (avccData != null)
								configBytes = avccData.getAvccBytes();
							
						}
    				}
    			}
    		}
    	}
    	
    	return configBytes;
	}

	
	/**
	 * Signals a video format change: an end-of-sequence tag, then, when config is given, the AVC
	 * sequence header at timestamp 0. When enhanced seek is armed, the end tag is bracketed by
	 * 0x52 commands and the header is sent twice. Returns all bytes written.
	 */
	public int sendVideoTrakData(int timecode, boolean wasForcingKeyFrame, IMediaStream stream, OutputStream outStream, AMFObj amfObjVideo, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, boolean isSeekWrite, byte[] configBytes)
	{
		int totalSize = 0;
		
    	// Consumes the one-time flag, so a later format change sends the plain sequence only.
    	boolean doSendEnhanceSeek = this.doSendEnhanceSeek; 
		this.doSendEnhanceSeek = false;
		
		int chunkSize = (int)pllcpByteFile.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);


    	// Sized for the 5-byte tag header plus the config bytes, so the same array serves both
    	// messages.
    	byte[] fieldBytes = new byte[5 + (configBytes==null?0:configBytes.length)];
    	
    	int pos = 0;
    	
		if (doSendEnhanceSeek)
		{
    		int cmdCode = 0x52;
    	
			totalSize += writeEnhancedCmd(cmdCode, 0, timecode, wasForcingKeyFrame, stream, outStream, amfObjVideo, writeInfo, chunkSize);
		}

		int chunkHeaderValues2[] = new int[5];
		chunkHeaderValues2[1] = 0;
		chunkHeaderValues2[2] = timecode;
		chunkHeaderValues2[0] = 9;

		// Key frame with AVC packet type 2, the end-of-sequence marker.
		pos = 0;
		fieldBytes[pos++] = (byte)0x17;
		fieldBytes[pos++] = (byte)0x02;
		fieldBytes[pos++] = (byte)0x00;
		fieldBytes[pos++] = (byte)0x00;
		fieldBytes[pos++] = (byte)0x00;

		chunkHeaderValues2[1] = pos;

		int chunkSize2 = directOutputBuf(chunkHeaderValues2, wasForcingKeyFrame, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, fieldBytes);
		totalSize += chunkSize2;
		
		writeInfo[2] += chunkSize2;
		writeInfo[3]++;
		
		if (doSendEnhanceSeek)
		{
    		int cmdCode = 0x52;
    	
			totalSize += writeEnhancedCmd(cmdCode, 1, timecode, wasForcingKeyFrame, stream, outStream, amfObjVideo, writeInfo, chunkSize);
		}

		// The sequence header reuses the array: tag bytes 0x17 and packet type 0, then the avcC
		// bytes.
		if (configBytes != null)
		{
			pos = 0;
			fieldBytes[pos++] = (byte)0x17;
			fieldBytes[pos++] = (byte)0x00;
			fieldBytes[pos++] = (byte)0x00;
			fieldBytes[pos++] = (byte)0x00;
			fieldBytes[pos++] = (byte)0x00;
			System.arraycopy(configBytes, 0, fieldBytes, pos, configBytes.length);
			pos += configBytes.length;
	    
			chunkSize2 = pos;
			chunkHeaderValues2[1] = chunkSize2;
			// Timestamp 0 makes the header a zero delta, so it shares the time of the message
			// before it.
			chunkHeaderValues2[2] = 0;
			
			wasForcingKeyFrame = false;
			// The first copy forces a full header and the second repeats with compressed headers
			// only when enhanced seek is on.
			int loopCount = doSendEnhanceSeek ? 2 : 1;
			for (int i=0; i<loopCount; i++)
			{
				chunkSize2 = directOutputBuf(chunkHeaderValues2, wasForcingKeyFrame, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, fieldBytes);
				totalSize += chunkSize2;
				writeInfo[2] += chunkSize2;
				writeInfo[3]++;
			}
		}

		return totalSize;
	}

	/**
	 * Looks up the ESDS codec-specific data of the selected audio track for a sample description,
	 * returning null when any part of the path is missing.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] configBytes = null;
		
    	QTAtommoov moovAtom = container.getMoovAtom();
    	if (moovAtom != null)
    	{
    		QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
    		if (audioTrak != null)
    		{
    			QTAtommdia mdiaAtom = audioTrak.getMdiaAtom();
    			if (mdiaAtom != null)
    			{
    				QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
    				if (minfAtom != null)
    				{
    					QTAtomstbl stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							ESDSData esdsData = stblAtom.getESDSData((int)sampleDesc);  
							if (esdsData != null)
								configBytes = esdsData.specData;
							
						}
    				}
    			}
    		}
    	}
    	
    	return configBytes;
	}
	
	/**
	 * Writes the audio sequence header, 0xAF then 0x00 then the config bytes, at the given
	 * timecode, and adds it to the audio counters in writeInfo[0] and [1]. It writes nothing and
	 * returns 0 when configBytes is null, and callers use that to keep their timestamp handling.
	 */
	public int sendAudioTrakData(int timecode, boolean wasForcingKeyFrame, IMediaStream stream, OutputStream outStream, AMFObj amfObjVideo, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, boolean isSeekWrite, byte[] configBytes)
	{
		int totalSize = 0;
		if (configBytes != null)
		{
			int chunkSize = (int)pllcpByteFile.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
	    	int chunkHeaderValues2[] = new int[5];
			
			chunkHeaderValues2[1] = 0;
			chunkHeaderValues2[2] = timecode;
			chunkHeaderValues2[0] = 8;

	    	byte[] fieldBytes = new byte[2 + configBytes.length];
	    	
	    	int pos = 0;

			fieldBytes[pos++] = (byte)0xAF;
			fieldBytes[pos++] = (byte)0x00;
			System.arraycopy(configBytes, 0, fieldBytes, pos, configBytes.length);
			pos += configBytes.length;
			
			chunkHeaderValues2[1] = pos;
			int chunkSize2 = directOutputBuf(chunkHeaderValues2, wasForcingKeyFrame, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, fieldBytes);
			totalSize += chunkSize2;
			
			writeInfo[0] += chunkSize2;
			writeInfo[1]++;
		}
		return totalSize;
	}
	
	/**
	 * Chooses the write path: fast play only for a positive direction; a null setting or a
	 * negative direction uses normal writePackets.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, FastPlaySettings fastPlaySettings, boolean isSeekWrite)
	{
		if (container == null)
			return 0;
		

		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, outStream, amfObjAudio, amfObjVideo, amfObjData, pllcpByteFile, control, resultsWriteBytes, writeInfo, isSeekWrite);
			else
				return writePacketsFastPlay(stream, outStream, amfObjAudio, amfObjVideo, amfObjData, pllcpByteFile, control, resultsWriteBytes, writeInfo, fastPlaySettings, isSeekWrite);
		}

		return writePackets(stream, outStream, amfObjAudio, amfObjVideo, amfObjData, pllcpByteFile, control, resultsWriteBytes, writeInfo, isSeekWrite);

	}
	
	
	/**
	 * Normal playback loop: sends interleaved audio, video and data messages as chunks with delta
	 * timestamps. With no maxTC it stops after the first video message or more than 20 samples;
	 * with a maxTC it stops once a sample at or past maxTC is reached. writeInfo gathers bytes and
	 * counts per kind; [6] and [7] collect the video frames that testVideoFrame rejected.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, boolean isSeekWrite)
	{
		int totalSize = 0;
		
		int packetCount = 0;
		boolean videoSetKeyFrame = false;
		
		// 0 means no time limit; the loop then runs in small bursts as described above.
		long maxTC = control.getMaxTC();

		videoFileStream.setDirecton(1);

		int chunkSize = (int)pllcpByteFile.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

    	long timecode = 0;
    	long sample = 0;
		long sampleDesc = 0;
				
		TOP_LOOP:
		while(true)
		{
			synchronized(lock)
			{
				if (pllcpByteFile.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					resultsWriteBytes.setHitEnd(true);
					break;
				}
				
				// Timestamps come from the cursor in milliseconds across all tracks, so the
				// interleaving follows the cursor's time order.
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	    	
	        	sample = cursor.getSample();
	        	
	        	sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
	        	
	        	timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

	        	// A sample at or past the limit is left unconsumed for the next call.
	        	if (maxTC > 0 && timecode >= maxTC)
	        		break;
	        	
				switch(chunkHeaderValues[0])
				{
					case 8 : 
						// Audio is sent only if the stream receives audio and the write control
						// neither skips nor filters it.
						if ((stream.isReceiveAudio() && !control.isSkipAudio() && !control.isAudioFilter()))
						{
							// The first audio message after a start or seek carries an absolute
							// time plus the start offset; a negative result means the sample is
							// before the start, and the sample is dropped.
							boolean doSendAbsAudioTC = pllcpByteFile.isSendAbsAudioTC();
							if (pllcpByteFile.isSendAbsAudioTC())
							{
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pllcpByteFile.getStartTCOffset());
								if (chunkHeaderValues[2] < 0)
									break;
								pllcpByteFile.setSendAbsAudioTC(false);
							}
							else
							{
								// Later audio messages carry the delta from the previous audio
								// time, masked to 32 bits; for example 1040 - 1000 = 40.
								chunkHeaderValues[2] = (int)(timecode - pllcpByteFile.getLastAudioTC() & 0xFFFFFFFFL);
							}
							
							if (chunkHeaderValues[2] >= 0)
							{
								// During a seek write every message is stamped 0 so the burst
								// plays at a single time.
								if (isSeekWrite)
								{
									chunkHeaderValues[2] = 0;
								}

								// A sample-description change sends the new audio config first,
								// unless the cursor already has equal bytes. If config bytes were
								// written, the sample itself gets delta 0 and a compressed header.
								if (sampleDesc != pllcpByteFile.getAudioSampleDesc())
				        		{
				        			byte[] newConfigBytes = getAudioCodecConfig(sampleDesc); 
			        				if (!pllcpByteFile.compareAndSetAudioCodecConfig(newConfigBytes))
			        				{
						        		int trakSize = sendAudioTrakData(chunkHeaderValues[2], doSendAbsAudioTC, stream, outStream, amfObjAudio, pllcpByteFile, control, resultsWriteBytes, writeInfo, isSeekWrite, newConfigBytes);
						        		if (trakSize > 0)
						        		{
											chunkHeaderValues[2] = 0;
											doSendAbsAudioTC = false;
						        		}
			        				}
				                	pllcpByteFile.setAudioSampleDesc(sampleDesc);
				        		}
								// The last time is recorded before writing, so the next delta is
								// measured from this sample.
								pllcpByteFile.setLastAudioTC(timecode);
								pllcpByteFile.incAudioPacketCount();
								int chunkSize2 = directOutput(chunkHeaderValues, sample, doSendAbsAudioTC, stream.getSrc(), outStream, amfObjAudio, chunkWorkBuffer, chunkSize, cursor, false);
								totalSize += chunkSize2;
								
								resultsWriteBytes.incAudioPackets();
		    					
								writeInfo[0] += chunkSize2;
								writeInfo[1]++;
							}						
						}
						break;
					case 9 : 
						// With codec 7, video messages are sent even when the stream does not
						// receive video; see the empty-payload flag below.
						if (stream.isReceiveVideo() || videoCodec == 7)
						{
							// After a seek or start, frames are dropped until a key frame (frame
							// type 1) arrives.
							if (pllcpByteFile.isWaitForKeyFrame())
							{
								int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
								if (frameType != 1)
									break;
								else
									pllcpByteFile.setWaitForKeyFrame(false);
							}

	                		
							// An absolute video time uses the forced timecode when set (>= 0),
							// otherwise the sample's own time, plus the start offset; the forced
							// value is then cleared.
							boolean doSendAbsVideoTC = pllcpByteFile.isSendAbsVideoTC();
							if (pllcpByteFile.isSendAbsVideoTC())
							{
                				long forceTimecode = pllcpByteFile.getForceVideoTC();
                				if (forceTimecode >= 0)
	                			{
	                				timecode = forceTimecode;
	                				chunkHeaderValues[2] = (int)(timecode + pllcpByteFile.getStartTCOffset());
	                			}
	                			else
	                			{
	                				chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pllcpByteFile.getStartTCOffset());
	                			}
								if (chunkHeaderValues[2] < 0)
									break;
								pllcpByteFile.setForceVideoTC(-1);
								pllcpByteFile.setSendAbsVideoTC(false);
							}
							else
							{
								// Non-initial video messages carry the delta from the previous
								// video time.
								chunkHeaderValues[2] = (int)(timecode - pllcpByteFile.getLastVideoTC() & 0xFFFFFFFFL);
							}

							// The write control may reject a frame, for example to thin frames;
							// rejected frames only add to the counters in writeInfo[6] and [7].
							boolean chunkResult = control.testVideoFrame(chunkHeaderValues[3]);
							if (chunkHeaderValues[2] >= 0 && chunkResult)
							{
								
								if (isSeekWrite)
								{
									chunkHeaderValues[2] = 0;
								}

				        		// Here the config bytes count towards totalSize, whereas
				        		// writeGeneratedKeyFrame leaves them out of its total.
				        		if (sampleDesc != pllcpByteFile.getVideoSampleDesc())
				        		{
				        			byte[] newConfigBytes = getVideoCodecConfig(sampleDesc); 
		        					if (!pllcpByteFile.compareAndSetVideoCodecConfig(newConfigBytes))
		        					{
								        int trakSize = sendVideoTrakData(chunkHeaderValues[2], doSendAbsVideoTC, stream, outStream, amfObjVideo, pllcpByteFile, control, resultsWriteBytes, writeInfo, isSeekWrite, newConfigBytes);
		        						if (trakSize > 0)
		        						{
											chunkHeaderValues[2] = 0;
											doSendAbsVideoTC = false;
		        						}
										totalSize += trakSize;
		        					}
				                	pllcpByteFile.setVideoSampleDesc(sampleDesc);
				        		}
				        		pllcpByteFile.setLastVideoTC(timecode);
								pllcpByteFile.incVideoPacketCount();

								// video is not received but the codec is 7: send frames without payload
		                		boolean zeroedBuffer = !stream.isReceiveVideo() && videoCodec == 7;

								int chunkSize2 = directOutput(chunkHeaderValues, sample, doSendAbsVideoTC, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, cursor, zeroedBuffer);
								totalSize += chunkSize2;
								
								resultsWriteBytes.incVideoPackets();

	                			// after the last video sample, send an extra frame without payload
	                			if (videoSampleCount > 0 && sample == videoSampleCount-1)
	                			{
	                				// The extra empty frame reuses the same header values, so it
	                				// carries the same type and timestamp as the last frame.
	                				totalSize += directOutput(chunkHeaderValues, sample, doSendAbsVideoTC, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, cursor, true);
	                				resultsWriteBytes.incVideoPackets();
	                			}

								// Any written video frame ends the burst when there is no maxTC.
								videoSetKeyFrame = true;

								writeInfo[2] += chunkSize2;
								writeInfo[3]++;
							}
							else if (!chunkResult)
							{
								// chunkHeaderValues[1] still holds the size set by the last
								// directOutput call, since this sample was never output.
								writeInfo[6] += chunkHeaderValues[1];
								writeInfo[7]++;
							}
						}
						
						break;
					// Data samples are always sent, with their own absolute-then-delta timestamp
					// scheme and a separate last-time value.
					case 15 : 
					case 18 : 
					{
						boolean doSendAbsBroadcastTC = pllcpByteFile.isSendAbsBroadcastTC();
						// Unlike audio, the absolute flag is cleared even if it is not yet
						// written: a negative absolute time drops the sample and keeps the flag
						// set.
						if (pllcpByteFile.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pllcpByteFile.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							pllcpByteFile.setSendAbsBroadcastTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int)(timecode - pllcpByteFile.getLastBroadcastTC() & 0xFFFFFFFFL);
						}
						pllcpByteFile.setLastBroadcastTC(timecode);
						pllcpByteFile.incDataPacketCount();
						
						if (isSeekWrite)
						{
							chunkHeaderValues[2] = 0;
						}

						int chunkSize2 = directOutput(chunkHeaderValues, sample, doSendAbsBroadcastTC, stream.getSrc(), outStream, amfObjData, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += chunkSize2;
						
						writeInfo[4] += chunkSize2;
						writeInfo[5]++;
						break;
					}
				}
				

				// Counted for every sample, whether sent or dropped, so the 20-sample limit bounds
				// the time spent per call.
				resultsWriteBytes.setLastTC(timecode);
				packetCount++;
				
				cursor.moveNextSample();
				
				// With maxTC 0 a burst ends at the first video frame or after 21 samples;
				// otherwise only the time limit ends it.
				if (maxTC == 0)
				{
					if (videoSetKeyFrame || packetCount > 20)
						break TOP_LOOP;
				}
				else
				{
					if (timecode >= maxTC)
						break TOP_LOOP;
				}
			}
			
		}
		
		resultsWriteBytes.setTotalSize(totalSize);
		
		return totalSize;
	}

	/**
	 * Fast forward and rewind. Video key frames are sent with timestamps compressed by the
	 * multiplier, and data samples get timestamps from calcTCAdj. Audio is never written. A
	 * negative direction reads the file and moves the cursor backwards. The loop ends once a frame
	 * has been sent and either maxTC is 0 or the adjusted time reaches maxTC.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, FastPlaySettings fastPlaySettings, boolean isSeekWrite)
	{
		int totalSize = 0;
		
		boolean videoSetKeyFrame = false;
		
		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		Math.round(1000.0/fastPlaySettings.getFps());

		// Reference time for scaling: the distance from this point is divided by the multiplier.
		long forwardStartTC = fastPlaySettings.getStartTC(); 
		

		videoFileStream.setDirecton(direction);
		// In reverse, the control is told that P and D frames cannot be shown, since only key
		// frames are sent.
		if (direction < 0)
		{
			pllcpByteFile.setVideoCanDFrame(false);
			pllcpByteFile.setVideoCanPFrame(false);
		}

		int chunkSize = (int)pllcpByteFile.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		long maxTC = control.getMaxTC();

    	long timecode = 0;
    	long sample = 0;
		long sampleDesc = 0;
		
		TOP_LOOP:
		while(true)
		{
			synchronized(lock)
			{
				if (pllcpByteFile.isBreakLoop())
					break TOP_LOOP;
				
				if (cursor.isAtEnd())
				{
					resultsWriteBytes.setHitEnd(true);
					break TOP_LOOP;
				}
				
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	    	
	        	sample = cursor.getSample();
	        	
	        	sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
	        	
	        	timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

	        	if (maxTC > 0 && timecode >= maxTC)
	        		break TOP_LOOP;

				switch(chunkHeaderValues[0])
				{
					case 9 : 
						// The frame type comes from the high nibble of the tag's first byte; 1 is
						// a key frame.
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
                		if (pllcpByteFile.isWaitForKeyFrame())
                		{
                			if (frameType != 1)
                				break;
                			else
                				pllcpByteFile.setWaitForKeyFrame(false);
                		}

                		boolean chunkResult2 = true;
                		
                		boolean doSendAbsVideoTC = pllcpByteFile.isSendAbsVideoTC();
                		// Second copy of the flag, used for the header choice; a config write
                		// clears it without touching the branch choice above.
                		boolean doSendAbsVideoTC2 = pllcpByteFile.isSendAbsVideoTC();
                		
						// The first frame gets an absolute time and sets the fast-play clock to
						// that time.
						if (doSendAbsVideoTC)
						{
                			long forceTimecode = pllcpByteFile.getForceVideoTC();
                			if (forceTimecode >= 0)
                			{
                				timecode = forceTimecode;
                				chunkHeaderValues[2] = (int)(timecode + pllcpByteFile.getStartTCOffset());
                			}
                			else
                			{
                				chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pllcpByteFile.getStartTCOffset());
                			}
							if (chunkHeaderValues[2] < 0)
								break;
							pllcpByteFile.setForceVideoTC(-1);
							pllcpByteFile.setSendAbsVideoTC(false);
							pllcpByteFile.setLastVideoFastTC(timecode);
						}
						else
						{
							// A later frame's delta is the scaled distance from the start minus
							// the scaled time already sent. For example start 0, multiplier 4,
							// frame at 8000 and fast clock at 1000: scaled 2000, sent 1000, delta
							// 1000, and the clock moves to 2000.
							long lastTC = pllcpByteFile.getLastVideoFastTC() - forwardStartTC;
							long adjTC =Math.abs(forwardStartTC - timecode);
							long adjTC2 = Math.round(adjTC / multiplier);
							long adjTC3 = adjTC2 - lastTC;
							// After the first frame only key frames are written; other frames are
							// passed over.
							chunkResult2 = frameType == 1;
							if (chunkResult2)
							{
								chunkHeaderValues[2] = (int)(adjTC3 & 0xFFFFFFFFL);
								pllcpByteFile.incLastVideoFastTC(adjTC3);
							}
						}
						
						if (chunkResult2)
						{
							if (isSeekWrite)
							{
								chunkHeaderValues[2] = 0;
							}

							if (sampleDesc != pllcpByteFile.getVideoSampleDesc())
			        		{
	        					byte[] newConfigBytes = getVideoCodecConfig(sampleDesc); 
		        				if (!pllcpByteFile.compareAndSetVideoCodecConfig(newConfigBytes))
		        				{
		        					int trakSize = sendVideoTrakData(chunkHeaderValues[2], doSendAbsVideoTC2, stream, outStream, amfObjVideo, pllcpByteFile, control, resultsWriteBytes, writeInfo, isSeekWrite, newConfigBytes);
		        					if (trakSize > 0)
		        					{
										doSendAbsVideoTC2 = false;
										chunkHeaderValues[2] = 0;
		        					}
		        				}
			                	pllcpByteFile.setVideoSampleDesc(sampleDesc);
			        		}
							
		                	pllcpByteFile.setLastVideoTC(timecode);
							pllcpByteFile.incVideoPacketCount();

		    				int chunkSize2 = directOutput(chunkHeaderValues, sample, doSendAbsVideoTC2, stream.getSrc(), outStream, amfObjVideo, chunkWorkBuffer, chunkSize, cursor, false);
		    				totalSize += chunkSize2;

							videoSetKeyFrame = true;
		    				
							writeInfo[2] += chunkSize2;
							writeInfo[3]++;
		    				
		    				resultsWriteBytes.incVideoPackets();

		    				// In forward fast play, a sent frame allows P frames, and a sent key
		    				// frame also allows D frames; a skipped frame turns them off in the
		    				// same way.
		    				if (direction > 0)
		    				{
			                    pllcpByteFile.setVideoCanPFrame(true);
								if (frameType == 1)
								{
									pllcpByteFile.setVideoCanDFrame(true);
								}
							}
			    		}
						else
						{
		    				if (direction > 0)
		    				{
		    					pllcpByteFile.setVideoCanPFrame(false);
								if (frameType == 1)
								{
									pllcpByteFile.setVideoCanDFrame(false);
								}
							}
						}
						break;
					// Data samples always use a full header with an absolute time; calcTCAdj maps
					// the offset time into fast-play time.
					case 15 : 
					case 18 : 
					{
						boolean doSendAbsVideoTC3 = true;
	
						// A time that is negative after the offset means the sample is before the
						// start, and it is not sent.
						long newTimecode = (chunkHeaderValues[2] & 0xFFFFFFFFL) + pllcpByteFile.getStartTCOffset();
						
						if (!(newTimecode < 0))
						{
							chunkHeaderValues[2] = (int)(pllcpByteFile.calcTCAdj(newTimecode) & 0xFFFFFFFFL);
							
							if (isSeekWrite)
							{
								chunkHeaderValues[2] = 0;
							}
							
							int chunkSize2 = directOutput(chunkHeaderValues, sample, doSendAbsVideoTC3, stream.getSrc(), outStream, amfObjData, chunkWorkBuffer, chunkSize, cursor, false);
							totalSize += chunkSize2;
							
							pllcpByteFile.setLastBroadcastTC(timecode);
							pllcpByteFile.incDataPacketCount();
	
							writeInfo[4] += chunkSize2;
							writeInfo[5]++;
						}
						
						break;
					}
				}

				resultsWriteBytes.setLastTC(timecode);
				
				// The cursor moves backwards in rewind and forwards otherwise, in step with the
				// file reader direction set above.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();

				// No exit is possible until at least one video frame has gone out.
				if (videoSetKeyFrame)
				{
					if (maxTC == 0 || pllcpByteFile.calcTCAdj(timecode) >= maxTC)
						break TOP_LOOP;
				}
			}
			
		}
		
		resultsWriteBytes.setTotalSize(totalSize);
		
		return totalSize;
	}
	
	/**
	 * Writes one media sample as an RTMP-style message. It builds a basic header plus the
	 * timestamp, length, type and stream-id fields that changed since the last message on this
	 * chunk stream, then the FLV tag header, then the sample bytes from the read-ahead batch,
	 * split into chunkSize pieces with continuation headers. Returns all bytes written; I/O errors
	 * are logged and the partial count is returned.
	 */
	protected int directOutput(int chunkHeadeVals[], long sample, boolean forceFullHeader, int streamId, OutputStream outStream, AMFObj amfObj, byte[] buffer, int chunkSize, H264Cursor cursor, boolean zeroedBuffer) 
	{
		int totalSize = 0;
		try
		{
			// Header [2] may be a delta or an absolute time; it is treated as an unsigned 32-bit
			// value.
			long timecode = chunkHeadeVals[2] & 0xFFFFFFFFL;
			int size = 0;
			int type = chunkHeadeVals[0];
	
			byte[] packetBytes = null;
			int packetOffset = 0;
	
			// A missing read-ahead packet leaves the size 0, so only the tag header is sent.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);
			if (readAheadPacket != null)
			{
				packetBytes = readAheadPacket.getBuffer();
				packetOffset = readAheadPacket.getBufferOffet();
				size = (int)readAheadPacket.getSize();
				
				if (size > 0)
				{
					// A data sample whose first byte is 0 is sent as type 15 instead of 18.
					if ((type == 18||type == 15) && packetBytes[packetOffset] == 0)
					{
						type = 15;
					}
				}
			}
		
			// The zeroed mode keeps the timing and tag header but drops the payload.
			if (zeroedBuffer)
				size = 0;
			
			
			chunkHeadeVals[1] = size;

	
			// The tag header is audioExtraSize bytes for audio and 5 for video, and is counted in
			// the message length; data types have none.
			int extSize = 0;
			if (type == 8)
				extSize = audioExtraSize;
			else if (type == 9)
				extSize = 5;
			int chunkSize2 = size+extSize;
	
			
			// amfObj holds the last header state of this chunk stream, which decides how much of
			// the header can be left out.
			int cid = amfObj.getId();
			
			boolean isForceFullHeader = amfObj.isNew() | forceFullHeader; 
	
			int chunkMode = 1;
	
			amfObj.setNew(false);
					
			// Layout: [0] basic header, [1-3] timestamp, [4-6] length big-endian, [7] type, [8-11]
			// stream id little-endian. Writing the first chunkMode bytes sends exactly the fields
			// chosen.
			buffer[0] = (byte)(0xff & cid); 
			// A new stream id forces the full 12-byte header, since the smaller forms cannot carry
			// it.
			if (isForceFullHeader || amfObj.getSrc() != streamId)
			{
				buffer[8] = (byte)(0xff & streamId); 
				buffer[9] = (byte)(0xff & streamId>>8); 
				buffer[10] = (byte)(0xff & streamId>>16); 
				buffer[11] = (byte)(0xff & streamId>>24); 
				amfObj.setSrc(streamId);
				isForceFullHeader = true;
				chunkMode += 4;
			}
			
			// A change in length or type needs at least the 8-byte form.
			if (isForceFullHeader || amfObj.getSize() != chunkSize2 || amfObj.getType() != type)
			{
				buffer[4] = (byte)(0xff & chunkSize2>>16); 
				buffer[5] = (byte)(0xff & chunkSize2>>8); 
				buffer[6] = (byte)(0xff & chunkSize2); 
		
				buffer[7] = (byte)type; 
		
				amfObj.setSize(chunkSize2);
				amfObj.setType(type);
				isForceFullHeader = true;
				chunkMode += 4;
			}
			
			// The timestamp is always sent, so this method writes 4, 8 or 12 header bytes and
			// never the 1-byte form.
			boolean isExtendedTimecodeMethod = false;
			// Times of 0xFFFFFF and above set the field to all ones and send the full 32-bit time
			// after the header, and again after each continuation header.
			if (timecode >= 0xFFFFFF)
			{
				buffer[1] = (byte)0xff;
				buffer[2] = (byte)0xff;
				buffer[3] = (byte)0xff;
				isExtendedTimecodeMethod = true;
			}
			else
			{
				buffer[1] = (byte)((0xff & timecode>>16)); 
				buffer[2] = (byte)((0xff & timecode>>8)); 
				buffer[3] = (byte)((0xff & timecode)); 
			}
			amfObj.setTimecode(timecode);
			chunkMode += 3;
	
			// chunk stream ids from 64 on use a two or three byte basic header
			if (cid >= 64)
			{
				// cid 64 gives index 0 and a 2-byte header; cid 320 gives index 256 and needs the
				// third byte.
				int cidNext = cid - 64;
	
				int headlen = cidNext > 255 ? 3 : 2;
				byte[] firstChunkBytes = new byte[headlen];
				// The top two bits encode the header form: 0xC0 for 1 byte, 0x80 for 4, 0x40 for 8
				// and 0x00 for 12.
				switch(chunkMode)
				{
					case 1 :
						firstChunkBytes[0] = (byte)(0xC0 + (headlen-2));
						break;
					case 4 :
						firstChunkBytes[0] = (byte)(0x80 + (headlen-2));
						break;
					case 8 :
						firstChunkBytes[0] = (byte)(0x40 + (headlen-2));
						break;
					case 12 :
						firstChunkBytes[0] = (byte)(0x00 + (headlen-2));
						break;
				}
				firstChunkBytes[1] = (byte)((0xff & cidNext)); 
				if (headlen == 3)
				{
					firstChunkBytes[2] = (byte)((0xff & cidNext>>8)); 
				}
				outStream.write(firstChunkBytes, 0, headlen);
				// The one-byte basic header in buffer[0] is replaced by the longer one, so only
				// the fields after it are copied.
				outStream.write(buffer, 1, chunkMode-1);
				totalSize += chunkMode + 1;
			}
			else
			{
				// For 12 bytes the top bits stay 00, which is already the full-header form.
				switch(chunkMode)
				{
					case 1 :
						buffer[0] |= 0xC0;
						break;
					case 4 :
						buffer[0] |= 0x80;
						break;
					case 8 :
						buffer[0] |= 0x40;
						break;
				}
				
				outStream.write(buffer, 0, chunkMode);
				totalSize += chunkMode;
			}
	
			if (isExtendedTimecodeMethod)
			{
				buffer[0] = (byte)((0xff & timecode>>24)); 
				buffer[1] = (byte)((0xff & timecode>>16)); 
				buffer[2] = (byte)((0xff & timecode>>8)); 
				buffer[3] = (byte)((0xff & timecode)); 
				outStream.write(buffer, 0, 4);
				totalSize += 4;
			}
			
	    	// Payload loop. For example a 300-byte video sample with a 5-byte tag header and a
	    	// 128-byte chunk size sends 305 bytes as 128 + 128 + 49, with a one-byte continuation
	    	// header before the second and third pieces.
	    	if (chunkSize2 > 0)
	    	{
				chunkMode = 1;
	    		int cur = 0;
		    	do
		    	{
		    		// Every piece after the first starts with a continuation header of the same
		    		// chunk stream.
		    		if (cur > 0)
		    		{
		    			if (cid >= 64)
		    			{
		    				int cidNext = cid - 64;
		    	
		    				int headlen = cidNext > 255 ? 3 : 2;
		    				
		    				buffer[0] = (byte)(0xC0 + (headlen-2));
		    				buffer[1] = (byte)((0xff & cidNext)); 
		    				if (headlen == 3)
		    				{
		    					buffer[2] = (byte)((0xff & cidNext>>8)); 
		    				}
		    				outStream.write(buffer, 0, headlen);
		    	
		    				totalSize += headlen;
		    			}
		    			else
		    			{
		    				buffer[0] = (byte)((0xff & cid | 0xC0));
		    				outStream.write(buffer, 0, 1);
		    				totalSize += 1;
		    			}
		    			if (isExtendedTimecodeMethod)
		    			{
		    				buffer[0] = (byte)((0xff & timecode>>24)); 
		    				buffer[1] = (byte)((0xff & timecode>>16)); 
		    				buffer[2] = (byte)((0xff & timecode>>8)); 
		    				buffer[3] = (byte)((0xff & timecode)); 
		    				outStream.write(buffer, 0, 4);
		    				totalSize += 4;
		    			}
		    		}
		    		// Each piece is at most chunkSize bytes; the last piece takes the remainder.
		    		int dataSize = chunkSize;
		    		if (dataSize > chunkSize2-cur)
		    			dataSize = chunkSize2-cur;
		    		
		    		try
		    		{
	    				// The tag header is written only in the first piece, and it takes room
	    				// from that piece's payload.
	    				if (extSize > 0 && chunkMode == 1)
			    		{
		    				buffer[0] = getFirstByte(cursor);
				    		buffer[1] = 1;
				    		
				    		// The second byte 1 marks coded frame data; for video the next three
				    		// bytes hold the composition time offset in milliseconds from the
				    		// cursor.
				    		if (extSize >= 5 && cursor.getCurrentType() == 9)
				    		{
				    			int cttsMillis = cursor.getCTTSMillis();
				    			
				    			buffer[2] = (byte)((cttsMillis>>16)&0xFF);
				    			buffer[3] = (byte)((cttsMillis>>8)&0xFF);
				    			buffer[4] = (byte)(cttsMillis&0xFF);
				    		}
			    			
			    			outStream.write(buffer, 0, extSize);		    			
			    		}

		    			if (packetBytes != null)
		    			{
				    		// Bytes are copied straight from the read-ahead buffer, advancing
				    		// packetOffset so the next piece continues from there.
				    		int writeSize = chunkMode == 1 ? dataSize-extSize : dataSize;
				    		outStream.write(packetBytes, packetOffset, writeSize);
				    		packetOffset += writeSize;
		    			} 
		    			// From now on the pieces carry only sample bytes.
		    			chunkMode = 0;
	    			}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(124 + 22, "") + e.toString());
						e.printStackTrace();
					}
					totalSize += dataSize;
		    		cur += dataSize;
				} while (cur != chunkSize2);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith("", 87 - 32) + e.toString());
			e.printStackTrace();
		}

    	return totalSize;
	}
	
	
	/**
	 * Writes a message whose payload is already in packetBytes, with the same chunking as
	 * directOutput. It differs in that the timestamp field is dropped when it equals the previous
	 * one, so a 1-byte header is possible here. The payload length comes from chunkHeadeVals[1].
	 */
	protected int directOutputBuf(int chunkHeadeVals[], boolean forceFullHeader, int streamId, OutputStream outStream, AMFObj amfObj, byte[] buffer, int chunkSize, byte[] packetBytes) 
	{
		int totalSize = 0;
		try
		{
			long timecode = chunkHeadeVals[2] & 0xFFFFFFFFL;
			// The caller must put the payload length in [1]; packetBytes must hold at least that
			// many bytes.
			int size = chunkHeadeVals[1];
			int type = chunkHeadeVals[0];

			int cid = amfObj.getId();
			
			boolean isForceFullHeader = amfObj.isNew() | forceFullHeader; 
	
			int chunkMode = 1;
	
			amfObj.setNew(false);
					
			buffer[0] = (byte)(0xff & cid); 
			if (isForceFullHeader || amfObj.getSrc() != streamId)
			{
				buffer[8] = (byte)(0xff & streamId); 
				buffer[9] = (byte)(0xff & streamId>>8); 
				buffer[10] = (byte)(0xff & streamId>>16); 
				buffer[11] = (byte)(0xff & streamId>>24); 
				amfObj.setSrc(streamId);
				isForceFullHeader = true;
				chunkMode += 4;
			}
			
			if (isForceFullHeader || amfObj.getSize() != size || amfObj.getType() != type)
			{
				buffer[4] = (byte)(0xff & size>>16); 
				buffer[5] = (byte)(0xff & size>>8); 
				buffer[6] = (byte)(0xff & size); 
		
				buffer[7] = (byte)type; 
		
				amfObj.setSize(size);
				amfObj.setType(type);
				isForceFullHeader = true;
				chunkMode += 4;
			}
			
			boolean isExtendedTimecodeMethod = false;
			// For example a second message with the same stream, size, type and time has only a
			// one-byte header (0xC0 | cid).
			if (isForceFullHeader || amfObj.getTimecode() != timecode)
			{
				if (timecode >= 0xFFFFFF)
				{
					buffer[1] = (byte)0xff;
					buffer[2] = (byte)0xff;
					buffer[3] = (byte)0xff;
					isExtendedTimecodeMethod = true;
				}
				else
				{
					buffer[1] = (byte)((0xff & timecode>>16)); 
					buffer[2] = (byte)((0xff & timecode>>8)); 
					buffer[3] = (byte)((0xff & timecode)); 
				}
				amfObj.setTimecode(timecode);
				chunkMode += 3;
			}
	
	
			if (cid >= 64)
			{
				int cidNext = cid - 64;
	
				int headlen = cidNext > 255 ? 3 : 2;
				byte[] firstChunkBytes = new byte[headlen];
				switch(chunkMode)
				{
					case 1 :
						firstChunkBytes[0] = (byte)(0xC0 + (headlen-2));
						break;
					case 4 :
						firstChunkBytes[0] = (byte)(0x80 + (headlen-2));
						break;
					case 8 :
						firstChunkBytes[0] = (byte)(0x40 + (headlen-2));
						break;
					case 12 :
						firstChunkBytes[0] = (byte)(0x00 + (headlen-2));
						break;
				}
				firstChunkBytes[1] = (byte)((0xff & cidNext)); 
				if (headlen == 3)
				{
					firstChunkBytes[2] = (byte)((0xff & cidNext>>8)); 
				}
				outStream.write(firstChunkBytes, 0, headlen);
				outStream.write(buffer, 1, chunkMode-1);
				totalSize += chunkMode + 1;
			}
			else
			{
				switch(chunkMode)
				{
					case 1 :
						buffer[0] |= 0xC0;
						break;
					case 4 :
						buffer[0] |= 0x80;
						break;
					case 8 :
						buffer[0] |= 0x40;
						break;
				}
				
				outStream.write(buffer, 0, chunkMode);
				totalSize += chunkMode;
			}
	
			if (isExtendedTimecodeMethod)
			{
				buffer[0] = (byte)((0xff & timecode>>24)); 
				buffer[1] = (byte)((0xff & timecode>>16)); 
				buffer[2] = (byte)((0xff & timecode>>8)); 
				buffer[3] = (byte)((0xff & timecode)); 
				outStream.write(buffer, 0, 4);
				totalSize += 4;
			}
			
			// Pieces come from packetBytes at offset cur, so unlike directOutput the payload is
			// taken from the array's start.
			if (size > 0)
	    	{
	    		int cur = 0;
		    	do
		    	{
		    		if (cur > 0)
		    		{
		    			if (cid >= 64)
		    			{
		    				int cidNext = cid - 64;
		    	
		    				int headlen = cidNext > 255 ? 3 : 2;
		    				
		    				buffer[0] = (byte)(0xC0 + (headlen-2));
		    				buffer[1] = (byte)((0xff & cidNext)); 
		    				if (headlen == 3)
		    				{
		    					buffer[2] = (byte)((0xff & cidNext>>8)); 
		    				}
		    				outStream.write(buffer, 0, headlen);
		    	
		    				totalSize += headlen;
		    			}
		    			else
		    			{
		    				buffer[0] = (byte)((0xff & cid | 0xC0));
		    				outStream.write(buffer, 0, 1);
		    				totalSize += 1;
		    			}
		    			if (isExtendedTimecodeMethod)
		    			{
		    				buffer[0] = (byte)((0xff & timecode>>24)); 
		    				buffer[1] = (byte)((0xff & timecode>>16)); 
		    				buffer[2] = (byte)((0xff & timecode>>8)); 
		    				buffer[3] = (byte)((0xff & timecode)); 
		    				outStream.write(buffer, 0, 4);
		    				totalSize += 4;
		    			}
		    		}

					// Same piece sizing as directOutput: chunkSize bytes at a time, the last piece
					// taking the remainder.
					int dataSize = chunkSize;
		    		if (dataSize > size-cur)
		    			dataSize = size-cur;

		    		try
		    		{
		    			outStream.write(packetBytes, cur, dataSize);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(123 + 84, "") + e.toString());
					}
					totalSize += dataSize;
		    		cur += dataSize;
				} while (cur != size);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith("", 91 + 32) + e.toString());
			e.printStackTrace();
		}

    	return totalSize;
	}
	
	/**
	 * Walks every sample with a fresh cursor, leaving the playback cursor untouched, and logs
	 * those whose size is not positive or is at least maxSize, then logs the count. Requires an
	 * open container.
	 */
	public void debugPackets(int maxSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cursor = new H264Cursor(videoTrak, audioTrak, dataTrak,1);

		int i=0;
		while(true)
		{
			int chunkSize = (int)cursor.getSize();
			cursor.getTimeMillis();
			
			// Sizes outside 1 to maxSize-1 are logged.
			if (chunkSize <= 0 || chunkSize >= maxSize)
				logger.info(Base64.endsWith("", 409 / 125) + chunkSize + "" + maxSize);
			
			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			i++;
		}
		logger.info(FileChunk.substring(25 * 61, "") + i);
	}

	/**
	 * Plans and starts the next read-ahead batch. Beginning after the given request, or at the
	 * playback cursor when it is null, it lists packets until more than readAheadSize bytes are
	 * covered or the tracks end, then queues the request on the IO scheduler. Returns null when
	 * already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest readAheadRequest)
	{
		H264ReadAheadRequest result = null;

		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		// Created once and then repositioned for every batch.
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);	       
      
		// Continuing from the previous batch's end position makes consecutive batches cover the
		// file without gaps.
		if (readAheadRequest != null)
			cursorReadAhead.setCurrentPosition(readAheadRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		
		if (!cursorReadAhead.isAtEnd())
		{
			// A cached request is cleared before reuse, so it keeps its data track and handler but
			// loses its old packets.
			if (readAheadCache.size() > 0)
			{
				result = readAheadCache.remove(0);
				result.clear();
			}
			else
			{
				result = new H264ReadAheadRequest();
				result.setDataTrack(dataTrak);
				result.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			
			result.setFileStream(videoFileStream);
			result.setReadAheadTrigger(readAheadTrigger);
			
			long readAheadBytes = 0;

			
			// The budget check runs after adding a packet, so the batch goes one packet past the
			// budget. With 30000-byte samples and 65536 bytes, three packets (90000 bytes) are
			// read.
			do
			{
				long chunkSize = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
			
        		result.addPacket(type, sample, cursorReadAhead.getFileLoc(), chunkSize, sampleDesc);
				
				readAheadBytes += chunkSize;
				
				cursorReadAhead.moveNextSample();
			}
			while (readAheadBytes <= readAheadSize && !cursorReadAhead.isAtEnd());
			
			if (result != null)
			{
				// The end position is stored so the next batch can continue from it.
				result.setCursorPosition(cursorReadAhead.getCurrentPosition());
				
				// Without a stream the request is not queued, and waitForComplete in the caller is
				// relied on to settle it.
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(result);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Finds the read-ahead packet for a sample. It checks the current batch, then the prefetched
	 * next batch, then starts a new batch at the playback cursor, and blocks on each until its
	 * read completes. Batches that miss are recycled or dropped. A hit past the batch's trigger
	 * point starts prefetching the following batch.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		H264ReadAheadPacket packetBytes = null;

		readAhead:{
	
			// Waiting here means sample reads never see a half-filled buffer.
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();			
				packetBytes = currReadAhead.getReadAheadPacket(type, sample);
				
				if (packetBytes != null)
					break readAhead;
				
				// A batch that no longer holds the wanted sample has been used up.
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				
				currReadAhead = null;
			}
			
	
			// Promotes the prefetched batch, so a prefetch started earlier serves the next
			// samples.
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();			
				packetBytes = currReadAhead.getReadAheadPacket(type, sample);
				
				if (packetBytes != null)
					break readAhead;
				
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				
				currReadAhead = null;
			}
			
			// No batch covers the sample, for example after a seek, so a new one is planned from
			// the playback cursor and read at once.
			currReadAhead = tiggerNextReadAhead(null);
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();			
				packetBytes = currReadAhead.getReadAheadPacket(type, sample);
				if (packetBytes == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);

					currReadAhead=null;
				}
			}
		}			

		// Only one prefetch is kept outstanding; it continues from the current batch's end.
		if (packetBytes != null && nextReadAhead == null && packetBytes.isAfterTrigger)
		{
			nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
		
		return packetBytes;
	}

	
	/**
	 * Like normal writePackets, but it appends ready AMFPacket objects to packets2 instead of
	 * writing chunks, and stamps each with its absolute time rather than a delta. Config packets
	 * are added when the sample description changes, for audio only while audioCodec is 10. It
	 * stops if the cursor is null.
	 */
	public int writePackets(List<AMFPacket> packets2, PlaylistCursor pllcpByteFile, PlaylistWriteControl control, PlaylistReaderWriteResults resultsWriteBytes, long[] writeInfo, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		
		int packetCount = 0;
		boolean videoSetKeyFrame = false;
		
		long maxTC = control.getMaxTC();

		videoFileStream.setDirecton(1);

    	long timecode = 0;
    	long sample = 0;
		long sampleDesc = 0;
				
		TOP_LOOP:
		while(true)
		{
			synchronized(lock)
			{
				// Also guards against a reader that was closed, since close sets the cursor to
				// null.
				if (pllcpByteFile.isBreakLoop() || cursor == null)
					break;
				
				if (cursor.isAtEnd())
				{
					resultsWriteBytes.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	    	
	        	sample = cursor.getSample();
	        	
	        	sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
	        	
	        	timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

	        	if (maxTC > 0 && timecode >= maxTC)
	        		break;
				
				switch(chunkHeaderValues[0])
				{
					case 8 : 
						if ((stream.isReceiveAudio() && !control.isSkipAudio() && !control.isAudioFilter()))
						{
							pllcpByteFile.setLastAudioTC(timecode);
							pllcpByteFile.incAudioPacketCount();

							// The description is recorded only after a config packet is actually
							// added, so a missing config is retried on later samples.
							if (audioCodec == 10)
							{
				        		if (sampleDesc != pllcpByteFile.getAudioSampleDesc())
				        		{
		        					byte[] configBytes = getAudioCodecConfig(sampleDesc); 
		        					if (!pllcpByteFile.compareAndSetAudioCodecConfig(configBytes))
		        					{
		        						// The timestamp argument is not used by the builder; the
		        						// absolute time is set on the packet instead.
		        						AMFPacket amfConfigPacket = buildAudioConfigPacket(chunkHeaderValues[2], configBytes);
		        						if (amfConfigPacket != null)
		        						{
		        							amfConfigPacket.setAbsTimecode(timecode);
		        							packets2.add(amfConfigPacket);
		        							
		    	    						packetCount++;
		    	    						totalSize += amfConfigPacket.getSize();
		    	    						writeInfo[0] += amfConfigPacket.getSize();
		    	    						writeInfo[1]++;
		    	    						pllcpByteFile.setAudioSampleDesc(sampleDesc);	
		        						}
		        					}
				                	
				        		} 
							}
							// Samples without read-ahead data produce no packet and are not
							// counted.
							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(timecode);
								packets2.add(amfPacket);
	    						packetCount++;
	    						
	    						totalSize += amfPacket.getSize();
	    						resultsWriteBytes.incAudioPackets();
	    						
	    						// An audio or data packet after a video frame clears the flag, so
	    						// with no maxTC the burst ends on a video frame that is the last
	    						// packet added.
	    						videoSetKeyFrame = false;
	    						writeInfo[0] += amfPacket.getSize();
	    						writeInfo[1]++;
							}
						}
						break;
					case 9 : 
						if (stream.isReceiveVideo())
						{
							if (pllcpByteFile.isWaitForKeyFrame())
							{
								int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
								if (frameType != 1)
									break;
								else
									pllcpByteFile.setWaitForKeyFrame(false);
							}

	
							boolean chunkResult = control.testVideoFrame(chunkHeaderValues[3]);
							if (chunkResult)
							{
								if (sampleDesc != pllcpByteFile.getVideoSampleDesc())
				        		{
				        			byte[] configBytes = getVideoCodecConfig(sampleDesc); 
		        					if (!pllcpByteFile.compareAndSetVideoCodecConfig(configBytes))
		        					{
				        				AMFPacket amfConfigPacket = buildVideoConfigPacket(chunkHeaderValues[2], configBytes);
				        				if (amfConfigPacket != null)
				        				{
				        					amfConfigPacket.setAbsTimecode(timecode);
				        					packets2.add(amfConfigPacket);
				        					packetCount++;
				        					totalSize += amfConfigPacket.getSize();

		    	    						resultsWriteBytes.incVideoPackets();
		    	    						writeInfo[2] += amfConfigPacket.getSize();
		    	    						writeInfo[3]++;
		    	    						
		    	    						pllcpByteFile.setVideoSampleDesc(sampleDesc);	
				        				}
		        					}
				                	
				        		} 

								pllcpByteFile.setLastVideoTC(timecode);
								pllcpByteFile.incVideoPacketCount();

								AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sample);
								if (amfPacket != null)
								{
									amfPacket.setAbsTimecode(timecode);
									
									packets2.add(amfPacket);
		    						packetCount++;
									totalSize += amfPacket.getSize();

		    						resultsWriteBytes.incVideoPackets();
		    						writeInfo[2] += amfPacket.getSize();
		    						writeInfo[3]++;
									videoSetKeyFrame = true;
								}
							}
							else
							{
								writeInfo[6] += chunkHeaderValues[1];
								writeInfo[7]++;
							}
						}
						break;
					case 15 : 
					case 18 : 
						{
							pllcpByteFile.incDataPacketCount();
							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(timecode);
								
								packets2.add(amfPacket);
	    						packetCount++;
								totalSize += amfPacket.getSize();

	    						resultsWriteBytes.incDataPackets();
								videoSetKeyFrame = false;
	    						writeInfo[4] += amfPacket.getSize();
	    						writeInfo[5]++;
							}
						}
						break;
				}
				
				resultsWriteBytes.setLastTC(timecode);
				cursor.moveNextSample();			
				
				// With maxTC 0 it stops on a video packet or once more than 20 packets have been
				// added; only added packets are counted here.
				if (maxTC == 0)
				{
					if (videoSetKeyFrame || packetCount > 20)
						break TOP_LOOP;
				}
				else
				{
					if (timecode >= maxTC)
						break TOP_LOOP;
				}

			}
			
		}
		
		resultsWriteBytes.setTotalSize(totalSize);
		
		return totalSize;
	}

	/**
	 * Builds an AVC sequence-header packet: 0x17, packet type 0 and a zero composition time,
	 * followed by the avcC bytes. Returns null when there are no config bytes.
	 */
	private final AMFPacket buildVideoConfigPacket(int timecode, byte[] configBytes)
	{
		AMFPacket amfConfigPacket = null;
		if (configBytes != null)
		{
			amfConfigPacket = new AMFPacket(9, 0, configBytes.length + 5);
			
			byte[] buff = amfConfigPacket.getData();
			int pos = 0;
			buff[pos++] = (byte)0x17;
			buff[pos++] = (byte)0x00;
			buff[pos++] = (byte)0x00;
			buff[pos++] = (byte)0x00;
			buff[pos++] = (byte)0x00;

			// The config bytes are added after the 5-byte header already written into the data
			// array.
			amfConfigPacket.addDataEx(configBytes, 0, pos, configBytes.length);
		}
		return amfConfigPacket;
	}

	/**
	 * Builds an audio sequence-header packet: 0xAF, packet type 0, then the codec config bytes.
	 * Returns null when there are no config bytes.
	 */
	private final AMFPacket buildAudioConfigPacket(int timecode, byte[] configBytes)
	{
		AMFPacket amfConfigPacket = null;
		if (configBytes != null)
		{
			amfConfigPacket = new AMFPacket(8, 0, configBytes.length + 2);
			
			byte[] buff = amfConfigPacket.getData();

			int pos = 0;
			buff[pos++] = (byte)0xAF;
			buff[pos++] = (byte)0x00;

			amfConfigPacket.addDataEx(configBytes, 0, pos, configBytes.length);
		}
		return amfConfigPacket;
	}

	
	/**
	 * Builds an AMFPacket for one sample from the read-ahead data: the tag header (none for data,
	 * audioExtraSize bytes for audio, 5 for video) followed by the sample bytes. Returns null for
	 * empty or unavailable samples, and on errors, which are logged.
	 */
	protected AMFPacket getFramePacket(int chunkHeadeVals[], long sample) 
	{
		AMFPacket amfPacket = null;
		try
		{
			int type = chunkHeadeVals[0];
	
			int size = 0;
	
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);
			if (readAheadPacket != null)
			{
				size = (int)readAheadPacket.getSize();
			}
			
			if (size > 0)
			{

				// For example a 1000-byte video sample becomes a 1005-byte packet, and with the
				// two-byte audio form a 200-byte audio sample becomes 202.
				int extSize = 5;
				if (type == 8)
					extSize = audioExtraSize;
				else if (type == 18||type == 15)
					extSize = 0;
				
				int chunkSize2 = size+extSize;

				amfPacket = new AMFPacket(chunkHeadeVals[0], 0, chunkSize2);

				byte[] buff = amfPacket.getData();
				// The first byte comes from the shared chunkHeaderValues field, which callers fill
				// from getFirstByte before calling.
				buff[0] = (byte)chunkHeaderValues[3];

				// With a one-byte audio header only the first byte is written; the longer forms
				// mark coded data with 1.
				if (extSize > 1)
					buff[1] = 1;
				if (extSize == 5)
		    	{
		    		int cttsMillis = cursor.getCTTSMillis();
		    		buff[2] = (byte)((cttsMillis>>16)&0xFF);
		    		buff[3] = (byte)((cttsMillis>>8)&0xFF);
		    		buff[4] = (byte)(cttsMillis&0xFF);
		    	}
				

				byte[] data = null;
				int dataOffset = 0;
				if (readAheadPacket != null)
				{
					data = readAheadPacket.getBuffer();
					// The sample bytes are copied from the batch buffer at the packet's offset and
					// placed after the tag header.
					dataOffset = readAheadPacket.boffset;
				}
				amfPacket.addDataEx(data, dataOffset, extSize, size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(703 / 227, "") + e.toString());
			e.printStackTrace();
		}

		return amfPacket;
	}

	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts and lookups below return 0, "", -1 or null when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int trackcount = 0;
		
		if (container != null)
		{
			trackcount = container.getMoovAtom().getVideoTrackCount();
		}
		return trackcount;
	}

	public int getTrackCountAudio()
	{
		int trackcount = 0;

		if (container != null)
		{
			trackcount = container.getMoovAtom().getAudioTrackCount();
		}
		
		return trackcount;
	}

	public int getTrackCountData()
	{
		int trackcount = 0;
		
		if (container != null)
		{
			trackcount = container.getMoovAtom().getDataTrackCount();
		}
		
		return trackcount;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String trackLanguage = "";

		if (container != null)
		{
			trackLanguage = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		}
		
		return trackLanguage;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String trackLanguage = "";

		if (container != null)
		{
			trackLanguage = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		}

		return trackLanguage;
	}

	/**
	 * Track ids come from the tkhd atom of the indexed track of each media kind; -1 means no
	 * container or no such track.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (dataTrack != null)
			{
				trackId = dataTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (dataTrack != null)
			{
				trackId = dataTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return trackId;
	}

	/**
	 * Returns the raw track atom for the given media kind and index, or null.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak dataTrack = null;

		if (container != null)
		{
			dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		
		return dataTrack;
	}


	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak audioTrack = null;

		if (container != null)
		{
			audioTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		
		return audioTrack;
	}

	
	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak videoTrack = null;

		if (container != null)
		{
			videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		
		return videoTrack;
	}

	
	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (dataTrack != null)
			{
				trackId = dataTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return trackId;
	}

	/**
	 * Width and height come from the track header, not from the sample description used in
	 * onMetaData; -1 when unavailable.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long width = -1;
		if (container != null)
		{
			QTAtomtrak dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (dataTrack != null)
			{
				width = dataTrack.getTkhdAtom().getTrackWidth();
			}
		}
		
		return width;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long height = -1;
		if (container != null)
		{
			QTAtomtrak dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (dataTrack != null)
			{
				height = dataTrack.getTkhdAtom().getTrackHeight();
			}
		}
		
		return height;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet)
	{
		this.trackDataCharSet = charSet;
	}

	/**
	 * Turns one timed-text sample into a serialized AMF data message holding a name, an empty
	 * field, the selected data track's id, the track language and the decoded text. Only data
	 * tracks of type 2 are handled; anything else returns null.
	 */
	@Override
	public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] bytes, int offset, int length)
	{
		byte[] data = null;
		AMFDataList amfData = null;
		// A track without a sample table, or one of another type, yields null and no message.
		QTAtomstbl dataStbl = dataTrack==null?null:dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStbl != null && dataStbl.getDataTrackType() == 2)
		{
			amfData = new AMFDataList();
			AMFDataObj textData = new AMFDataObj();
			
			// The message is a name string followed by an object, the same shape as the onMetaData
			// message.
			amfData.add(new AMFDataItem(FileChunk.substring(45 * 5, "")));
			amfData.add(textData);

			String language = dataTrack.getLanguageStr();
			textData.put(Base64.endsWith("", -51 - 56),new AMFDataItem(""));
			textData.put(Base64.endsWith("", -1 - 20),new AMFDataItem(getTrackDataTrackId(trackIndexData)));
			textData.put(FileChunk.substring(77 - 50, ""),new AMFDataItem(language));

			int len;
 			// The sample starts with a 2-byte text length; shorter samples produce a message
 			// without text.
 			if (length >= 2)
			{
				int pos = offset;
				len = BufferUtils.byteArrayToInt(bytes, pos, 2);
				pos += 2;
				// The length must fit in the bytes after the prefix. For example a 7-byte sample
				// with length 5 is accepted, while length 6 is not, and the text key is then left
				// out.
				if (len > 0 && len <= length-(pos-offset))
				{
					String textMsg = "";
					try
					{
						// Text is decoded with the configured character set; a decoding error
						// leaves it as an empty string.
						textMsg = new String(bytes, pos, len, trackDataCharSet);
					}
					catch (Exception e)
					{
					}
					textData.put(FileChunk.substring(3 * 11, ""),new AMFDataItem(textMsg));
				}
			}
		}
		
		if (amfData != null)
		{
			data = amfData.serialize(0);
		}
		
		return data;
	}
}
