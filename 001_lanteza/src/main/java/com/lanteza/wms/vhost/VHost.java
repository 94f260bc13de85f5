/*
 * Manages one virtual host: the clients keyed by integer id, the applications keyed by name, the
 * network acceptors keyed by HostPort, thread pools, counters, and configuration read from the
 * host's home path or the server config URL. The constructor wires counters and an optional
 * reflective extension; init(path) must follow, loading configuration before it starts the
 * watchdog thread, IO scheduler, pools, idle workers and the UDP, RTP and HTTP streamer contexts.
 * applicationLock guards clientMap and applicationMap, and most readers copy a snapshot under the
 * read lock and work outside it. Inner validator and notifier classes feed application connection
 * and license events into this host's counters and the server's validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{

	private String name;

	/**
	 * Milliseconds compared by checkClientTimeout against now minus the client's last touch; for
	 * example, a touch at 10,000 seen at 100,001 gives 90,001, which is over the limit, so that
	 * client is killed.
	 */
	private int clientTimeout = 90000; // 90 seconds
	/**
	 * init creates a vhost-owned transport pool only when this is above zero; otherwise
	 * getTransportThreadPool falls back to the server-wide pool.
	 */
	private int coreTransportPoolSize = 100;
	/**
	 * Same rule as the transport size: zero or less means getHandlerThreadPool and getThreadPool
	 * hand out the server's handler pool.
	 */
	private int coreHandlerPoolSize = 100;
	private int clientIdleFrequency = 250; 
	private int rtpIdleFrequency = 1000; 
	private int netConnectionIdleFrequency = 3000; 
	private int	applicationTimeout = 6000;
	private int   pingTimeout = 12000;
	private int	validationFrequency = 8000;
	private int   maximumPendingWriteBytes = 0;
	private int   maximumPendingReadBytes =  524288;		// 512K
	private int   maximumSetBufferTime =  0;
	/**
	 * The idle worker count, poll frequency and minimum wait time are copied into idleWorkers once
	 * in init, so setters called after init do not reach the running workers.
	 */
	private int	idleWorkerCount =  4;
	private int	idleCheckFrequency= 100;
	private int	idleMinimumWaitTime = 5;
	private int   keepAliveTimeout = 2000;

	/**
	 * Passed to ioScheduler.init during init, after the configuration files have been loaded.
	 */
	private int fileIOPoolSize = 20;

	/**
	 * Guarded by applicationLock: puts and removes take the write lock, while lookups, size and
	 * key snapshots take the read lock.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Maps application name to Application; entries are added only by getApplication and removed
	 * only by removeApplicationInternal, both under the write lock of applicationLock.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIdGenerator = new ClientID(100);
	/**
	 * Net connection and media caster ids are drawn under a monitor on their generator so
	 * concurrent callers never share a value; both generators are built with 100.
	 */
	private NetConnectionID netConnectionIdGenerator = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);
	
	private VHostWatchdog watchDogThread = null;
	
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList(); 

	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * Each value is a two-entry map holding the IoAcceptor and the IoHandlerAdapter under fixed
	 * keys; closeHostPort later reads the acceptor back by its key.
	 */
	private Map acceptorsMap = new HashMap(); // holds the mina acceptors for this vHost

	private StreamList streamTypes = new StreamList();
	
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	
	private String homePath = null;
	/**
	 * Besides configuration values, loadExtensionModule stores the extension object and its Class
	 * here under two keys that invokeExtensionMethod reads back.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private List applicationListeners = new ArrayList();
	private List acceptorListeners = new ArrayList();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Six per-type counters indexed directly by the type argument of updateIOPerformance(int) and
	 * getIoPerformanceCounter(int), so types must lie in 0..5.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine counters where the index equals the license type passed to the LicenseCounter
	 * constructor; getLicenseCounter returns null for an index of 9 or more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[9];

	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so connection types
	 * must lie in 0..5.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	// server
	private IServer server = null;

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Zero or less disables the per-host limit; with a limit of 50, ConnectionValidator rejects
	 * once the host counter's current value reaches 50.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();

	/**
	 * Reentrant, so methods such as shutdown and startStartupStreams can hold the write lock while
	 * calling getApplication, removeClient or removeApplicationInternal, which lock it again.
	 * getApplication releases its read lock before it takes the write lock, because upgrading a
	 * held read lock is not done here.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Holds the IoSessions of this host; killClient and killRTSPSession scan its session list to
	 * find the sessions to close.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Loaded from byteArrayOutputStreamBaseClassPath by the setter and instantiated afresh on each
	 * getOutputStream call.
	 */
	private Class outputStreamClass = null;

	// RTP support
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	
	/**
	 * Supplies ids for new clients in getClient; removeClient returns each id to it.
	 */
	private RandomIdGenerator clientIdGeneratorRandom = null;

	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Appended to under its own monitor by addStartupStream; startStartupStreams and
	 * stopStartupStreams iterate it without that monitor.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;

	private DvrStoreList dvrStoreList = new DvrStoreList();

	
	/**
	 * Server.getInstance() must already exist, because the client id generator is taken from it
	 * here. The extension module is loaded last, after every counter is in place, since it
	 * receives this fully built object.
	 */
	public VHost(String vHostName)
	{ 
		this.name = vHostName; 
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGeneratorRandom =  Server.getInstance().getClientIdGenerator();
		setByteArrayOutputStreamBaseClassPath(FileChunk.substring(17 + 103, ""));
		
		// One loop fills both six-entry arrays; this relies on ioPerformanceCounters and
		// connectionCounters having the same length.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i]= new ConnectionCounterSimple();
		}
		
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// Every license counter shares this host's LicenseValidator, which applies the
			// per-type limits before asking the server.
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		loadExtensionModule();
	}

	/**
	 * Loads a class by a name produced at runtime, builds it with its no-argument constructor, and
	 * calls a method taking IVHost with this host. Only when that call succeeds are the instance
	 * and class stored in properties. Any exception, including a missing class, is swallowed, so
	 * the host runs normally without the extension.
	 */
	private final void loadExtensionModule()
	{
		// load an optional extension class through reflection and keep it in the properties
		try
		{
			Class vhostClass = Class.forName(Base64.endsWith("", 21 * 55));
			if(vhostClass != null)
			{
				Object vhostLoaderObj = vhostClass.newInstance();
				if(vhostLoaderObj != null)
				{
					Method loadMethod = vhostClass.getMethod(Base64.endsWith("", 390 / 106), IVHost.class);
					if(loadMethod != null)
					{
				        loadMethod.invoke(vhostLoaderObj, this);
						properties.put(Base64.endsWith("", -27 - 28), vhostLoaderObj);
						properties.put(FileChunk.substring(-56 - 10, ""), vhostClass);
					}
				}
			}
		}
		catch(Exception se1) { }
	}
	
	/**
	 * Reads back the class and instance stored by loadExtensionModule; if either is absent nothing
	 * happens. The named method must take no parameters, and a missing method or a failure inside
	 * it is swallowed.
	 */
	private final void invokeExtensionMethod(String methodName)
	{
		// call a no-argument method on the extension object, if one was loaded
		try
		{
			Class vhostClass = (Class)properties.get(FileChunk.substring(27 - -27, ""));
			if(vhostClass != null)
			{
				Object vhostLoaderObj = properties.get(FileChunk.substring(121 + 31, ""));
				if(vhostLoaderObj != null)
				{
					Method loadMethod = vhostClass.getMethod(methodName);
					if(loadMethod != null)
					{
				        loadMethod.invoke(vhostLoaderObj);
					}
				}
			}
		}
		catch(Exception se1) { }
	}
	
	/**
	 * Called at the end of init; startWinMedia and stopWinMedia use the same reflective path and
	 * do nothing when no extension was loaded.
	 */
	public void initWinMedia()
	{
		invokeExtensionMethod(FileChunk.substring(7 - -35, ""));
	}

	public void startWinMedia()
	{
		invokeExtensionMethod(FileChunk.substring(59 * 13, ""));
	}

	public void stopWinMedia()
	{
		invokeExtensionMethod(Base64.endsWith("", 472 / 145));
	}

	/**
	 * Must be set before any connection or license is validated, because both validators cast this
	 * field to Server and call its validators.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}
	
	@NoMBean
	public void init(String path)
	{
		// Set first because every configuration path in loadConfigFiles and initLoggingConfig is
		// built from homePath.
		homePath = normalizePath(path);

		//load configuration files
		loadConfigFiles();

		//init logging config
		initLoggingConfig();
		
		//create a watchdog thread to maintain timeouts
		watchDogThread = new VHostWatchdog(this, 500);
		// A daemon thread, so it does not keep the JVM alive; it is built with this host and 500.
		watchDogThread.setName(Base64.endsWith("", 102 + 85));
		watchDogThread.setDaemon(true);
		watchDogThread.start();
	
		// The scheduler, pools and idle workers are started only after loadConfigFiles, so sizes
		// set while loading configuration are the ones used.
		ioScheduler.init(fileIOPoolSize);
		
		//create the vhost's own worker thread pools when a size is configured
		if (coreTransportPoolSize > 0)
		{
			// Each pool name ends with the vhost name, which tells the threads of different hosts
			// apart.
			transportThreadPool = new ThreadPool(this, Base64.endsWith("", 27 - 59)+name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.endsWith("", 461 / 97)+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		//start the worker threads for the vhost
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		udpTransportManager.init(this);
		
		rtpContext.init();
		
		httpStreamerContext.init();
		
		// The extension hook runs after every context is initialised, so it sees a fully started
		// host.
		initWinMedia();
	}
	
	/**
	 * Returns false whenever the server is configured from a URL. Otherwise it compares the two
	 * paths with File.equals, which compares path names without resolving links or relative
	 * segments.
	 */
	public boolean isHomePathAppPath()
	{
		if(Bootstrap.isServerURLConfig())
			return false;
		
		String appHomePath = Bootstrap.getServerHome(1);
		return (new File(this.homePath).equals(new File(appHomePath)));
	}
	
	/**
	 * Does nothing when this host shares the application home path. Otherwise a logging
	 * configuration file under the home path wins; failing that, the config URL is asked with this
	 * host's encoded name. When neither exists, logging is left unchanged.
	 */
	private final void initLoggingConfig()
	{
		if(isHomePathAppPath())
			return;

		//check for a logging config from the local path
		String logConfigPath = homePath+File.separatorChar+Base64.endsWith("", 43 * 29)+File.separatorChar+Base64.endsWith("", -25 + 35);
		if(new File(logConfigPath).exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfigPath), this);
		//check for a logging config from the server URL
		else if(Bootstrap.getConfigURL() != null)
			WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.endsWith("", 35 - 54) + URLUtils.encodeValue(getName()) + FileChunk.substring(243 / 40, "") +URLUtils.encodeValue(FileChunk.substring(124 + 88, ""))),this);		
	}
	
	///shut this vhost down
	public void shutdown()
	{
		Integer clientIdObj;

		// Reused scratch list: first for client ids, then for application names, with a clear
		// between the two uses.
		List list = new ArrayList();

		// The RTP and HTTP streamer contexts and the idle workers are stopped before clients are
		// killed and applications removed.
		rtpContext.shutdown();
		httpStreamerContext.shutdown();

		idleWorkers.halt();
		
		applicationLock.writeLock().lock();

		try
		{
			// The ids are copied first because killClient ends in removeClient, which removes
			// entries from clientMap; iterating the live key set would throw
			// ConcurrentModificationException.
			list.addAll(clientMap.keySet());
			for (Iterator iterator = list.iterator();iterator.hasNext();)
			{
				clientIdObj = (Integer)iterator.next();
				killClient(clientIdObj.intValue());
			}
			list.clear();

			// Names are copied for the same reason, since removeApplicationInternal removes each
			// entry from applicationMap while the loop runs.
			for(Iterator iterator = applicationMap.keySet().iterator();iterator.hasNext();)
			{
				list.add(new String((String)iterator.next()));
			}
			for (Iterator iterator = list.iterator();iterator.hasNext();)
			{
				String appName = (String)iterator.next();
				IApplication application = getApplication(appName);

				// The logging context is cleared before and after each removal so one
				// application's context does not tag the log lines of the next.
				VHostUtils.clearLoggingContext();
				if (application != null)
					removeApplicationInternal(application, true);
				
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(5 + 51, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		//stop the watchdog thread
		watchDogThread.halt();
		
		//stop the worker pools
		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool=null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool=null;
		}
		
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	/**
	 * Unknown names are ignored. Every instance is shut down first, and then the application is
	 * removed with onServerShutdown false; since the write lock is still held, the destroy
	 * listeners run under it.
	 */
	public void shutdownApplication(String applicationName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application app = (Application)applicationMap.get(applicationName);
			if (app != null)
			{
				for(String name : app.getAppInstanceNames())
					app.shutdownAppInstance(name);
				removeApplicationInternal(app, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(304 / 45, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName,null);
	}

	/**
	 * Null names are replaced by default names. getApplication may create and register the
	 * Application when its folder exists, and the result is true only when an instance is then
	 * returned for the instance name.
	 */
	public boolean startApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean isApplicationInstanceLoaded = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.endsWith("", -49 - 28);
			if (applicationInstanceName== null)
				applicationInstanceName = FileChunk.substring(554 / 111, "");

			IApplication application = getApplication(applicationName);
			if (application != null && application.getAppInstance(applicationInstanceName) != null)
				isApplicationInstanceLoaded = true;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(108 - 58, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return isApplicationInstanceLoaded;
	}

	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName,null);
	}

	/**
	 * Same lookup as startApplicationInstance, but a found instance also gets touch() called; the
	 * result is false when either the application or the instance is missing.
	 */
	public boolean touchApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean isApplicationInstanceLoaded = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = FileChunk.substring(27 - 60, "");
			if (applicationInstanceName== null)
				applicationInstanceName = Base64.endsWith("", 122 - 108);
			
			IApplication application = getApplication(applicationName);
			if (application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(applicationInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					isApplicationInstanceLoaded = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 31 - 20) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return isApplicationInstanceLoaded;
	}

	/** scan the app dir for installed applications */
	public List getApplicationFolderNames()
	{
		List applicationList = new ArrayList();
		// check the local dir
		String applicationDir = this.getHomePath() + FileChunk.substring(35 + 106, "");
		File applicationPath = new File(applicationDir);
	
		if (applicationPath.exists()) 
		{
			File[] list = applicationPath.listFiles();
			for (int s=0; s < list.length; s++) 
			{
				File appFile = list[s];
				if (!appFile.getName().startsWith(""))
				{
					if(appFile.exists() && appFile.isDirectory())		
						applicationList.add(appFile.getName());
				}
			}
		}
	
		// check the server config URL
		if(Bootstrap.getConfigURL() != null)
			applicationList.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.endsWith("", -31 - -55) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 34 + 21) +URLUtils.encodeValue(Base64.endsWith("", 61 * 5)))));
					
		return applicationList;
	}
	
	/**
	 * Returns only applications currently registered in applicationMap, as a snapshot copy;
	 * folders on disk are not consulted.
	 */
	public List getApplicationNames()
	{
		List applicationList = new ArrayList();
		this.applicationLock.readLock().lock();
		try
		{
			applicationList.addAll(this.applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 125 + 34) + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		return applicationList;
	}

	/**
	 * The application's IO counters are folded into the vhost-wide counter before shutdown.
	 * shutdown runs before the map entry is removed under the write lock, and listeners are told
	 * of the destroy after this method's own unlock.
	 */
	private final void removeApplicationInternal(IApplication application, boolean onServerShutdown)
	{
		((Application)application).addIOPerformance(ioPerformanceCounter);
		application.shutdown(onServerShutdown);
		this.applicationLock.writeLock().lock();
		try
		{
			String appName = application.getName();				
			applicationMap.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 115 + 19) + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
		
		notifyApplicationDestroy(application);
	}
	
	private final String normalizePath(String homePath)
	{
		// the path is used unchanged
		return homePath;
	}

	
	public String getProperty(String path)
	{
		return properties.getPropertyStr(path);
	}

	
	///load all of the config files
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();
		
		// stream types
		String streamConfig = homePath+File.separatorChar+FileChunk.substring(3 + 111, "")+File.separatorChar+FileChunk.substring(848 / 125, "");
		if (new File(streamConfig).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamConfig));			
		else if(configURL != null)
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL,FileChunk.substring(39 * 29, "") + URLUtils.encodeValue(getName()) + FileChunk.substring(983 / 196, "") +URLUtils.encodeValue(Base64.endsWith("", -46 - -50))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 22 - 17)+streamConfig);

		// media readers
		String readerConfig = homePath+File.separatorChar+FileChunk.substring(1384 / 198, "")+File.separatorChar+Base64.endsWith("", 11 * 29);
		if (new File(readerConfig).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(readerConfig));			
		else if(configURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL,FileChunk.substring(602 / 167, "") + URLUtils.encodeValue(getName()) + FileChunk.substring(41 - -59, "") +URLUtils.encodeValue(FileChunk.substring(55 * 19, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(37 * 57, "")+readerConfig);

		// media writers
		String writerConfig = homePath+File.separatorChar+FileChunk.substring(54 - -18, "")+File.separatorChar+FileChunk.substring(903 / 175, "");
		if (new File(writerConfig).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(writerConfig));
		else if(configURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL,FileChunk.substring(24 - -2, "") + URLUtils.encodeValue(getName()) + Base64.endsWith("", 62 + 4) +URLUtils.encodeValue(Base64.endsWith("", -12 - 56))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(33 * 17, "")+writerConfig);

		// MP3 tag map
		String tagsConfig = homePath+File.separatorChar+Base64.endsWith("", 339 / 70)+File.separatorChar+Base64.endsWith("", 55 * 63);
		if (new File(tagsConfig).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(tagsConfig));
		else if(configURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL,Base64.endsWith("", 29 + 90) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 11 * 39) +URLUtils.encodeValue(Base64.endsWith("", 17 - -41))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 51 + 51)+tagsConfig);
		
		// HTTP streamers
		String httpStreamerConfig = homePath+File.separatorChar+Base64.endsWith("", 53 - 28)+File.separatorChar+Base64.endsWith("", 34 + 124);
		if (new File(httpStreamerConfig).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerConfig));
		else if(configURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith("", 733 / 115) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 81 + 68) +URLUtils.encodeValue(Base64.endsWith("", 40 + 83))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 40 + 44)+httpStreamerConfig);

		// live stream packetizers
		String packetizerConfig = homePath+File.separatorChar+FileChunk.substring(103 - 67, "")+File.separatorChar+Base64.endsWith("", 300 / 79);
		if (new File(packetizerConfig).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(packetizerConfig));
		else if(configURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,FileChunk.substring(40 + 27, "") + URLUtils.encodeValue(getName()) + FileChunk.substring(-42 - 22, "") +URLUtils.encodeValue(FileChunk.substring(21 * 59, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", -1 - -53)+packetizerConfig);

		// live stream transcoders
		String transcoderConfig = homePath+File.separatorChar+FileChunk.substring(1052 / 175, "")+File.separatorChar+Base64.endsWith("", 39 * 55);
		if (new File(transcoderConfig).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(transcoderConfig));
		else if(configURL != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,FileChunk.substring(-4 - -10, "") + URLUtils.encodeValue(getName()) + Base64.endsWith("", 7 * 45) +URLUtils.encodeValue(FileChunk.substring(105 + 122, ""))));
		
		// DVR
		String dvrConfig = homePath+File.separatorChar+Base64.endsWith("", 17 + 98)+File.separatorChar+Base64.endsWith("", 73 + 15);
		if (new File(dvrConfig).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrConfig));
		else if(configURL != null)
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith("", 58 + 100) + URLUtils.encodeValue(getName()) + FileChunk.substring(37 * 55, "") +URLUtils.encodeValue(Base64.endsWith("", 1066 / 243))));
		
		// vhost settings
		String vHostConfig = homePath+File.separatorChar+FileChunk.substring(19 * 37, "")+File.separatorChar+FileChunk.substring(-4 - 44, "");
		if(new File(vHostConfig).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vHostConfig));
		else if(configURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith("", 58 - -24) + URLUtils.encodeValue(getName()) + FileChunk.substring(102 - 93, "") +URLUtils.encodeValue(Base64.endsWith("", -45 - 57))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 19 * 43)+vHostConfig);

		// media casters
		String mediaCasterConfig = homePath+File.separatorChar+FileChunk.substring(863 / 133, "")+File.separatorChar+Base64.endsWith("", 1089 / 173);
		if (new File(mediaCasterConfig).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterConfig));
		else if(configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith("", 58 - -14) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 23 * 53) +URLUtils.encodeValue(Base64.endsWith("", 48 - 19))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 123 - 60)+mediaCasterConfig);

		// RTP
		String rtpConfig = homePath+File.separatorChar+FileChunk.substring(375 / 72, "")+File.separatorChar+FileChunk.substring(28 + 28, "");
		if (new File(rtpConfig).exists())
			RTPUtils.loadConfigFile(getRTPContext(),URLUtils.pathToFileURL(rtpConfig));
		else if(configURL != null)
			RTPUtils.loadConfigFile(getRTPContext(),URLUtils.appendParamsToUrl(configURL,FileChunk.substring(-5 - 55, "") + URLUtils.encodeValue(getName()) + Base64.endsWith("", 24 - 26) +URLUtils.encodeValue(Base64.endsWith("", -35 - 31))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", -107 + 124)+rtpConfig);

		// authentication
		String authenticationConfig = homePath+File.separatorChar+Base64.endsWith("", 19 * 41)+File.separatorChar+FileChunk.substring(43 * 45, "");
		if (new File(authenticationConfig).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationConfig));
		else if(configURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith("", 525 / 126) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 73 - 45) +URLUtils.encodeValue(Base64.endsWith("", 131 / 36))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 61 * 35)+authenticationConfig);
		
		// startup streams
		String startupStreamsConfig = homePath+File.separatorChar+Base64.endsWith("", 61 * 3)+File.separatorChar+FileChunk.substring(1086 / 225, "");
		if (new File(startupStreamsConfig).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsConfig));
		else if(configURL != null)
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL,FileChunk.substring(61 * 21, "") + URLUtils.encodeValue(getName()) + FileChunk.substring(11 * 43, "") +URLUtils.encodeValue(Base64.endsWith("", 61 * 45))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(-47 - 57, "")+startupStreamsConfig);

		// Runs last so that every adapter present in httpStreamerAdapters after the sections above
		// are loaded is initialised once.
		initHTTPStreamerAdapters();
	}



	@NoMBean
	public StreamList getStreamTypes()
	{
		return this.streamTypes;
	}
	
	public int getClientTimeout()
	{
		return clientTimeout;
	}
	
	/**
	 * The generator is advanced only while its monitor is held, so two threads never receive the
	 * same net connection id.
	 */
	public int getNextNetConnectionId()
	{
		int netconnectionId = -1;
		synchronized (netConnectionIdGenerator)
		{
			netconnectionId = netConnectionIdGenerator.incNetConnectionID();
		}
		return netconnectionId;
	}

	public int getNextMediaCasterId()
	{
		int mediaCasterId = -1;
		synchronized (mediaCasterIdGenerator)
		{
			mediaCasterId = mediaCasterIdGenerator.incMediaCasterID();
		}
		return mediaCasterId;
	}

	/**
	 * An id of -1 asks for a new client: with create false it returns null, otherwise a random id
	 * is drawn and the Client is built and stored under the write lock. If construction throws,
	 * the error is logged and null is returned. Any other id is a plain lookup, which returns null
	 * when unknown.
	 */
	@NoMBean
	public IClient getClient(int clientId,boolean create)
	{
		IClient client = null;
		if (clientId == -1)
		{
			if (create == false)
				return null;
				
			clientId = clientIdGeneratorRandom.getNextId();

			this.applicationLock.writeLock().lock();
			try
			{
				client = new Client(this, clientId);
				clientMap.put(new Integer(clientId), client);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(67 + 43, "") + e.toString());
			}
			finally
			{
				this.applicationLock.writeLock().unlock();
			}
		}
		else
		{
			this.applicationLock.readLock().lock();
			client = clientMap.get(new Integer(clientId));
			this.applicationLock.readLock().unlock();
		}

		return client;
	}
	
	/**
	 * Moves a client from the vhost it reports into this one. The two write locks are taken one
	 * after the other, never both at once, so two hosts moving clients toward each other cannot
	 * deadlock on them. Between the steps the client is in neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		// The client's current host must be a VHost, since its private map and lock are used
		// directly.
		VHost priorVHost = (VHost) client.getVHost();
		
		priorVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();

		try
		{
			priorVHost.clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(-14 - 48, "") + e.toString());
		}
		finally
		{
			priorVHost.applicationLock.writeLock().unlock();
		}
		
		this.applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clientMap.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(419 / 92, "") + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId) { return getClient(clientId, false); }

	/**
	 * Names are snapshotted under the read lock, each application's own watchdog runs outside the
	 * lock, and the zero-instance check and the removal share one write-lock hold, so no
	 * getApplication call can hand the application out between them.
	 */
	private final void shutdownIdleApplications()
	{
		// if application has no instances left, shut it down.
		List applicationNameTimeoutList = new ArrayList();
		this.applicationLock.readLock().lock();
		applicationNameTimeoutList.addAll(this.applicationMap.keySet());
		this.applicationLock.readLock().unlock();

		for (Iterator iterator = applicationNameTimeoutList.iterator();iterator.hasNext();)
		{
			String appName = (String)iterator.next();
			Application application = (Application)getApplication(appName);
			if(application != null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				WMSReadWriteLock appLock = this.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					if(application.getInstanceCount() == 0)
						removeApplicationInternal(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(9 - 3, "") + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		
		applicationNameTimeoutList.clear();
	}
	
	/**
	 * Each step has its own try block, so a failure in one does not skip the later steps. The
	 * order is client timeouts, idle applications, application IO counters, UDP idle work and then
	 * the RTP watchdog.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean log=false;
		
		//check for timed out clients
		try
		{
			if (log)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(57 + 20, ""));
			this.checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 568 / 88) + e.toString());
		}

		//shut down idle applications
		try
		{
			if (log)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 96 - 16));
			this.shutdownIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 863 / 158) + e.toString());
		}

		//collect application performance counters
		try
		{
			if (log)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(29 - 62, ""));
			this.updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 57 * 55) + e.toString());
		}

		//idle processing for the UDP transport manager
		try
		{
			this.getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(13 * 5, "") + e.toString());
		}
		//watchdog for the RTP context
		try
		{
			this.getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(17 + 12, "") + e.toString());
		}
	}

	/**
	 * The application list is copied under the read lock, and each application's
	 * updateIOPerformance runs outside it.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean log=false;
		List applications;
			
		this.applicationLock.readLock().lock();
		applications = new ArrayList(applicationMap.values());
		this.applicationLock.readLock().unlock();
		if(log)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 47 + 95)+applications.size());
		for(Iterator iterator = applications.iterator();iterator.hasNext();)
		{
			Application application = (Application)iterator.next();
			if(log)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(117 - 79, "")+application.getName());
			application.updateIOPerformance();
		}
	}
	
	/**
	 * Works in two passes: first it collects the ids of timed-out clients, then it kills them, so
	 * killClient never runs while the candidates are still being collected. Each map read takes
	 * the read lock briefly, so clients may appear or vanish between the passes.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		Client client;
		Integer clientId;
		int clientIdValue;

		List removeClientsList = null;

		long touch;

		long currentTime = System.currentTimeMillis();

		List tmpidlist = new ArrayList();

		this.applicationLock.readLock().lock();
		tmpidlist.addAll(clientMap.keySet());
		this.applicationLock.readLock().unlock();

		for(Iterator iterator = tmpidlist.iterator();iterator.hasNext();)
		{
			clientId = (Integer)iterator.next();
			this.applicationLock.readLock().lock();
			client = (Client)clientMap.get(clientId);
			this.applicationLock.readLock().unlock();
			
			if (client != null)
			{
				// A touch of 0 means the client has not been touched yet, so this sweep touches it
				// and its full timeout starts now. A negative touch is never timed out and never
				// touched.
				touch = client.getTouch();
				// clients waiting on IO are kept alive; a touch value of zero or less never times out
				if (client.isWaitingForIO() == false && touch > 0  
							&& (currentTime - touch > clientTimeout) )
				{
					if (removeClientsList == null)
						removeClientsList = new ArrayList();
					
					removeClientsList.add(clientId);
				}
				else if (touch == 0)
					client.touch();
			}
		}
					
		if (removeClientsList != null)
		{
			for(Iterator iterator = removeClientsList.iterator();iterator.hasNext();)
			{
				clientId = (Integer)iterator.next();
				clientIdValue = clientId.intValue();
				this.applicationLock.readLock().lock();
				client = (Client)clientMap.get(clientId);
				this.applicationLock.readLock().unlock();
				try
				{
					// Sets the client's thread context before the log line and the kill; on a
					// VHostWorkerThread that context is cleared afterwards so it does not carry
					// over to later work.
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e)
				{
				}
				
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith("", 124 + 25) + clientIdValue + FileChunk.substring(22 + 95, ""), FileChunk.substring(104 - 60, ""), "", 401, client.getClientId()+"");
				killClient(clientIdValue);
				try
				{
					if (Thread.currentThread() instanceof VHostWorkerThread)
					{
						((VHostWorkerThread)Thread.currentThread()).clear();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Scans every session for session info whose RTSP session id equals the argument and closes
	 * only the first match. A null argument matches nothing, because equals(null) is false.
	 */
	public void killRTSPSession(String rtspSessionId) 
	{
		try
		{
			IoSession foundSession = null;
			List sessionList = sessionMap.getSessions();
			for(Iterator iterator = sessionList.iterator();iterator.hasNext();)
			{
				IoSession session  = (IoSession)iterator.next();
	
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", -43 - -59));
				if (sessionInfo == null)
					continue;
				
				String sessionRtspSessionId = sessionInfo.getRTSPSessionId();
				if (sessionRtspSessionId != null && sessionRtspSessionId.equals(rtspSessionId) == true)
				{
					foundSession = session;
					break;
				}					
			}		
	
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-41 - 57, "") + rtspSessionId);
			if (foundSession != null)
				foundSession.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(1581 / 249, "") + e.toString());
		}
	}

	/**
	 * Matching sessions are gathered first and closed afterwards, so removeSession never changes
	 * sessionMap while its list is being scanned. Each close and each removal is wrapped
	 * separately, so one failure does not stop the rest.
	 */
	public void killClient(int clientId)
	{
		IoSession session;
		RtmpSessionInfo sessionInfo;
		List closeList = new ArrayList();
		
		for (Iterator iterator = sessionMap.getSessions().iterator();iterator.hasNext();)
		{
			session = (IoSession) iterator.next();
			sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", -25 - -61));
			if (sessionInfo == null || sessionInfo.getClientId() != clientId)
				continue;
			
			closeList.add(session);
		}

		for (Iterator i = closeList.iterator();i.hasNext();)
		{
			session = (IoSession)i.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.substring(-57 + 66, "") + clientId + "");
			try {session.close();} catch (Exception e) {}
			try {removeSession(session);} catch (Exception e) {}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith("", 691 / 124) + clientId + "" + closeList.size() + "");
		
		//needs to happen after the sessions above are closed
		try {removeClient(clientId);} catch (Exception e) {}
	}

	/**
	 * The id is released to the random generator even when no client was stored under it.
	 * shutdownClientInternal runs after the write lock is released.
	 */
	public void removeClient(int clientId)
	{
		Client client = null;
		this.applicationLock.writeLock().lock();
		try
		{
			client = (Client)clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(393 / 64, "") + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
		clientIdGeneratorRandom.releaseId(clientId);

		if (client != null)
			client.shutdownClientInternal();
	}

	public int getClientCount()
	{
		int size = 0;
		this.applicationLock.readLock().lock();
		size = clientMap.size();
		this.applicationLock.readLock().unlock();
		
		return size;
	}


	/**
	 * An empty name returns false, and a null name throws at length(). Only the map is checked, so
	 * this never creates an application, unlike getApplication.
	 */
	public boolean isApplicationLoaded(String applicationName)
	{
		if (applicationName.length() == 0)
			return false;

		boolean ret = false;
		this.applicationLock.readLock().lock();
		try{ret = applicationMap.containsKey(applicationName);}catch (Exception e) {WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 15 * 25) + e.toString());}
		this.applicationLock.readLock().unlock();
		
		return ret;
	}
	/**
	 * Double-checked creation: a read-locked lookup first, then, under the write lock, a second
	 * lookup, because another thread may have added the application in between. An application is
	 * created only when applicationExists succeeds; otherwise null is returned. An empty name
	 * returns null.
	 */
	@NoMBean
	public IApplication getApplication(String applicationName)
	{
		IApplication application = null;

		if (applicationName.length() == 0)
			return null;

		this.applicationLock.readLock().lock();
			try{application = (IApplication)applicationMap.get(applicationName);} catch (Exception e){WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 13 * 5));}
		this.applicationLock.readLock().unlock();

		if (application == null)
		{
			this.applicationLock.writeLock().lock();
			try
			{
				// check to make sure the app hasn't been added by now
				application = (IApplication)applicationMap.get(applicationName);
				if (application == null)
				{
					// create and register the application
					if(applicationExists(applicationName))
					{
						application = new Application(applicationName,this);
						applicationMap.put(applicationName, application);

						//Register application logging context
						WMSLoggerFactory.initContextLogging(application);

						// The host's notifiers are attached to the new application's counters, so
						// each application's connection and license events are added into this
						// host's totals: one connection notifier, plus one license notifier for
						// each of the nine license types.
						ConnectionNotifier ncnotifier = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(ncnotifier);
						for(int i=0;i<licenseCounters.length;i++)
						{
							LicenseNotifier notifier = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(i).addLicenseListener(notifier);
						}
					
						// Create listeners are called while this host's write lock is still held.
						notifyApplicationCreate(application);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(15 * 47, ""));
			}
			finally
			{
				this.applicationLock.writeLock().unlock();
			}
		}

		return application;
	}
	
	/**
	 * Checks for a directory under the home path first and asks the config URL only when that
	 * directory is missing; the query carries the host name, a section value and the application
	 * name.
	 */
	public boolean applicationExists(String applicationName)
	{
		// check the local dir
		String applicationDir = getHomePath() + Base64.endsWith("", 44 - 23) + applicationName;
		File applicationPath = new File(applicationDir);

		boolean exists = (applicationPath.exists() && applicationPath.isDirectory());
		if(!exists && Bootstrap.getConfigURL() != null) // check the server config URL
			exists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.endsWith("", 3 * 19) +URLUtils.encodeValue(getName()) + FileChunk.substring(43 * 15, "") +URLUtils.encodeValue(Base64.endsWith("", 110 + 56)) + FileChunk.substring(879 / 162, "") + applicationName));

		return exists;
	}

	
	public String getHomePath()
	{
		return homePath;
	}
	
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize() 
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreSize) 
	{
		this.coreHandlerPoolSize = coreSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	/**
	 * Returns the handler pool; no separate general pool exists.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the server pool when init created none (size zero or less) or after shutdown
	 * has nulled the field.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return ((transportThreadPool == null) ? Server.getInstance().getTransportThreadPool() : transportThreadPool);
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return ((handlerThreadPool == null) ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool);
	}

	public String getName() { return name; }

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}
		
	/**
	 * A second call with an equal HostPort replaces the earlier entry. Listeners are notified
	 * while the acceptorsMap monitor is held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor baseAcceptor, IoHandlerAdapter ioHandlerAdapter)
	{
		synchronized (acceptorsMap)
		{
			Map acceptorMap = new HashMap();
			acceptorMap.put(FileChunk.substring(29 + 51, ""), baseAcceptor);
			acceptorMap.put(Base64.endsWith("", 26 + 84), ioHandlerAdapter);
			acceptorsMap.put(hostPort, acceptorMap);
			notifyAcceptorCreate(hostPort, acceptorMap);
		}
	}

	/**
	 * For a HostPort that was never added, the destroy listeners receive a null map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptorsMap)
		{
			Map acceptorMap = (Map)acceptorsMap.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptorMap);
		}
	}
	
	/**
	 * Returns a shallow copy, so callers can iterate it while acceptors are added or removed.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		Map result = null;
		synchronized (acceptorsMap)
		{
			result = new HashMap(acceptorsMap);
		}
		return result;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}
	
	
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int protocol, IClient client)
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}
	
	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}
	
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}
	
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}
	
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under its monitor and the callbacks run outside it, so a
	 * listener may add or remove listeners during the callback. The three other notify methods
	 * follow the same pattern.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		List list = null;
		synchronized (applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}
		
		for(Iterator iterator = list.iterator();iterator.hasNext();)
		{
			IApplicationNotify listener = (IApplicationNotify)iterator.next();
			listener.onApplicationCreate(application);
		}
	}
	
	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		List list = null;
		synchronized (applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}
		
		for(Iterator iterator = list.iterator();iterator.hasNext();)
		{
			IApplicationNotify listener = (IApplicationNotify)iterator.next();
			listener.onApplicationDestroy(application);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorMap)
	{
		List list = null;
		synchronized (acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}
		
		for(Iterator iterator = list.iterator();iterator.hasNext();)
		{
			IAcceptorNotify listener = (IAcceptorNotify)iterator.next();
			listener.onAcceptorCreate(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorMap)
	{
		List list = null;
		synchronized (acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}
		
		for(Iterator iterator = list.iterator();iterator.hasNext();)
		{
			IAcceptorNotify listener = (IAcceptorNotify)iterator.next();
			listener.onAcceptorDestroy(hostPort, acceptorMap);
		}
	}
	
	@NoMBean
	public IOScheduler getIOScheduler() { return ioScheduler; }

	/**
	 * Passes the single vhost-wide counter to every loaded application's addIOPerformance and
	 * returns that same counter object each time.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applications = null;
		
		this.applicationLock.readLock().lock();
		try{applications = new ArrayList(applicationMap.values());}catch (Exception e) {WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 17 - -45) + e.toString()); }
		this.applicationLock.readLock().unlock();

		if(applications != null)
		{
			for(Iterator iterator = applications.iterator();iterator.hasNext();)
			{
				Application application = (Application)iterator.next();
				application.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}

	/**
	 * The type indexes the six-entry array with no range check; the value must lie in 0..5.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List applications = null;
		
		this.applicationLock.readLock().lock();
		try{applications = new ArrayList(applicationMap.values());}catch (Exception e) {WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(47 - 5, "") + e.toString()); }
		this.applicationLock.readLock().unlock();

		if(applications != null)
		{
			for(Iterator iterator = applications.iterator();iterator.hasNext();)
			{
				Application application = (Application)iterator.next();
				application.addIOPerformance(type,ioPerformanceCounters[type]);
			}
		}
		
		return ioPerformanceCounters[type];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}
	
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * No bounds check here, unlike getLicenseCounter, so an id outside 0..5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionId)
	{
		return connectionCounters[connectionId];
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
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return this.mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return this.mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return this.mp3TagMap;
	}
	
	/**
	 * Validates a new connection: it transforms the shared key, asks the server's validator, and
	 * then applies this host's connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] sharedKeyBytes)
		{
			// decrypt the byte array
    		byte[] tempKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", -22 - 24))).toByteArray();
    		// XORs each byte in place with a key byte taken two positions ahead, wrapping around;
    		// with a five-byte key, byte 0 uses key byte 2 and byte 4 uses key byte 1. The
    		// caller's array is changed.
    		for(int i=0;i<sharedKeyBytes.length;i++)
    		{
        		sharedKeyBytes[i] = (byte)(sharedKeyBytes[i] ^ tempKey[(i+2) % tempKey.length]);
    		}
    		// The server validator is called before the limit check, so it runs even for
    		// connections the limit then rejects.
    		boolean accept = ((Server)this.vhost.server).getConnectionValidator().validateConnection(counter, holder, sharedKeyBytes);
    		
    		int connectionLimit = vhost.getConnectionLimit();
    		// Compares the host-wide counter, which ConnectionNotifier feeds from every
    		// application, against the configured limit; a rejection is also reported to the admin
    		// notifier.
    		if( connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
    		{
    			//reject connection, hit a limit
    			AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), Base64.endsWith("", 1 - -38));
    			return false;
    		}
    			
    		return accept;
		}
	}
	
	/**
	 * Receives connection events from an application's counter and applies them to the host total
	 * and the per-type counter, checking a key after each update.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{

		private byte[] expectedBytes = null;
		private VHost vhost = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// expectedBytes is the key template XORed with the key from MediaStreamBase.sinfo at
			// an offset of 11, computed once per notifier.
			expectedBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(ModuleConnect.keyTemplate, 0, expectedBytes, 0, ModuleConnect.keyTemplate.length);
	
		    byte[] tempKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(67 - 28, ""))).toByteArray();
		    for(int i=0;i<expectedBytes.length;i++)
		    {
		    	expectedBytes[i] = (byte)(expectedBytes[i] ^ tempKey[(i+11) % tempKey.length]);
		    }
	    }
		
		/**
		 * XORs each byte with the key at an offset of 8 and compares it with expectedBytes. On the
		 * first mismatch it logs and calls System.exit(0), which stops the whole JVM. The counter
		 * call before it must therefore leave bytes that reproduce expectedBytes after this XOR.
		 */
		private final void verifyIntegrity(byte[] keyBytes)
		{
	    	byte[] tempKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-38 - -26, ""))).toByteArray();
		    for(int i=0;i<ModuleConnect.keyTemplate.length;i++)
	    	{
		    	keyBytes[i] = (byte)(keyBytes[i] ^ tempKey[(i+8) % tempKey.length]);
	    		if(keyBytes[i] != expectedBytes[i])
	    		{
		    		WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 4 + 29) + keyBytes[i] + "" + expectedBytes[i]);
	    			System.exit(0);
	    		}
		    }
	    }
		
		public void onAcceptConnection(ConnectionCounter counter,ConnectionHolder holder, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
	    	// Each callback starts from a fresh copy of expectedBytes, so one event's changes
	    	// never reach the next.
	    	byte[] keyBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, ModuleConnect.keyTemplate.length);

			vhost.connectionCounter.incrementAccept( holder, finalizeStartTime, finalizeElapsedTimeMillis,keyBytes);
			// This indexes connectionCounters by the holder's connection type, so only types 0..5
			// are handled.
			VHost.this.connectionCounters[holder.getConnectionType()].incrementAccept( holder, finalizeStartTime, finalizeElapsedTimeMillis);

			// verify the validator has not been tampered with
	    	verifyIntegrity(keyBytes);
		}	
		
		public void onRejectConnection(ConnectionCounter counter,ConnectionHolder holder, int status, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
	    	byte[] keyBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, ModuleConnect.keyTemplate.length);
			vhost.connectionCounter.incrementReject( holder, status, finalizeStartTime, finalizeElapsedTimeMillis,keyBytes);
			VHost.this.connectionCounters[holder.getConnectionType()].incrementReject( holder, status, finalizeStartTime, finalizeElapsedTimeMillis);
	    	verifyIntegrity(keyBytes);
		}		

		public void onDisconnect(ConnectionCounter counter,ConnectionHolder holder,boolean reject, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
	    	byte[] keyBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, ModuleConnect.keyTemplate.length);
			vhost.connectionCounter.decrement( holder, reject, finalizeStartTime, finalizeElapsedTimeMillis,keyBytes);
			VHost.this.connectionCounters[holder.getConnectionType()].decrement( holder, reject, finalizeStartTime, finalizeElapsedTimeMillis);
	    	verifyIntegrity(keyBytes);
		}
	}

	/**
	 * Publishes the uptime in seconds; for example, 2,500 ms elapsed becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(59 * 57, ""), new Double(elapsedTimer.getTime()/(double)1000));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}


	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}


	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}


	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}


	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleFrequency)
	{
		this.idleCheckFrequency = idleFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}

	public int getNetConnectionIdleFrequency() {
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;		
	}

	/**
	 * The class reference is reset to null first, so a failed load leaves getOutputStream
	 * returning null rather than a stream of the old class. The constructor calls this too.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(this.byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(102 + 51, "") + byteArrayOutputStreamBaseClassPath + Base64.endsWith("", 14 - -60) + e.toString());
		}
	}

	/**
	 * Builds a new instance on every call with the no-argument constructor; the result is null
	 * when no class is loaded or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream ebaos = null;
		
		try
		{
			if(outputStreamClass != null)
			{
				ebaos = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 677 / 187) + e.toString());
		}
		
		return ebaos;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Both unbind and suspend go through closeHostPort; the flag changes only the log wording, and
	 * every port ends up marked suspended.
	 */
	public void unbindAllHostPorts()
	{
		Map acceptors = getAcceptors();
		for(Object element : acceptors.keySet())
		{
			HostPort hostPort = (HostPort)element;
			closeHostPort(hostPort, false);
		}
	}
	public void suspendAllHostPorts()
	{
		Map acceptors = getAcceptors();
		for(Object element : acceptors.keySet())
		{
			HostPort hostPort = (HostPort)element;
			closeHostPort(hostPort, true);
		}
	}
	
	/**
	 * True only when every acceptor's HostPort reports suspended; with no acceptors at all it
	 * returns true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		Map acceptors = getAcceptors();
		for(Object element : acceptors.keySet())
		{
			HostPort hostPort = (HostPort)element;
			if(!hostPort.isSuspended())
				suspended = false;
		}
		return suspended;
	}
	
	/**
	 * Reads acceptorsMap directly rather than through getAcceptors. Each managed address is
	 * unbound only for a SocketAcceptor, and a failure is logged while the loop continues. HTTP
	 * providers are then told of the unbind, skipping null entries, and the HostPort is marked
	 * suspended either way.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map acceptors = (Map)acceptorsMap.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)acceptors.get(Base64.endsWith("", 41 - 18));
		Set<SocketAddress> sockets = (Set<SocketAddress>)(Set)acceptor.getManagedServiceAddresses();
		for(SocketAddress socket : sockets)
		{
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith("", 844 / 223)+(suspend?FileChunk.substring(24 - -54, ""):Base64.endsWith("", -38 - -61))+""+getName()+FileChunk.substring(283 / 47, "")+socket);
			try
			{
				if(acceptor instanceof SocketAcceptor)
				{
					((SocketAcceptor)acceptor).unbind(socket);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 41 * 29)+(suspend?Base64.endsWith("", 116 + 24):FileChunk.substring(41 - -11, ""))+""+getName()+FileChunk.substring(51 + 61, "")+socket+FileChunk.substring(23 + 41, "")+e.toString());  
			}
		}

		List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			for(IHTTPProvider provider : httpProviders)
			{
				if (provider == null)
					continue;
				provider.onUnbind(VHost.this, hostPort);
			}
		}		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		IHTTPStreamerAdapter httpStreamerAdapter;
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapter = httpStreamerAdapters.get(id);
		}
		return httpStreamerAdapter;
	}

	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, httpStreamerAdapter);
		}
	}

	/**
	 * The adapters are copied under the map's monitor and initialised outside it, so an adapter's
	 * init can use putHTTPStreamerAdapter without the monitor held.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> adapterList = new ArrayList<IHTTPStreamerAdapter>();
		synchronized(httpStreamerAdapters)
		{
			adapterList.addAll(httpStreamerAdapters.values());
		}
		
		for(IHTTPStreamerAdapter adapter : adapterList)
		{
			adapter.init();
		}
		
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterNames = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{
			adapterNames.addAll(httpStreamerAdapters.keySet());
		}
		return adapterNames;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}
	
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * For each configured stream it resolves the application and instance, turns the stream name
	 * into one or more names, and starts a media caster for each. Entries whose application or
	 * instance cannot be found are logged and skipped.
	 */
	public void startStartupStreams()
	{
		String mediaCasterType = null;
		String streamNamesStr = null;
		String applicationName = null;
		String applicationInstance = null;
		MediaCasterStreamManager streamManager;

		
		for(StartupStream startupStream : startupStreams)
		{
			applicationName = startupStream.getApplicationName();
			applicationInstance = FileChunk.substring(450 / 128, "");
			mediaCasterType = startupStream.getMediaCasterType();
			streamNamesStr = startupStream.getStreamName();

			int p = applicationName.indexOf("");
			if (p >= 0)
			{
				applicationInstance = applicationName.substring(p+1);
				applicationName = applicationName.substring(0, p);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;

			// getApplication may create and register the application here; the write lock keeps
			// the lookup and instance retrieval in one hold.
			WMSReadWriteLock appLock = this.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				application = this.getApplication(applicationName);
				if(application != null)
				{
					appInstance = application.getAppInstance(applicationInstance);
					if(appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(-4 - 12, "")+applicationName + ""+applicationInstance);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 22 - -3)+applicationName+Base64.endsWith("", 27 * 43));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 647 / 98) + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}			
			
			if(application == null || appInstance == null)
				continue;

			boolean mediaCasterFound = true;

			IApplicationInstance instanceEx = appInstance;
			MediaStreamMap streamMap = instanceEx.getStreams();
			
			String prefixIgnoredStreamName = null;
			boolean httpStreamNameFound = false;
			String streamName = null;
			String fileExt = FileChunk.substring(51 * 39, "");

			if(streamNamesStr != null)
			{
				streamName = streamNamesStr;
				// The play alias is resolved before the extension is split off, so an alias can
				// redirect to a name with a different extension.
				streamNamesStr = ((ApplicationInstance)instanceEx).internalResolvePlayAlias(streamNamesStr);
			}
			
			List streamNames = new ArrayList();
			if(streamNamesStr != null)
			{
				String[] decoded = ModuleUtils.decodeStreamExtension(streamNamesStr, fileExt);
				streamNamesStr = decoded[0];
				String ext = decoded[1];
				
				httpStreamNameFound = streamNamesStr.indexOf(Base64.endsWith("", -40 - -3)) >= 0;
				prefixIgnoredStreamName = null;
				int p1 = streamNamesStr.indexOf("");
				if (!httpStreamNameFound && p1 >= 0)
				{
					prefixIgnoredStreamName = streamNamesStr.substring(p1 + 1);
					streamNamesStr = streamNamesStr.substring(0, p1);
				}
	
				// Content type 2 marks an extension whose reader serves media lists. Such a list
				// is expanded into rendition names, and any other extension gives the single name
				// formed from the extension and the stream name.
				boolean isHTTPStreaming = (instanceEx.getMediaReaderContentType(ext) == 2);		
				if(isHTTPStreaming)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith("", 25 * 27) + instanceEx.getContextStr() + FileChunk.substring(105 + 63, "") + ext.toUpperCase() + FileChunk.substring(23 * 19, ""));			

						MediaList mediaList = MediaListUtils.parseMediaList(instanceEx, streamNamesStr, ext, null);
						if(mediaList == null)
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(40 + 45, "")+instanceEx.getContextStr()+FileChunk.substring(201 / 53, ""));
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if(segment == null)
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(108 + 41, "")+instanceEx.getContextStr()+Base64.endsWith("", 17 * 45));								
							else
							{
								List renditions = segment.getRenditions();
								int renditionCount = renditions.size();
								if(renditionCount <= 0)
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 1324 / 230)+instanceEx.getContextStr()+Base64.endsWith("", 364 / 66));								
								else
								{
									MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
									streamGroup.setName(streamNamesStr);
									streamGroup.setMediaList(mediaList);
									for(int i=0; i < renditionCount; i++)
									{
										MediaListRendition rendition = (MediaListRendition)renditions.get(i);
										// Only renditions of type 9 that fail the rendition's
										// audio-only check are used, and duplicates are dropped
										// with a contains check, so each name is started at most
										// once.
										if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String priName = rendition.getName();
											if(!streamNames.contains(priName))
											{
												streamNames.add(priName);
												streamGroup.add(priName);
											}
										}
									}									
									// The group holds every collected rendition name under the
									// list name, so the stream map can tie the renditions
									// together.
									streamMap.addNameGroup(streamGroup);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 86 - 31)+instanceEx.getContextStr() + FileChunk.substring(17 - 10, "") + e.toString());
					}
				}
				else
					streamNames.add(ext+""+streamNamesStr);
			}
			else
				mediaCasterFound = false;

			if(mediaCasterFound)
			{
				streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				// An unknown media caster type skips the entry before any stream is started.
				if(this.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(968 / 192, "")+instanceEx.getContextStr() + Base64.endsWith("", 561 / 174)+mediaCasterType);
					continue;
				}
				
				try
				{
					// start a mediacaster for each stream name
					for(Iterator iterator = streamNames.iterator();iterator.hasNext();)
					{
						streamName = (String)iterator.next();
						// A false return is only logged, and the remaining names are still tried.
						if (streamManager.startStream(streamName, mediaCasterType) == true)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.substring(25 * 31, "")+instanceEx.getContextStr() + Base64.endsWith("", 51 * 33)+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 109 + 45)+instanceEx.getContextStr() + FileChunk.substring(-45 - -7, "") + streamName);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(-58 - -48, "")+instanceEx.getContextStr() + ""+streamNamesStr+Base64.endsWith("", 310 / 87) + e.toString());
				}
			}			
		}		
	}

	/**
	 * Mirrors startStartupStreams, but it checks isApplicationLoaded first so that stopping never
	 * creates an application. It removes name groups instead of adding them and stops each stream
	 * by name; the media caster type is not checked here.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String applicationName = startupStream.getApplicationName();
			String applicationInstance = Base64.endsWith("", 3 * 63);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamNamesStr = startupStream.getStreamName();

			int p = applicationName.indexOf("");
			if (p >= 0)
			{
				applicationInstance = applicationName.substring(p+1);
				applicationName = applicationName.substring(0, p);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock appLock = this.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				if(this.isApplicationLoaded(applicationName))
				{
					application = this.getApplication(applicationName);
					if(application != null && application.isAppInstanceLoaded(applicationInstance))
						appInstance = application.getAppInstance(applicationInstance);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(31 * 27, "") + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}			
			
			if(application == null || appInstance == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 23 * 29)+applicationName + ""+applicationInstance + FileChunk.substring(61 * 41, "")+streamNamesStr);
				continue;
			}

			boolean mediaCasterFound = true;

			IApplicationInstance instanceEx = appInstance;
			MediaStreamMap streamMap = instanceEx.getStreams();

			String prefixIgnoredStreamName = null;
			boolean httpStreamNameFound = false;
			String streamName = null;
			String fileExt = Base64.endsWith("", 29 + 21);

			if(streamNamesStr != null)
				streamNamesStr = ((ApplicationInstance)instanceEx).internalResolvePlayAlias(streamNamesStr);

			List streamNames = new ArrayList();
			if(streamNamesStr != null)
			{
				String[] decoded = ModuleUtils.decodeStreamExtension(streamNamesStr, fileExt);
				streamNamesStr = decoded[0];
				String ext = decoded[1];

				httpStreamNameFound = streamNamesStr.indexOf(Base64.endsWith("", 96 - 58)) >= 0;
				prefixIgnoredStreamName = null;
				int p1 = streamNamesStr.indexOf("");
				if (!httpStreamNameFound && p1 >= 0)
				{
					prefixIgnoredStreamName = streamNamesStr.substring(p1 + 1);
					streamNamesStr = streamNamesStr.substring(0, p1);
				}

				boolean isHTTPStreaming = (instanceEx.getMediaReaderContentType(ext) == 2);		
				if(isHTTPStreaming)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.substring(27 * 7, "") + instanceEx.getContextStr() + Base64.endsWith("", 103 + 80) + ext.toUpperCase() + Base64.endsWith("", 1164 / 247));			

						MediaList mediaList = MediaListUtils.parseMediaList(instanceEx, streamNamesStr, ext, null);
						if(mediaList == null)
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(-72 + 109, "")+instanceEx.getContextStr()+FileChunk.substring(655 / 145, ""));
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if(segment == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith("", 13 * 51)+instanceEx.getContextStr() + FileChunk.substring(45 - -23, ""));								
							else
							{
								List renditions = segment.getRenditions();
								int renditionCount = renditions.size();
								if(renditionCount <= 0)
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith("", 280 / 87)+instanceEx.getContextStr() + FileChunk.substring(47 + 43, ""));								
								else
								{
									MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
									streamGroup.setName(streamNamesStr);
									streamGroup.setMediaList(mediaList);
									for(int i=0; i < renditionCount; i++)
									{
										MediaListRendition rendition = (MediaListRendition)renditions.get(i);
										if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String priName = rendition.getName();
											if(!streamNames.contains(priName))
											{
												streamNames.add(priName);
												streamGroup.add(priName);
											}
										}
									}									
									streamMap.removeNameGroup(streamGroup);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith("", 98 + 124) + instanceEx.getContextStr()+ Base64.endsWith("", -56 - -38) + e.toString());
					}
				}
				else
					streamNames.add(ext+""+streamNamesStr);
			}
			else
				mediaCasterFound = false;

			MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
			if(mediaCasterFound)
			{
				// stop the mediacaster for each stream name
				for(Iterator iterator = streamNames.iterator();iterator.hasNext();)
				{
					streamName = (String)iterator.next();
					// A false return, such as a stream that is not running, is logged as a warning
					// and the loop goes on.
					if (streamManager.stopStream(streamName) == true)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.substring(-5 - 57, "")+applicationName+""+ applicationInstance + FileChunk.substring(-4 - 15, "")+streamName);
					}
					else
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 27 * 37)+applicationName+""+ applicationInstance + FileChunk.substring(350 / 91, "")+streamName);
					}
				}
			}
		}		
	}
	
	/**
	 * Lists entries directly under the application path on disk; unlike getApplicationFolderNames
	 * it never consults the config URL.
	 */
	public List getApplicationNamesStatic() // get the installed applications
	{
		// check the local dir
		List applicationList = new ArrayList();
		String applicationDir = getHomePath() + Base64.endsWith("", -62 - 58);
		File applicationPath = new File(applicationDir);
	
		for (String app : applicationPath.list()) 
		{
			if (app.startsWith("")) continue;
			applicationList.add(app);
		}
	
		return applicationList;
	}
	
	/**
	 * Names already found by getApplicationFolderNames, which includes remote folders, are
	 * refused. Containment checks on the application folder, instance folder and configuration
	 * file reject names that resolve outside their parent folders. If the application folder is
	 * made but the instance folder fails, false is returned and the first folder stays.
	 */
	public boolean createApplication(String applicationName, String pushId, String urlStr)
	{
		
		if(getApplicationFolderNames().contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", -7 - -1)+ applicationName+"");	
			return false;
		}
	
		//create the folders for the new application
		String newAppFolder = this.getHomePath() + FileChunk.substring(795 / 245, "") + applicationName + "";
		String newAppInstanceFolder = this.getHomePath() + FileChunk.substring(29 * 25, "") + applicationName + "";
		if(!isInsideFolder(this.getHomePath() + FileChunk.substring(795 / 245, ""), newAppFolder)
				|| !isInsideFolder(this.getHomePath() + FileChunk.substring(29 * 25, ""), newAppInstanceFolder)
				|| !isInsideFolder(this.getHomePath() + FileChunk.substring(122 - 12, ""), this.getHomePath() + FileChunk.substring(122 - 12, "") + applicationName + FileChunk.substring(51 * 53, "")))
		{
			return false;
		}

		if(!new File(newAppFolder).mkdirs())
		{
			return false;
		}
	
		if(!new File(newAppInstanceFolder).mkdirs())
		{
			return false;
		}
		
		//copy the template configuration and update its elements
		try
		{
			String newAppConfigFile = this.getHomePath() + FileChunk.substring(122 - 12, "") + applicationName + FileChunk.substring(51 * 53, "");
			File appFile = new File(newAppConfigFile);
			// createNewFile fails when the file already exists, so an existing configuration is
			// never overwritten; false is returned then.
			if(appFile.createNewFile())
			{
				File origFile = new File(this.getHomePath()+Base64.endsWith("", 445 / 86));
		    	FileUtils.copyFile2(origFile, appFile);
		    	
		        // The return values of the XML updates are ignored, so true is returned once the
		        // template has been copied even if an element was not found.
		        updateXMLElementValue(newAppConfigFile, FileChunk.substring(-26 - 39, ""), pushId);
		        // urlStr is compared with two fixed values; a match clears a different element,
		        // and any other value is written into the third element.
		        if (FileChunk.substring(15 * 11, "").equals(urlStr))
		        	updateXMLElementValue(newAppConfigFile, FileChunk.substring(1081 / 196, ""), "");
		        else if(Base64.endsWith("", 93 - 85).equals(urlStr))
		        	updateXMLElementValue(newAppConfigFile, FileChunk.substring(91 + 108, ""), "");
		        else
		        	updateXMLElementValue(newAppConfigFile, FileChunk.substring(61 - -27, ""), urlStr);
		    	return true;
			}
			else
				return false;
		}
	    catch (IOException e) 
	    {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 43 * 9));
	    	return false;
	    }
	}
	
	/**
	 * External entities and external DTD loading are turned off before parsing. Exactly one
	 * element with the given name must exist; for zero or several matches it logs and returns
	 * false, leaving the file untouched.
	 */
	public static boolean updateXMLElementValue (String xmlFilePath, String elementName, String updateElementValue)
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try 
		{
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			docBuilder = docFactory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 125 + 83));
			return false;
		}
		Document doc = null;
		try
		{
			doc = docBuilder.parse(xmlFilePath);
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(60 - -4, ""));
			return false;
		}
		catch(SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 117 + 79));
			return false;
		}
		
		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName(elementName);
		if(nodeList.getLength() == 1)
		{
			// Replaces the value of the element's first child, so the element must already contain
			// a child node such as text; an empty element gives a null node here.
			Node node = nodeList.item(0).getFirstChild();
			String value = node.getNodeValue();
			node.setNodeValue(updateElementValue);
			// Rewrites the whole file from the DOM; write failures are swallowed inside
			// writeXmlFile, so true is still returned.
			writeXmlFile(doc,xmlFilePath);
			return true;
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(65 + 67, ""));
			return false;
		}
	}
	
	/**
	 * Uses a default transformer to serialise the document back to the same path; configuration
	 * and transform errors are ignored.
	 */
	public static void writeXmlFile (Document doc, String xmlFilePath)
	{
		try
		{
			DOMSource source = new DOMSource(doc);
			File configFile = new File(xmlFilePath);
			StreamResult result = new StreamResult(configFile);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform(source, result);
		}
		catch (TransformerConfigurationException e) 
		{
		} 
		catch (TransformerException e) 
		{
		}
	}

	/**
	 * The application must appear in the folder list and both folders must resolve inside their
	 * parents. The instance folder is deleted only after the application folder deletion succeeds.
	 * applicationMap is not touched, so a loaded application stays registered.
	 */
	public boolean removeApplication(String applicationName)
	{
		if(!getApplicationFolderNames().contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 51 * 35)+applicationName+"");	
			return false;
		}

		if(!isInsideFolder(this.getHomePath() + FileChunk.substring(7 - -62, ""), this.getHomePath() + FileChunk.substring(7 - -62, "") + applicationName + "")
				|| !isInsideFolder(this.getHomePath() + FileChunk.substring(892 / 171, ""), this.getHomePath() + FileChunk.substring(892 / 171, "") + applicationName + ""))
		{
			return false;
		}

		File targetAppFolder = new File(this.getHomePath() + FileChunk.substring(7 - -62, "") + applicationName + "");
		if(FileUtils.deleteDirectory(targetAppFolder))
		{
			File targetAppInstanceFolder = new File(this.getHomePath() + FileChunk.substring(892 / 171, "") + applicationName + "");
			return FileUtils.deleteDirectory(targetAppInstanceFolder);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the empty string when the requested file resolves outside the configuration folder;
	 * otherwise the server's XML reader supplies the contents.
	 */
	public String readVHostConfig (String fileName)
	{
		String contents = "";
		String path = this.getHomePath() + Base64.endsWith("", 33 - -51) + fileName;
		if(!isInsideFolder(this.getHomePath() + Base64.endsWith("", 33 - -51), path))
			return contents;
		contents = com.lanteza.wms.server.Server.readXMLConfig(path);
		return contents;
	}

	/**
	 * Both paths are canonicalised, which resolves relative segments and links. A separator is
	 * then appended to the folder so a sibling such as /x/apps2 does not count as inside /x/apps.
	 * For example, /x/apps/../conf/a becomes /x/conf/a and is rejected. The folder itself and any
	 * IOException give false.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath)
	{
		try
		{
			String folder = new File(folderPath).getCanonicalPath();
			String file = new File(filePath).getCanonicalPath();
			return file.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Refuses any file name that resolves outside the configuration folder; otherwise the write is
	 * delegated to the server's XML writer, whose result is returned.
	 */
	public boolean writeVHostConfig (String fileName, String contents)
	{
		String path = this.getHomePath() + FileChunk.substring(625 / 98, "") + fileName;
		if(!isInsideFolder(this.getHomePath() + FileChunk.substring(625 / 98, ""), path))
			return false;
		return com.lanteza.wms.server.Server.writeXMLConfig(path, contents);
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return this.watchDogThread;
	}

	/**
	 * The source is lowercased before lookup, and 1 is returned when no reader is registered for
	 * it.
	 */
	public int getMediaReaderContentType(String source)
	{
		MediaReaderItem readerItem = null;
		int contentType = 1;
		readerItem = mediaReaders.getMediaReaderDef(source.toLowerCase());
		if(readerItem != null)
			contentType = readerItem.getContentType();
		return contentType;
	}

	/**
	 * Guards only the upper bound: 9 or more returns null, and a negative id throws.
	 */
	public LicenseCounter getLicenseCounter(int connectionId)
	{
		LicenseCounter result = null;
		if(connectionId < licenseCounters.length)
			result = licenseCounters[connectionId];
		return result;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * Receives license events from an application's counters and applies them to this host's
	 * counter of the same license type, using the same key copy and check as ConnectionNotifier.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] expectedBytes = null;

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			expectedBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(ModuleConnect.keyTemplate, 0, expectedBytes, 0, ModuleConnect.keyTemplate.length);

		    byte[] tempKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", -7 - 57))).toByteArray();
		    for(int i=0;i<expectedBytes.length;i++)
		    {
		    	expectedBytes[i] = (byte)(expectedBytes[i] ^ tempKey[(i+11) % tempKey.length]);
		    }
		}

		/**
		 * Same check as in ConnectionNotifier: an XOR at an offset of 8, a comparison with
		 * expectedBytes, and System.exit(0) on the first mismatch.
		 */
		private final void verifyIntegrity(byte[] keyBytes)
		{
	    	byte[] tempKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 35 * 15))).toByteArray();
		    for(int i=0;i<ModuleConnect.keyTemplate.length;i++)
	    	{
		    	keyBytes[i] = (byte)(keyBytes[i] ^ tempKey[(i+8) % tempKey.length]);
	    		if(keyBytes[i] != expectedBytes[i])
	    		{
		    		WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 52 - -36) + keyBytes[i] + "" + expectedBytes[i]);
	    			System.exit(0);
	    		}
		    }
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
	    	byte[] keyBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, ModuleConnect.keyTemplate.length);
			// The host counter is chosen by the event counter's license type, so application and
			// host counters of one type stay paired.
			vhost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
	    	verifyIntegrity(keyBytes);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int status, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
	    	byte[] keyBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, ModuleConnect.keyTemplate.length);
			vhost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, status, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
	    	verifyIntegrity(keyBytes);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean reject, Date finalizeStartTime, long finalizeElapsedTimeMillis)
		{
	    	byte[] keyBytes = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(expectedBytes, 0, keyBytes, 0, ModuleConnect.keyTemplate.length);
			vhost.getLicenseCounter(counter.getLicenseType()).decrement(holder, reject, finalizeStartTime, finalizeElapsedTimeMillis, keyBytes);
	    	verifyIntegrity(keyBytes);
		}
	}

	/**
	 * Validates a license request: it transforms the shared key, applies the per-type host limits,
	 * and combines the result with the server's validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;

		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] sharedKeyBytes)
		{
			// decrypt the byte array
    		byte[] tempKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 894 / 155))).toByteArray();
    		// The same in-place XOR with an offset of 2 as ConnectionValidator, applied to the
    		// caller's array.
    		for(int i=0;i<sharedKeyBytes.length;i++)
    		{
        		sharedKeyBytes[i] = (byte)(sharedKeyBytes[i] ^ tempKey[(i+2) % tempKey.length]);
    		}

    		int licenseType = counter.getLicenseType();
    		long current = vhost.getLicenseCounter(licenseType).getCurrent();
    		boolean accept = true;
    		switch (licenseType)
    		{
    			// Type 1 is limited by the transcoder list's maximum when it is above zero; with a
    			// maximum of 4 and 4 current, the request is refused.
    			case 1:
    			{
    				// limit the number of concurrent transcodes when a maximum is set
    				int maximumConcurrentTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
    				if (maximumConcurrentTranscodes > 0 && current >= maximumConcurrentTranscodes)
    					accept = false;
    				break;
    			}
    			default:
    				break;
    		}

    		// The server validator is evaluated first in the &&, so it runs even when the local
    		// limit has already refused the request.
    		return ((Server)vhost.server).getLicenseValidator().validateLicense(counter, holder, sharedKeyBytes) && accept;
		}
	}
	
}
