/*
 * Rejects every request outright: both authenticate methods return false with a 403 status. No
 * credentials are read and no challenge header is sent, so unlike the 401 path, clients are not
 * invited to retry with credentials.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticateBlock implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Stored by both init overloads but not read by any method here.
	 */
	AuthenticationItem authenticationItem = null;

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
	}

	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
	}

	/**
	 * Adds a single 403 reply that echoes the request's CSeq and the session id; the status text
	 * comes from RTSPStatics for that code.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		RTPRequestStatus requestStatus = new RTPRequestStatus();
		RTSPStatics.setStatus(requestStatus, 403);

		RTSPResponseMessage response = new RTSPResponseMessage();
		response.setResponseCode(requestStatus.getResponseCode());
		response.setResponseMessage(requestStatus.getResponseMessage());
		response.setCSeq(request.getCSeq());
		response.setSession(rtpSession.getSessionId());
		responses.addMessage(response);
		return false;
	}
	
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// Only the status code is set; no other part of the response is changed here.
		response.setResponseCode(403);
		return false;
	}
}
