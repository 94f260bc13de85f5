/*
 * Covers the Verimatrix module from three sides. It is added to an application and also
 * constructed directly, it sends a key file request to a local socket, and its stream-to-resource
 * map file is read. The first test expects NumberFormatException from the constructor, and a
 * failed request that never connects to the socket. The second checks the map reader's change
 * detection and that lookups find nothing. @After stops the stream server between tests.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleDRMVerimatrixTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		StreamTestServer.stop();
	}

	/*
	 * Added as an application module, the module gets no instance (its callback names are hidden), so a
	 * Cupertino chunk's key request reaches no module. Made directly, it finds no licence data and refuses;
	 * building the refusal decodes a hidden (empty) string, which throws. The key file request it would send
	 * to a key server on this machine stops before it leaves: the URL's scheme is a hidden string, so the URL
	 * doesn't parse (and the request method is hidden too).
	 */
	@Test
	public void aesKeyRequestStops() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		assertNull(ModuleUtils.addModuleToApp(appInstance, "drm", ModuleDRMVerimatrix.class.getName()));
		// Precondition for the constructor call below: MediaStreamBase.sinfo has no entries.
		assertTrue(MediaStreamBase.sinfo.isEmpty());
		try
		{
			new ModuleDRMVerimatrix();
			fail();
		}
		catch (NumberFormatException e)
		{
			// the refusal's message, decoded from a hidden string
			assertEquals("fN", e.getStackTrace()[1].getMethodName());
			assertEquals(ModuleDRMVerimatrix.class.getName(), e.getStackTrace()[2].getClassName());
		}

		// Capture begins before the request, so the MalformedURLException logged inside
		// vermatrixKeyFileRequest can be found afterwards.
		List<String> log = StreamTestServer.captureLog();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try
		{
			// A short accept timeout lets the SocketTimeoutException below prove that nothing
			// connected.
			server.setSoTimeout(300);
			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", server.getLocalPort(), 1000, false, 1, "1", 0);
			assertEquals(0, response.code);
			// The request reports failure through the response, code 0 and no good key, rather
			// than by throwing.
			assertFalse(response.isGoodKey());
			assertTrue(StreamTestServer.logged(log, MalformedURLException.class));
			try
			{
				server.accept().close();
				fail();
			}
			catch (SocketTimeoutException e)
			{
			}
		}
		finally
		{
			// Closed in finally so the port is released even when an assertion fails.
			server.close();
		}
	}

	/*
	 * The stream to resource map is read to its end (a second look finds the file unchanged), but the
	 * comment mark is a hidden string that every line starts with, so each line is skipped and no stream
	 * maps to a key resource.
	 */
	@Test
	public void resourceMapLinesSkipped() throws Exception
	{
		File file = tmp.newFile("map.txt");
		FileOutputStream out = new FileOutputStream(file);
		// One line pairing the stream name cam with 1, written without a byte order mark.
		out.write("cam 1\n".getBytes("UTF-8"));
		out.close();

		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(file.getPath());
		// True before init and false right after, so init records the file's state as it reads it,
		// and mapFileChanged compares against that record.
		assertTrue(mapper.mapFileChanged());
		// init is given null; reading a map set by path needs no application instance here.
		mapper.init(null);
		assertFalse(mapper.mapFileChanged());
		// An unmapped stream gives null rather than an exception.
		assertNull(mapper.streamToResource("cam"));
	}
}
