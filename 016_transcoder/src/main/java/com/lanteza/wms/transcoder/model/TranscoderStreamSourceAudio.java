/*
 * Holds a single flag with a getter and a setter; it starts false and is not synchronized.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The audio of a transcoder template's source.
 */
public class TranscoderStreamSourceAudio
{
	private boolean logStop = false;

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
