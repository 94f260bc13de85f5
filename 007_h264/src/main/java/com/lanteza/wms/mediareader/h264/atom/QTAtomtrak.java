/*
 * Represents one track of a QuickTime/MP4 movie. It holds the track's header, media and user-data
 * child atoms, which are set from outside, and it classifies the track as video or audio from the
 * media's minf type. It also decodes the track's language code. It keeps PlayReady
 * sample-encryption indexes keyed by starting sample number and reads each sample's IV and
 * sub-sample layout from them through a random-access reader. A cursor (sample number, file
 * position, index) persists between calls, so requests for consecutive sample numbers read forward
 * without searching again, while any other request triggers a lookup and a forward walk through
 * one index.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Kept sorted by key so getPlayReadySampleInfo can find the index whose key is nearest at or
	 * below a requested sample number.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;

	public QTAtomtrak(String atom, long size, long passes, long filepos)
	{
		super(atom, size, passes, filepos);
	}
	
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}
	
	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}
	
	/**
	 * Falls back to a fixed string when no media atom is attached, so isVideo and isAudio always
	 * have a value to test.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return FileChunk.substring(2 - 27, "");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * True when the media's minf type is in QTAtommoov.MINFTYPES_VIDEO; a track without a media
	 * atom is tested with getMinfType's fallback string.
	 */
	public boolean isVideo()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}

	public boolean isAudio()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Read from the track header atom; -1 means no header has been set.
	 */
	public long getTrackId()
	{
		if(tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	/**
	 * getPlayReadySampleInfo reads the key as the first sample number the index covers; adding the
	 * same key again replaces the earlier index.
	 */
	public void addPlayReadyIndex(long pos, PlayReadySampleIndex index)
	{
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
		playReadyIndexes.put(new Long(pos), index);
	}
	
	/**
	 * Cursor shared across calls: the sample number whose record starts at currentFilePos inside
	 * currentIndex, or -1 when no cursor is held.
	 */
	private long currentSampleNumber = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;

	/**
	 * Drops the cursor so the next call searches the index map again.
	 */
	private final void resetState()
	{
		currentSampleNumber = -1;
		currentFilePos = -1;
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo()
	{	
		if(playReadyIndexes == null)
			return false;
		
		if(playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}

	/**
	 * Returns the IV and optional sub-sample layout of one sample, or null when there are no
	 * indexes or the sample cannot be reached. Each record in an index is ivSize bytes of IV,
	 * then, if flag 0x0002 is set, a 2-byte sub-sample count followed by 6 bytes per sub-sample (2
	 * clear, 4 encrypted).
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader fileReader, long sampleNumber)
	{
		if(playReadyIndexes == null)
			return null;
		
		if(playReadyIndexes.size() <= 0)
			return null;
		
		PlayReadySampleIndex index = null;
		PlayReadySampleInfo info = null;

		try
		{
			// Scratch buffer for the 2- and 4-byte count and length fields.
			byte[] data = new byte[4];
			
			// A request for the sample the cursor already points at skips the search, so
			// sequential reads cost one record read each.
			if(sampleNumber != currentSampleNumber)
			{
				long indexSampleNumber = -1;
				SortedMap<Long, PlayReadySampleIndex> map = null;
				
				// Tries an exact key match first, then the nearest key below the request. If every
				// key is above the request, the first index is used; its cursor then starts above
				// the request, the walk never matches, and the call ends in the warning branch.
				map = playReadyIndexes.tailMap(new Long(sampleNumber));
				if(map.size() > 0 && map.firstKey().longValue() == sampleNumber)
				{
					indexSampleNumber = map.firstKey().longValue();
					index = map.get(map.firstKey());
				}
				else
				{
					map = playReadyIndexes.headMap(new Long(sampleNumber));
					if(map.size() > 0)
					{
						indexSampleNumber = map.lastKey().longValue();
						index = map.get(map.lastKey());
					}
					else
					{
						indexSampleNumber = playReadyIndexes.firstKey().longValue();
						index = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if(index != null)
				{
					currentSampleNumber = indexSampleNumber;
					currentIndex = index;
					currentFilePos = currentIndex.getFilePos();
				
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					
					fileReader.seek(currentFilePos);

					long samplePos = 0;
					// Skips one whole record per pass. Example: ivSize 8 with flag 0x0002 and a
					// count of 2 gives 8 + 2 + 2*6 = 22 bytes, so reaching sample key+3 moves
					// samplePos to 66. The walk stops once the next position is at or past the
					// index end (filePos + size).
					while(currentSampleNumber != sampleNumber)
					{
						samplePos += ivSize;
						fileReader.seek(currentFilePos + samplePos);
						
						if((flags & 0x0002) == 0x0002)
						{
							fileReader.read(data, 0, 2);
							samplePos += 2l + (BufferUtils.byteArrayToInt(data, 0, 2)*6);
						}
						fileReader.seek(currentFilePos + samplePos);
						
						// A record is counted only while the position stays inside the index; on
						// break, currentSampleNumber remains below the request.
						if(fileReader.getFilePointer() < currentIndex.getFilePos() + currentIndex.getSize())
						{
							currentSampleNumber++;
						}
						else
						{
							break;
						}
					}
					// currentFilePos now marks the start of the record for currentSampleNumber.
					currentFilePos += samplePos;
				}
			}
				
			if(sampleNumber == currentSampleNumber)
			{
				// Algorithm, key and IV size are copied from the index; only the IV and sub-sample
				// entries come from the sample's own record.
				info = new PlayReadySampleInfo();
				info.algorithmID = currentIndex.getAlgorithmID();
				info.isLocalKeyId = currentIndex.isLocalKeyId();
				info.ivSize = currentIndex.getIvSize();
				info.keyID = currentIndex.getKeyID();
				
				info.iv = new byte[info.ivSize];
				fileReader.seek(currentFilePos);
				fileReader.read(info.iv, 0, info.iv.length);
				// Without flag 0x0002, info.subSample is not assigned.
				if((currentIndex.getFlags() & 0x0002) == 0x0002)
				{
					fileReader.read(data, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(data, 0, 2);
					if(subSampleCount > 0)
					{
						info.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0; i<subSampleCount; i++)
						{
							info.subSample[i] = new PlayReadySubSampleInfo();
							fileReader.read(data, 0, 2);
							info.subSample[i].bytesClear = BufferUtils.byteArrayToInt(data, 0, 2);
							fileReader.read(data, 0, 4);
							info.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(data, 0, 4);
						}
					}
				}
				
				// After the read, the file pointer sits at the next record. Moving the cursor
				// there lets a call for sampleNumber + 1 skip the search. Reaching the index end
				// drops the cursor instead.
				if(fileReader.getFilePointer() < currentIndex.getFilePos() + currentIndex.getSize())
				{
					currentFilePos = fileReader.getFilePointer();
					currentSampleNumber++;
				}
				else
				{
					resetState();
				}
			}
			else
			{
				// Reached when the walk ran out of records before the requested sample; the cursor
				// is dropped and null is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.endsWith("", 28 - 3)+sampleNumber+Base64.endsWith("", 53 - 46));
				
				resetState();
			}
		}
		catch(Exception e)
		{
			// Reader exceptions are logged here rather than propagated to the caller.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.endsWith("", -58 - -24)+e.toString());
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Requires a media atom. Values above 0x8A are treated as a packed three-letter code, smaller
	 * values index the languages table, and anything else yields an empty string.
	 */
	public String getLanguageStr()
	{
		String lang = "";
		int languageInt = getMdiaAtom().getLanguage(); 
        if (languageInt > 0x8A)
        {
            // packed code: three 5-bit letters, each offset by 0x60
            byte[] data = new byte[3];
            int value = languageInt;
            // Example: 0x15C7 gives 5-bit groups 7, 14, 5 from low to high bits, so data becomes
            // 0x65 0x6E 0x67, the letters "eng".
            for (int ii = 2; ii >= 0; ii--)
            {
                data[ii] = (byte)(0x60 + (value & 0x1F));
                value >>= 5;
            }
            lang = new String(data);
        }
        else if (languageInt < languages.length)
        	lang = languages[languageInt];
        return lang;
	}
	
    /**
     * Lookup table for small numeric language codes, indexed directly by the media atom's value;
     * empty entries give an empty result.
     */
    static String[] languages = {FileChunk.substring(1596 / 244, ""), FileChunk.substring(1093 / 169, ""),
            FileChunk.substring(25 * 21, ""), FileChunk.substring(29 * 51, ""), Base64.endsWith("", 20 - -52),
            Base64.endsWith("", 424 / 119), FileChunk.substring(52 - 28, ""), Base64.endsWith("", 43 * 57),
            FileChunk.substring(659 / 145, ""), Base64.endsWith("", 62 + 85), Base64.endsWith("", 1 + 55),
            FileChunk.substring(13 * 7, ""), FileChunk.substring(37 * 21, ""), FileChunk.substring(16 - 3, ""),
            Base64.endsWith("", 52 - -64), Base64.endsWith("", 48 + 89), FileChunk.substring(3 * 39, ""),
            Base64.endsWith("", 23 * 61), FileChunk.substring(647 / 115, ""), Base64.endsWith("", 23 * 15),
            Base64.endsWith("", 619 / 182), Base64.endsWith("", 11 * 21), Base64.endsWith("", 12 + 61),
            FileChunk.substring(27 * 63, ""), Base64.endsWith("", 61 * 23), Base64.endsWith("", 292 / 70),
            FileChunk.substring(-10 - -29, ""), Base64.endsWith("", 9 * 13), FileChunk.substring(49 * 21, ""),
            "", FileChunk.substring(39 + 21, ""), "", FileChunk.substring(1389 / 202, ""),
            Base64.endsWith("", 28 - 23), "", FileChunk.substring(74 + 82, ""), Base64.endsWith("", 73 + 126),
            Base64.endsWith("", 11 * 45), Base64.endsWith("", 413 / 61), FileChunk.substring(127 - 7, ""),
            Base64.endsWith("", 299 / 97), FileChunk.substring(270 / 46, ""), Base64.endsWith("", -52 - 33),
            FileChunk.substring(57 * 61, ""), FileChunk.substring(98 - 47, ""),
            FileChunk.substring(-54 - 37, ""), FileChunk.substring(275 / 75, ""),
            FileChunk.substring(121 - 71, ""), FileChunk.substring(43 - -42, ""),
            FileChunk.substring(1471 / 246, ""), Base64.endsWith("", 16 + 46),
            Base64.endsWith("", 341 / 66), Base64.endsWith("", -16 - -10), Base64.endsWith("", 655 / 95),
            FileChunk.substring(939 / 189, ""), FileChunk.substring(21 * 31, ""),
            Base64.endsWith("", 49 + 27), Base64.endsWith("", -29 - 3), "", FileChunk.substring(409 / 74, ""),
            FileChunk.substring(429 / 69, ""), FileChunk.substring(-33 - -45, ""),
            Base64.endsWith("", -16 - 51), Base64.endsWith("", -11 - -36),
            FileChunk.substring(25 * 21, ""), Base64.endsWith("", -45 - 38),
            FileChunk.substring(668 / 100, ""), FileChunk.substring(3 * 43, ""),
            Base64.endsWith("", 684 / 100), FileChunk.substring(103 + 109, ""),
            FileChunk.substring(41 * 63, ""), FileChunk.substring(53 * 5, ""),
            FileChunk.substring(21 * 35, ""), Base64.endsWith("", 589 / 157),
            FileChunk.substring(1497 / 231, ""), Base64.endsWith("", 61 - -16), "",
            FileChunk.substring(27 + 83, ""), Base64.endsWith("", 79 + 84), FileChunk.substring(49 * 33, ""),
            FileChunk.substring(51 - 46, ""), FileChunk.substring(40 - -33, ""), Base64.endsWith("", 55 * 51),
            Base64.endsWith("", 7 * 57), Base64.endsWith("", 95 + 101), FileChunk.substring(-3 - 25, ""),
            Base64.endsWith("", 7 + 114), Base64.endsWith("", 63 * 7), Base64.endsWith("", 15 * 33),
            FileChunk.substring(66 + 98, ""), "", FileChunk.substring(31 * 23, ""), "",
            FileChunk.substring(-2 - -28, ""), Base64.endsWith("", 4 + 121), "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            FileChunk.substring(9 * 15, ""), FileChunk.substring(74 - 26, "rpc"),
            Base64.endsWith("", -31 - 37), FileChunk.substring(905 / 156, ""),
            Base64.endsWith("", 59 * 7), FileChunk.substring(-45 - 21, ""), Base64.endsWith("", -5 - -44),
            FileChunk.substring(9 * 31, ""), Base64.endsWith("", 49 * 53), Base64.endsWith("", -22 - -60),
            FileChunk.substring(768 / 116, "")};
	
}
