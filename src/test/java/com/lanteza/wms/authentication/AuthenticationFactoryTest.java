/*
 * Registers two authentication methods on a vhost by class name and checks both the factory that
 * builds them and their effect on HTTP responses. request binds a fresh HTTPServerVersion to the
 * vhost with the given method name, feeds it a minimal request and returns the response message
 * for inspection. Each call builds its own provider, so one method's setting never carries over to
 * the next call.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class AuthenticationFactoryTest
{
	// an HTTP provider bound with the authentication method named in its settings answers a request
	private static RtmpResponseMessage request(IVHost vhost, String method)
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setAuthenticationMethod(method);
		provider.onBind(vhost, new HostPort());

		// A request line of three tokens followed by the blank line that ends the header block,
		// with no header fields at all.
		byte[] header = "A /b C\r\n\r\n".getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(header));
		// The whole body is declared as header, so the request carries no content.
		message.setHeaderLength(header.length);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		provider.onHTTPRequest(vhost, new HTTPRequest(message), new HTTPResponse(response));
		return response;
	}

	// the methods of the vhost's authentication list, as its config would give them (by class name):
	// AuthenticateBasic finds no credentials (the header's name is hidden) and asks for them (401),
	// AuthenticateBlock refuses (403); a method not on the list makes no handler and the request is served
	@Test
	public void basicAndBlock() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("v1", true);
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		vhost.getAuthenticationList().put("m1", new AuthenticationItem("m1", AuthenticateBasic.class.getName()));
		vhost.getAuthenticationList().put("m2", new AuthenticationItem("m2", AuthenticateBlock.class.getName()));

		assertTrue(AuthenticationFactory.createInstance(vhost, "m1") instanceof AuthenticateBasic);
		assertTrue(AuthenticationFactory.createInstance(vhost, "m2") instanceof AuthenticateBlock);
		// An unknown method name yields null rather than an exception.
		assertNull(AuthenticationFactory.createInstance(vhost, "m3"));

		RtmpResponseMessage basic = request(vhost, "m1");
		assertEquals(401, basic.getResponseCode());
		// Both refusals set only the status code and send no body.
		assertEquals(0, basic.getContentLength());

		RtmpResponseMessage block = request(vhost, "m2");
		assertEquals(403, block.getResponseCode());
		assertEquals(0, block.getContentLength());

		RtmpResponseMessage open = request(vhost, "m3");
		// With no handler the provider writes its normal page, so the content length is above
		// zero.
		assertTrue(open.getContentLength() > 0);
	}
}
