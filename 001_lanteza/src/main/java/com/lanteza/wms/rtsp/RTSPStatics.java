/*
 * Maps status codes to reason phrases through HTTPUtils and stores a code and phrase into an
 * RTPRequestStatus.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * RTSP status codes and their reason phrases: the code's HTTP reason phrases (RTSP shares the HTTP
 * codes, RFC 2326 7.1.1), empty for the codes that RTSP adds.
 */
public class RTSPStatics
{
	public static String getReasonPhrase(int code)
	{
		String reason = HTTPUtils.statusCodeToStr(code);
		// A code HTTPUtils does not know gives an empty phrase, never null, so callers can append
		// it directly.
		return reason == null ? "" : reason;
	}

	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, getReasonPhrase(code));
	}

	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		status.setResponseCode(code);
		status.setResponseMessage(message);
	}
}
