package com.lanteza.wms.transcoder.model;

/**
 * What the encodes of a session share: the destination name, the lock and whether the encoder is set up.
 */
public class TranscoderSessionEncodeBase
{
	protected String name = null;
	protected Object lock = new Object();
	protected boolean setup = false;

	public TranscoderSessionEncodeBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
