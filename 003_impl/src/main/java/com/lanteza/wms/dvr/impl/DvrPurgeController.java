/*
 * Concrete DVR purge controller that takes its setup unchanged from DvrPurgeControllerBase and
 * adds only a text form reporting the DVR window size, the current DVR time and the last and next
 * purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * DVR purge controller.
 *
 */
public class DvrPurgeController extends DvrPurgeControllerBase
{
	private static final Object logPrefix = FileChunk.substring(17 * 45, "");

	public DvrPurgeController()
	{
		super();
	}

	@Override
	public void init(IDvrStreamStore store)
	{
		super.init(store);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith("", 37 * 9), logPrefix, dvrWindowSize, currentDvrTime, lastPurgeTime, nextPurgeTime);
	}
}
