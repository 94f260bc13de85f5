/*
 * Supplies the session description of an RTP source to a media caster. init binds the provider to
 * the caster before use. getSessionDescriptionData fetches the description for a stream name and
 * encoder config index and takes a handler that is told if the source connection drops. doIdle
 * gives the caster periodic work, and sessionStart and sessionStop bracket an RTP session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Gets the session description (SDP) of an RTP source for RTPMediaCaster and keeps the source
 * session going.
 */
public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int encoderConfigIndex, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
	public void sessionStart(RTPSession session);
	public void sessionStop(RTPSession session);
}
