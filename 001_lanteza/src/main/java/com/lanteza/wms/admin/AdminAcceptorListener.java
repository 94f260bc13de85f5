/*
 * Mirrors each host port that a vhost binds into the commons-modeler registry as a JMX component.
 * It registers on create and unregisters on destroy under the same object name. Registration
 * happens only when the server's admin interface object list contains a particular lower-cased
 * entry, checked once in the constructor. Registry failures are logged and never reach the
 * acceptor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Registers a vhost's bound host ports with JMX.
 */
public class AdminAcceptorListener implements IAcceptorNotify
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean registryEnabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Read once here, so changing the admin interface list afterwards does not affect this
		// listener.
		this.registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith("", 31 * 5).toLowerCase());
	}

	private final String buildObjectName(HostPort hostPort)
	{
		// Built the same way on create and destroy, so both calls address the same MBean. The name
		// combines a fixed prefix, the vhost name, a fixed separator and the port.
		return FileChunk.substring(37 * 5, "") + this.vhost.getName() + "" + Base64.endsWith("", 41 * 5) + hostPort.getPort();
	}

	public void onAcceptorCreate(HostPort hostPort, Map acceptorMap)
	{
		try
		{
			if (this.registryEnabled)
				Registry.getRegistry((Object)null, (Object)null).registerComponent(hostPort, buildObjectName(hostPort), hostPort.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.substring(43 * 5, "") + e.toString());
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map acceptorMap)
	{
		try
		{
			if (this.registryEnabled)
				Registry.getRegistry((Object)null, (Object)null).unregisterComponent(buildObjectName(hostPort));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith("", 47 * 5) + e.toString());
		}
	}
}
