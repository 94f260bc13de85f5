/*
 * Listener added to an RTCPHandler, called with SDES items per SSRC.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items);
}
