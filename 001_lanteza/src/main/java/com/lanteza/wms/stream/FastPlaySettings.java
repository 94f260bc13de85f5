/*
 * Carries a client's fast play request. Speed multiplier, direction and frame rate are fixed at
 * construction; the start timecode and its offset are set afterwards.
 */
package com.lanteza.wms.stream;

/*
 * Fast play (trick play) request of a client: speed, direction and frame rate, and where it starts.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private int fps = 1;
	/**
	 * Both start values stay 0 until their setters are called.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings(double multiplier, int direction, int fps)
	{
		this.multiplier = multiplier;
		this.direction = direction;
		this.fps = fps;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public int getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
