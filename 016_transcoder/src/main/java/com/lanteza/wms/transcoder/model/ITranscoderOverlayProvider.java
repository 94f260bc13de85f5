/*
 * Takes one overlay frame per call, filed under an integer layer id.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A point of the transcoder (source or destination video) that draws overlay images.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int layerId, TranscoderVideoOverlayFrame overlayFrame);
}
