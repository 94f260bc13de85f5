package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticationFactoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an HTTP provider bound with the authentication method named in its settings answers a request
	private static RtmpResponseMessage request(IVHost vhost, String method)
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setAuthenticationMethod(method);
		provider.onBind(vhost, new HostPort());

		byte[] header = "A /b C\r\n\r\n".getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(header));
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
		assertNull(AuthenticationFactory.createInstance(vhost, "m3"));

		RtmpResponseMessage basic = request(vhost, "m1");
		assertEquals(401, basic.getResponseCode());
		assertEquals(0, basic.getContentLength());

		RtmpResponseMessage block = request(vhost, "m2");
		assertEquals(403, block.getResponseCode());
		assertEquals(0, block.getContentLength());

		RtmpResponseMessage open = request(vhost, "m3");
		assertTrue(open.getContentLength() > 0);
	}

	// the password file that AuthenticateBasic reads (one per file): a user and password a line, '#' comments,
	// a user without a password; read again when it changes
	@Test
	public void passwordFile() throws Exception
	{
		File file = tmp.newFile();
		write(file, "# c\n\nu1 p1\n  u2\tp 2 \nu3\n");
		AuthenticationPasswordFile passwords = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		assertSame(passwords, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(file.getPath())));
		assertEquals("p1", passwords.getPassword("u1"));
		assertEquals("p 2", passwords.getPassword("u2"));
		assertTrue(passwords.userExists("u3"));
		assertNull(passwords.getPassword("u3"));
		assertFalse(passwords.userExists("#"));

		write(file, "u1 p9\n");
		file.setLastModified(file.lastModified() + 2000);
		assertEquals("p9", passwords.getPassword("u1"));
		assertFalse(passwords.userExists("u2"));
	}

	private static void write(File file, String text) throws Exception
	{
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
