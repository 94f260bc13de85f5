package com.lanteza.wms.media.aac;

public class AACFrame
{
	private int profileObjectType = 2;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int sampleCount = 1024;
	private int size = 0;
	private boolean errorBitsAbsent = true;

	public AACFrame()
	{
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}
}
