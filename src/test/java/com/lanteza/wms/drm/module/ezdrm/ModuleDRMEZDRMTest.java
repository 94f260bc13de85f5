package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.util.ModuleUtils;

import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleDRMEZDRMTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		StreamTestServer.stop();
	}

	/*
	 * The module is added to an application as its module list adds it. Its callbacks' names are hidden in
	 * the list of special module functions, so no instance is made and a Smooth stream's PlayReady key
	 * request reaches no module. Made directly, the module finds no licence data and refuses; building the
	 * refusal decodes a hidden (empty) string, which throws. The key request the module would send, pointed
	 * at a socket on this machine, stops before it leaves: its request method is a hidden string, which the
	 * HTTP connection refuses.
	 */
	@Test
	public void playReadyKeyRequestStops() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		assertNull(ModuleUtils.addModuleToApp(appInstance, "drm", ModuleDRMEZDRM.class.getName()));
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "cam", keyInfo);
		assertNull(keyInfo.getKeyId());

		assertTrue(MediaStreamBase.sinfo.isEmpty());
		try
		{
			new ModuleDRMEZDRM();
			fail();
		}
		catch (NumberFormatException e)
		{
			// the refusal's message, decoded from a hidden string
			assertEquals("fN", e.getStackTrace()[1].getMethodName());
			assertEquals(ModuleDRMEZDRM.class.getName(), e.getStackTrace()[2].getClassName());
		}

		List<String> log = StreamTestServer.captureLog();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try
		{
			server.setSoTimeout(300);
			EZDRMKeyResponse response = EZDRMUtils.keyRequest("http://127.0.0.1:" + server.getLocalPort() + "/", "user", "secret", 1000);
			assertEquals(0, response.code);
			assertNull(response.contentKey);
			assertTrue(StreamTestServer.logged(log, ProtocolException.class));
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
			server.close();
		}
	}

	// a video sample of thirteen NAL units, each encrypted after its clear head, as the Smooth file reader
	// encrypts it: one subsample entry per unit (the cipher's name is hidden, so the bytes stay clear)
	@Test
	public void playReadyVideoSample() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		byte[] sample = new byte[13 * 37];
		for (int i = 0; i < 13; i++)
			sample[i * 37 + 3] = 33;
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);
		assertEquals(sample.length, result.getSegmentTotal());
		assertEquals(16 + 2 + 6 * 13, result.getSize());
	}
}
