/*
 * Writes a sample's IV and sub-sample table into a caller's buffer. getSize returns exactly the
 * number of bytes getBytes writes, so the buffer must be sized with it first.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

// sample encryption entry read from a file's sample encryption box: IV and optional sub sample ranges
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;

	public boolean isSubSampleInfo()
	{
		return subSample != null && subSample.length > 0;
	}

	public int getSize()
	{
		// For example, an 8-byte IV with 3 sub-samples gives 8 + 2 + 6×3 = 28 bytes. Without
		// sub-samples, only the IV length counts.
		return (iv==null?0:iv.length)+(isSubSampleInfo()?2+(6*subSample.length):0);
	}

	public void getBytes(byte[] dst, int offset)
	{
		int inPos = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, dst, offset+inPos, iv.length);
			inPos += iv.length;
		}

		if (isSubSampleInfo())
		{
			// The count and the clear sizes take 2 bytes and the encrypted sizes take 4, which
			// matches the 2 plus 6 per entry in getSize.
			BufferUtils.intToByteArray(subSample.length, dst, offset+inPos, 2);
			inPos += 2;

			for(int i=0; i<subSample.length; i++)
			{
				BufferUtils.intToByteArray(subSample[i].bytesClear, dst, offset+inPos, 2);
				inPos += 2;

				BufferUtils.intToByteArray(subSample[i].bytesEncrypted, dst, offset+inPos, 4);
				inPos += 4;
			}
		}
	}
}
