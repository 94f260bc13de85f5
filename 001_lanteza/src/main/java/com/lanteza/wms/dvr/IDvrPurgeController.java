/*
 * Declares the window-trimming contract that DvrPurgeControllerBase implements, bound to a store
 * in init.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
