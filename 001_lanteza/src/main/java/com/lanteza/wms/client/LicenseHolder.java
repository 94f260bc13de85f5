/*
 * Once-only state for a counted holder. The first grab records the accept or reject decision, the
 * first release after it reports that decision, and isValid holds only between an accept and its
 * release.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;
	private boolean released = false;

	// marks the holder as counted (accepted or rejected); true only the first time
	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	// returns {was counted, was accepted}; a holder is released only once
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[2];
		if (grabbed && !released)
		{
			released = true;
			ret[0] = true;
			ret[1] = accepted;
		}
		return ret;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted && !released;
	}
}
