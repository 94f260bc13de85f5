/*
 * Holds one video settings object, one audio settings object and a property bag. All three are
 * created with the source and handed out by reference, so callers change them in place; init
 * leaves them as they are.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * The source of a transcoder template: its video and audio and the template's source properties.
 */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();

	/**
	 * Called once the template is loaded; the source holds its settings as loaded.
	 */
	public void init(TranscoderStream stream)
	{
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
