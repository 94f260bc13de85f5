/*
 * Run-length encodes composition offsets. Each addOffset either extends the current run or writes
 * the finished run as an 8-byte row of two 4-byte values, count then offset, and starts a new run.
 * flush writes the open run, and allZero stays true only while every offset is 0.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

// composition offsets of a track being written: runs of {sample count, offset}
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;

	public static final String TYPESTR = "";

	private boolean firstSample = true;
	private boolean allZero = true;
	private long sampleOffset = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack owner)
	{
		super(owner, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	private void addRow()
	{
		BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(sampleOffset, block, currRow*bytesPerRow+4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow*bytesPerRow);
			currRow = 0;
		}
	}

	@Override
	public void flush()
	{
		if (!firstSample)
			addRow();
		// Resetting firstSample makes a second flush write nothing more.
		firstSample = true;
	}

	public void addOffset(long offset)
	{
		if (offset != 0)
			allZero = false;

		// Offsets 0, 0, 2, 2, 2 become the row {2, 0}, then {3, 2} after flush.
		if (firstSample)
		{
			sampleOffset = offset;
			sampleCount = 1;
			firstSample = false;
		}
		else if (offset != sampleOffset)
		{
			addRow();
			sampleOffset = offset;
			sampleCount = 1;
		}
		else
		{
			sampleCount++;
		}
	}
}
