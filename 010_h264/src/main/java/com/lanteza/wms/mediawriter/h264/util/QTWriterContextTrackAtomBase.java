/*
 * Base for a track's sample tables. A subclass packs fixed-size rows into block and calls
 * flushBlock when it fills; flushBlock appends the bytes to the shared temp file and records their
 * offset and size. Readers walk getBlockCount and getBlock, which serve stored blocks from the
 * temp file and the partly filled block from memory as the last one.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// a sample table of a track being written: rows are gathered in a block, full blocks go to the temp file;
// on append the blocks of the old table (held in the temp file too) are inserted in front
public abstract class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack owner = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	private List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();
	private int appendCount = 0;
	private int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack owner, int rowsPerBlock, int bytesPerRow)
	{
		this.owner = owner;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	// writes out rows still pending in the subclass
	public void flush()
	{
	}

	protected void flushBlock(byte[] data, String typeStr, int size)
	{
		RandomAccessFile tmpOut = owner.getContext().getTmpOut();
		try
		{
			// Always writes at the current end of the temp file, so blocks from every track and
			// table follow one another without overlap. A write error is only logged, and the
			// block is then left out of the list.
			long offset = tmpOut.length();
			tmpOut.seek(offset);
			tmpOut.write(data, 0, size);
			blocks.add(new QTWriterTmpItem(typeStr, offset, size));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(owner.getContext().getOutPath() + e.toString());
		}
	}

	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		blocks.add(index, new QTWriterTmpItem(typeStr, offset, size));
	}

	// rows added while writing (the append rows are counted apart)
	public int getItemCount()
	{
		return count;
	}

	public int getBlockCount()
	{
		// A partly filled block counts as one more: 2 stored blocks and currRow 5 give 3.
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		// The in-memory block is copied and trimmed to its used rows, so a caller cannot change
		// block through the result.
		if (index == blocks.size() && currRow > 0)
		{
			byte[] data = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, data, 0, data.length);
			return data;
		}
		// Indexes out of range, and read failures below, give null.
		if (index < 0 || index >= blocks.size())
			return null;

		QTWriterTmpItem item = blocks.get(index);
		RandomAccessFile tmpOut = owner.getContext().getTmpOut();
		try
		{
			byte[] data = new byte[item.getSize()];
			tmpOut.seek(item.getOffset());
			tmpOut.readFully(data);
			return data;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(owner.getContext().getOutPath() + e.toString());
		}
		return null;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
