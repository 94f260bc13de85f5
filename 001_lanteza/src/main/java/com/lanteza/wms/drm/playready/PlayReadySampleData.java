/*
 * Packs per-sample encryption records into 2048-byte buffers and exposes them as a list of
 * fragments. Records come either from a PlayReadyEncryptionResult or from a track's stored sample
 * info. A record goes into the current buffer when it fits; otherwise the buffer is moved into the
 * fragment list and a new one is started. flush must be called last, because the final partial
 * buffer, and its bytes in getSize, appear only after flush.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	
	/**
	 * count is the number of records added and subSampleCount is the number of those flagged as
	 * carrying subsample info; size covers only bytes already moved into fragments.
	 */
	private int count = 0;
	private int size = 0;
	private int subSampleCount = 0;
	
	private byte[] buffer = null;
	private int bufferFill = 0;
	
	private int ivLen = 16;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	
	
	
	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public boolean isSubSamples()
	{
		return (this.subSampleCount>0);
	}
	
	public void flush()
	{
		if(bufferFill>0)
		{
			fragments.add(new RTPPacketFragment(buffer, 0, bufferFill));
			size+=bufferFill;
		}
		buffer=null;
		bufferFill=0;
	}
	
	public void add(PlayReadyEncryptionResult result)
	{
		int resultSize = result.getSize();
		// Example with 24-byte records: 85 fit in 2040 bytes, and the 86th would reach 2064 >
		// 2048, so it starts a new buffer.
		if(buffer==null || (bufferFill+resultSize) > PLAYREADY_BUFFERSIZE)
		{
			if(buffer!=null)
			{
				fragments.add(new RTPPacketFragment(buffer, 0, bufferFill));
				size+=bufferFill;
			}
			buffer = new byte[PLAYREADY_BUFFERSIZE];
			bufferFill = 0;
		}
		result.getBytes(buffer, bufferFill);
		bufferFill+=resultSize;
		
		count++;
		if(result.isSubSampleInfo())
			subSampleCount++;
	}
	
	public void add(IRandomAccessReader in,QTAtomtrak ac3trak,long time)
	{
		// A time with no sample info is skipped entirely and changes no counters.
		PlayReadySampleInfo sampleInfo = ac3trak.getPlayReadySampleInfo(in, time);
		if(sampleInfo!=null)
		{
			int resultSize = sampleInfo.getSize();
			if(buffer==null || (bufferFill+resultSize) > PLAYREADY_BUFFERSIZE)
			{
				if(buffer!=null)
				{
					fragments.add(new RTPPacketFragment(buffer, 0, bufferFill));
					size+=bufferFill;
				}
				buffer = new byte[PLAYREADY_BUFFERSIZE];
				bufferFill = 0;
			}
			sampleInfo.getBytes(buffer, bufferFill);
			bufferFill+=resultSize;
			
			count++;
			if(sampleInfo.isSubSampleInfo())
				subSampleCount++;
		}
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

}
