/*
 * A one-way flag: it starts ready and setNotReady cannot be undone, so one instance collects the
 * verdict of many members.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Collects whether all members of a name group are ready: a member whose encodes have no codec yet marks it
 * not ready.
 */
public class TranscoderStreamNameGroupRediness
{
	private boolean ready = true;

	public void setNotReady()
	{
		ready = false;
	}

	public boolean isReady()
	{
		return ready;
	}
}
