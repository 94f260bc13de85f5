package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		Server.getInstance().stopServer();
		VHostSingleton.removeApplicationListener(listener);
	}

	private static boolean accepts(HostPort hostPort) throws Exception
	{
		try
		{
			new Socket("127.0.0.1", hostPort.getPort()).close();
			return true;
		}
		catch (ConnectException e)
		{
			return false;
		}
	}

	// an unbound port's socket is closed once the acceptor's selector lets go of it, which may be just after the unbind returns
	private static boolean closes(HostPort hostPort) throws Exception
	{
		for (int i = 0; i < 100 && accepts(hostPort); i++)
			Thread.sleep(20);
		return !accepts(hostPort);
	}

	private HostPort hostPort = null;
	private List<HostPort> morePorts = new ArrayList<HostPort>();
	private IVHostNotify listener = null;

	// what the vhost list and the vhost's config would give (their names are hidden): a vhost entry and
	// a host port, handed in when the vhost is initialised
	@Before
	public void setUp() throws Exception
	{
		File home = tmp.getRoot();
		Bootstrap.setHomes(home.getPath(), home.getPath(), null);
		hostPort = StartTestSupport.loopback();
		listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				vhost.getHostPortsList().add(hostPort);
				for (HostPort more : morePorts)
					vhost.getHostPortsList().add(more);
			}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
		};
		VHostSingleton.addVHostListener(listener);
		Server.getInstance().getVHostList().update(Collections.singletonList(new VHostItem("v1", home.getPath(), 0)));
	}

	// the start behind the licence check: the vhost of the list started with its host port bound, the
	// command interface answering on its socket, then all of it stopped by stopServer()
	@Test
	public void startAfterLicenseCheckAndStop() throws Exception
	{
		File home = tmp.getRoot();
		Server server = Server.getInstance();
		HostPort commandPort = StartTestSupport.loopback();
		server.setCommandInterfaceHostPort(commandPort);

		server.startServerAfterLicenseCheck();
		assertTrue(server.isRunning());
		IVHost vhost = VHostSingleton.getInstance("v1");
		assertNotNull(vhost);
		assertEquals(new File(home.getPath()).getCanonicalPath(), new File(vhost.getHomePath()).getCanonicalPath());

		// the host port takes connections: each becomes a session of the vhost (ServerHandler.sessionCreated)
		Socket socket = new Socket("127.0.0.1", hostPort.getPort());
		for (int i = 0; i < 100 && vhost.getSessions().isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, vhost.getSessions().size());
		socket.close();

		// the command interface answers a request; with no admin key set it is not authorised: 404
		Socket command = new Socket("127.0.0.1", commandPort.getPort());
		command.setSoTimeout(5000);
		command.getOutputStream().write("A /b C\r\n\r\n".getBytes());
		String statusLine = new BufferedReader(new InputStreamReader(command.getInputStream())).readLine();
		assertTrue(statusLine, statusLine.contains(" 404 "));
		command.close();

		server.stopServer();
		assertFalse(server.isRunning());
		assertNull(VHostSingleton.getInstance("v1"));
		assertTrue(closes(hostPort));
		assertTrue(closes(commandPort));
	}

	// a vhost stopped and started again (what the vhost stop/start commands call): its host port is unbound
	// and bound again; a vhost that is not on the list is not started
	@Test
	public void vhostStopAndStart() throws Exception
	{
		Server server = Server.getInstance();
		server.startServerAfterLicenseCheck();
		assertTrue(accepts(hostPort));

		server.stopVHost("v1");
		assertFalse(server.isVHostRunning("v1"));
		assertTrue(closes(hostPort));

		server.startVHost("v2");
		assertFalse(server.isVHostRunning("v2"));
		server.startVHost("v1");
		assertTrue(server.isVHostRunning("v1"));
		assertTrue(accepts(hostPort));
		assertEquals(Collections.singletonList("v1"), VHostSingleton.getVHostNames());
	}

	// SSL host ports, as the vhost config gives them (the key manager algorithm handed in as a settings file would
	// give it): one on a key store that keytool made, one whose key store is missing
	@Test
	public void sslHostPorts() throws Exception
	{
		File keyStore = new File(tmp.getRoot(), "server.jks");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keyStore.getPath(),
			"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "keytool.out")).start();
		assertEquals(0, keytool.waitFor());

		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(keyStore.getPath());
		sslConfig.setKeyStorePass("secret");
		sslConfig.setAlgorithm(KeyManagerFactory.getDefaultAlgorithm());
		hostPort.setSSLConfig(sslConfig);
		HostPortSSLConfig missingConfig = new HostPortSSLConfig();
		missingConfig.setKeyStorePath(new File(tmp.getRoot(), "missing.jks").getPath());
		missingConfig.setKeyStorePass("secret");
		missingConfig.setAlgorithm(KeyManagerFactory.getDefaultAlgorithm());
		HostPort missingPort = StartTestSupport.loopback();
		missingPort.setSSLConfig(missingConfig);
		morePorts.add(missingPort);

		Server.getInstance().startServerAfterLicenseCheck();
		IVHost vhost = VHostSingleton.getInstance("v1");
		assertFalse(accepts(missingPort));

		// a client that trusts the test's certificate completes the handshake; the connection is a session of the
		// vhost, and its session info is SSL
		KeyStore trusted = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStore))
		{
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, trust.getTrustManagers(), null);
		SSLSocket socket = (SSLSocket)client.getSocketFactory().createSocket("127.0.0.1", hostPort.getPort());
		socket.setSoTimeout(5000);
		socket.startHandshake();
		assertTrue(socket.getSession().isValid());

		assertEquals(1, vhost.getSessions().size());
		IoSession session = (IoSession)vhost.getSessions().get(0);
		RtmpSessionInfo sessionInfo = null;
		for (Object key : session.getAttributeKeys())
		{
			if (session.getAttribute((String)key) instanceof RtmpSessionInfo)
				sessionInfo = (RtmpSessionInfo)session.getAttribute((String)key);
		}
		assertTrue(sessionInfo.isSSL());
		socket.close();
	}
}
