/*
 * Starts the server singleton in an empty temporary home and inspects the admin agent that the
 * start creates. The MBean server runs but holds only its delegate, and the log records the
 * refused registration. Starting the JMX remote connector with an enabled config then throws
 * IllegalArgumentException. The @After method stops the server and ends log capture, so the
 * singleton doesn't carry a running server into later tests.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.*;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.StartTestSupport;

import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminAgentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created with the test instance, so capture is already on before the server starts and sees
	 * every line logged during start.
	 */
	private StartTestSupport.LogLines log = new StartTestSupport.LogLines();

	@After
	public void stop()
	{
		Server.getInstance().stopServer();
		log.close();
	}

	// the start makes the admin agent, which registers the server's MBeans: their names are hidden, and the
	// empty name is the pattern *:*, which the MBean server refuses, so none is registered
	@Test
	public void registration() throws Exception
	{
		// Both homes point at the empty temporary folder, so the start finds no configuration
		// files.
		Bootstrap.setHomes(tmp.getRoot().getPath(), tmp.getRoot().getPath(), null);
		Server server = Server.getInstance();
		server.startServerAfterLicenseCheck();

		AdminAgent agent = server.getAdminAgent();
		assertNotNull(agent);
		assertTrue(AdminAgent.isMBeanServerRunning());
		MBeanServer mbeanServer = AdminAgent.getMBeanServer();
		assertTrue(log.contains("*:*"));
		assertTrue(log.contains("ERROR javax.management.RuntimeOperationsException"));
		// queryNames(null, null) matches every registered name; only MBeanServerDelegate, which
		// every MBean server registers for itself, is left.
		assertEquals(Collections.singleton(MBeanServerDelegate.DELEGATE_NAME), mbeanServer.queryNames(null, null));

		// the remote connector, where the settings enable it, stops at its first system property (name hidden)
		JMXRemoteConfig config = new JMXRemoteConfig();
		config.setEnabled(true);
		try
		{
			agent.start(config);
			// Reaching fail means start returned normally; the empty catch below is the expected
			// path.
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}
