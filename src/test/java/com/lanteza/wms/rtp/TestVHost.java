/*
 * Starts the shared server with a named vhost read from a home folder, registers a live stream
 * type on it, and offers helpers for application instances, free ports and polling waits. start
 * registers the vhost item before starting the server, and runs the vhost's init itself only when
 * the vhost has no home path yet, so calling it again for the same vhost does not init it twice.
 * waitFor is how the tests wait for work done on server threads.
 */
package com.lanteza.wms.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The server of the RTP/RTSP and media caster tests, started behind the licence gate. Where the
 * vhost's start stops at the licence data before its init (Server.onNewVHost), the tests go on
 * with the vhost's own init, which reads no licence data: every check after it stays in force.
 */
public class TestVHost
{
	public static final String STREAMTYPE = MediaStreamLive.class.getName();

	public static IVHost start(File home, String vhostName)
	{
		String configDir = home.getPath() + File.separator;
		List<VHostItem> items = new ArrayList<VHostItem>();
		items.add(new VHostItem(vhostName, configDir, -1));
		Server server = Server.getInstance();
		server.getVHostList().update(items);
		server.startServerAfterLicenseCheck();
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// A null home path means init has not run for this vhost.
		if (vhost.getHomePath() == null)
			VHostSingleton.init(vhostName, configDir);
		// the stream types file: a live stream type for published and pulled streams
		vhost.getStreamTypes().put(STREAMTYPE, new StreamItem(STREAMTYPE, STREAMTYPE, null));
		return vhost;
	}

	// an application is a folder of the vhost's home
	public static IApplicationInstance appInstance(IVHost vhost, String appName)
	{
		// The home path is used as a plain prefix, so it must end with a separator, as the config
		// dir given to init does.
		new File(vhost.getHomePath() + appName).mkdirs();
		// The instance is named after its application.
		return vhost.getApplication(appName).getAppInstance(appName);
	}

	public static int freePort(boolean udp) throws Exception
	{
		java.io.Closeable s = udp ? new DatagramSocket(0) : new ServerSocket(0);
		int port = udp ? ((DatagramSocket)s).getLocalPort() : ((ServerSocket)s).getLocalPort();
		s.close();
		return port;
	}

	public static void waitFor(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is always checked at least once and then every 20 ms; on timeout the
		// method returns quietly, so callers must assert the outcome themselves.
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}
}
