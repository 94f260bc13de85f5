/*
 * Exposes a server's internals as JMX MBeans and can open a remote JMX connector over RMI.
 * Construction registers the server, its I/O performance counters, connection counters, thread
 * pools and a notifier under a shared name prefix in the commons-modeler registry's MBean server,
 * then attaches virtual-host listeners. start then reads a JMXRemoteConfig and, when it is
 * enabled, creates an RMI registry and a connector server over that same MBean server, with
 * optional SSL socket factories and password and access files. shutdown undoes both by
 * unregistering the MBeans and then stopping the connector and registry. Static getMBeanValue
 * helpers read attributes from the shared MBean server and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Holds the server and vhost list given at construction, plus the RMI registry and connector
 * server created by start, so that shutdown can release them.
 */
public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = ""; 
	
	/**
	 * Every MBean name in this class begins with this prefix. It is recomputed on each call, so
	 * registration and removal both depend on it giving the same text each time.
	 */
	private final String getObjectNamePrefix()
	{
		return FileChunk.substring(96, "");
	}

	/**
	 * Set only by start, and null until then.
	 */
	private JMXRemoteConfig jmxRemoteConfig = null;
	private IServer server = null;
	private VHostList vHostList = null;
	/**
	 * connectorServer and registry stay null until startConnectorServer creates them, and
	 * stopConnectorServer resets them to null, so a second stop does nothing.
	 */
	private JMXConnectorServer connectorServer = null;
	private Registry registry = null;
	
	/**
	 * Without a server, only the virtual-host listener is added and no MBeans are registered.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	/**
	 * Both fields must be set before registerMBeans runs, because it reads server and vHostList.
	 * With a null vHostList, no item listener is attached.
	 */
	public AdminAgent(IServer server,VHostList vHostList)
	{
		this.server = server;
		this.vHostList = vHostList;
		registerMBeans();
	}
	
	/**
	 * Uses the process-wide commons-modeler registry, so every AdminAgent and every static helper
	 * here share one MBean server.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * domainName is parsed as a full ObjectName. A malformed name, an unknown MBean or attribute,
	 * or any other exception yields null, so a null result cannot tell a missing attribute from
	 * one whose value is null.
	 */
	public static Object getMBeanValue(String domainName,String name)
	{
		Object value = null;
		try
		{
			ObjectName objName = new ObjectName(domainName);
			value = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName,name);
		}
		catch(Exception e)
		{
			value = null;
		}
		return value;
	}

	/**
	 * A non-String attribute fails the cast and returns defaultValue. An attribute whose value is
	 * null returns null rather than the default, because casting null to String succeeds.
	 */
	public static String getMBeanValueStr(String domainName,String name,String defaultValue)
	{
		String value = defaultValue;
		try
		{
			ObjectName objName = new ObjectName(domainName);
			value = (String) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName, name);
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Returns false both when the registry throws and when it hands back no MBean server.
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean isRunning = false;
		try
		{
			isRunning = (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null);
		}
		catch(Exception e)
		{
		}
		return isRunning;
	}

	/**
	 * The cast is to the boxed Long, so an Integer attribute throws ClassCastException and returns
	 * defaultValue instead of being widened. A null attribute fails on unboxing and also returns
	 * the default.
	 */
	public static long getMBeanValueLong(String domainName,String name,long defaultValue)
	{
		long value = defaultValue;
		try
		{
			ObjectName objName = new ObjectName(domainName);
			value = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName, name);
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Uses the same fallback as getMBeanValueLong: only an Integer attribute is returned, and a
	 * Long, a Short or null gives defaultValue.
	 */
	public static int getMBeanValueInteger(String domainName,String name,int defaultValue)
	{
		int value = defaultValue;
		try
		{
			ObjectName objName = new ObjectName(domainName);
			value = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName, name);
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Only a Double attribute is returned. A Float is not widened, and it, any other type or null
	 * gives defaultValue.
	 */
	public static double getMBeanValueDouble(String domainName,String name,double defaultValue)
	{
		double value = defaultValue;
		try
		{
			ObjectName objName = new ObjectName(domainName);
			value = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName, name);
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Only a Float attribute is returned. A Double is not narrowed, and it, any other type or null
	 * gives defaultValue.
	 */
	public static float getMBeanValueFloat(String domainName,String name,float defaultValue)
	{
		float value = defaultValue;
		try
		{
			ObjectName objName = new ObjectName(domainName);
			value = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName, name);
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	
	/**
	 * All registrations share one try block, so the first failure, such as a counter getter
	 * throwing, skips every later registration and is only logged. The vhost listeners below are
	 * added in every case.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String prefix = getObjectNamePrefix();

				// Each component is registered with its runtime class name as the modeler type.
				// Each counter getter is called twice per line, once for the object and once for
				// its class name.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server,prefix+Base64.endsWith("", 112), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(),prefix+FileChunk.substring(805, ""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0),prefix+Base64.endsWith("", 135), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1),prefix+FileChunk.substring(915, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2),prefix+Base64.endsWith("", 129), server.getIoPerformanceCounter(2).getClass().getName());
				// Divisions such as 599/102 are integer constant expressions, so the helper
				// receives the truncated quotient, here 5.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4),prefix+Base64.endsWith("", 599/102), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3),prefix+Base64.endsWith("", 1229/248), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(),prefix+Base64.endsWith("", 1165/186), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0),prefix+Base64.endsWith("", 60), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1),prefix+Base64.endsWith("", 110), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2),prefix+Base64.endsWith("", 42), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4),prefix+FileChunk.substring(273, ""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3),prefix+Base64.endsWith("", 663/221), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(),prefix+Base64.endsWith("", 5), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(),prefix+Base64.endsWith("", 825), server.getTransportThreadPool().getClass().getName());

				// server notification MBean
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(com.lanteza.wms.admin.AdminServerNotifier.getInstance(),new ObjectName(getObjectNamePrefix()+FileChunk.substring(97, "")));
			}
		}
		catch(Exception e)
		{
			// Only e.toString() is logged, not the stack trace.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(71, "")+e.toString());
		}
		
		// Runs on every construction, so each new AdminAgent adds one more listener to
		// VHostSingleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vHostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vHostList.addVHostItemListener(vhostItemListener);
		}
	}

	/**
	 * A null config leaves the MBeans registered but no remote access. The config is stored in the
	 * field in either case.
	 */
	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		this.jmxRemoteConfig = jmxRemoteConfig;
		if (this.jmxRemoteConfig != null)
		{
			startConnectorServer(this.jmxRemoteConfig);
		}
	}
	
	/**
	 * Reads every setting first, then returns at once if remote JMX is disabled, before any system
	 * property is set or any port is opened.
	 */
	private final void startConnectorServer(JMXRemoteConfig jmxRemoteConfig)
	{
		boolean isJmxRemoteEnabled = jmxRemoteConfig.isEnabled(); 
		int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
		String ipAddress = jmxRemoteConfig.getIpAddress();
		String serverHostName = jmxRemoteConfig.getRmiServerHostName();
		String passwordFile = jmxRemoteConfig.getPasswordFile();
		String accessFile = jmxRemoteConfig.getAccessFile();
		boolean useSSL = jmxRemoteConfig.isSSL();
		boolean authenticate = jmxRemoteConfig.isAuthenticate();
		
		if (!isJmxRemoteEnabled)
			return;

		Map<String, Object> env = new HashMap<String, Object>();
		// Starts as the bind address and is replaced by serverHostName when that is non-empty. It
		// feeds only the logged binding URL, while urlString always uses ipAddress.
		String serverHostNameStr = ipAddress;
		
		// System.setProperty changes JVM-wide state that all code in the process sees, while env
		// entries apply only to the connector built below.
		System.setProperty(Base64.endsWith("", 1221), "");
		env.put(FileChunk.substring(295, ""), "");
		System.setProperty(Base64.endsWith("", 23), "");
		env.put(Base64.endsWith("", 75), "");
		
		if (serverHostName != null && serverHostName.length() > 0)
		{
			System.setProperty(Base64.endsWith("", 50), serverHostName);
			env.put(FileChunk.substring(5, ""), serverHostName);
			serverHostNameStr = serverHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith("", 5)+serverHostName);
		}
		
		// The connector URL carries ipAddress twice, with rmiConnectionPort after the first and
		// rmiRegistryPort after the second.
		String urlString = FileChunk.substring(6, "")
				+ ipAddress + ""
				+ rmiConnectionPort + Base64.endsWith("", 83)
				+ ipAddress + ""
				+ rmiRegistryPort + Base64.endsWith("", 68);

		String urlBindingString = FileChunk.substring(-6, "")
				+ serverHostNameStr + ""
				+ rmiConnectionPort + Base64.endsWith("", 4)
				+ serverHostNameStr + ""
				+ rmiRegistryPort + FileChunk.substring(-27, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith("", 3) + urlBindingString);

		try {
			// A failure here is logged but not fatal: the code still goes on to build the
			// connector, and registry stays null, so stopConnectorServer skips it.
			registry = LocateRegistry.createRegistry(rmiRegistryPort);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith("", -11) + e.toString());
		}

		try
		{
			// Both SSL factories go into env under separate keys. With useSSL false, env carries
			// no socket factories.
			if (useSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith("", 143));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();

				env.put(Base64.endsWith("", -58), csf);
				env.put(FileChunk.substring(1, ""), ssf);
			}
			
			// A missing password file, a missing access file when one is named, or any exception
			// ends start with no connector. A registry created above stays exported until
			// stopConnectorServer releases it.
			if (authenticate)
			{
				try
				{
					File passwordfileFile = new File(passwordFile);
					if (!passwordfileFile.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.endsWith("", -37) + passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith("", 32) + passwordFile.replace("", ""));
						env.put(FileChunk.substring(91, ""), passwordFile);
					}
					
					// The access file is optional: when it is null or empty the check is skipped
					// and only the password file is passed on.
					if (accessFile != null && accessFile.length() > 0)
					{
						File accessFileFile = new File(accessFile);
						if (!accessFileFile.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.substring(425, "") + accessFile);
							return;
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.substring(170, "") + accessFile.replace("", ""));
							env.put(FileChunk.substring(-7, ""), accessFile);							
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(83, "") + e.toString());
					return;
				}
			}
			// The connector serves the same shared MBean server that registerMBeans filled.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			connectorServer =  JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(urlString), env, mbs);

			// If start throws, connectorServer stays assigned, so stopConnectorServer will still
			// try to stop it.
			if (connectorServer != null)
				connectorServer.start();

			// Reached only when creating and starting the connector threw nothing.
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith("", -10));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(51, "") + e.toString());
		}
	}

	/**
	 * Stops the connector before unexporting the registry. Each step catches its own exception, so
	 * a failed stop still clears the field and still releases the registry.
	 */
	private final void stopConnectorServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.substring(399, ""));
			try
			{
				connectorServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(14, "") + e.toString());
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try {
				// Passing true forces the unexport even while calls are still in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith("", 1521) + e.toString());
			}
			registry = null;
		}
	}

	/**
	 * Removes the MBeans first, only when a server was given, as in registerMBeans, and then stops
	 * remote access. A failure while unregistering skips the remaining unregistrations but not
	 * stopConnectorServer.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// Each name is rebuilt from a fresh prefix, and it must equal the name
				// registerMBeans used or the MBean is not found.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.substring(1925, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 55));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 206/36));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 48));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.substring(615, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 14));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 6));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", -51));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.substring(11, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.substring(39, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 45));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 24));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.substring(64, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 176));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.substring(3135, ""));
				// The notifier was registered directly with the MBean server, so it is removed the
				// same way rather than through unregisterComponent.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix()+Base64.endsWith("", 5)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith("", 4) + e.toString());
		}
		
		try
		{
			stopConnectorServer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(8, "") + e.toString());
			// Unlike the other catch blocks, this one also prints the stack trace to standard
			// error.
			e.printStackTrace();
		}
	}

}
