/*
 * Keeps the header data of each track fragment in one moof, keyed by track id and in insertion
 * order. setMdatFileOffset uses that order to place the tracks' samples one after another in the
 * mdat. Sample sizes come from the file-wide QTFragmentTrakData that QTMediaContainer holds.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// movie fragment: its track fragments in file order
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom in)
	{
		super(in);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates and stores an entry on first request, so repeated calls for one track id return the
	 * same object.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData trakData = fragmentTrakData.get(new Integer(trakId));
		if (trakData == null)
		{
			trakData = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(new Integer(trakId), trakData);
		}
		return trakData;
	}

	// track fragments without a data offset hold their samples one after the other from the start of the mdat data
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		long fileOffset = mdatFileOffset;
		// Order matters: each track's samples start where the previous track's samples end.
		// Example: mdat data at 1000 and track 1 samples totalling 500 bytes put track 2 at 1500.
		// Clearing doFileoffset stops a later call from overwriting those offsets, while
		// fileOffset still moves past that track's samples.
		for(QTFragmentMfhdData trakData : fragmentTrakData.values())
		{
			QTFragmentTrakData trackFragment = mediaContainer.getFragmentTrakData(trakData.trakId);
			long firstSample = trakData.startSampleOffset;
			long lastSample = firstSample + trakData.trunSampleOffset;
			if (trakData.doFileoffset)
			{
				trackFragment.setChunkFileOffsets(firstSample, lastSample, fileOffset);
				trakData.doFileoffset = false;
			}
			fileOffset += trackFragment.getSampleSizeTotal(firstSample, lastSample);
		}
	}
}
