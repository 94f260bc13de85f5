/*
 * Answers every such request the same way, by setting only the not-found status on the response;
 * the request is never read.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The RTMPT identification request (request type 5): this server is no edge and names no other, so the answer
 * is 404 without a body.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		responseMessage.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
