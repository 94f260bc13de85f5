/*
 * Hands out consecutive ids from the start value: a start of 5 yields 5, 6, 7.
 */
package com.lanteza.wms.mediacaster;

/**
 * Numbers the vhost's media casters.
 */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterId = start;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
