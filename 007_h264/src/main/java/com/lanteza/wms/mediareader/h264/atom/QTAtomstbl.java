/*
 * Holds what was read from a track's sample table atom: the sample-table buffers (time-to-sample,
 * sync samples, sample sizes, chunk offsets, sample-to-chunk, composition offsets), video and
 * audio format figures, and per-sample-description AVC and ES decoder data. Callers pass sample
 * entry type strings to addDataType, which tests each one for fixed substrings and raises the
 * audio, video or data flags. A later setSinfAtom can add to those flags and replace the type list
 * with the protected track's type. The decoder data lookups fall back to earlier sample
 * descriptions, and the buffers are stored and returned by reference, as given.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Value of dataTrackType; it stays UNKNOWN until addDataType sees a data type that also passes
	 * the AMF or text test.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	/**
	 * Positions 0 and 1, named for the count and the duration.
	 */
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	/**
	 * Positions 0 to 2, named for the first chunk, the samples per chunk and the sample
	 * description.
	 */
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	/**
	 * Type strings in the order they were added; duplicates are kept, and setSinfAtom can replace
	 * the whole list with a single entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	
	int frameWidth = 0;
	int frameHeight = 0;
	
	int displayWidth = 0;
	int displayHeight = 0;

	int horizontalResolution = 0;
	int verticalResolution = 0;
	
	int framesPerSample = 0;
	int audioChannels = 0;
	double frameRate = 0;

	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();

	QTAtomsinf sinfAtom = null;
	
	/**
	 * Starts at 2 and keeps that value until setAacAOT is called.
	 */
	int aacAOT = 2;

	/**
	 * The methods of this class only ever set these three flags to true, so once a flag is raised
	 * here it stays raised.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	
	/**
	 * A single long value held apart from the per-sample sampleSizes buffer.
	 */
	long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;


	public QTAtomstbl(String type, long size, long offset, long childFirstOffset)
	{
		super(type, size, offset, childFirstOffset);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * True when the lower-cased type contains either of two fixed substrings; the type must not be
	 * null, since toLowerCase is called on it.
	 */
	private final boolean isAudioDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.endsWith("", 17 * 47)) >= 0 || dataType.toLowerCase().indexOf(FileChunk.substring(-10 - -16, "")) >= 0);
	}
	
	private final boolean isVideoDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.substring(95 - 50, "")) >= 0);
	}
	
	/**
	 * Passes when any one of three fixed substrings is present; addDataType then runs the AMF and
	 * text tests only when this one passes.
	 */
	private final boolean isDataFormat(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.substring(74 + 119, "")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.substring(36 + 2, "")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.substring(16 - 55, "")) >= 0);
	}
	
	private final boolean isAmfDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.substring(-41 - 47, "")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.substring(704 / 230, "")) >= 0);
	}
	
	private final boolean isTextDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.endsWith("", 51 + 23)) >= 0);
	}
	
	/**
	 * A single string can raise several flags. For a data type that passes neither the AMF nor the
	 * text test, dataTrackType keeps its earlier value, and a later AMF or text type overwrites
	 * it. The string is appended whether or not any test matched.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioDataType(dataType))
			validAudioFormat = true;
		if (isVideoDataType(dataType))
			validVideoFormat = true;
		if (isDataFormat(dataType))
		{
			validDataFormat = true;
			if (isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	/**
	 * Exact, case-sensitive match against the stored strings, unlike the lower-cased substring
	 * tests that addDataType uses.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
		
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{	
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	@Override
	public String toString()
	{
		// Joins fixed text pieces with the type, offset, size, frame width and height,
		// framesPerSample and the first data type; a fixed fallback stands in when no data type
		// was added.
		return FileChunk.substring(19 * 5, "") + type
				+ FileChunk.substring(1091 / 183, "") + offset 
				+ Base64.endsWith("", 17 * 23) + size
				+ FileChunk.substring(66 - 38, "") + frameWidth
				+ FileChunk.substring(54 + 23, "") + frameHeight
				+ FileChunk.substring(1052 / 202, "") + framesPerSample
				+ FileChunk.substring(17 - 62, "") + (dataTypes.size() > 0?dataTypes.get(0):Base64.endsWith("", 45 * 5)) + "";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Walks down from the given index to 0 and returns the first non-null entry that lies inside
	 * the list. For example, with a list [A, null] and index 3, indexes 3 and 2 are past the end,
	 * index 1 is null, and index 0 gives A. A negative index or an empty list gives null.
	 */
	public AVCCData getAVCCData(int sampleDescriptionIndex)
	{
		AVCCData avccData = null;
		for (int i=sampleDescriptionIndex; i>=0; i--)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
		}
		return avccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Uses the same backward fallback as getAVCCData: for example, with a list [E] and index 2, it
	 * returns E, and with an empty list it returns null.
	 */
	public ESDSData getESDSData(int sampleDescriptionIndex)
	{
		ESDSData esdsData = null;
		for (int i=sampleDescriptionIndex; i>=0; i--)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;
			}
		}
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	/**
	 * The longer of the two decoder data lists; for example, 2 AVC entries and no ES entries give
	 * 2.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	/**
	 * Null when no sinf atom is set or the sinf atom supplies no PlayReady info.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}

	/**
	 * Protection is judged only through the sinf atom's PlayReady info, so it is false until
	 * setSinfAtom is given an atom that carries such info.
	 */
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Passing null, or an atom without PlayReady info, only stores the atom and leaves the flags
	 * and types as they were.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				
				boolean isKnownType = false;
				
				// The audio test runs first, so a type that passes both tests raises only the
				// audio flag; the data format test is not run here.
				if (isAudioDataType(dataType))
				{
					validAudioFormat = true;
					isKnownType = true;
				}
				else if (isVideoDataType(dataType))
				{
					validVideoFormat = true;
					isKnownType = true;
				}
				
				// the protected track's real type replaces the reported ones
				if (isKnownType)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
				
			}
		}
	}
	
	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}
}
