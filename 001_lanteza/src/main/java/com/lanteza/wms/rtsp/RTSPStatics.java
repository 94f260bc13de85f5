package com.lanteza.wms.rtsp;

import com.lanteza.wms.rtp.model.RTPRequestStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * RTSP status codes and their reason phrases (RFC 2326, 7.1.1).
 */
public class RTSPStatics
{
	private static final Map<Integer, String> reasons = new HashMap<Integer, String>();

	static
	{
		reasons.put(100, "Continue");
		reasons.put(200, "OK");
		reasons.put(201, "Created");
		reasons.put(250, "Low on Storage Space");
		reasons.put(300, "Multiple Choices");
		reasons.put(301, "Moved Permanently");
		reasons.put(302, "Moved Temporarily");
		reasons.put(303, "See Other");
		reasons.put(304, "Not Modified");
		reasons.put(305, "Use Proxy");
		reasons.put(400, "Bad Request");
		reasons.put(401, "Unauthorized");
		reasons.put(402, "Payment Required");
		reasons.put(403, "Forbidden");
		reasons.put(404, "Not Found");
		reasons.put(405, "Method Not Allowed");
		reasons.put(406, "Not Acceptable");
		reasons.put(407, "Proxy Authentication Required");
		reasons.put(408, "Request Time-out");
		reasons.put(410, "Gone");
		reasons.put(411, "Length Required");
		reasons.put(412, "Precondition Failed");
		reasons.put(413, "Request Entity Too Large");
		reasons.put(414, "Request-URI Too Large");
		reasons.put(415, "Unsupported Media Type");
		reasons.put(451, "Parameter Not Understood");
		reasons.put(452, "Conference Not Found");
		reasons.put(453, "Not Enough Bandwidth");
		reasons.put(454, "Session Not Found");
		reasons.put(455, "Method Not Valid in This State");
		reasons.put(456, "Header Field Not Valid for Resource");
		reasons.put(457, "Invalid Range");
		reasons.put(458, "Parameter Is Read-Only");
		reasons.put(459, "Aggregate operation not allowed");
		reasons.put(460, "Only aggregate operation allowed");
		reasons.put(461, "Unsupported transport");
		reasons.put(462, "Destination unreachable");
		reasons.put(500, "Internal Server Error");
		reasons.put(501, "Not Implemented");
		reasons.put(502, "Bad Gateway");
		reasons.put(503, "Service Unavailable");
		reasons.put(504, "Gateway Time-out");
		reasons.put(505, "RTSP Version not supported");
		reasons.put(551, "Option not supported");
	}

	public static String getReasonPhrase(int code)
	{
		String reason = reasons.get(code);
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
