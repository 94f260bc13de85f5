/*
 * Subclasses synchronize their fields on lock. setLock replaces that object without
 * synchronization, so it belongs before other threads use the encode.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the encodes of a session share: the lock (the encoder worker's) and whether the encoder is set up.
 */
public class TranscoderSessionEncodeBase
{
	protected Object lock = new Object();
	protected boolean setup = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
