/*
 * Attaches a PlayReadyTrackInfo to a protection scheme atom. The value stays null until the parser
 * sets it, and the getter returns it exactly as it was stored.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

// protection scheme info of a sample entry
public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom in)
	{
		super(in);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
