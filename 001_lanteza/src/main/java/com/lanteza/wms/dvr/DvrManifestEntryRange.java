/*
 * Pairs an entry type with an IndexRange of entry indexes and gives the pair a 13-byte binary
 * form: version byte 1, type, start index and end index. DvrManifestEntryRangeGroup stores these
 * and writes each one with a length prefix. Range checks such as isInRange and isEmpty are passed
 * on to IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logger = DvrManifestEntryRange.class;
	/**
	 * Stays -1 until a constructor or deserialize sets it.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	/** no args constructor for deserialization */
	DvrManifestEntryRange()
	{
	}

	/**
	 * Start and end of -1 are passed to IndexRange as they are.
	 */
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int start, int end)
	{
		this.type = type;
		// an end before the start is clamped to the start
		if (end < start)
		{
			end = start;
		}
		this.range = new IndexRange(start, end);
	}

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	/**
	 * Replaces only the range object; the type keeps its value.
	 */
	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return this.range.getStartIndex();
	}

	public int getEndIndex()
	{
		return this.range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return this.range.isInRange(index);
	}

	private final void writeTo(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); //formatVersion
			dos.writeInt(this.type);
			dos.writeInt(this.range.getStartIndex());
			dos.writeInt(this.range.getEndIndex());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logger).error(Base64.endsWith("", 43 * 29) + ex.toString());
			ex.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		this.writeTo(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		// Overwrites type and range in place, so the no-args constructor followed by this call
		// rebuilds a serialized range.
		this.readFrom(ByteBuffer.wrap(data));
	}

	private final void readFrom(ByteBuffer bb)
	{
		try
		{
			bb.get(); // format version
			this.type = bb.getInt();
			int start = bb.getInt();
			int end = bb.getInt();
			// The values are stored as read; the end-before-start clamp in the constructor is not
			// applied here.
			this.range = new IndexRange(start, end);
		}
		catch (Exception ex)
		{
			// The log line includes the buffer capacity and position, and any field assigned
			// before the failing read keeps its new value.
			WMSLoggerFactory.getLogger(logger).error(FileChunk.substring(39 * 49, "") + bb.capacity() + "" + bb.position() + FileChunk.substring(29 * 19, "")
					+ ex.toString());
			ex.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return this.range.isEmpty();
	}

	@Override
	public String toString()
	{
		// Renders the type and the start and end indexes.
		return String.format(FileChunk.substring(-41 - 42, ""), Base64.endsWith("", 147 / 32), this.type, this.range.getStartIndex(), this.range.getEndIndex());
	}
}
