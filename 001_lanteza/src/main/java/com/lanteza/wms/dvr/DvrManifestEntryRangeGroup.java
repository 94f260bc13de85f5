/*
 * Holds a list of DvrManifestEntryRange values and answers whether a given type and index fall
 * inside any of them. Its binary form is a version byte 1, a count, then each range's own
 * serialized bytes behind a length prefix. deserialize appends the ranges it reads to the existing
 * list instead of replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logger = DvrManifestEntryRangeGroup.class;
	/**
	 * Public and mutable; addRange and deserialize both append to it, and duplicates are kept.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public void addRange(DvrManifestEntryRange range)
	{
		this.ranges.add(range);
	}

	/**
	 * A match needs the same type and an index inside that range, and the first match ends the
	 * scan.
	 */
	public boolean isInRange(int type, int index)
	{
		Iterator<DvrManifestEntryRange> iter = this.ranges.iterator();
		while (iter.hasNext())
		{
			DvrManifestEntryRange r = iter.next();
			if (r.getType() == type && r.isInRange(index))
				return true;
		}
		return false;
	}

	public boolean isEmpty()
	{
		// An empty list counts as empty, and so does a list in which every range is empty.
		if (this.ranges.isEmpty())
			return true;

		Iterator<DvrManifestEntryRange> iter = this.ranges.iterator();
		while (iter.hasNext())
		{
			DvrManifestEntryRange r = iter.next();
			if (!r.isEmpty())
				return false;
		}
		return true;
	}

	private final void writeTo(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); //formatVersion
			// For example, two ranges give 1 + 4 + 2 × (4 + 13) = 39 bytes, since each range
			// serializes to 13 bytes.
			dos.writeInt(this.ranges.size());

			Iterator<DvrManifestEntryRange> iter = this.ranges.iterator();
			while (iter.hasNext())
			{
				DvrManifestEntryRange r = iter.next();
				byte[] values = r.serialize();
				dos.writeInt(values.length);
				dos.write(values);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logger).error(FileChunk.substring(15 * 9, "") + ex.toString());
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
		this.readFrom(ByteBuffer.wrap(data));
	}

	private final void readFrom(ByteBuffer bb)
	{
		try
		{
			bb.get(); // format version
			int rangesCount = bb.getInt();

			// A count of 0 or less reads nothing more.
			if (rangesCount > 0)
			{

				byte[] tmp;
				int tmpLength;

				for (int i = 0; i < rangesCount; i++)
				{
					tmpLength = bb.getInt();
					// A non-positive length skips that slot but still counts toward rangesCount,
					// so the ranges after it stay aligned.
					if (tmpLength > 0)
					{
						tmp = new byte[tmpLength];
						bb.get(tmp, 0, tmpLength);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(tmp);
						// Goes into the existing list, so deserializing into a group that already
						// has ranges keeps the earlier ones.
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// The log includes capacity and position, and ranges read before the failure stay in
			// the list.
			WMSLoggerFactory.getLogger(logger).error(FileChunk.substring(189 / 52, "") + bb.capacity() + "" + bb.position() + Base64.endsWith("", -34 - 21)
					+ ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public String toString()
	{

		String manifestFileStr = "";
		Iterator<DvrManifestEntryRange> iter = this.ranges.iterator();
		while (iter.hasNext())
		{
			DvrManifestEntryRange r = iter.next();
			// Adds one formatted piece per range, holding its type, start index and end index.
			manifestFileStr += String.format(Base64.endsWith("", -6 - 42), r.getType(), r.getStartIndex(), r.getEndIndex());
		}

		String rangeGroupStr = new StringBuilder().append(manifestFileStr).append("").toString();

		return String.format(Base64.endsWith("", 275 / 58), rangeGroupStr);
	}
}
