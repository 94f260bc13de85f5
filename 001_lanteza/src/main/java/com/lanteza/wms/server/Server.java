/*
 * Runs one process-wide server, made on first use by getInstance, and owns the counters, thread
 * pools and acceptors that the vhosts share. startServer loads the config, creates the listeners
 * named by class, notifies create and config-loaded, then runs the licence check;
 * startServerAfterLicenseCheck runs only if the check passes. stopServer undoes that work once per
 * start. onNewVHost hooks notifiers onto each vhost's connection and licence counters, so the
 * vhost's counts are repeated on the server's totals and per-type arrays. Host ports are bound per
 * vhost into vhostAcceptors, keyed by vhost name, and stopVHost unbinds exactly those acceptors.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.performance.PerformanceTestList;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.DebuggerUtils;
import com.lanteza.wms.util.PerformanceUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderFactory;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.filter.codec.demux.MessageEncoderFactory;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: it loads its settings and the vhost list, checks the licence, then starts the
 * vhosts, binds their host ports and the command interface, starts JMX and the watchdog.
 */
public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * The single instance, set only inside getInstance.
	 */
	private static Server instance = null;

	/**
	 * Logged at the end of a start and of a stop. setName replaces it.
	 */
	private String name = FileChunk.substring(7 * 11, "");
	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	private String adminGUID = null;
	/**
	 * Each Server object gets two new random UUIDs here. Neither has a setter.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;

	/**
	 * The pool sizes are read only when startServerAfterLicenseCheck creates the pools, so a later
	 * change does not affect pools that are already running.
	 */
	private int handlerThreadPoolSize = 100;
	private int transportThreadPoolSize = 100;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * The constructor fills this array and connectionCounters in one loop over this array's
	 * length, so the two must stay the same size.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	/**
	 * licenseCounters and licenseTrackers share their index and are filled in the same constructor
	 * loop.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[9];
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();

	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private DebugServer debugServer = new DebugServer();
	private PerformanceTestList performanceTestList = new PerformanceTestList();

	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();

	private List<String> serverListenerClassNames = new ArrayList<String>();
	private List<IServerNotify2> serverListeners = new ArrayList<IServerNotify2>();
	/**
	 * Maps each vhost name to the acceptors bound for it. Every access synchronizes on the map
	 * itself.
	 */
	private Map<String, List<SocketAcceptor>> vhostAcceptors = new HashMap<String, List<SocketAcceptor>>();

	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Set by checkLicense. doWatchdog calls it only once it is non-null.
	 */
	private SubCL subCL = null;
	/**
	 * running and stopped change under this object's lock. stopped lets stopServer run only once
	 * per start, and startServerAfterLicenseCheck resets it.
	 */
	private boolean running = false;
	private boolean stopped = false;

	/**
	 * Counts the sessions of one licence type between two reports: {current, peak, started}.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * The three counts returned by getAndClear, in this order: current, peak, started.
		 */
		private long current = 0;
		private long peak = 0;
		private long started = 0;

		/**
		 * Both current and started grow, and peak follows current upward. For example, {current 2,
		 * peak 3, started 5} becomes {3, 3, 6}.
		 */
		public synchronized void add()
		{
			current++;
			started++;
			if (current > peak)
				peak = current;
		}

		/**
		 * Never lets current go below zero, so a remove without a matching add is ignored.
		 */
		public synchronized void remove()
		{
			if (current > 0)
				current--;
		}

		// hands back the counts and starts a new period; the bytes come back masked with the licence key
		public long[] getAndClear(byte[] licenseBytes)
		{
			// Changes the caller's array in place, outside the lock: each byte is XORed with the
			// key bytes, starting at key index 6 and wrapping around.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 17 * 3))).toByteArray();
			for (int i = 0; i < licenseBytes.length; i++)
				licenseBytes[i] ^= k[(i + 6) % k.length];

			synchronized (this)
			{
				// The new period starts with peak at the current count and started at zero. For
				// example, {3, 7, 10} is returned and the tracker becomes {3, 3, 0}.
				long[] ret = new long[] {current, peak, started};
				peak = current;
				started = 0;
				return ret;
			}
		}
	}

	// the last link of the connection validators: the masked bytes get the server's mask
	class ConnectionValidator implements IConnectionValidator
	{
		/**
		 * XORs keyBytes in place with the looked-up key, starting at key index 1 and wrapping
		 * around, then answers with the global licence state. The counter and holder are not read.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] keyBytes)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(13 * 7, ""))).toByteArray();
			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] = (byte)(keyBytes[i] ^ k[(i + 1) % k.length]);
			return ApplicationUtils.isGood();
		}
	}

	/**
	 * Works like ConnectionValidator, with its own key: an in-place XOR starting at key index 1,
	 * then the global licence state.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] keyBytes)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 19 * 7))).toByteArray();
			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] = (byte)(keyBytes[i] ^ k[(i + 1) % k.length]);
			return ApplicationUtils.isGood();
		}
	}

	// counts a vhost's connections on the server's counters
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Built on the first newKeyBytes call and kept for the notifier's lifetime.
		 */
		private byte[] expectedBytes = null;

		// the expected bytes come from the licence data at the first count
		private final synchronized byte[] newKeyBytes()
		{
			// The expected bytes are keyTemplate XORed with a looked-up key, starting at key index
			// 11.
			if (expectedBytes == null)
			{
				byte[] bytes = new byte[ModuleConnect.keyTemplate.length];
				System.arraycopy(ModuleConnect.keyTemplate, 0, bytes, 0, ModuleConnect.keyTemplate.length);
				byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(23 * 7, ""))).toByteArray();
				for (int i = 0; i < bytes.length; i++)
					bytes[i] = (byte)(bytes[i] ^ k[(i + 11) % k.length]);
				expectedBytes = bytes;
			}
			// Each call gets a fresh copy. verifyIntegrity XORs the array in place, so handing out
			// expectedBytes itself would change the cached value.
			byte[] keyBytes = new byte[expectedBytes.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, expectedBytes.length);
			return keyBytes;
		}

		/**
		 * Passes only when the counter call has turned keyBytes into the expected bytes XORed with
		 * this second key, starting at key index 8. The first byte that differs is logged and the
		 * whole JVM exits with status 1.
		 */
		private final void verifyIntegrity(byte[] keyBytes)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 29 * 7))).toByteArray();
			for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
			{
				keyBytes[i] = (byte)(keyBytes[i] ^ k[(i + 8) % k.length]);
				if (keyBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(31 * 7, "") + keyBytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		/**
		 * Counts the accept on the server total, which is the only counter given the key bytes,
		 * and on the per-type counter for the holder's connection type, then checks the bytes. The
		 * connection type must be 0 to 5.
		 */
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			byte[] keyBytes = newKeyBytes();
			connectionCounter.incrementAccept(holder, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, finalizeStartTime, finalizeElapsedTimeMillis);
			verifyIntegrity(keyBytes);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int status, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			byte[] keyBytes = newKeyBytes();
			connectionCounter.incrementReject(holder, status, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, status, finalizeStartTime, finalizeElapsedTimeMillis);
			verifyIntegrity(keyBytes);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean released, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			byte[] keyBytes = newKeyBytes();
			connectionCounter.decrement(holder, released, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
			connectionCounters[holder.getConnectionType()].decrement(holder, released, finalizeStartTime, finalizeElapsedTimeMillis);
			verifyIntegrity(keyBytes);
		}
	}

	// counts a vhost's licences on the server's counters
	class LicenseNotifier implements ILicenseNotify
	{
		/**
		 * The key bytes work as in ConnectionNotifier, with this notifier's own keys.
		 */
		private byte[] expectedBytes = null;

		// the expected bytes come from the licence data at the first count
		private final synchronized byte[] newKeyBytes()
		{
			if (expectedBytes == null)
			{
				byte[] bytes = new byte[ModuleConnect.keyTemplate.length];
				System.arraycopy(ModuleConnect.keyTemplate, 0, bytes, 0, ModuleConnect.keyTemplate.length);
				byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 37 * 7))).toByteArray();
				for (int i = 0; i < bytes.length; i++)
					bytes[i] = (byte)(bytes[i] ^ k[(i + 11) % k.length]);
				expectedBytes = bytes;
			}
			byte[] keyBytes = new byte[expectedBytes.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, expectedBytes.length);
			return keyBytes;
		}

		/**
		 * Same check as ConnectionNotifier.verifyIntegrity, with this notifier's key. A mismatch
		 * also ends the JVM.
		 */
		private final void verifyIntegrity(byte[] keyBytes)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(41 * 7, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
			{
				keyBytes[i] = (byte)(keyBytes[i] ^ k[(i + 8) % k.length]);
				if (keyBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 43 * 7) + keyBytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		/**
		 * Forwards to the server counter of the same licence type. getLicenseCounter returns null
		 * for a type outside 0 to 8.
		 */
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			byte[] keyBytes = newKeyBytes();
			getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
			verifyIntegrity(keyBytes);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int status, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			byte[] keyBytes = newKeyBytes();
			getLicenseCounter(counter.getLicenseType()).incrementReject(holder, status, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
			verifyIntegrity(keyBytes);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean released, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			byte[] keyBytes = newKeyBytes();
			getLicenseCounter(counter.getLicenseType()).decrement(holder, released, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
			verifyIntegrity(keyBytes);
		}
	}

	// keeps the licence trackers of the server's own licence counters
	class LicenseTrackerNotifier implements ILicenseNotify
	{
		/**
		 * The constructor attaches this notifier to each of the server's own licence counters, so
		 * tracker i follows counter i.
		 */
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			licenseTrackers[counter.getLicenseType()].add();
		}

		/**
		 * A rejection leaves the trackers as they are.
		 */
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int status, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean released, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
			// Only a released licence lowers the session count. A disconnect with released false
			// leaves current unchanged.
			if (released)
				licenseTrackers[counter.getLicenseType()].remove();
		}
	}

	// the message codecs of a host port: one decoder and one encoder shared by its sessions
	static class SharedCodecFactory implements MessageDecoderFactory, MessageEncoderFactory
	{
		private MessageDecoder decoder = null;
		private MessageEncoder encoder = null;

		SharedCodecFactory(MessageDecoder decoder, MessageEncoder encoder)
		{
			this.decoder = decoder;
			this.encoder = encoder;
		}

		/**
		 * Hands out the same decoder object every time, not one per session. getEncoder does the
		 * same with the encoder.
		 */
		public MessageDecoder getDecoder()
		{
			return decoder;
		}

		public MessageEncoder getEncoder()
		{
			return encoder;
		}
	}

	/**
	 * Fills every counter slot, so the getters never return null for an index in range. All the
	 * server's licence counters share one tracker notifier.
	 */
	private Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		LicenseTrackerNotifier trackerNotifier = new LicenseTrackerNotifier();
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].addLicenseListener(trackerNotifier);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
	}

	/**
	 * Creates the instance lazily on the first call. The class lock stops two threads from
	 * creating two instances.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	// decodes bytes of the licence data with a key: RC4 under the key's MD5 hash, as SubCL codes its state lines
	public static String fS(byte[] buf, String key)
	{
		byte[] keyBytes = MD5DigestUtils.generateHashBytes(key);
		// Works on a copy, so buf keeps its value.
		byte[] data = new byte[buf.length];
		System.arraycopy(buf, 0, data, 0, buf.length);
		RC4 rc4 = new RC4();
		rc4.setKey(keyBytes, 0, keyBytes.length);
		// RC4 is symmetric: encrypting with the same key undoes an earlier encryption.
		rc4.encrypt(data, 0, data.length);
		// The String is built with the platform's default charset.
		return new String(data);
	}

	/**
	 * Checks a licence key as it was entered: the key's parts are joined, unscrambled with the
	 * code's tables and matched against the known key names. A key that can't be validated so is
	 * refused. Nothing here fills the licence data.
	 */
	public static boolean decodeSS(String ss)
	{
		boolean ret = false;
		try
		{
			String key = ss.trim();
			String s = RTMPRequestAdapter.sUnpretty(key);
			// Keys shorter than 25 characters after unprettying are refused before any index is
			// read.
			if (s.length() < 25)
				return false;

			// The character at index 21 gives the offset that the descramble step uses.
			int ofs = ServerHandler.dDecode(s.substring(21, 22), 0);
			String descrambled = RTMPRequestAdapter.sDescramble2(s, ofs);

			String[] names = ModuleConnect.getK2();
			for (int i = 0; i < names.length; i++)
			{
				// An empty prefix would match every key, so empty names are skipped.
				String prefix = RTMPRequestAdapter.fN(names[i]);
				if (prefix.length() > 0 && descrambled.startsWith(prefix))
				{
					ret = true;
					break;
				}
			}
		}
		catch (Exception e)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads the whole file with the platform charset. On any error it logs and returns what it has
	 * read so far, possibly an empty string, so callers cannot tell a failed read from an empty
	 * file.
	 */
	public static String readXMLConfig(String path)
	{
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) > 0)
				sb.append(buf, 0, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(47 * 7, "") + path + Base64.endsWith("", 53 * 7) + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return sb.toString();
	}

	/**
	 * Overwrites the file. Returns true only if both the write and the close succeed, and logs the
	 * error otherwise.
	 */
	public static boolean writeXMLConfig(String path, String contents)
	{
		try
		{
			FileWriter writer = new FileWriter(path);
			try
			{
				writer.write(contents);
			}
			finally
			{
				writer.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(Base64.endsWith("", 59 * 7) + path + FileChunk.substring(61 * 7, "") + e.toString());
		}
		return false;
	}

	/**
	 * Joins the server home, a fixed subdirectory name and fileName with the platform separator.
	 */
	private final String getConfigPath(String fileName)
	{
		return Bootstrap.getServerHome(2) + File.separatorChar + FileChunk.substring(67 * 7, "") + File.separatorChar + fileName;
	}

	// settings, logging, debug and performance settings and the vhost list
	public void loadConfig()
	{
		// Logging is set up first, so the loads after it log through that configuration.
		String logConfig = getConfigPath(Base64.endsWith("", 71 * 7));
		if (new File(logConfig).isFile())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfig));

		// A local file takes priority. Otherwise the Bootstrap config URL is asked, with one
		// parameter added. With neither, only a warning is logged and the defaults stay.
		String serverConfig = getConfigPath(FileChunk.substring(73 * 7, ""));
		if (new File(serverConfig).isFile())
			ServerUtils.loadConfigFile(this, URLUtils.pathToFileURL(serverConfig));
		else if (Bootstrap.getConfigURL() != null)
			ServerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.endsWith("", 79 * 7) + URLUtils.encodeValue(FileChunk.substring(83 * 7, ""))));
		else
			WMSLoggerFactory.getLogger(Server.class).warn(Base64.endsWith("", 89 * 7) + serverConfig);

		// The debug and performance files are optional and are skipped silently when missing.
		File debugConfig = new File(getConfigPath(FileChunk.substring(97 * 7, "")));
		if (debugConfig.isFile())
			DebuggerUtils.loadConfigFile(debugServer, debugConfig);

		File performanceConfig = new File(getConfigPath(Base64.endsWith("", 101 * 7)));
		if (performanceConfig.isFile())
			PerformanceUtils.loadConfigFile(performanceTestList, performanceConfig);

		reloadVHostConfig();
	}

	/**
	 * Uses the same order as the server config: the local file, then the config URL. With neither,
	 * an empty list is passed to vhostList.update.
	 */
	public void reloadVHostConfig()
	{
		String vhostsConfig = getConfigPath(FileChunk.substring(103 * 7, ""));
		List<VHostItem> items = null;
		if (new File(vhostsConfig).isFile())
			items = ServerUtils.loadVHostList(URLUtils.pathToFileURL(vhostsConfig));
		else if (Bootstrap.getConfigURL() != null)
			items = ServerUtils.loadVHostList(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.endsWith("", 107 * 7) + URLUtils.encodeValue(FileChunk.substring(109 * 7, ""))));
		else
		{
			WMSLoggerFactory.getLogger(Server.class).warn(Base64.endsWith("", 113 * 7) + vhostsConfig);
			items = new ArrayList<VHostItem>();
		}
		vhostList.update(items);
	}

	// the licence key saved beside the config, if there is one
	private final String readLicenseKey()
	{
		String key = null;
		BufferedReader reader = null;
		try
		{
			String licensePath = Bootstrap.getServerHome(2) + File.separatorChar + FileChunk.substring(45 * 15, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
			File licenseFile = new File(licensePath);
			if (licenseFile.isFile())
			{
				reader = new BufferedReader(new FileReader(licenseFile));
				String line;
				// Takes the first trimmed line of 35 characters or more as the key and skips
				// shorter lines, such as blank ones. If no line qualifies, the method returns
				// null.
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.length() >= 35)
					{
						key = line;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// An error while reading is logged, and key stays null unless it was already found.
			WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(127 * 7, "") + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return key;
	}

	/**
	 * The licence check: a licence that the code can validate, or the key entry. Then the
	 * licence report checker starts.
	 */
	public boolean checkLicense()
	{
		try
		{
			// The saved key is tried only when the licence state is not already good.
			if (!ApplicationUtils.isGood())
			{
				String key = readLicenseKey();
				if (key != null)
					decodeSS(key);
			}
			if (!ApplicationUtils.isGood())
				ApplicationUtils.gs("");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(Base64.endsWith("", 131 * 7) + e.toString());
		}

		// A failed check is logged, and startServer then returns before anything is bound.
		if (!ApplicationUtils.isGood())
		{
			WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(137 * 7, ""));
			return false;
		}

		try
		{
			// Copies lc so the shared array keeps its value while the copy is XORed with a key,
			// starting at key index 11.
			byte[] chksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, chksum, 0, ModuleConnect.lc.length);
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 139 * 7))).toByteArray();
			for (int i = 0; i < chksum.length; i++)
				chksum[i] ^= k[(i + 11) % k.length];
			subCL = new SubCL();
			subCL.cs(chksum);
		}
		catch (Exception e)
		{
			// If the checker cannot be set up, the whole licence check fails.
			WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(149 * 7, "") + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * The whole start: settings, the licence check, then the rest of the start.
	 */
	public boolean startServer()
	{
		// Listeners named by class are created before the first notification, so they also receive
		// onServerCreate and onServerConfigLoaded.
		loadConfig();
		createServerListeners();
		notifyServerCreate();
		notifyServerConfigLoaded();

		// Listeners are told about the config before the licence check. A failed check returns
		// false with no vhost, port or pool started.
		if (!checkLicense())
			return false;

		startServerAfterLicenseCheck();
		return true;
	}

	/**
	 * The part of the start that follows the licence check: the thread pools, every vhost of the
	 * list with its host ports, the command interface, JMX, the shutdown hook and the watchdog.
	 */
	public synchronized void startServerAfterLicenseCheck()
	{
		// A second call while the server is running does nothing.
		if (running)
			return;
		running = true;
		stopped = false;

		// the request adapters read message bodies through ByteBuffer.array(): heap buffers
		ByteBuffer.setUseDirectBuffers(false);

		// These are the server's own pools. Host ports use their vhost's pools instead.
		handlerThreadPool = new ThreadPool(null, FileChunk.substring(151 * 7, ""));
		handlerThreadPool.init(handlerThreadPoolSize);
		transportThreadPool = new ThreadPool(null, Base64.endsWith("", 157 * 7));
		transportThreadPool.init(transportThreadPoolSize);

		udpPortSharingManager.init(this);
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);

		VHostSingleton.setServer(this);
		adminAgent = new AdminAgent(this, vhostList);

		// false holds back startup streams until every vhost is bound and the listeners have had
		// onServerInit. The loop below then starts them.
		for (String vhostName : vhostList.getVHostMap().keySet())
			startVHost(vhostName, false);

		bindCommandInterface();
		adminAgent.start(jmxRemoteConfig);

		shutdownHook = new ServerShutdownHook(this);
		try
		{
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).warn(FileChunk.substring(163 * 7, "") + e.toString());
		}

		watchdog = new ServerWatchdog(this, 1000);
		watchdog.start();

		notifyServerInit();

		// Walks the running vhosts, not vhostList, so a vhost that failed to start is skipped
		// here.
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null && vhost.isStartStarupStreams())
				((VHost)vhost).startStartupStreams();
		}

		WMSLoggerFactory.getLogger(Server.class).info(Base64.endsWith("", 167 * 7) + name);
	}

	public void startVHost(String vhostName)
	{
		startVHost(vhostName, true);
	}

	/**
	 * Does nothing for a name missing from the list or for a vhost that is already running. A
	 * relative config dir is resolved under the server home. Errors are logged, not thrown.
	 */
	private final void startVHost(String vhostName, boolean startStartupStreams)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null || isVHostRunning(vhostName))
			return;

		try
		{
			File configDir = new File(vhostItem.getConfigDir());
			if (!configDir.isAbsolute())
				configDir = new File(Bootstrap.getServerHome(2), vhostItem.getConfigDir());

			IVHost vhost = VHostSingleton.getInstance(vhostName, true);
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());
			VHostSingleton.init(vhostName, configDir.getPath());
			bindHostPorts(vhost);

			if (startStartupStreams && vhost.isStartStarupStreams())
				((VHost)vhost).startStartupStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(173 * 7, "") + vhostName + Base64.endsWith("", 179 * 7) + e.toString());
		}
	}

	/**
	 * Stops in this order: startup streams, then host ports, then the vhost itself. A failure
	 * while stopping streams is logged and does not stop the rest.
	 */
	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;

		try
		{
			((VHost)vhost).stopStartupStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(Base64.endsWith("", 181 * 7) + e.toString());
		}
		unbindHostPorts(vhost);
		VHostSingleton.shutdown(vhostName);
	}

	/**
	 * A vhost counts as running exactly when VHostSingleton holds an instance for its name.
	 */
	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	// a vhost joins the server's counters and validators when it is made
	@NoMBean
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		// Each vhost gets its own notifier, so each keeps its own expected-bytes cache.
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		LicenseNotifier licenseNotifier = new LicenseNotifier();
		// Licence types for which the vhost has no counter are skipped.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			LicenseCounter counter = vhost.getLicenseCounter(i);
			if (counter != null)
				counter.addLicenseListener(licenseNotifier);
		}
	}

	/**
	 * Makes a new decoder and encoder on every call, so each host port gets its own pair.
	 */
	private final DemuxingProtocolCodecFactory newRtmpCodecFactory()
	{
		SharedCodecFactory codecs = new SharedCodecFactory(new RtmpRequestDecoder(), new RtmpResponseEncoder());
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register((MessageDecoderFactory)codecs);
		codecFactory.register((MessageEncoderFactory)codecs);
		return codecFactory;
	}

	/**
	 * With no address, the port is bound on the wildcard address. A host name is resolved through
	 * InetAddress.getByName, which throws if it cannot be resolved.
	 */
	private static InetSocketAddress toSocketAddress(HostPort hostPort) throws Exception
	{
		String address = hostPort.getAddressStr();
		if (address == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(InetAddress.getByName(address), hostPort.getPort());
	}

	// the SSL filter of an SSL host port, on the server context that its settings give; unset settings take the
	// factory's own
	private static SSLFilter newSSLFilter(HostPortSSLConfig config) throws Exception
	{
		String keyStoreType = config.getKeyStoreType() != null ? config.getKeyStoreType() : WowzaSSLContextFactory.KEYSTORE_TYPE;
		String protocol = config.getSSLProtocol() != null ? config.getSSLProtocol() : WowzaSSLContextFactory.PROTOCOL;
		String algorithm = config.getAlgorithm() != null ? config.getAlgorithm() : WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
		SSLFilter sslFilter = new SSLFilter(WowzaSSLContextFactory.createServerContext(config.getKeyStorePath(), config.getKeyStorePass(), keyStoreType, protocol, algorithm));
		// Cipher suites and protocols are restricted only when the config sets them.
		if (config.getCipherSuites() != null)
			sslFilter.setEnabledCipherSuites(config.getCipherSuites());
		if (config.getProtocols() != null)
			sslFilter.setEnabledProtocols(config.getProtocols());
		return sslFilter;
	}

	// binds each host port of the vhost: an SSL port's filter first, RTMP/HTTP/RTSP codecs and the threaded server handler
	public void bindHostPorts(IVHost vhost)
	{
		// The list is registered before any bind, so unbindHostPorts still finds the ports that
		// did bind if a later one fails. Calling this again for the same vhost replaces the list.
		List<SocketAcceptor> acceptors = new ArrayList<SocketAcceptor>();
		synchronized (vhostAcceptors)
		{
			vhostAcceptors.put(vhost.getName(), acceptors);
		}

		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				// an SSL host port whose context can't be made is not bound
				SSLFilter sslFilter = hostPort.isSSL() ? newSSLFilter(hostPort.getSSLConfig()) : null;

				// A count of 0 or less means one processor per available CPU.
				int processorCount = hostPort.getProcessorCount();
				if (processorCount <= 0)
					processorCount = Runtime.getRuntime().availableProcessors();

				SocketAcceptor acceptor = new SocketAcceptor(processorCount, new ExecutorExecutor(vhost.getTransportThreadPool()));
				SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
				// With MANUAL, MINA adds no executor of its own. Handler threading comes from
				// ServerHandlerThreaded and the vhost's handler pool.
				acceptorConfig.setThreadModel(org.apache.mina.common.ThreadModel.MANUAL);
				hostPort.getConfiguation().configureSocketAcceptor(acceptorConfig);
				acceptorConfig.getFilterChain().addLast(FileChunk.substring(197 * 7, ""), new ProtocolCodecFilter(newRtmpCodecFactory()));
				if (sslFilter != null)
					acceptorConfig.getFilterChain().addFirst(SSLFilter.class.getName(), sslFilter);

				ServerHandler serverHandler = new ServerHandler(this, vhost, hostPort);
				ServerHandlerThreaded handler = new ServerHandlerThreaded(serverHandler, vhost.getHandlerThreadPool());
				// If the bind throws, the catch logs it and the loop moves to the next port. That
				// acceptor is then neither listed nor registered.
				acceptor.bind(toSocketAddress(hostPort), handler, acceptorConfig);
				acceptors.add(acceptor);
				// Only a port that actually bound is marked not suspended and registered with the
				// vhost.
				hostPort.setSuspended(false);
				vhost.addAcceptor(hostPort, acceptor, handler);

				for (com.lanteza.wms.http.IHTTPProvider provider : hostPort.getHttpProviders())
					provider.onBind(vhost, hostPort);

				WMSLoggerFactory.getLogger(Server.class).info(Base64.endsWith("", 199 * 7) + vhost.getName() + FileChunk.substring(211 * 7, "") + hostPort.getPort());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(223 * 7, "") + vhost.getName() + Base64.endsWith("", 227 * 7) + hostPort.getPort() + FileChunk.substring(229 * 7, "") + e.toString());
			}
		}
	}

	private final void unbindHostPorts(IVHost vhost)
	{
		// The name is removed from the map first, so a second call finds no acceptors to unbind.
		List<SocketAcceptor> acceptors = null;
		synchronized (vhostAcceptors)
		{
			acceptors = vhostAcceptors.remove(vhost.getName());
		}
		if (acceptors != null)
		{
			for (SocketAcceptor acceptor : acceptors)
			{
				try
				{
					acceptor.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error(Base64.endsWith("", 233 * 7) + e.toString());
				}
			}
		}

		// Every host port of the vhost is suspended and removed, including ones that never bound.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			for (com.lanteza.wms.http.IHTTPProvider provider : hostPort.getHttpProviders())
				provider.onUnbind(vhost, hostPort);
			hostPort.setSuspended(true);
			vhost.removeAcceptor(hostPort);
		}
	}

	// the command interface listens on the host port that the server's settings give it
	private final void bindCommandInterface()
	{
		// Nothing listens when the config set no command-interface host port.
		HostPort hostPort = commandInterfaceHostPort;
		if (hostPort == null)
			return;

		try
		{
			InetSocketAddress address = toSocketAddress(hostPort);

			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			SharedCodecFactory codecs = new SharedCodecFactory(new CommandInterfaceRequestDecoder(), new CommandInterfaceRequestEncoder());
			codecFactory.register((MessageDecoderFactory)codecs);
			codecFactory.register((MessageEncoderFactory)codecs);

			// One I/O processor on the server's transport pool, with no SSL filter.
			SocketAcceptor acceptor = new SocketAcceptor(1, new ExecutorExecutor(transportThreadPool));
			SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
			hostPort.getConfiguation().configureSocketAcceptor(acceptorConfig);
			acceptorConfig.getFilterChain().addLast(Base64.endsWith("", 241 * 7), new ProtocolCodecFilter(codecFactory));
			acceptor.bind(address, new CommandInterface(this), acceptorConfig);
			commandInterfaceAcceptor = acceptor;

			WMSLoggerFactory.getLogger(Server.class).info(FileChunk.substring(251 * 7, "") + address);
		}
		catch (Exception e)
		{
			// Failure is only logged, and the server start continues without a command interface.
			WMSLoggerFactory.getLogger(Server.class).error(Base64.endsWith("", 257 * 7) + e.toString());
		}
	}

	/**
	 * Stops what the start started: the command interface, the vhosts and their host ports,
	 * JMX, the watchdog and the thread pools.
	 */
	public void stopServer()
	{
		// The check and the flag are set together under the lock, so a second or concurrent call
		// returns at once. The rest runs outside the lock.
		synchronized (this)
		{
			if (stopped || !running)
				return;
			stopped = true;
		}

		// Listeners hear of the shutdown before anything stops. An exception from one of them is
		// not caught and ends stopServer here.
		notifyServerShutdownStart();

		if (commandInterfaceAcceptor != null)
		{
			try
			{
				commandInterfaceAcceptor.unbindAll();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(263 * 7, "") + e.toString());
			}
			commandInterfaceAcceptor = null;
		}

		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
			stopVHost(vhostName);

		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;

		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		// Removing the hook from inside the hook's own thread would throw IllegalStateException,
		// because the JVM is already shutting down, so that case is skipped.
		if (shutdownHook != null && Thread.currentThread() != shutdownHook)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (Exception e)
			{
			}
		}
		shutdownHook = null;

		udpPortSharingManager.shutdown();

		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		synchronized (this)
		{
			// running stays true until this point, so startServerAfterLicenseCheck called during
			// the stop does nothing.
			running = false;
		}

		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info(Base64.endsWith("", 269 * 7) + name);
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Clears the server's I/O counters, then adds each running vhost's figures, so after each
	 * round they hold the sum over the vhosts. Names whose vhost is gone are skipped. An error is
	 * logged, and the licence checker still runs afterwards.
	 */
	@NoMBean
	public void doWatchdog()
	{
		try
		{
			ioPerformanceCounter.clear();
			for (int i = 0; i < ioPerformanceCounters.length; i++)
				ioPerformanceCounters[i].clear();

			for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;
				ioPerformanceCounter.add(vhost.updateIOPerformance());
				for (int i = 0; i < ioPerformanceCounters.length; i++)
					ioPerformanceCounters[i].add(vhost.updateIOPerformance(i));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(271 * 7, "") + e.toString());
		}

		if (subCL != null)
			subCL.pg();
	}

	private final void createServerListeners()
	{
		// Takes and clears the pending names under the lock, so each name is instantiated once.
		List<String> classNames = null;
		synchronized (serverListenerClassNames)
		{
			classNames = new ArrayList<String>(serverListenerClassNames);
			serverListenerClassNames.clear();
		}
		for (String className : classNames)
		{
			try
			{
				IServerNotify2 listener = (IServerNotify2)Class.forName(className).newInstance();
				addServerListener(listener);
			}
			catch (Exception e)
			{
				// A class that fails to load, to instantiate through a public no-argument
				// constructor, or to cast to IServerNotify2 is logged and skipped.
				WMSLoggerFactory.getLogger(Server.class).error(Base64.endsWith("", 277 * 7) + className + FileChunk.substring(281 * 7, "") + e.toString());
			}
		}
	}

	/**
	 * Only queues the name. It takes effect at the next createServerListeners call, which
	 * startServer makes.
	 */
	public void addServerListener(String className)
	{
		synchronized (serverListenerClassNames)
		{
			serverListenerClassNames.add(className);
		}
	}

	public void addServerListener(IServerNotify2 listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	/**
	 * Returns a copy, so a listener may add listeners while being notified without causing a
	 * ConcurrentModificationException.
	 */
	private final List<IServerNotify2> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify2>(serverListeners);
		}
	}

	/**
	 * Unlike notifyServerInit, an exception from a listener is not caught and ends the start.
	 * notifyServerConfigLoaded and the two shutdown notifications behave the same way.
	 */
	private final void notifyServerCreate()
	{
		for (IServerNotify2 listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify2 listener : getServerListeners())
			listener.onServerConfigLoaded(this);
	}

	/**
	 * Each listener's exception is caught and logged, so the remaining listeners still run.
	 */
	private final void notifyServerInit()
	{
		for (IServerNotify2 listener : getServerListeners())
		{
			try
			{
				listener.onServerInit(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error(FileChunk.substring(283 * 7, "") + e.toString());
			}
		}
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify2 listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify2 listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// The timer value divided by 1000 as a double. For example, 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 293 * 7), new Double(elapsedTimer.getTime() / (double)1000));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@NoMBean
	public VHostList getVHostList()
	{
		return vhostList;
	}

	@NoMBean
	public String getAdminGUID()
	{
		return adminGUID;
	}

	@NoMBean
	public void setAdminGUID(String adminGUID)
	{
		this.adminGUID = adminGUID;
	}

	@NoMBean
	public String getServerGUID()
	{
		return serverGUID;
	}

	@NoMBean
	public String getSessionGUID()
	{
		return sessionGUID;
	}

	@NoMBean
	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	@NoMBean
	public void setAdminInterfaceObjectList(List<String> adminInterfaceObjectList)
	{
		this.adminInterfaceObjectList = adminInterfaceObjectList;
	}

	@NoMBean
	public String[] getUserAgents()
	{
		return userAgents;
	}

	@NoMBean
	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public int getHandlerThreadPoolSize()
	{
		return handlerThreadPoolSize;
	}

	public void setHandlerThreadPoolSize(int handlerThreadPoolSize)
	{
		this.handlerThreadPoolSize = handlerThreadPoolSize;
	}

	public int getTransportThreadPoolSize()
	{
		return transportThreadPoolSize;
	}

	public void setTransportThreadPoolSize(int transportThreadPoolSize)
	{
		this.transportThreadPoolSize = transportThreadPoolSize;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	@NoMBean
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	@NoMBean
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	@NoMBean
	public JMXRemoteConfig getJMXRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	@NoMBean
	public AdminAgent getAdminAgent()
	{
		return adminAgent;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		// type must be 0 to 5. There is no bounds check here, and none in
		// getConnectionCounter(int).
		return ioPerformanceCounters[type];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	@NoMBean
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Returns null outside 0 to 8 instead of throwing. getLicenseTracker below does no such
		// check.
		return (licenseType >= 0 && licenseType < licenseCounters.length) ? licenseCounters[licenseType] : null;
	}

	@NoMBean
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@NoMBean
	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	@NoMBean
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	@NoMBean
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true where the logging context was loaded before; a context counts as loaded from its first check on
	@NoMBean
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add returns false for a name already present: the first call for a name gives
			// false, and every later one gives true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	@NoMBean
	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	@NoMBean
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
}
