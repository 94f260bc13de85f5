/*
 * Root of a parsed file: it holds the moov atom and, for a fragmented file, one QTFragmentTrakData
 * per track id, which fragment parsing fills. flush has to run after all fragments are read,
 * because only then does it hold every sample, and it replaces each matching track's sample tables
 * with those samples.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// an MP4 file: its movie atom and, for a fragmented file, the samples of its movie fragments
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates an entry on first use, so every fragment that names a track id adds to the same
	 * collector.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData trakData = fragmentTrakData.get(new Integer(trakId));
		if (trakData == null)
		{
			trakData = new QTFragmentTrakData();
			fragmentTrakData.put(new Integer(trakId), trakData);
		}
		return trakData;
	}

	// a fragmented file's tracks get the samples of its fragments as their sample tables
	public void flush()
	{
		// Non-fragmented files, and files without a moov, keep their own sample tables untouched.
		if (!fragmented || moovAtom == null)
			return;

		for(Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey().intValue());
			// Track ids without a matching track, media or media info atom are skipped without
			// error.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl == null)
				continue;

			QTFragmentTrakData trakData = entry.getValue();
			trakData.fillSampleTable(stbl);
			// The gathered duration is used only when the media header gave none.
			if (trak.getMdiaAtom().getDuration() <= 0)
				trak.getMdiaAtom().setDuration(trakData.getDuration());
		}
	}
}
