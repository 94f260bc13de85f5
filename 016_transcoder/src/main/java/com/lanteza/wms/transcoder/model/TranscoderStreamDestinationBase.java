package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	protected int codec = -1;						// -1 = pass through
	protected int implementation = 0;				// codec impl index 
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected TranscoderStreamDestination destination = null;
	protected int gpuid = -1;

    private boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{}
	
	public boolean isPassTrough()
	{
		return codec == -1;
	}

	public int getCodec()
	{
		return codec;
	}

	/**
	 * Defines the codec. 
	 * Special value of -1 is available for pass through transcoding 
	 * @param codec the codec to set
	 */
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	/**
	 * Sets the codec implementation index
	 * @param implementation the implementation to set
	 */
	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	/**
	 * A parameter to be used by the Transcoder engine 
	 * @param bitrate the bitrate to set
	 */
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}

	/**
	 * Sampling rate for audio
	 * @param sampleRate the sampleRate to set
	 */
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}
	
	/**
	 * @param bitrateStr
	 */
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	/**
	 * Sets GPU ID that can be used by the Transcoder engine.
	 * @param gpuid
	 */
	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
