/*
 * Keeps the runtime state of one application instance: its connected clients, RTP and HTTP
 * streamer sessions, publishers, play streams indexed by name, shared objects, configuration
 * values and storage paths. The constructor copies defaults from the virtual host, loads the
 * configuration and wires the connection and license counters to their validators. init then loads
 * the persistent shared objects, while initClient, shutdownClient and the add and remove session
 * methods keep the collections and the cumulative connection total in step. One read-write lock,
 * clientsLock, guards the client, session and publisher collections, and each listener list is
 * guarded by its own monitor and copied before events go out. Media caster streams are started,
 * reset and stopped after a name is first expanded into one or more play stream names.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own default stream-name alias provider and as the default packetizer, transcoder
 * and DVR recorder control. The matching fields start out pointing at this object and can be
 * replaced through their setters, so the default answers below apply only until something else is
 * installed.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{

	/**
	 * The constructor normalises this value with fixName; setName later stores its argument
	 * without that normalisation.
	 */
	private String appName = "";
	/**
	 * Created in the constructor with this instance as owner; shutdownDvrRecorders, getStreamCount
	 * and the media caster helpers all work through it.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;

	/**
	 * Copied onto each client by initClient, so changing it later only affects clients that join
	 * afterwards.
	 */
	private String streamType = FileChunk.substring(53 - 51, "");

	/**
	 * General property bag returned by getProperties; the sibling bags below are kept apart per
	 * subsystem and are only handed out by their getters in this class.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Copied onto each client in initClient, so toggling it does not change clients that are
	 * already connected.
	 */
	private boolean acceptConnection = true;
	/**
	 * The three directory settings hold the paths after template expansion by their setters; while
	 * one is empty, the matching get...Path method builds and creates a default directory under
	 * the application path instead.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Changed only under clientsLock's write lock; readers copy it under the read lock and then
	 * work on the copy.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count, raised by initClient, addRTPSession, registerPlayRTPSession for a session
	 * not yet listed, addHTTPStreamerSession and incClientCountTotal, and never lowered in this
	 * class.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards more than clients: clientCountTotal, the RTP and HTTP streamer session collections,
	 * publishers and lastTouchTime are all read and written under this same lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Two separate stores: getSharedObjects(boolean) and the shared-object listener methods choose
	 * between them by the persistent flag, and init loads only the persistent one.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	/**
	 * Each listener list in this class is locked on itself when changed and copied under that lock
	 * before an event is sent, so listeners run without the monitor held.
	 */
	private List<IClientNotify> clientListeners = new ArrayList<IClientNotify>();
	private List<IModuleNotify> moduleListeners = new ArrayList<IModuleNotify>();
	private List<IMediaWriterActionNotify> mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>();

	// i/o performance counters
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Six per-type counters indexed by the type argument of updateIOPerformance and
	 * addIOPerformance; slot 0 collects clients, slot 1 RTP sessions and slots 2 to 4 HTTP
	 * streamer sessions by protocol.
	 */
	private IOPerformanceCounter ioPerformanceByType[] = new IOPerformanceCounter[6];
	/**
	 * Baseline snapshots used by addIOPerformance to compute the change between calls; they start
	 * null and each call replaces the one it used.
	 */
	private IOPerformanceCounter ioPerformanceLast = null;
	private IOPerformanceCounter ioPerformanceLastByType[] = new IOPerformanceCounter[6];

	// connection and license counters
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine license counters, one per connection type index, each built in the constructor around
	 * the shared licenseValidator; getLicenseCounter returns null for an index of 9 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	/**
	 * Created in the field initialisers with this instance, so it already exists when the
	 * constructor body hands it to every license counter.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Six simple counters indexed by a connection holder's connection type; ConnectionNotifier
	 * updates them from the events of connectionCounter.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[6];
	/**
	 * Attached to connectionCounter only as the final step of the constructor, after loadConfig
	 * has run.
	 */
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	// uptime counter
	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	/**
	 * Stamped whenever a client, RTP session or HTTP streamer session is removed;
	 * setClientRemoveTime can overwrite it directly.
	 */
	private long clientRemoveTime = 0;

	/**
	 * The two maps form a bidirectional index, name to play streams and play stream to its single
	 * name, and both change only while holding playStreamsByName's monitor.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNameByStream = new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap mediaCasterStreams = null;

	private List<IMediaCasterNotify> mediaCasterListeners = new ArrayList<IMediaCasterNotify>();
	private List<IMediaReaderActionNotify> mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>();
	private List<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>();
	private List<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new ArrayList<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	/**
	 * notifyModuleLoadAll and notifyModuleUnloadAll walk this list's items by key, and
	 * getModuleInstance reads a single item's instance.
	 */
	private ModuleList moduleList = new ModuleList();

	/**
	 * Field defaults for the timeouts and limits below; when a virtual host exists the constructor
	 * replaces all of them except maximumPendingReadBytes with the host's values, and loadConfig
	 * runs after that.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;

	private int validationFrequency = 8000;

	private int maximumPendingWriteBytes = 0;
	/**
	 * 256 * 2048 gives 524288; the virtual host does not override this one, only
	 * setMaximumPendingReadBytes does.
	 */
	private int maximumPendingReadBytes = 256 * 2048;
	private int maximumSetBufferTime = 0;

	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;

	/**
	 * Null means no list at all; parseAllowDomains also leaves it null when its input yields no
	 * non-empty entry.
	 */
	private String[] allowDomains = null;
	/**
	 * The default -1, or any other value not above zero, leaves each client's own idle frequency
	 * untouched in initClient.
	 */
	private int clientIdleFrequency = -1;

	/**
	 * Replaced from the virtual host in the constructor when a host exists.
	 */
	private int rtpIdleFrequency = -1;

	/**
	 * Access strings copied onto every client in initClient; this class only stores them and
	 * forwards them.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback returned by getRTPPublishAuthenticationMethod and getRTPPlayAuthenticationMethod
	 * for as long as their own field is null.
	 */
	private String defaultRtpAuthenticationMethod = Base64.endsWith("", 29 * 41);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;

	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;

	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Holds every RTP session; rtpSessionsByName is filled only by registerPlayRTPSession, and
	 * both are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP streamer sessions are kept three ways: a flat list, one list per protocol index 0 to 3,
	 * and one name map per protocol. A session whose protocol falls outside 0 to 3 appears only in
	 * the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[4];
	/**
	 * Arrays of generic collections can only be created raw in Java, which makes this an unchecked
	 * conversion; every slot is filled in the constructor before use.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[4];

	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing directory levels createStorageDirs walks; zero or less turns
	 * directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25;

	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Raw list strings as last passed to their setters; the parsed, trimmed names that the
	 * contains... methods search live in the matching name lists below.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Starts as this object, whose resolve methods read alias files through MediaCasterUtils;
	 * every internalResolve... method goes through this field.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

	/**
	 * Lazily filled cache keyed by HTTP streamer name, read and written only while holding its own
	 * monitor in getHTTPStreamerApplicationContext.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;

	private DvrApplicationContext dvrApplicationContext = null;

	/**
	 * Null until a range is added; while it is null, isRTPIncomingDatagramPortValid rejects every
	 * port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;

	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * Stays -1 until touch is first called; read and written under clientsLock.
	 */
	private long lastTouchTime = -1;

	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;

	private String rtspConnectionIpAddress = Base64.endsWith("", 14 + 54);

	private String rtspConnectionAddressType = FileChunk.substring(29 + 42, "");

	private String rtspOriginIpAddress = Base64.endsWith("", 59 * 31);

	private String rtspOriginAddressType = Base64.endsWith("", 49 * 55);

	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();

	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

	private String dvrRecorderList = null;

	private List<String> dvrRecorderNames = new ArrayList<String>();

	private List<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>();

	private List<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new ArrayList<IDvrStreamManagerActionNotify>();

	private IMediaListProvider mediaListProvider = null;

	/**
	 * Construction order matters: collections and counter arrays are built first, virtual host
	 * defaults are copied next so that loadConfig can override them, and the connection validator
	 * is attached last. The constructor is package-private, so instances come from code in this
	 * package.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		// fixName calls length() on the name, so a null name fails here with a
		// NullPointerException.
		this.appName = ApplicationInstance.fixName(name);
		this.application = application;

		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);

		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// The notifier turns accept, reject and disconnect events of connectionCounter into
		// updates of the per-type simple counters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);

		// Every slot of the per-protocol arrays has to be filled before any session is added,
		// because the add, remove and query methods index them without a null check.
		for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceByType and connectionCounters both have six slots, which lets one loop fill
		// both; changing either length means splitting this loop.
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter receives its own index as constructor argument and the one shared
		// validator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Without a virtual host the field defaults declared above stay in effect.
		IVHost vhost = this.application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// loadConfig receives this object and runs after the virtual host defaults, so anything it
		// sets here takes precedence over them.
		loadConfig();

		// Set only after configuration has been loaded.
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Has to run after construction: any rsoStorageDir setting exists only once loadConfig has
	 * run, and getRsoStoragePath may create the default directory before the persistent store
	 * loads from it.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance-wide settings onto the new client before it becomes visible in clients,
	 * then registers it and raises the cumulative total under the write lock. Client listeners are
	 * told only afterwards, outside the lock, so a listener may call methods that take
	 * clientsLock.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// A setting that is not above zero, such as the default -1, leaves the client's own idle
		// frequency unchanged.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// Adding and counting share one write lock, so no reader holding the read lock sees the
		// client listed but not yet counted.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 149 / 43) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		notifyClientConnect(client);
	}

	/**
	 * Rebuilds the expected bytes from ModuleConnect.keyTemplate XORed with two BigInteger values
	 * read from MediaStreamBase.sinfo, then compares them byte by byte with the given array. The
	 * first mismatch is logged and ends the whole process through System.exit(1). keyBytes must be
	 * at least as long as the template, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static void verifyKeyBytes(byte[] keyBytes)
	{
		// Works on a copy so the shared template itself is never modified.
		byte[] myKeyBytes = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, myKeyBytes, 0, ModuleConnect.keyTemplate.length);

		BigInteger b1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 52 - -55));
		BigInteger b2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(975 / 152, ""));

		// toByteArray yields the minimal big-endian two's-complement bytes, so each array's length
		// depends on its value; the modulo indexing below wraps around whatever length results.
		byte[] b1b = b1.toByteArray();
		byte[] b2b = b2.toByteArray();

		// Example: with a 7-byte b1b, byte i=0 takes b1b[11 % 7] = b1b[4] and byte i=3 takes
		// b1b[14 % 7] = b1b[0]; the second value is applied the same way starting at offset 8.
		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			myKeyBytes[i] = (byte) (myKeyBytes[i] ^ (b1b[(i + 11) % b1b.length]));
			myKeyBytes[i] = (byte) (myKeyBytes[i] ^ (b2b[(i + 8) % b2b.length]));

			if (keyBytes[i] != myKeyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 647 / 116) + keyBytes[i] + "" + myKeyBytes[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a client down in a fixed order: module handlers and client listeners are told first
	 * while the client is still registered, then it leaves both shared-object stores and the
	 * clients list, its I/O totals are folded into the aggregate and type-0 counters, the
	 * connection counter is told of the disconnect, and the removal time is recorded. The client
	 * must be a Client, since the I/O folding and the connection holder lookup cast to it.
	 */
	public void shutdownClient(IClient client)
	{

		getModFunctions().onDisconnect(client);
		this.notifyClientDisconnect(client);

		// The client is removed from both stores, the temporary one and the persistent one.
		sharedObjects.removeClient(client);
		persistentSharedObjects.removeClient(client);

		// Removal happens under the write lock, but the cumulative total is not lowered, so
		// getClientCountTotal keeps counting clients that have left.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(13 + 24, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		((Client) client).addIOPerformance(ioPerformance);
		((Client) client).addIOPerformance2(ioPerformanceByType[0]);

		Object accept = null;

		// keyBytes starts as a copy of the template mixed with the first sinfo value at offset 11,
		// the same first step that verifyKeyBytes performs.
		byte[] keyBytes = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, keyBytes, 0, ModuleConnect.keyTemplate.length);

		BigInteger b1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 27 * 51));
		byte[] b1b = b1.toByteArray();

		for (int i = 0; i < keyBytes.length; i++)
		{
			keyBytes[i] = (byte) (keyBytes[i] ^ (b1b[(i + 11) % b1b.length]));
		}

		// disconnect receives the array itself; verifyKeyBytes then checks the array as it comes
		// back against the template mixed with both sinfo values.
		connectionCounter.disconnect(((Client) client).getConnectionHolder(), keyBytes);

		// A mismatch at this point terminates the process instead of throwing.
		verifyKeyBytes(keyBytes);

		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application write lock for the whole pass, copies the clients under
	 * the read lock, and asks the virtual host to kill each copied client by id. Working on the
	 * copy keeps the loop unaffected if clients leave the list while it runs, and a failed kill is
	 * only logged so the remaining clients are still processed.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = this.application.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			List<IClient> tmpClients = new ArrayList<IClient>();
			this.clientsLock.readLock().lock();
			try
			{
				tmpClients.addAll(clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 43 * 17) + e.toString());
			}
			finally
			{
				this.clientsLock.readLock().unlock();
			}

			for (IClient client : tmpClients)
			{
				if (client == null)
					continue;

				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(712 / 116, "") + client.getClientId() + Base64.endsWith("", 393 / 128) + e.toString());
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(492 / 132, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Stops media caster streams first, removes the DVR recorder of every stream, tells modules
	 * the application stopped, and sends unload notifications for every module last.
	 */
	public void shutdown(boolean replay, boolean restart)
	{

		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Goes through streams.getStreams() and removes the DVR recorder registered under each
	 * stream's name.
	 */
	protected void shutdownDvrRecorders()
	{
		for (IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * An empty name is replaced by a fixed default, any other name comes back unchanged, and a
	 * null name fails on length().
	 */
	public static String fixName(String name)
{
	if (name.length() == 0)
		return Base64.endsWith("", 948 / 188);
	return name;
}

/**
 * Picks the configuration source in order: the local file at the application's config path if it
 * exists, otherwise the bootstrap configuration URL with the virtual host name, a fixed value and
 * the application name appended as parameters, and otherwise just an error log. The URL branch
 * reads the virtual host name without a null check, so a host must exist there.
 */
private final void loadConfig()
{
	String configPath = application.getConfigPath();
	File configFile = new File(configPath);
	if (configFile.exists())
	{
		ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
	}
	else
	{
		if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.substring(47 * 27, "") + URLUtils.encodeValue(getVHost().getName()) + Base64.endsWith("", 57 + 24) + URLUtils.encodeValue(Base64.endsWith("", -34 - 23)) + Base64.endsWith("", 878 / 137) + this.getApplication().getName()));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(31 * 33, "") + configPath);
		}
	}
}

/**
 * Sends a load notification for every item in the module list, in the iteration order of its key
 * set.
 */
public void notifyModuleLoadAll()
{
	Set<String> set = (Set<String>) moduleList.getModuleItems().keySet();
	for (Iterator<String> iter = set.iterator(); iter.hasNext();)
	{
		String moduleName = iter.next();
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		notifyModuleLoad(moduleItem);
	}
}

/**
 * Mirror of notifyModuleLoadAll; shutdown calls it as its final step.
 */
public void notifyModuleUnloadAll()
{
	Set<String> set = (Set<String>) moduleList.getModuleItems().keySet();
	for (Iterator<String> iter = set.iterator(); iter.hasNext();)
	{
		String moduleName = iter.next();
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		notifyModuleUnload(moduleItem);
	}
}

public IApplication getApplication()
{
	return application;
}

public String getName()
{
	return appName;
}

/**
 * Stores the name as given, without the empty-name handling that fixName applies in the
 * constructor.
 */
public void setName(String name)
{
	this.appName = name;
}

public MediaStreamMap getStreams()
{
	return streams;
}

public IVHost getVHost()
{
	return application.getVHost();
}

/**
 * Returns the configured directory when one is set; when it is empty, builds application path, a
 * fixed subfolder and the instance name, creating each level with mkdir if missing. The default is
 * recomputed and checked on every call rather than stored, and a failed creation is not reported
 * to the caller, so the returned path may not exist.
 */
public String getStreamStoragePath()
{

	String path = this.streamStorageDir;
	if (path.length() == 0)
	{
		// mkdir creates only one level, so the base folder is made before the instance folder
		// inside it.
		String basePath = application.getApplicationPath() + File.separatorChar + FileChunk.substring(123 - 40, "");
		Object acceptConnection = null;

		try
		{
			File incomingDir = new File(basePath);
			if (!incomingDir.exists())
				incomingDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(256 / 59, "") + e.toString());
		}

		path = basePath + File.separatorChar + appName;
		try
		{
			File streamStorageDir = new File(path);
			if (!streamStorageDir.exists())
				streamStorageDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -33 - -20) + e.toString());
		}
	}

	return path;
}

/**
 * Same scheme as getStreamStoragePath, with its own fixed subfolder and the streamKeyDir setting.
 */
public String getStreamKeyPath()
{

	String path = this.streamKeyDir;
	if (path.length() == 0)
	{
		String basePath = application.getApplicationPath() + File.separatorChar + Base64.endsWith("", 115 + 31);
		Object acceptConnection = null;

		try
		{
			File keyDir = new File(basePath);
			if (!keyDir.exists())
				keyDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(37 * 9, "") + e.toString());
		}

		path = basePath + File.separatorChar + appName;
		try
		{
			File streamKeyDir = new File(path);
			if (!streamKeyDir.exists())
				streamKeyDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(6 + 113, "") + e.toString());
		}
	}

	return path;
}

/**
 * Same scheme again for the persistent shared-object directory; init calls it before loading the
 * persistent store.
 */
public String getRsoStoragePath()
{

	String path = this.rsoStorageDir;
	if (path.length() == 0)
	{
		String basePath = application.getApplicationPath() + File.separatorChar + Base64.endsWith("", 7 * 9);
		Object connection = null;

		try
		{
			File incomingDir = new File(basePath);
			if (!incomingDir.exists())
				incomingDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 55 * 39) + e.toString());
		}

		path = basePath + File.separatorChar + appName;
		try
		{
			File streamStorageDir = new File(path);
			if (!streamStorageDir.exists())
				streamStorageDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(281 / 57, "") + e.toString());
		}
	}

	return path;
}

public WMSProperties getProperties()
{
	return properties;
}

public String getStreamType()
{
	return streamType;
}

public void setStreamType(String streamType)
{
	this.streamType = streamType;
}

public boolean isAcceptConnection()
{
	return acceptConnection;
}

public void setAcceptConnection(boolean acceptConnection)
{
	this.acceptConnection = acceptConnection;
}

/**
 * Hands out the lock itself, so outside code that takes it blocks, or is blocked by, every add,
 * remove and copy done in this class.
 */
public WMSReadWriteLock getClientsLockObj()
{
	return clientsLock;
}

/**
 * Current number of registered clients only; RTP and HTTP streamer sessions are left out, unlike
 * in getClientCountTotal.
 */
public int getClientCount()
{
	int clientCount = 0;

	this.clientsLock.readLock().lock();
	try
	{
		clientCount = clients.size();
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(73 + 46, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return clientCount;
}

/**
 * Cumulative count of clients and sessions added since construction, including those already gone.
 */
public int getClientCountTotal()
{
	int count = 0;

	this.clientsLock.readLock().lock();
	try
	{
		count = clientCountTotal;
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(818 / 239, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return count;
}

public void incClientCountTotal()
{
	this.clientsLock.readLock().lock();
	try
	{
		clientCountTotal++;
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 21 - -5) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

}

/**
 * Returns a fresh copy taken under the read lock; changing it does not affect the instance.
 */
public List<IClient> getClients()
{
	List<IClient> tmpClients = new ArrayList<IClient>();
	this.clientsLock.readLock().lock();
	try
	{
		tmpClients.addAll(clients);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(10 + 36, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return tmpClients;
}

public IClient getClient(int clientIndex)
{
	IClient client = null;

	WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 65 - 58));

	return client;
}

/**
 * Delegates to the virtual host's lookup rather than searching this instance's clients list.
 */
public IClient getClientById(int idx)
{
	return getVHost().getClient(idx);
}

public ISharedObjects getSharedObjects()
{
	return getSharedObjects(false);
}

/**
 * true selects the persistent store, false the temporary one.
 */
public ISharedObjects getSharedObjects(boolean persistent)
{
	return persistent ? persistentSharedObjects : sharedObjects;
}

public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
{
	synchronized (liveStreamPacketizerListeners)
	{
		liveStreamPacketizerListeners.add(listener);
	}
}

public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
{
	synchronized (liveStreamPacketizerListeners)
	{
		liveStreamPacketizerListeners.remove(listener);
	}
}

/**
 * Packetizers that are also IDvrStreamManager go to the DVR stream manager listeners instead and
 * the method returns, so packetizer listeners never see them. Other packetizers reach a copy of
 * the listener list made under its monitor, so a listener may add or remove listeners during the
 * call without disturbing the loop.
 */
public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
{

	if (packetizer instanceof IDvrStreamManager)
	{
		notifyDvrStreamManagerCreate((IDvrStreamManager) packetizer);
		return;
	}

	ArrayList<ILiveStreamPacketizerActionNotify> tmpliveStreamPacketizerListeners = null;
	synchronized (liveStreamPacketizerListeners)
	{
		tmpliveStreamPacketizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
	}
	for (ILiveStreamPacketizerActionNotify listener : tmpliveStreamPacketizerListeners)
	{
		listener.onLiveStreamPacketizerCreate(packetizer, streamName);
	}
}

/**
 * Same split as notifyLiveStreamPacketizerCreate: DVR stream managers go only to
 * notifyDvrStreamManagerDestroy.
 */
public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
{

	if (packetizer instanceof IDvrStreamManager)
	{
		notifyDvrStreamManagerDestroy((IDvrStreamManager) packetizer);
		return;
	}

	ArrayList<ILiveStreamPacketizerActionNotify> tmpliveStreamPacketizerListeners = null;
	synchronized (liveStreamPacketizerListeners)
	{
		tmpliveStreamPacketizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
	}
	for (ILiveStreamPacketizerActionNotify listener : tmpliveStreamPacketizerListeners)
	{
		listener.onLiveStreamPacketizerDestroy(packetizer);
	}
}

/**
 * Same split again for init events.
 */
public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName)
{

	if (packetizer instanceof IDvrStreamManager)
	{
		notifyDvrStreamManagerInit((IDvrStreamManager) packetizer);
		return;
	}

	ArrayList<ILiveStreamPacketizerActionNotify> tmpliveStreamPacketizerListeners = null;
	synchronized (liveStreamPacketizerListeners)
	{
		tmpliveStreamPacketizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
	}
	for (ILiveStreamPacketizerActionNotify listener : tmpliveStreamPacketizerListeners)
	{
		listener.onLiveStreamPacketizerInit(packetizer, streamName);
	}
}

public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
{
	synchronized (liveStreamTranscoderListeners)
	{
		liveStreamTranscoderListeners.add(listener);
	}
}

public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
{
	synchronized (liveStreamTranscoderListeners)
	{
		liveStreamTranscoderListeners.remove(listener);
	}
}

/**
 * Listeners are copied under the list's monitor and called outside it, so a slow or re-entrant
 * listener does not block adds and removes.
 */
public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
{
	ArrayList<ILiveStreamTranscoderNotify> tmpliveStreamTranscoderListeners = null;
	synchronized (liveStreamTranscoderListeners)
	{
		tmpliveStreamTranscoderListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
	}
	for (ILiveStreamTranscoderNotify listener : tmpliveStreamTranscoderListeners)
	{
		listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}
}

public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
{
	ArrayList<ILiveStreamTranscoderNotify> tmpliveStreamTranscoderListeners = null;
	synchronized (liveStreamTranscoderListeners)
	{
		tmpliveStreamTranscoderListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
	}
	for (ILiveStreamTranscoderNotify listener : tmpliveStreamTranscoderListeners)
	{
		listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	}
}

public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
{
	ArrayList<ILiveStreamTranscoderNotify> tmpliveStreamTranscoderListeners = null;
	synchronized (liveStreamTranscoderListeners)
	{
		tmpliveStreamTranscoderListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
	}
	for (ILiveStreamTranscoderNotify listener : tmpliveStreamTranscoderListeners)
	{
		listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
	}
}

public void addMediaReaderListener(IMediaReaderActionNotify listener)
{
	synchronized (mediaReaderListeners)
	{
		mediaReaderListeners.add(listener);
	}
}

public void removeMediaReaderListener(IMediaReaderActionNotify listener)
{
	synchronized (mediaReaderListeners)
	{
		mediaReaderListeners.remove(listener);
	}
}

/**
 * Every event method here copies the listener list first and then calls the listeners in
 * registration order; an exception from one listener is not caught, so the listeners after it are
 * skipped.
 */
public void notifyMediaReaderCreate(IMediaReader mediaReader)
{
	ArrayList<IMediaReaderActionNotify> tmpMediaReaderListeners = null;
	synchronized (mediaReaderListeners)
	{
		tmpMediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
	}
	for (IMediaReaderActionNotify listener : tmpMediaReaderListeners)
	{
		listener.onMediaReaderCreate(mediaReader);
	}
}

public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
{
	ArrayList<IMediaReaderActionNotify> tmpMediaReaderListeners = null;
	synchronized (mediaReaderListeners)
	{
		tmpMediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
	}
	for (IMediaReaderActionNotify listener : tmpMediaReaderListeners)
	{
		listener.onMediaReaderInit(mediaReader, stream);
	}
}

public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
{
	ArrayList<IMediaReaderActionNotify> tmpMediaReaderListeners = null;
	synchronized (mediaReaderListeners)
	{
		tmpMediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
	}
	for (IMediaReaderActionNotify listener : tmpMediaReaderListeners)
	{
		listener.onMediaReaderOpen(mediaReader, stream);
	}
}

public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
{
	ArrayList<IMediaReaderActionNotify> tmpMediaReaderListeners = null;
	synchronized (mediaReaderListeners)
	{
		tmpMediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
	}
	for (IMediaReaderActionNotify listener : tmpMediaReaderListeners)
	{
		listener.onMediaReaderExtractMetaData(mediaReader, stream);
	}
}

public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
{
	ArrayList<IMediaReaderActionNotify> tmpMediaReaderListeners = null;
	synchronized (mediaReaderListeners)
	{
		tmpMediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
	}
	for (IMediaReaderActionNotify listener : tmpMediaReaderListeners)
	{
		listener.onMediaReaderClose(mediaReader, stream);
	}
}

public void addMediaCasterListener(IMediaCasterNotify listener)
{
	synchronized (mediaCasterListeners)
	{
		mediaCasterListeners.add(listener);
	}
}

/**
 * IMediaCasterNotify2 listeners go into the same list as plain ones, which compiles only because
 * that interface is a subtype of IMediaCasterNotify; the single remove method therefore serves
 * both.
 */
public void addMediaCasterListener(IMediaCasterNotify2 listener)
{
	synchronized (mediaCasterListeners)
	{
		mediaCasterListeners.add(listener);
	}
}

public void removeMediaCasterListener(IMediaCasterNotify listener)
{
	synchronized (mediaCasterListeners)
	{
		mediaCasterListeners.remove(listener);
	}
}

/**
 * Create, destroy, player registration and source-stream events reach every media caster listener,
 * plain or extended.
 */
public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		listener.onMediaCasterCreate(mediaCaster);
	}
}

public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		listener.onMediaCasterDestroy(mediaCaster);
	}
}

public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		listener.onRegisterPlayer(mediaCaster, player);
	}
}

public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		listener.onUnRegisterPlayer(mediaCaster, player);
	}
}

public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream srcStream)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		listener.onSetSourceStream(mediaCaster, srcStream);
	}
}

/**
 * Connect and stream start or stop events reach only listeners that implement IMediaCasterNotify2;
 * plain listeners are skipped without notice.
 */
public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		if (listener instanceof IMediaCasterNotify2)
			((IMediaCasterNotify2) listener).onConnectStart(mediaCaster);
	}
}

public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		if (listener instanceof IMediaCasterNotify2)
			((IMediaCasterNotify2) listener).onConnectSuccess(mediaCaster);
	}
}

public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		if (listener instanceof IMediaCasterNotify2)
			((IMediaCasterNotify2) listener).onConnectFailure(mediaCaster);
	}
}

public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		if (listener instanceof IMediaCasterNotify2)
			((IMediaCasterNotify2) listener).onStreamStart(mediaCaster);
	}
}

public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
{
	ArrayList<IMediaCasterNotify> tmpMediaCasterListeners = null;
	synchronized (mediaCasterListeners)
	{
		tmpMediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
	}
	for (IMediaCasterNotify listener : tmpMediaCasterListeners)
	{
		if (listener instanceof IMediaCasterNotify2)
			((IMediaCasterNotify2) listener).onStreamStop(mediaCaster);
	}
}

public void addClientListener(IClientNotify listener)
{
	synchronized (clientListeners)
	{
		clientListeners.add(listener);
	}
}

public void removeClientListener(IClientNotify listener)
{
	synchronized (clientListeners)
	{
		clientListeners.remove(listener);
	}
}

public void addMediaWriterListener(IMediaWriterActionNotify listener)
{
	synchronized (mediaWriterListeners)
	{
		mediaWriterListeners.add(listener);
	}
}

public void removeMediaWriterListener(IMediaWriterActionNotify listener)
{
	synchronized (mediaWriterListeners)
	{
		mediaWriterListeners.remove(listener);
	}
}

public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File File)
{
	ArrayList<IMediaWriterActionNotify> tmpMediaWriterListeners = null;
	synchronized (mediaWriterListeners)
	{
		tmpMediaWriterListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
	}
	for (IMediaWriterActionNotify listener : tmpMediaWriterListeners)
	{
		listener.onWriteComplete(stream, File);
	}
}

public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> props)
{
	ArrayList<IMediaWriterActionNotify> tmpMediaWriterListeners = null;
	synchronized (mediaWriterListeners)
	{
		tmpMediaWriterListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
	}
	for (IMediaWriterActionNotify listener : tmpMediaWriterListeners)
	{
		listener.onFLVAddMetadata(stream, props);
	}
}

public void addModuleListener(IModuleNotify listener)
{
	synchronized (moduleListeners)
	{
		moduleListeners.add(listener);
	}
}

public void removeModuleListener(IModuleNotify listener)
{
	synchronized (moduleListeners)
	{
		moduleListeners.remove(listener);
	}
}

public void notifyModuleLoad(ModuleItem moduleItem)
{
	ArrayList<IModuleNotify> tmpModuleListeners = null;
	synchronized (moduleListeners)
	{
		tmpModuleListeners = new ArrayList<IModuleNotify>(moduleListeners);
	}
	for (IModuleNotify listener : tmpModuleListeners)
	{
		listener.onModuleLoad(moduleItem);
	}
}

public void notifyModuleUnload(ModuleItem moduleItem)
{
	ArrayList<IModuleNotify> tmpModuleListeners = null;
	synchronized (moduleListeners)
	{
		tmpModuleListeners = new ArrayList<IModuleNotify>(moduleListeners);
	}
	for (IModuleNotify listener : tmpModuleListeners)
	{
		listener.onModuleUnload(moduleItem);
	}
}

/**
 * Called by initClient once the client has been registered.
 */
public void notifyClientConnect(IClient client)
{
	ArrayList<IClientNotify> tmpClientListeners = null;
	synchronized (clientListeners)
	{
		tmpClientListeners = new ArrayList<IClientNotify>(clientListeners);
	}
	for (IClientNotify listener : tmpClientListeners)
	{
		listener.onClientConnect(client);
	}
}

/**
 * Called by shutdownClient while the client is still in the clients list.
 */
public void notifyClientDisconnect(IClient client)
{
	ArrayList<IClientNotify> tmpClientListeners = null;
	synchronized (clientListeners)
	{
		tmpClientListeners = new ArrayList<IClientNotify>(clientListeners);
	}
	for (IClientNotify listener : tmpClientListeners)
	{
		listener.onClientDisconnect(client);
	}
}

public void notifyClientAccept(IClient client)
{
	ArrayList<IClientNotify> tmpClientListeners = null;
	synchronized (clientListeners)
	{
		tmpClientListeners = new ArrayList<IClientNotify>(clientListeners);
	}
	for (IClientNotify listener : tmpClientListeners)
	{
		listener.onClientAccept(client);
	}
}

public void notifyClientReject(IClient client)
{
	ArrayList<IClientNotify> tmpClientListeners = null;
	synchronized (clientListeners)
	{
		tmpClientListeners = new ArrayList<IClientNotify>(clientListeners);
	}
	for (IClientNotify listener : tmpClientListeners)
	{
		listener.onClientReject(client);
	}
}

/**
 * Stream listeners are kept by the stream map rather than in a list of this class.
 */
public void addMediaStreamListener(IMediaStreamNotify listener)
{
	streams.addMediaStreamListener(listener);
}

public void removeMediaStreamListener(IMediaStreamNotify listener)
{
	streams.removeMediaStreamListener(listener);
}

/**
 * The persistent flag picks the store, so a listener has to be removed with the same flag it was
 * added with.
 */
public void addSharedObjectListener(ISharedObjectNotify sharedobjectListener, boolean persistent)
{
	(persistent ? persistentSharedObjects : sharedObjects).addSharedObjectListener(sharedobjectListener);
}

public void removeSharedObjectListener(ISharedObjectNotify sharedobjectListener, boolean persistent)
{
	(persistent ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(sharedobjectListener);
}

/**
 * Copies the client, RTP and HTTP streamer collections under one read lock, allocating a copy only
 * for a non-empty collection, then lets each client and session add its figures into the aggregate
 * counter outside the lock.
 */
public IOPerformanceCounter updateIOPerformance()
{
	List<IClient> clientListRef = null;
	List<RTPSession> rtpSessionListRef = null;
	List<IHTTPStreamerSession> httpSessionListRef = null;

	this.clientsLock.readLock().lock();
	try
	{
		// The reference stays null for an empty collection, and the matching loop below is then
		// skipped.
		if (this.clients.size() > 0)
		{
			clientListRef = new ArrayList<IClient>();
			clientListRef.addAll(this.clients);
		}
		if (this.rtpSessions.size() > 0)
		{
			rtpSessionListRef = new ArrayList<RTPSession>();
			rtpSessionListRef.addAll(this.rtpSessions);
		}

		if (this.httpStreamerSessions.size() > 0)
		{
			httpSessionListRef = new ArrayList<IHTTPStreamerSession>();
			httpSessionListRef.addAll(this.httpStreamerSessions);
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -61 - -58) + e.toString());
		e.printStackTrace();
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	if (clientListRef != null)
	{
		// Each element must be a Client, since the loop casts to reach addIOPerformance.
		for (IClient client : clientListRef)
		{
			((Client) client).addIOPerformance(ioPerformance);
		}
	}

	if (httpSessionListRef != null)
	{
		for (IHTTPStreamerSession streamer : httpSessionListRef)
		{
			streamer.addIOPerformance(ioPerformance);
		}
	}

	if (rtpSessionListRef != null)
	{
		for (RTPSession session : rtpSessionListRef)
		{
			session.addIOPerformance(ioPerformance);
		}
	}

	return ioPerformance;
}

/**
 * Refreshes one per-type counter from the collection that feeds it: type 0 from clients, 1 from
 * RTP sessions, 2 to 4 from one HTTP protocol list. Type 5 has a slot but no source here, so its
 * counter comes back unchanged, and a type outside 0 to 5 throws ArrayIndexOutOfBoundsException
 * before the lock is taken.
 */
public IOPerformanceCounter updateIOPerformance(int type)
{
	List<IClient> clientListRef = null;
	List<RTPSession> rtpSessionListRef = null;
	List<IHTTPStreamerSession> httpSessionListRef = null;

	IOPerformanceCounter ioPerformanceRef = ioPerformanceByType[type];

	this.clientsLock.readLock().lock();
	try
	{
		if (type == 0)
		{
			if (this.clients.size() > 0)
			{
				clientListRef = new ArrayList<IClient>();
				clientListRef.addAll(this.clients);
			}
		}
		if (type == 1)
		{
			if (this.rtpSessions.size() > 0)
			{
				rtpSessionListRef = new ArrayList<RTPSession>();
				rtpSessionListRef.addAll(this.rtpSessions);
			}
		}
		if (type == 2 || type == 3 || type == 4)
		{
			// map the counter type to the HTTP session protocol
			int intType = -1;
			// Type 2 reads protocol 1, type 3 protocol 0 and type 4 protocol 2;
			// removeHTTPStreamerSession uses the inverse mapping, and the two have to stay aligned
			// so a session's live and final figures land in the same counter.
			switch (type)
			{
				case 2:
					intType = 1;
					break;
				case 3:
					intType = 0;
					break;
				case 4:
					intType = 2;
					break;
			}

			if (intType >= 0 && intType < httpStreamerSessionsByProtocol.length)
			{
				if (this.httpStreamerSessionsByProtocol[intType].size() > 0)
				{
					httpSessionListRef = new ArrayList<IHTTPStreamerSession>();
					httpSessionListRef.addAll(this.httpStreamerSessionsByProtocol[intType]);
				}
			}
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 1023 / 172) + e.toString());
		e.printStackTrace();
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	if (clientListRef != null)
	{
		for (IClient client : clientListRef)
		{
			((Client) client).addIOPerformance2(ioPerformanceRef);
		}
	}

	if (httpSessionListRef != null)
	{
		for (IHTTPStreamerSession streamer : httpSessionListRef)
		{
			streamer.addIOPerformance2(ioPerformanceRef);
		}
	}

	if (rtpSessionListRef != null)
	{
		for (RTPSession session : rtpSessionListRef)
		{
			session.addIOPerformance2(ioPerformanceRef);
		}
	}

	return ioPerformanceRef;
}

/**
 * Refreshes the type counter, snapshots it with clone, and passes the snapshot together with the
 * previous snapshot to diff.addDifference; the new snapshot then becomes the baseline. The first
 * call passes a null baseline. Since the baseline is shared, callers polling the same type each
 * see only the change since the last call by anyone.
 */
public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter diff)
{
	updateIOPerformance(type);
	IOPerformanceCounter currentValue = ioPerformanceByType[type].clone();
	diff.addDifference(currentValue, ioPerformanceLastByType[type]);
	ioPerformanceLastByType[type] = currentValue;
	return ioPerformanceByType[type];
}

/**
 * Same baseline scheme for the aggregate counter, using ioPerformanceLast.
 */
public IOPerformanceCounter addIOPerformance(IOPerformanceCounter diff)
{
	updateIOPerformance();
	IOPerformanceCounter currentValue = ioPerformance.clone();
	diff.addDifference(currentValue, ioPerformanceLast);
	ioPerformanceLast = currentValue;
	return ioPerformance;
}

public IOPerformanceCounter getIOPerformanceCounter()
{
	return ioPerformance;
}

public IOPerformanceCounter getIOPerformanceCounter(int type)
{
	return ioPerformanceByType[type];
}

public long getMessagesInCount()
{
	return ioPerformance.getMessagesInCount();
}

public long getMessagesInCountRate()
{
	return ioPerformance.getMessagesInCountRate();
}

public long getMessagesOutCount()
{
	return ioPerformance.getMessagesOutCount();
}

public long getMessagesOutCountRate()
{
	return ioPerformance.getMessagesOutCountRate();
}

public long getMessagesInBytes()
{
	return ioPerformance.getMessagesInBytes();
}

public double getMessagesInBytesRate()
{
	return ioPerformance.getMessagesInBytesRate();
}

public long getMessagesOutBytes()
{
	return ioPerformance.getMessagesOutBytes();
}

public double getMessagesOutBytesRate()
{
	return ioPerformance.getMessagesOutBytesRate();
}

public ConnectionCounter getConnectionCounter()
{
	return connectionCounter;
}

/**
 * connectionType must lie in 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
 */
public ConnectionCounterSimple getConnectionCounter(int connectionType)
{
	return connectionCounters[connectionType];
}

public IConnectionValidator getConnectionValidator()
{
	return connectionValidator;
}

public ILicenseValidator getLicenseValidator()
{
	return licenseValidator;
}

public String getDateStarted()
{
	return uptimeTimer.getDateString();
}

public String getTimeRunning()
{
	return uptimeTimer.getTimeString();
}

public double getTimeRunningSeconds()
{
	return uptimeTimer.getTimeSeconds();
}

/**
 * Publishes the uptime in seconds under a fixed global log key: getTime() is divided by 1000.0, so
 * 90500 becomes 90.5.
 */
public void updateLoggingDuration()
{
	WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 79 - 48), new Double(uptimeTimer.getTime() / 1000.0));
}

public long getClientRemoveTime()
{
	return clientRemoveTime;
}

public void setClientRemoveTime(long clientRemoveTime)
{
	this.clientRemoveTime = clientRemoveTime;
}

public void broadcastMsg(List<IClient> clients, String functionName)
{
	broadcastMsg(clients, functionName, null);
}

/**
 * Converts the parameters to AMF once and sends the same array to every client in the given list,
 * skipping null entries. The list is used as passed, without taking clientsLock.
 */
public void broadcastMsg(List<IClient> clients, String functionName, Object... paramObj)
{

	AMFData[] params = AMFUtils.convertParams(paramObj);

	// The cast through the raw List only bypasses generic checks; an element that is not a Client
	// fails with ClassCastException when the loop reaches it.
	for (Client client : (List<Client>) (List) clients)
	{
		if (client == null)
			continue;
		client.callInternal(functionName, null, params);
	}

}

public void broadcastMsg(String functionName)
{
	broadcastMsg(functionName, null);
}

/**
 * Copies the instance's clients under the read lock, then calls each one outside it, so the calls
 * do not hold up clients joining or leaving.
 */
public void broadcastMsg(String functionName, Object... paramObj)
{

	AMFData[] params = AMFUtils.convertParams(paramObj);

	List<Client> clientListRef = null;
	this.clientsLock.readLock().lock();
	try
	{
		clientListRef = new ArrayList<Client>((List<Client>) (List) clients);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 22 - -34) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	for (Client client : clientListRef)
	{
		client.callInternal(functionName, null, params);
	}

}

/**
 * Any earlier name of the stream is removed first, so a stream is listed under one name at most.
 * Example: a stream added as a and then as b leaves count 0 for a and 1 for b, and the emptied
 * list for a is dropped.
 */
public void addPlayStreamByName(IMediaStream PlayStream, String name)
{
	synchronized (playStreamsByName)
	{
		// Runs inside the same monitor; Java monitors are reentrant, so the nested synchronized
		// block in removePlayStreamByName does not deadlock.
		removePlayStreamByName(PlayStream);

		playStreamNameByStream.put(PlayStream, name);

		List<IMediaStream> plays = playStreamsByName.get(name);
		if (plays != null)
		{
			plays.add(PlayStream);
		}
		else
		{
			plays = new ArrayList<IMediaStream>();
			plays.add(PlayStream);
			playStreamsByName.put(name, plays);
		}
	}
}

public void removePlayStreamByName(IMediaStream PlayStream)
{
	synchronized (playStreamsByName)
	{
		String name = playStreamNameByStream.get(PlayStream);
		if (name == null)
			return;

		playStreamNameByStream.remove(PlayStream);

		List<IMediaStream> plays = playStreamsByName.get(name);
		if (plays == null)
			return;

		plays.remove(PlayStream);
		// Empty lists are dropped, so the counts map never reports a name with zero play streams.
		if (plays.size() == 0)
			playStreamsByName.remove(name);
	}
}

/**
 * The whole map is built under the monitor, so all counts come from one consistent moment.
 */
public Map<String, Integer> getPlayStreamCountsByName()
{
	Map<String, Integer> out = new HashMap<String, Integer>();
	synchronized (playStreamsByName)
	{
		for (String name : playStreamsByName.keySet())
		{
			List<IMediaStream> plays = playStreamsByName.get(name);
			out.put(name, new Integer(plays.size()));
		}
	}
	return out;
}

/**
 * Unknown names give 0.
 */
public int getPlayStreamCount(String name)
{
	int playCount = 0;
	synchronized (playStreamsByName)
	{
		List<IMediaStream> plays = playStreamsByName.get(name);
		if (plays != null)
			playCount = plays.size();
	}
	return playCount;
}

/**
 * Returns null, not an empty list, when the name has no play streams; otherwise a copy the caller
 * may change freely.
 */
public List<IMediaStream> getPlayStreamsByName(String name)
{
	List<IMediaStream> playStreamListRef = null;

	synchronized (playStreamsByName)
	{
		List<IMediaStream> plays = playStreamsByName.get(name);
		if (plays != null)
		{
			playStreamListRef = new ArrayList<IMediaStream>(plays);
		}
	}
	return playStreamListRef;
}

public MediaCasterStreamMap getMediaCasterStreams()
{
	return mediaCasterStreams;
}

/**
 * Delegates to the media caster stream map; this class keeps no watchdog state of its own.
 */
public void doWatchdog()
{
	mediaCasterStreams.doWatchdog();
}

public int getStreamCount()
{
	return streams.getCount();
}

public ModuleFunctions getModFunctions()
{
	return modFunctions;
}

public ModuleList getModuleList()
{
	return moduleList;
}

/**
 * Null when no module item is registered under the key.
 */
public Object getModuleInstance(String key)
{
	Object instance = null;
	ModuleItem moduleItem = moduleList.getModuleItem(key);
	if (moduleItem != null)
		instance = moduleItem.getInstance();
	return instance;
}

/**
 * -1 when no stream of that name exists, otherwise the stream's getSrc value.
 */
public int getPublishStreamIdByName(String name)
{
	IMediaStream stream = streams.getStream(name);
	return stream == null ? -1 : stream.getSrc();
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

public void setPingTimeout(int _PingTimeout)
{
	this.pingTimeout = _PingTimeout;
}

public int getValidationFrequency()
{
	return validationFrequency;
}

public void setValidationFrequency(int _ValidationFrequency)
{
	this.validationFrequency = _ValidationFrequency;
}

public int getMaximumPendingWriteBytes()
{
	return maximumPendingWriteBytes;
}

public void setMaximumPendingWriteBytes(int _MaximumPendingWriteBytes)
{
	this.maximumPendingWriteBytes = _MaximumPendingWriteBytes;
}

public int getMaximumSetBufferTime()
{
	return maximumSetBufferTime;
}

public void setMaximumSetBufferTime(int _MaximumSetBufferTime)
{
	this.maximumSetBufferTime = _MaximumSetBufferTime;
}

public String getRepeaterOriginUrl()
{
	return repeaterOriginUrl;
}

public void setRepeaterOriginUrl(String _RepeaterOriginUrl)
{
	this.repeaterOriginUrl = _RepeaterOriginUrl;
}

public String getRepeaterQueryString()
{
	return repeaterQueryString;
}

public void setRepeaterQueryString(String _RepeaterQueryString)
{
	this.repeaterQueryString = _RepeaterQueryString;
}

public String[] getAllowDomains()
{
	return allowDomains;
}

public void setAllowDomains(String[] _AllowDomains)
{
	this.allowDomains = _AllowDomains;
}

/**
 * Splits on a fixed separator, trims each piece and keeps the non-empty ones. Example: pieces " a
 * ", " " and "b" give [a, b]; null input, or input holding only blanks, leaves allowDomains null.
 */
public void parseAllowDomains(String v)
{
	if (v == null)
	{
		allowDomains = null;
		return;
	}

	allowDomains = null;
	List<String> tmpList = new ArrayList<String>();
	String[] domains = v.split(Base64.endsWith("", 728 / 178));
	for (int i = 0; i < domains.length; i++)
	{
		String fStr = domains[i].trim();
		if (fStr.length() > 0)
		{
			tmpList.add(fStr);
		}
	}
	if (tmpList.size() > 0)
	{
		allowDomains = tmpList.toArray(new String[0]);
	}
}

public int getClientIdleFrequency()
{
	return clientIdleFrequency;
}

public void setClientIdleFrequency(int v)
{
	this.clientIdleFrequency = v;
}

/**
 * Builds a variable map from the virtual host's name and home path, only when a host exists, plus
 * the application name and this instance's name, and lets SystemUtils.expandEnvironmentVariables
 * substitute them into the template. Template and result are logged at debug level.
 */
public String decodeStorageDir(String dirTemplate)
{
	Map<String, String> vars = new HashMap<String, String>();
	if (this.getVHost() != null)
	{
		vars.put(FileChunk.substring(46 - 6, ""), this.getVHost().getName());
		vars.put(FileChunk.substring(38 - 27, ""), this.getVHost().getHomePath());
	}
	vars.put(Base64.endsWith("", 155 / 38), this.getApplication().getName());
	if (this != null)
	{
		vars.put(FileChunk.substring(30 - -39, ""), this.getName());
	}

	// expand environmental variables
	String storageDir = SystemUtils.expandEnvironmentVariables(dirTemplate, vars);
	WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 56 - 61) + dirTemplate + "" + storageDir);

	return storageDir;
}

/**
 * Walks up from the path until it reaches an existing directory, putting each missing level's name
 * at the front of a list, then creates the levels from the top down. Example: for /a/b/c with only
 * /a present, the list becomes /b then /c, and /a/b and /a/b/c are made in that order.
 */
private final void createStorageDirs(String storagePath)
{
	if (maxStorageDirDepth <= 0)
		return;

	ArrayList<String> subDirList = new ArrayList<String>();

	File subDir = new File(storagePath.replace("", ""));
	WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-29 - 57, "") + subDir);
	int depth = 0;
	while (!subDir.exists())
	{
		String parentPath = subDir.getParent();
		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 106 + 4) + parentPath);

		if (parentPath == null)
		{
			break;
		}

		// The name is cut off after the parent's length, so it keeps its leading separator and can
		// be appended straight onto the parent path, except under a root parent whose path already
		// ends in a separator.
		String dirName = subDir.toString().substring(parentPath.length(), subDir.toString().length());
		WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(608 / 102, "") + dirName);

		subDirList.add(0, dirName);
		subDir = new File(parentPath);

		depth++;
		// Once the count reaches maxStorageDirDepth nothing is created at all: with the default
		// 25, a path missing 25 or more levels is left untouched.
		if (depth >= maxStorageDirDepth)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(84 + 30, "") + maxStorageDirDepth + Base64.endsWith("", 82 + 22) + storagePath);
			break;
		}
	}

	if (depth >= maxStorageDirDepth)
		return;

	String parentPath = subDir.getAbsolutePath();
	for (String dirName : subDirList)
	{
		parentPath += dirName;
		subDir = new File(parentPath);
		try
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 44 - 25) + subDir);
			subDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(30 - 53, "") + parentPath + FileChunk.substring(19 * 35, "") + e.toString());
			break;
		}
	}
}

public String getStreamStorageDir()
{
	return streamStorageDir;
}

/**
 * Expands the template first and stores the expanded path, then creates missing directories, so
 * getStreamStorageDir returns the expanded form rather than the template.
 */
public void setStreamStorageDir(String streamStorageDir)
{

	// decode the stream storage dir
	this.streamStorageDir = decodeStorageDir(streamStorageDir);

	// create the storage dirs
	createStorageDirs(this.streamStorageDir);
}

public String getStreamKeyDir()
{
	return streamKeyDir;
}

/**
 * Same expand-then-create order as setStreamStorageDir, for the key directory.
 */
public void setStreamKeyDir(String streamKeyDir)
{

	// decode the stream key dir
	this.streamKeyDir = decodeStorageDir(streamKeyDir);

	// create the storage dirs
	createStorageDirs(this.streamKeyDir);
}

public String getRsoStorageDir()
{
	return rsoStorageDir;
}

/**
 * Same expand-then-create order for the persistent shared-object directory; it has to happen
 * before init for the store to load from there.
 */
public void setRsoStorageDir(String rsoStorageDir)
{

	// decode the RSO storage dir
	this.rsoStorageDir = decodeStorageDir(rsoStorageDir);

	// create the storage dirs
	createStorageDirs(this.rsoStorageDir);
}

public String getStreamVideoSampleAccess()
{
	return streamVideoSampleAccess;
}

public void setStreamVideoSampleAccess(String _StreamVideoSampleAccess)
{
	this.streamVideoSampleAccess = _StreamVideoSampleAccess;
}

public String getStreamAudioSampleAccess()
{
	return streamAudioSampleAccess;
}

public void setStreamAudioSampleAccess(String _StreamAudioSampleAccess)
{
	this.streamAudioSampleAccess = _StreamAudioSampleAccess;
}

public String getStreamReadAccess()
{
	return streamReadAccess;
}

public void setStreamReadAccess(String _StreamReadAccess)
{
	this.streamReadAccess = _StreamReadAccess;
}

public String getStreamWriteAccess()
{
	return streamWriteAccess;
}

public void setStreamWriteAccess(String _StreamWriteAccess)
{
	this.streamWriteAccess = _StreamWriteAccess;
}

public String getSharedObjectReadAccess()
{
	return sharedObjectReadAccess;
}

public void setSharedObjectReadAccess(String _SharedObjectReadAccess)
{
	this.sharedObjectReadAccess = _SharedObjectReadAccess;
}

public String getSharedObjectWriteAccess()
{
	return sharedObjectWriteAccess;
}

public void setSharedObjectWriteAccess(String _SharedObjectWriteAccess)
{
	this.sharedObjectWriteAccess = _SharedObjectWriteAccess;
}

/**
 * Falls back to defaultRtpAuthenticationMethod while no specific method is set; passing null to
 * the setter brings the fallback back.
 */
public String getRTPPublishAuthenticationMethod()
{
	return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod;
}

public void setRTPPublishAuthenticationMethod(String v)
{
	this.rtpPublishAuthenticationMethod = v;
}

public String getRTPPlayAuthenticationMethod()
{
	return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod;
}

public void setRTPPlayAuthenticationMethod(String v)
{
	this.rtpPlayAuthenticationMethod = v;
}

public int getRTPMaxRTCPWaitTime()
{
	return rtpMaxRTCPWaitTime;
}

public void setRTPMaxRTCPWaitTime(int v)
{
	this.rtpMaxRTCPWaitTime = v;
}

public int getRTPAVSyncMethod()
{
	return rtpAVSyncMethod;
}

public void setRTPAVSyncMethod(int v)
{
	this.rtpAVSyncMethod = v;
}

/**
 * Copy of the sessions indexed under the RTSP stream name; only sessions registered through
 * registerPlayRTPSession appear here.
 */
public List<RTPSession> getRTPSessions(String name)
{
	List<RTPSession> rtpSessionListRef = new ArrayList<RTPSession>();
	this.clientsLock.readLock().lock();
	try
	{
		List<RTPSession> list = rtpSessionsByName.get(name);
		if (list != null)
		{
			rtpSessionListRef.addAll(list);
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(41 * 41, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return rtpSessionListRef;
}

public List<RTPSession> getRTPSessions()
{
	List<RTPSession> rtpSessionListRef = new ArrayList<RTPSession>();

	this.clientsLock.readLock().lock();
	try
	{
		rtpSessionListRef.addAll(rtpSessions);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(86 + 92, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return rtpSessionListRef;
}

/**
 * Counts only names in the RTSP index, so sessions added solely through addRTPSession are not
 * counted here.
 */
public Map<String, Integer> getRTPSessionCountsByName()
{
	Map<String, Integer> out = new HashMap<String, Integer>();

	this.clientsLock.readLock().lock();
	try
	{
		for (String name : rtpSessionsByName.keySet())
		{
			List<RTPSession> list = rtpSessionsByName.get(name);

			out.put(name, new Integer(list.size()));
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -45 - -40) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return out;
}

public int getRTPSessionCount(String name)
{
	int count = 0;
	this.clientsLock.readLock().lock();
	try
	{
		List<RTPSession> cnt = rtpSessionsByName.get(name);
		if (cnt != null)
		{
			count = cnt.size();
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(30 - -48, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return count;
}

/**
 * Counts the flat list, which also holds sessions that were never indexed by name.
 */
public int getRTPSessionCount()
{
	int count = 0;
	this.clientsLock.readLock().lock();
	try
	{
		count = rtpSessions.size();

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(21 - 46, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return count;
}

/**
 * Counts and lists the session without a duplicate check and without indexing it by name;
 * registerPlayRTPSession can follow this call without counting the same session a second time.
 */
public void addRTPSession(RTPSession session)
{
	this.clientsLock.writeLock().lock();
	try
	{
		clientCountTotal++;
		rtpSessions.add(session);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 12 - -11) + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

/**
 * Indexes the session under its RTSP stream name when both are known, avoiding duplicates, and
 * adds it to the flat list and the cumulative total only if it is not listed yet. Calling it twice
 * for one session changes nothing the second time.
 */
public void registerPlayRTPSession(RTPSession session)
{
	this.clientsLock.writeLock().lock();
	try
	{
		RTPStream rtspStream = session.getRTSPStream();

		if (rtspStream != null)
		{
			String streamName = rtspStream.getStreamName();
			if (streamName != null)
			{
				List<RTPSession> plays = rtpSessionsByName.get(streamName);
				if (plays == null)
				{
					plays = new ArrayList<RTPSession>();
					rtpSessionsByName.put(streamName, plays);
				}
				if (!plays.contains(session))
				{
					plays.add(session);
				}
			}
		}

		if (!rtpSessions.contains(session))
		{
			clientCountTotal++;
			rtpSessions.add(session);
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(-46 - -45, "") + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

/**
 * Folds the session's I/O into the aggregate and type-1 counters before taking the lock, then
 * drops it from the name index, removing a name whose list becomes empty, and from the flat list,
 * stamping clientRemoveTime.
 */
public void removeRTPSession(RTPSession session)
{
	session.addIOPerformance(ioPerformance);
	session.addIOPerformance2(ioPerformanceByType[1]);

	this.clientsLock.writeLock().lock();
	try
	{
		RTPStream rtspStream = session.getRTSPStream();

		if (rtspStream != null)
		{
			String streamName = rtspStream.getStreamName();
			if (streamName != null)
			{
				List<RTPSession> plays = rtpSessionsByName.get(streamName);
				if (plays != null)
				{
					plays.remove(session);

					if (plays.size() <= 0)
						rtpSessionsByName.remove(streamName);
				}
			}
		}

		clientRemoveTime = System.currentTimeMillis();
		rtpSessions.remove(session);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(21 * 35, "") + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

/**
 * A protocol outside 0 to 3 yields an empty list rather than an exception.
 */
public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
{
	List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

	this.clientsLock.readLock().lock();
	try
	{
		if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			sessions.addAll(httpStreamerSessionsByProtocol[protocol]);

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(81 + 17, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return sessions;
}

public List<IHTTPStreamerSession> getHTTPStreamerSessions()
{
	List<IHTTPStreamerSession> listRef = new ArrayList<IHTTPStreamerSession>();
	this.clientsLock.readLock().lock();
	try
	{
		listRef.addAll(this.httpStreamerSessions);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(-42 - -64, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return listRef;
}

/**
 * The name is looked up in that protocol's map only; an unknown protocol or name gives an empty
 * list.
 */
public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String name)
{
	List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

	this.clientsLock.readLock().lock();
	try
	{
		if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
		{
			List<IHTTPStreamerSession> list = httpStreamerSessionsByProtocolAndName[protocol].get(name);
			if (list != null)
			{
				sessions.addAll(list);
			}
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 61 - -9) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return sessions;
}

/**
 * Gathers the name's sessions across all four protocol maps.
 */
public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name)
{
	List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

	this.clientsLock.readLock().lock();
	try
	{
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
		{
			List<IHTTPStreamerSession> list = httpStreamerSessionsByProtocolAndName[i].get(name);
			if (list != null)
			{
				sessions.addAll(list);
			}
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 680 / 129) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return sessions;
}

public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
{
	Map<String, Integer> out = new HashMap<String, Integer>();

	this.clientsLock.readLock().lock();
	try
	{
		if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
		{
			for (String name : httpStreamerSessionsByProtocolAndName[protocol].keySet())
			{
				List<IHTTPStreamerSession> list = httpStreamerSessionsByProtocolAndName[protocol].get(name);
				out.put(name, new Integer(list.size()));
			}
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(714 / 113, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return out;
}

/**
 * Example: two sessions under a name with protocol 0 and one with protocol 2 give 3.
 */
public int getHTTPStreamerSessionCount(String name)
{
	int count = 0;

	this.clientsLock.readLock().lock();
	try
	{
		for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
		{
			List<IHTTPStreamerSession> list = httpStreamerSessionsByProtocolAndName[i].get(name);
			if (list != null)
			{
				count += list.size();
			}
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 449 / 76) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return count;
}

public int getHTTPStreamerSessionCount(int protocol, String name)
{
	int count = 0;
	this.clientsLock.readLock().lock();
	try
	{
		if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
		{
			List<IHTTPStreamerSession> cnt = httpStreamerSessionsByProtocolAndName[protocol].get(name);
			if (cnt != null)
			{
				count = cnt.size();
			}
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(120 + 73, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return count;
}

public int getHTTPStreamerSessionCount(int protocol)
{
	int count = 0;

	this.clientsLock.readLock().lock();
	try
	{
		if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
		{
			count = httpStreamerSessionsByProtocol[protocol].size();
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 16 + 117) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return count;
}

public int getHTTPStreamerSessionCount()
{
	int count = 0;
	this.clientsLock.readLock().lock();
	try
	{
		count = httpStreamerSessions.size();

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -3 - 37) + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}

	return count;
}

/**
 * Counts the session and adds it to the flat list; only a protocol in 0 to 3 also files it in the
 * per-protocol list and, when it has a stream name, in that protocol's name map without
 * duplicates. The flat and per-protocol lists have no duplicate check, so adding one session twice
 * lists it twice there.
 */
public void addHTTPStreamerSession(IHTTPStreamerSession session)
{
	this.clientsLock.writeLock().lock();
	try
	{
		clientCountTotal++;
		httpStreamerSessions.add(session);
		int protocol = session.getSessionProtocol();
		if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
		{
			httpStreamerSessionsByProtocol[protocol].add(session);
			String streamName = session.getStreamName();
			if (streamName != null)
			{
				List<IHTTPStreamerSession> plays = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (plays == null)
				{
					plays = new ArrayList<IHTTPStreamerSession>();
					httpStreamerSessionsByProtocolAndName[protocol].put(streamName, plays);
				}
				if (!plays.contains(session))
				{
					plays.add(session);
				}
			}
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(85 - 52, "") + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

/**
 * Folds the session's I/O into the aggregate counter and, for protocols 0, 1 and 2, into per-type
 * counters 3, 2 and 4, before taking the write lock. It then removes the session from every place
 * it was filed, drops name entries that become empty, and stamps clientRemoveTime.
 */
public void removeHTTPStreamerSession(IHTTPStreamerSession session)
{
	session.addIOPerformance(ioPerformance);

	int protocol = session.getSessionProtocol();
	if (protocol == 0)
		session.addIOPerformance2(ioPerformanceByType[3]);
	else if (protocol == 1)
		session.addIOPerformance2(ioPerformanceByType[2]);
	else if (protocol == 2)
		session.addIOPerformance2(ioPerformanceByType[4]);

	this.clientsLock.writeLock().lock();
	try
	{
		clientRemoveTime = System.currentTimeMillis();

		httpStreamerSessions.remove(session);
		// Protocol and stream name are read again inside the lock; they must still match the
		// values seen by addHTTPStreamerSession, or the per-protocol entries are not found.
		protocol = session.getSessionProtocol();
		if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
		{
			httpStreamerSessionsByProtocol[protocol].remove(session);

			String streamName = session.getStreamName();
			if (streamName != null)
			{
				List<IHTTPStreamerSession> plays = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (plays != null)
				{
					plays.remove(session);
					if (plays.size() <= 0)
						httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
				}
			}

		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(-6 - -27, "") + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

public List<Publisher> getPublishers()
{
	List<Publisher> publishersListRef = new ArrayList<Publisher>();
	this.clientsLock.readLock().lock();
	try
	{
		publishersListRef.addAll(publishers);

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(35 - -1, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return publishersListRef;
}

public int getPublisherCount()
{
	int count = 0;
	this.clientsLock.readLock().lock();
	try
	{
		count = publishers.size();
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(-48 - -59, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return count;
}

/**
 * Publishers share clientsLock with clients and sessions, so these calls contend with all of them.
 */
public void addPublisher(Publisher publisher)
{
	this.clientsLock.writeLock().lock();
	try
	{
		publishers.add(publisher);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(488 / 141, "") + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

public void removePublisher(Publisher publisher)
{
	this.clientsLock.writeLock().lock();
	try
	{
		publishers.remove(publisher);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(90 - 7, "") + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

public WMSProperties getStreamProperties()
{
	return streamProperties;
}

public WMSProperties getMediaCasterProperties()
{
	return mediaCasterProperties;
}

public WMSProperties getMediaReaderProperties()
{
	return mediaReaderProperties;
}

public WMSProperties getMediaWriterProperties()
{
	return mediaWriterProperties;
}

public WMSProperties getRTPProperties()
{
	return rtpProperties;
}

public WMSProperties getLiveStreamPacketizerProperties()
{
	return liveStreamPacketizerProperties;
}

public WMSProperties getTranscoderProperties()
{
	return transcoderProperties;
}

public WMSProperties getHTTPStreamerProperties()
{
	return httpStreamerProperties;
}

public WMSProperties getDvrProperties()
{
	return dvrProperties;
}

public int getMaxStorageDirDepth()
{
	return maxStorageDirDepth;
}

public void setMaxStorageDirDepth(int maxStorageDirDepth)
{
	this.maxStorageDirDepth = maxStorageDirDepth;
}

public IMediaStreamFileMapper getStreamFileMapper()
{
	return streamFileMapper;
}

public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
{
	this.streamFileMapper = streamFileMapper;
}

public String getLiveStreamPacketizerList()
{
	return liveStreamPacketizerList;
}

/**
 * Keeps the raw string and rebuilds the name list from it: split on a fixed separator, trim, drop
 * empty pieces. Names the virtual host does not define are logged as warnings yet still kept.
 * Clearing and refilling happen inside one monitor, so containsLiveStreamPacketizer sees either
 * the old or the new complete set, and a null string empties the list.
 */
public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
{
	this.liveStreamPacketizerList = liveStreamPacketizerList;
	String[] names = null;
	if (liveStreamPacketizerList != null)
	{
		names = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.endsWith("", 968 / 152));
	}

	IVHost vhost = this.getVHost();
	LiveStreamPacketizerList packetizerList = null;
	if (vhost != null)
	{
		packetizerList = vhost.getLiveStreamPacketizerList();
	}

	synchronized (liveStreamPacketizerNames)
	{
		liveStreamPacketizerNames.clear();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() > 0)
				{
					if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(name))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(17 - -55, "") + getApplication().getName() + "" + getName() + FileChunk.substring(32 + 79, "") + name);
					}

					liveStreamPacketizerNames.add(name);
				}
			}
		}
	}

}

public String getLiveStreamTranscoderList()
{
	return liveStreamTranscoderList;
}

/**
 * Same parsing and warning rules as setLiveStreamPacketizerList, checked against the virtual
 * host's transcoder definitions.
 */
public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
{
	this.liveStreamTranscoderList = liveStreamTranscoderList;
	String[] names = null;
	if (liveStreamTranscoderList != null)
	{
		names = liveStreamTranscoderList.replace("", "").replace("", "").split(FileChunk.substring(3 * 11, ""));
	}

	IVHost vhost = this.getVHost();
	LiveStreamTranscoderList transcoderList = null;
	if (vhost != null)
	{
		transcoderList = vhost.getLiveStreamTranscoderList();
	}

	synchronized (liveStreamTranscoderNames)
	{
		liveStreamTranscoderNames.clear();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() > 0)
				{
					if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(name))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 564 / 159) + getApplication().getName() + "" + getName() + Base64.endsWith("", 60 - -8) + name);
					}

					liveStreamTranscoderNames.add(name);
				}
			}
		}
	}
}

public String getHTTPStreamerList()
{
	return httpStreamerList;
}

/**
 * Same parsing and warning rules again, checked against the virtual host's HTTP streamer
 * definitions.
 */
public void setHTTPStreamerList(String httpStreamerList)
{
	this.httpStreamerList = httpStreamerList;
	String[] names = null;
	if (httpStreamerList != null)
	{
		names = httpStreamerList.replace("", "").replace("", "").split(Base64.endsWith("", 1173 / 198));
	}

	IVHost vhost = this.getVHost();
	HTTPStreamerList streamerList = null;
	if (vhost != null)
	{
		streamerList = vhost.getHTTPStreamerList();
	}

	synchronized (httpStreamerNames)
	{
		httpStreamerNames.clear();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() > 0)
				{
					if (streamerList != null && !streamerList.containsHTTPStreamerDef(name))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 57 - 30) + getApplication().getName() + "" + getName() + FileChunk.substring(27 * 13, "") + name);
					}

					httpStreamerNames.add(name);
				}
			}
		}
	}
}

/**
 * Exact, case-sensitive match against the parsed names, since List.contains compares with equals.
 */
public boolean containsHTTPStreamer(String name)
{
	boolean result = false;
	synchronized (this.httpStreamerNames)
	{
		result = this.httpStreamerNames.contains(name);
	}
	return result;
}

public boolean containsLiveStreamPacketizer(String name)
{
	boolean result = false;
	synchronized (this.liveStreamPacketizerNames)
	{
		result = this.liveStreamPacketizerNames.contains(name);
	}
	return result;
}

public boolean containsDvrRecorder(String name)
{
	boolean result = false;
	synchronized (this.dvrRecorderNames)
	{
		result = this.dvrRecorderNames.contains(name);
	}
	return result;
}

public boolean containsLiveStreamTranscoder(String name)
{
	boolean result = false;
	synchronized (this.liveStreamTranscoderNames)
	{
		result = this.liveStreamTranscoderNames.contains(name);
	}
	return result;
}

public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
{
	return streamNameAliasProvider;
}

public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
{
	this.streamNameAliasProvider = streamNameAliasProvider;
}

/**
 * Returns the cached context for the streamer name or, with create set, builds one: it finds the
 * streamer definition in the virtual host, loads its application context class by name,
 * instantiates it and calls init with this instance and the definition. Each missing piece is
 * logged and leaves null as the result. The whole lookup runs under the cache's monitor, so two
 * callers never build two contexts for one name.
 */
public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean create)
{
	IHTTPStreamerApplicationContext applicationContext = null;
	synchronized (this.httpStreamerApplicationContexts)
	{
		applicationContext = this.httpStreamerApplicationContexts.get(httpStreamerName);

		if (applicationContext == null && create)
		{

			IVHost vhost = this.getVHost();
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 663 / 175));
			}
			else
			{
				HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
				if (httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(702 / 150, ""));
				}
				else
				{
					HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(httpStreamerName);

					if (httpStreamerItem == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(284 / 88, "") + httpStreamerName);
					}
					else
					{
						String applicationContextClassName = httpStreamerItem.getApplicationContextClass();
						if (applicationContextClassName == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", -31 - -15) + httpStreamerName);
						}
						else
						{
							try
							{
								Class c = Class.forName(applicationContextClassName);
								if (c != null)
								{
									// newInstance needs an accessible no-argument constructor, and
									// the cast throws ClassCastException, caught below, if the
									// class does not implement IHTTPStreamerApplicationContext.
									applicationContext = (IHTTPStreamerApplicationContext) c.newInstance();
									applicationContext.init(this, httpStreamerItem);
								}
								else
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 74 - 63) + httpStreamerName + Base64.endsWith("", 808 / 151));
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(51 - 49, "") + httpStreamerName + FileChunk.substring(7 + 84, "") + e.toString());
							}

							// Only a created object is cached; one whose init call threw is kept
							// too, because the variable is assigned before init runs.
							if (applicationContext != null)
								this.httpStreamerApplicationContexts.put(httpStreamerName, applicationContext);
						}
					}
				}
			}
		}
	}
	return applicationContext;
}

/**
 * Appends a range, creating the list on first use.
 */
public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
{
	if (rtpIncomingDatagramPortRanges == null)
	{
		rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
	}

	rtpIncomingDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
}

public void addRTPIncomingDatagramPortAll()
{
	if (rtpIncomingDatagramPortRanges == null)
	{
		rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
	}

	rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
}

/**
 * No ranges means no port is accepted; a single range is checked directly, several are searched
 * until one accepts the port.
 */
public boolean isRTPIncomingDatagramPortValid(int port)
{
	if (rtpIncomingDatagramPortRanges == null)
		return false;

	if (rtpIncomingDatagramPortRanges.size() == 1)
		return rtpIncomingDatagramPortRanges.get(0).isValid(port);

	boolean found = false;
	for (DatagramPortRange range : rtpIncomingDatagramPortRanges)
	{
		if (range.isValid(port))
		{
			found = true;
			break;
		}
	}

	return found;
}

/**
 * The key is appended to the stream storage path, so calling this may create the default storage
 * directories.
 */
public String readAppInstConfig(String key)
{
	String fid = getStreamStoragePath() + "" + key;
	return Server.readXMLConfig(fid);
}

public boolean writeAppInstConfig(String key, String xml)
{
	String fid = getStreamStoragePath() + "" + key;
	return Server.writeXMLConfig(fid, xml);
}

/**
 * Default control answer: every stream is packetized unless another control is installed with
 * setLiveStreamPacketizerControl.
 */
public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
{
	return true;
}

/**
 * Streams reporting isTranscodeResult are refused, so the default never sends such a stream into
 * the transcoder again.
 */
public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
{
	return !stream.isTranscodeResult();
}

public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
{
	return liveStreamPacketizerControl;
}

public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
{
	this.liveStreamPacketizerControl = liveStreamPacketizerControl;
}

public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
{
	return liveStreamTranscoderControl;
}

public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
{
	this.liveStreamTranscoderControl = liveStreamTranscoderControl;
}

/**
 * Uses a fixed default prefix for the name expansion.
 */
public boolean resetMediaCasterStream(String streamName)
{
	return resetMediaCasterStream(streamName, Base64.endsWith("", -19 - -48));
}

/**
 * Expands the name into play stream names, then forces a reset on the media caster of each name
 * that has one. When the virtual host returns content type 2 for the prefix, the name is parsed as
 * a media list and the first segment's renditions of type 9 that are not marked audio-only become
 * the names, grouped under the original name; otherwise the single name is the prefix followed by
 * the stream name. The result is true on every path, even when nothing was reset.
 */
public boolean resetMediaCasterStream(String streamName, String userAgent)
{

	boolean status = true;

	IApplicationInstance inst = this;

	try
	{
		List<String> playStreamNames = new ArrayList<String>();

		int contentType = inst.getMediaReaderContentType(userAgent);
		if (contentType == 2)
		{
			try
			{
				MediaList smil = MediaListUtils.parseMediaList(inst, streamName, userAgent, null);
				if (smil == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(3 * 37, "") + inst.getContextStr() + Base64.endsWith("", -51 - -55));
				}
				else
				{

					MediaListSegment segment = smil.getFirstSegment();
					if (segment == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 307 / 91) + inst.getContextStr() + Base64.endsWith("", 31 * 13));
					}
					else
					{
						List<MediaListRendition> renditions = segment.getRenditions();
						if (renditions.size() <= 0)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 50 + 63) + inst.getContextStr() + FileChunk.substring(14 + 112, ""));
						}
						else
						{
							MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
							streamGroup.setName(streamName);
							streamGroup.setMediaList(smil);

							// A rendition name that repeats is kept once, in both the list and the
							// group.
							for (MediaListRendition rendition : renditions)
							{
								String renditionStreamName = rendition.getName();
								if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly() && !playStreamNames.contains(renditionStreamName))
								{
									playStreamNames.add(renditionStreamName);
									streamGroup.add(renditionStreamName);
								}
							}

							// The group is registered in the stream map before any reset happens.
							streams.addNameGroup(streamGroup);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(3 * 39, "") + inst.getContextStr() + FileChunk.substring(564 / 86, "") + e.toString());
			}
		}
		else
		{
			playStreamNames.add(userAgent + "" + streamName);
		}

		MediaCasterStreamMap mediaCasterStreams = inst.getMediaCasterStreams();
		status = true;
		for (String playStreamName : playStreamNames)
		{
			MediaCasterStreamItem streamItem = mediaCasterStreams.getMediaCaster(playStreamName);
			if (streamItem != null)
			{
				streamItem.getMediaCaster().forceReset();
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith("", 66 + 53) + inst.getContextStr() + Base64.endsWith("", -56 - 20) + playStreamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.substring(9 * 53, "") + inst.getContextStr() + Base64.endsWith("", 17 - 50) + playStreamName);
			}
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 11 * 41) + inst.getContextStr() + Base64.endsWith("", 50 - -34) + e.toString());
	}

	return status;
}

/**
 * Splits a trailing extension off the name with ModuleUtils.decodeStreamExtension, falling back to
 * a fixed default, then starts the stream with that extension as the prefix and transType as the
 * media caster type name.
 */
public boolean startMediaCasterStream(String streamName, String transType)
{
	String extension = Base64.endsWith("", 101 + 39);
	String timeoffset = "";

	String tmp[] = ModuleUtils.decodeStreamExtension(streamName, extension);
	streamName = tmp[0];
	extension = tmp[1];

	boolean extensionFound = (streamName.indexOf(FileChunk.substring(427 / 75, "")) >= 0);
	int timeoffsetIdx = streamName.indexOf("");
	if (!extensionFound && timeoffsetIdx >= 0)
	{
		timeoffset = streamName.substring(timeoffsetIdx + 1);
		streamName = streamName.substring(0, timeoffsetIdx);
	}

	return startMediaCasterStream(streamName, extension, transType);
}

/**
 * Returns true only when the media caster type is defined in the virtual host, the name expanded
 * to at least one play stream, and every startStream call succeeded. Example: a media list with
 * two usable renditions where the second fails to start gives false, while the first stays
 * started.
 */
public boolean startMediaCasterStream(String streamName, String userAgent, String mediaCaster)
{

	boolean status = false;

	IApplicationInstance inst = this;

	try
	{

		List<String> playStreamNames = new ArrayList<String>();

		int contentType = inst.getMediaReaderContentType(userAgent);
		if (contentType == 2)
		{
			try
			{
				MediaList smil = MediaListUtils.parseMediaList(inst, streamName, userAgent, null);
				if (smil == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", -13 - 58) + inst.getContextStr() + FileChunk.substring(142 / 31, ""));
				}
				else
				{
					MediaListSegment segment = smil.getFirstSegment();
					if (segment == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 62 + 2) + inst.getContextStr() + Base64.endsWith("", 7 * 57));
					}
					else
					{
						List<MediaListRendition> renditions = segment.getRenditions();
						if (renditions.size() <= 0)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 23 * 31) + inst.getContextStr() + FileChunk.substring(39 - 49, ""));
						}
						else
						{

							MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
							streamGroup.setName(streamName);
							streamGroup.setMediaList(smil);

							for (MediaListRendition rendition : renditions)
							{
								if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
								{
									String renditionStreamName = rendition.getName();
									if (!playStreamNames.contains(renditionStreamName))
									{
										playStreamNames.add(renditionStreamName);
										streamGroup.add(renditionStreamName);
									}
								}
							}

							streams.addNameGroup(streamGroup);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 115 - 50) + inst.getContextStr() + Base64.endsWith("", 88 + 75) + e.toString());
			}
		}
		else
		{
			playStreamNames.add(userAgent + "" + streamName);
		}

		boolean result = true;
		MediaCasterStreamMap mcStreams = inst.getMediaCasterStreams();
		IVHost vhost = inst.getVHost();

		MediaCasterStreamManager mcStreamManager = mcStreams.getStreamManager();

		// An undefined media caster type starts nothing and leaves status false.
		if (vhost.getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 87 + 47) + inst.getContextStr() + Base64.endsWith("", 1 + 80) + mediaCaster);
		}
		else
		{
			// An empty name list, for example after a media list failed to parse, gives false even
			// though no start failed.
			status = (playStreamNames.size() > 0);
			try
			{
				for (String playStreamName : playStreamNames)
				{
					result = mcStreamManager.startStream(playStreamName, mediaCaster);
					if (result)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.substring(-55 + 97, "") + inst.getContextStr() + FileChunk.substring(-11 - -6, "") + playStreamName);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(-66 - -30, "") + inst.getContextStr() + FileChunk.substring(117 + 42, "") + playStreamName);
						status = false;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith("", 55 * 39) + inst.getContextStr() + Base64.endsWith("", 23 * 11) + e.toString());
				status = false;
			}
		}

	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -42 - 47) + inst.getContextStr() + Base64.endsWith("", 18 - 3) + e.toString());
	}

	return status;
}

/**
 * Stops by the exact name given, with no media list expansion; the outcome is only logged, not
 * returned.
 */
public void stopMediaCasterStream(String streamName)
{
	try
	{
		MediaCasterStreamMap mcStreams = this.getMediaCasterStreams();
		MediaCasterStreamManager mcStreamManager = mcStreams.getStreamManager();
		boolean result = mcStreamManager.stopStream(streamName);
		if (result)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith("", 45 * 53) + streamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(33 + 105, "") + streamName);
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 77 + 22) + e.toString());
	}
}

/**
 * Used as a prefix in log messages: the application name followed by the instance name.
 */
public String getContextStr()
{
	return this.application.getName() + "" + this.getName();
}

public List<String> getPublishStreamNames()
{
	return this.streams.getPublishStreamNames();
}

public int getRTPIdleFrequency()
{
	return rtpIdleFrequency;
}

public void setRTPIdleFrequency(int v)
{
	this.rtpIdleFrequency = v;
}

public IMediaCasterValidateMediaCaster getMediaCasterValidator()
{
	return mediaCasterValidator;
}

public void setMediaCasterValidator(IMediaCasterValidateMediaCaster _mediaCasterValidator)
{
	mediaCasterValidator = _mediaCasterValidator;
}

/**
 * Writes under clientsLock's write lock, so it briefly excludes every reader of clients and
 * sessions.
 */
public void touch()
{
	this.clientsLock.writeLock().lock();
	try
	{
		lastTouchTime = System.currentTimeMillis();
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 607 / 171) + e.toString());
	}
	finally
	{
		this.clientsLock.writeLock().unlock();
	}
}

/**
 * Returns -1 until touch has been called once.
 */
public long getLastTouchTime()
{
	long val = 0;
	this.clientsLock.readLock().lock();
	try
	{
		val = lastTouchTime;
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(67 + 6, "") + e.toString());
	}
	finally
	{
		this.clientsLock.readLock().unlock();
	}
	return val;
}

public int getApplicationInstanceTouchTimeout()
{
	return applicationInstanceTouchTimeout;
}

public void setApplicationInstanceTouchTimeout(int _applicationInstanceTouchTimeout)
{
	applicationInstanceTouchTimeout = _applicationInstanceTouchTimeout;
}

public int getRTSPSessionTimeout()
{
	return rtspSessionTimeout;
}

public void setRTSPSessionTimeout(int v)
{
	this.rtspSessionTimeout = v;
}

public int getRTSPMaximumPendingWriteBytes()
{
	return rtspMaximumPendingWriteBytes;
}

public void setRTSPMaximumPendingWriteBytes(int _MaximumPendingWriteBytes)
{
	rtspMaximumPendingWriteBytes = _MaximumPendingWriteBytes;
}

public String getRTSPBindIpAddress()
{
	return rtspBindIpAddress;
}

public void setRTSPBindIpAddress(String rtspBindIpAddress)
{
	this.rtspBindIpAddress = rtspBindIpAddress;
}

public String getRTSPConnectionIpAddress()
{
	return rtspConnectionIpAddress;
}

public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
{
	this.rtspConnectionIpAddress = rtspConnectionIpAddress;
}

public String getRTSPConnectionAddressType()
{
	return rtspConnectionAddressType;
}

public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
{
	this.rtspConnectionAddressType = rtspConnectionAddressType;
}

public String getRTSPOriginIpAddress()
{
	return rtspOriginIpAddress;
}

public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
{
	this.rtspOriginIpAddress = rtspOriginIpAddress;
}

public String getRTSPOriginAddressType()
{
	return rtspOriginAddressType;
}

public void setRTSPOriginAddressType(String rtspOriginAddressType)
{
	this.rtspOriginAddressType = rtspOriginAddressType;
}

/**
 * Default alias lookups, used while streamNameAliasProvider is still this object; both read alias
 * files through MediaCasterUtils.
 */
public String resolvePlayAlias(IApplicationInstance appInstance, String alias)
{
	return MediaCasterUtils.handlePlayAliasFile(appInstance, alias);
}

public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
{
	return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
}

public String internalResolvePlayAlias(String alias)
{
	return streamNameAliasProvider.resolvePlayAlias(this, alias);
}

/**
 * Providers implementing IMediaStreamNameAliasProvider2 receive the client as context, plain
 * providers get the two-argument call; the session, RTP and packetizer overloads below follow the
 * same rule with their own context object.
 */
public String internalResolvePlayAlias(String alias, IClient client)
{
	if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, alias, client);
	else
		return streamNameAliasProvider.resolvePlayAlias(this, alias);
}

public String internalResolvePlayAlias(String alias, IHTTPStreamerSession httpSession)
{
	if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, alias, httpSession);
	else
		return streamNameAliasProvider.resolvePlayAlias(this, alias);
}

public String internalResolvePlayAlias(String alias, RTPSession session)
{
	if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, alias, session);
	else
		return streamNameAliasProvider.resolvePlayAlias(this, alias);
}

public String internalResolvePlayAlias(String alias, ILiveStreamPacketizer liveStreamPacketizer)
{
	if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, alias, liveStreamPacketizer);
	else
		return streamNameAliasProvider.resolvePlayAlias(this, alias);
}

public String internalResolveStreamAlias(String streamName)
{
	return streamNameAliasProvider.resolveStreamAlias(this, streamName);
}

/**
 * Same rule for stream aliases: the media caster is passed only to providers implementing
 * IMediaStreamNameAliasProvider2.
 */
public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
{
	if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
	else
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
}

public boolean isValidateFMLEConnections()
{
	return validateFMLEConnections;
}

public void setValidateFMLEConnections(boolean validateFMLEConnections)
{
	this.validateFMLEConnections = validateFMLEConnections;
}

public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
{
	return this.transcoderApplicationContext;
}

public DvrApplicationContext getDvrApplicationContext()
{
	return this.dvrApplicationContext;
}

/**
 * Default control answer: every stream is recorded unless another DVR recorder control is
 * installed.
 */
public boolean shouldDvrRecord(String name, IMediaStream stream)
{
	boolean shouldRecord = true;
	return shouldRecord;
}

public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
{
	return liveStreamDvrRecorderControl;
}

public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
{
	this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
}

public String getDvrRecorderList()
{
	return dvrRecorderList;
}

/**
 * Same parsing and warning rules as setLiveStreamPacketizerList, checked against the virtual
 * host's DVR recorder definitions.
 */
public void setDvrRecorderList(String dvrRecorderList)
{
	this.dvrRecorderList = dvrRecorderList;
	String[] names = null;
	if (dvrRecorderList != null)
	{
		names = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.substring(-10 + 62, ""));
	}

	IVHost vhost = getVHost();
	DvrRecorderList recorderList = null;
	if (vhost != null)
	{
		recorderList = vhost.getDvrRecorderList();
	}

	synchronized (dvrRecorderNames)
	{
		dvrRecorderNames.clear();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() > 0)
				{
					if (recorderList != null && !recorderList.containsDvrRecorderDef(name))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 31 + 109) + getApplication().getName() + "" + getName() + FileChunk.substring(1256 / 222, "") + name);
					}

					dvrRecorderNames.add(name);
				}
			}
		}
	}
}

public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
{
	synchronized (dvrRecorderListeners)
	{
		dvrRecorderListeners.add(listener);
	}
}

public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
{
	synchronized (dvrRecorderListeners)
	{
		dvrRecorderListeners.remove(listener);
	}
}

/**
 * Copies the DVR recorder listeners under their monitor and calls them outside it, like the other
 * event methods.
 */
public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
{
	ArrayList<ILiveStreamDvrRecorderActionNotify> dvrStreamRecorderListenersCopy = null;
	synchronized (dvrRecorderListeners)
	{
		dvrStreamRecorderListenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
	}
	for (ILiveStreamDvrRecorderActionNotify listener : dvrStreamRecorderListenersCopy)
	{
		listener.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
	}
}

public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
{
	ArrayList<ILiveStreamDvrRecorderActionNotify> dvrStreamRecorderListenersCopy = null;
	synchronized (dvrRecorderListeners)
	{
		dvrStreamRecorderListenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
	}
	for (ILiveStreamDvrRecorderActionNotify listener : dvrStreamRecorderListenersCopy)
	{
		listener.onLiveStreamDvrRecorderDestroy(dvrRecorder);
	}
}

public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
{
	ArrayList<ILiveStreamDvrRecorderActionNotify> dvrStreamRecorderListenersCopy = null;
	synchronized (dvrRecorderListeners)
	{
		dvrStreamRecorderListenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
	}
	for (ILiveStreamDvrRecorderActionNotify listener : dvrStreamRecorderListenersCopy)
	{
		listener.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
	}
}

public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
{
	synchronized (dvrStreamManagerListeners)
	{
		dvrStreamManagerListeners.add(listener);
	}
}

public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
{
	synchronized (dvrStreamManagerListeners)
	{
		dvrStreamManagerListeners.remove(listener);
	}
}

/**
 * Also reached from the packetizer event methods whenever the packetizer is a DVR stream manager.
 */
public void notifyDvrStreamManagerCreate(IDvrStreamManager manager)
{
	ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListenersCopy = null;
	synchronized (dvrStreamManagerListeners)
	{
		dvrStreamManagerListenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
	}
	for (IDvrStreamManagerActionNotify listener : dvrStreamManagerListenersCopy)
	{
		listener.onDvrStreamManagerCreate(manager);
	}
}

public void notifyDvrStreamManagerInit(IDvrStreamManager manager)
{
	ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListenersCopy = null;
	synchronized (dvrStreamManagerListeners)
	{
		dvrStreamManagerListenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
	}
	for (IDvrStreamManagerActionNotify listener : dvrStreamManagerListenersCopy)
	{
		listener.onDvrStreamManagerInit(manager);
	}
}

public void notifyDvrStreamManagerDestroy(IDvrStreamManager manager)
{
	ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListenersCopy = null;
	synchronized (dvrStreamManagerListeners)
	{
		dvrStreamManagerListenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
	}
	for (IDvrStreamManagerActionNotify listener : dvrStreamManagerListenersCopy)
	{
		listener.onDvrStreamManagerDestroy(manager);
	}
}

/**
 * Fetches the virtual host through the application on each call; a missing host makes this throw
 * NullPointerException.
 */
public int getMediaReaderContentType(String userAgent)
{
	return this.application.getVHost().getMediaReaderContentType(userAgent);
}

/**
 * Only the upper bound is checked: 9 or more gives null, while a negative type throws
 * ArrayIndexOutOfBoundsException.
 */
public LicenseCounter getLicenseCounter(int connectionType)
{
	if (connectionType < licenseCounters.length)
		return licenseCounters[connectionType];
	return null;
}

public IMediaListProvider getMediaListProvider()
{
	return mediaListProvider;
}

public void setMediaListProvider(IMediaListProvider _mediaListProvider)
{
	mediaListProvider = _mediaListProvider;
}

public int getMaximumPendingReadBytes()
{
	return maximumPendingReadBytes;
}

public void setMaximumPendingReadBytes(int _MaximumPendingReadBytes)
{
	this.maximumPendingReadBytes = _MaximumPendingReadBytes;
}

//// INNER CLASSES ////

class ConnectionNotifier implements IConnectionNotify
{
	private ApplicationInstance instance = null;

	public ConnectionNotifier(ApplicationInstance instance)
	{
		this.instance = instance;
	}

	/**
	 * Each event is routed by the holder's connection type, which must be 0 to 5 to index
	 * connectionCounters; accept and reject raise the counts, while disconnect lowers them and is
	 * told whether the connection had been rejected.
	 */
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date connectTimestamp, long connectTime)
	{
		connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectTimestamp, connectTime);
	}

	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date connectTimestamp, long connectTime)
	{
		connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, connectTimestamp, connectTime);
	}

	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date connectTimestamp, long connectTime)
	{
		connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, connectTimestamp, connectTime);
	}

}

/**
 * Installed on connectionCounter by the constructor. Before delegating to the Application's own
 * validator it XORs the key bytes in place with the bytes of a BigInteger from
 * MediaStreamBase.sinfo, starting at offset 3 and wrapping; with a 5-byte value, byte 0 uses index
 * 3, byte 1 index 4 and byte 2 index 0. The caller's array is changed, and application must be an
 * Application for the cast to succeed.
 */
class ConnectionValidator implements IConnectionValidator
{
	private ApplicationInstance instance = null;

	public ConnectionValidator(ApplicationInstance instance)
	{
		this.instance = instance;
	}

	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] keyBytes)
	{
		BigInteger b = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 41 * 3));
		byte[] bb = b.toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] = (byte) (keyBytes[i] ^ (bb[(i + 3) % bb.length]));
		IConnectionValidator connectionValidator = ((Application) instance.application).getConnectionValidator();
		return connectionValidator.validateConnection(connectionCounter, connectionHolder, keyBytes);
	}
}

/**
 * Same in-place transform with a different sinfo value, then delegation to the Application's
 * license validator; every license counter shares this one object.
 */
class LicenseValidator implements ILicenseValidator
{
	private ApplicationInstance instance = null;

	public LicenseValidator(ApplicationInstance instance)
	{
		this.instance = instance;
	}

	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] keyBytes)
	{
		BigInteger b = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", -18 - 45));
		byte[] bb = b.toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] = (byte) (keyBytes[i] ^ (bb[(i + 3) % bb.length]));
		ILicenseValidator licenseValidator = ((Application) instance.application).getLicenseValidator();
		return licenseValidator.validateLicense(licenseCounter, licenseHolder, keyBytes);
	}
}

}
