/*
 * Collects one encrypted sample's IV and its list of clear and encrypted byte runs, and writes
 * them into a caller's buffer in a fixed binary layout. getSize gives the exact byte count that
 * getBytes writes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.Arrays;

public class PlayReadyEncryptionResult
{
	private int[][] segments = null;
	private int segmentCount = 0;
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList(); 
	
	public boolean isSubSampleInfo()
	{
		return segmentCount > 0;
	}

	public int getSize()
	{
		// Example: a 16-byte IV and 3 segments give 16 + 2 + 3*6 = 36 bytes. With no segments the
		// 2-byte count is left out as well.
		return (iv==null?0:iv.length)+(segmentCount>0?2+(6*segmentCount):0);
	}
	
	/**
	 * dst must hold getSize() bytes from offset. The layout is the IV, then a 2-byte count, then
	 * per segment a 2-byte clear length and a 4-byte encrypted length.
	 */
	public void getBytes(byte[] dst, int offset)
	{
		int inPos = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, dst, offset+inPos, iv.length);
			inPos += iv.length;
		}
		
		if (segmentCount > 0)
		{
			BufferUtils.intToByteArray(segmentCount, dst, offset+inPos, 2);
			inPos += 2;
			
			for(int i=0; i<segmentCount; i++)
			{
				BufferUtils.intToByteArray(segments[i][0], dst, offset+inPos, 2);
				inPos += 2;
				
				BufferUtils.intToByteArray(segments[i][1], dst, offset+inPos, 4);
				inPos += 4;
			}
		}
	}
	
	/**
	 * A new pair is merged into the last segment when that segment has no encrypted bytes: (5,0)
	 * followed by (3,10) becomes one segment (8,10).
	 */
	public void addSegment(int clearBytes, int encryptedBytes)
	{
		if (segments == null)
			segments = new int[12][];

		boolean addSegment = true;
		if (segmentCount > 0)
		{
			if (segments[segmentCount-1][1] == 0)
			{
				segments[segmentCount-1][0] += clearBytes;
				segments[segmentCount-1][1] += encryptedBytes;
				addSegment = false;
			}
		}
		
		if (addSegment)
		{
			// Storage starts at 12 slots and doubles when full, so segmentCount never exceeds its
			// length.
			if (segmentCount >= segments.length)
				segments = Arrays.copyOf(segments, segments.length*2);
			segments[segmentCount] = new int[2];
			segments[segmentCount][0] = clearBytes;
			segments[segmentCount][1] = encryptedBytes;
			segmentCount++;
		}
	}
	
	public int getSegmentTotal()
	{
		int totalSize = 0;
		for(int i=0; i<segmentCount; i++)
			totalSize += segments[i][0] + segments[i][1];
		return totalSize;
	}
	
	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}
}
