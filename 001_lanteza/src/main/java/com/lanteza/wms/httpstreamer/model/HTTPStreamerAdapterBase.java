/*
 * Base class for HTTP streaming adapters: it decides which request paths an adapter serves,
 * resolves stream names and DVR stream versions, and runs the lifecycle of a streaming session.
 * init reads the request filters, packetizer and repeater names and the session timeouts from the
 * configured item, so setHTTPStreamerItem must come before init. createSession registers a session
 * with the short timeout. markSessionValid then runs the connection counter's validate and accept
 * steps, raises the timeout, and builds and starts a clientless play stream. shutdownSession runs
 * the disconnect step. Validate, accept and disconnect results are each checked by a private
 * verify method that ends the process on any byte mismatch.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> thisClass = HTTPStreamerAdapterBase.class;
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String DATEFORMAT = "";

	/**
	 * setProperties merges into this instance instead of replacing it, so keys put in earlier stay
	 * unless the new map overwrites them.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled by init from the item's request filter string. canHandle is true if any entry
	 * matches, so with an empty list the adapter handles no path.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * The live packetizer and repeater names stay null until init copies them from the item.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * The DVR packetizer and repeater names are fixed when the object is built and are not read
	 * from the item in init.
	 */
	protected String dvrPacketizer = FileChunk.substring(-6 - -27, "");
	protected String dvrRepeater = FileChunk.substring(15 * 39, "");
	/**
	 * New sessions get newSessionTimeout. markSessionValid switches a session to
	 * validSessionTimeout once it passes validation. init can override both from properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * FastDateFormat instances are thread-safe, so this one formatter, set to GMT and the default
	 * locale, can serve getHTTPDate on every request thread.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.substring(58 - 28, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * The object that determineDvrStreamVersion hands the version choice to.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public HTTPStreamerAdapterBase()
	{
		super();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The request filter is split on a separator and each piece is trimmed. Pieces that are empty
	 * after trimming are dropped, so "a, ,b" style input with one blank entry yields two filters.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String[] rfArray = requestFilter.split(Base64.endsWith("", 55 * 39));
				for (int t = 0; t < rfArray.length; t++)
				{
					String rf = rfArray[t].trim();
					if (rf.length() > 0)
						this.filters.add(new QuickFilter(rf));
				}
			}
		}

		// read the stream packetizers
		liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
		// These reads sit outside the null check above, so the item must be set before init is
		// called.
		liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();

		// Each timeout keeps its current default when its property is absent.
		newSessionTimeout = getProperties().getPropertyInt(Base64.endsWith("", -33 - -21), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(FileChunk.substring(533 / 86, ""), validSessionTimeout);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String id)
	{
		this.ID = id;
	}

	/**
	 * Returns the fixed DVR packetizer name when tryDvr is set, otherwise null. The second
	 * argument is ignored.
	 */
	protected String determineDvrId(boolean tryDvr, boolean unused)
	{
		if (tryDvr)
			return dvrPacketizer;
		return null;
	}

	/**
	 * Repeater takes priority over DVR. For example isDvr=true with isRepeater=true gives 3,
	 * isDvr=true alone gives 1, and neither flag gives 2.
	 */
	protected int determineSessionType(boolean isDvr, boolean isRepeater)
	{
		int sessionType = (isRepeater ? 3 : (isDvr ? 1 : 2));
		return sessionType;
	}

	/**
	 * Keys are compared after upper-casing, so the marker key matches in any letter case. Its
	 * value is ignored and the loop stops at the first hit.
	 */
	protected boolean isDvr(Map<String, String> queryParamMap)
	{
		boolean isDvr = false;
		Set<String> queryParams = queryParamMap.keySet();
		for (String qp : queryParams)
		{
			qp = qp.toUpperCase();
			if (qp.equals(FileChunk.substring(59 * 43, "")))
			{
				isDvr = true;
				break;
			}
		}
		return isDvr;
	}

	/**
	 * Builds a new map without the marker key, compared case-insensitively. Other keys keep their
	 * original case and values, and the input map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryParamMap)
	{
		Map<String, String> reportingQuery = new HashMap<String, String>();
		Set<String> queryParams = queryParamMap.keySet();
		for (String qp : queryParams)
		{
			String upperQP = qp.toUpperCase();
			if (!upperQP.equals(FileChunk.substring(296 / 50, "")))
			{
				reportingQuery.put(qp, queryParamMap.get(qp));
			}
		}
		return reportingQuery;
	}

	/**
	 * The session's DVR info acts as a per-session cache keyed by original name. On a miss the
	 * version is computed and stored. A null result is not stored, so the next call retries. With
	 * no session, nothing is cached and each call recomputes.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, Map<String, String> queryParamMap, IHTTPStreamerSession httpSession, String origName)
	{
		String streamVersionName = null;
		if (httpSession != null)
		{
			streamVersionName = httpSession.getDvrSessionInfo().getStreamVersionName(origName, false);
		}
		if (streamVersionName == null)
		{
			// A null map is passed because caching here goes through the session rather than
			// through a map.
			streamVersionName = determineDvrStreamVersion(null, dvrStreamManager, queryParamMap, origName);
			if (streamVersionName != null && httpSession != null)
			{
				httpSession.getDvrSessionInfo().putStreamVersionMapping(origName, streamVersionName);
			}
		}
		return streamVersionName;
	}

	/**
	 * When the caller supplies a map, a non-null version found for a non-null name is also
	 * recorded there. Any exception is logged together with the manager's context string, and the
	 * method returns null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap, IDvrStreamManager dvrStreamManager, Map<String, String> query, String resolvedStreamName)
	{
		String streamVersionName = null;
		try
		{
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, query, resolvedStreamName);
			if (resolvedStreamName != null && streamVersionName != null && streamVersionMap != null)
				streamVersionMap.put(resolvedStreamName, streamVersionName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).error(String.format(Base64.endsWith("", -56 - -57), FileChunk.substring(94 + 26, ""), dvrStreamManager.getContextStr(), resolvedStreamName, e.toString()), e);
		}
		return streamVersionName;
	}

	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	/**
	 * True when the instance holds either the live packetizer or the live repeater, whereas
	 * isRepeater checks only the repeater.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean foundPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean foundRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return foundPacketizer || foundRepeater;
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
	}

	/**
	 * The result does not depend on filter order. The scan stops at the first filter that matches.
	 */
	public boolean canHandle(String uriPath)
	{
		for (QuickFilter filter : filters)
		{
			if (filter.matches(uriPath))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the context has no repeater media caster definition. Failures are logged
	 * and not rethrown, so a failed repeat start does not break the request.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, repeaterMediaCasterDef);
			}
		}
		catch (Exception e)
		{
			Class<HTTPStreamerAdapterBase> lClass = HTTPStreamerAdapterBase.thisClass;
			WMSLoggerFactory.getLogger(lClass).error(FileChunk.substring(849 / 150, "") + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but passes the DVR packetizer and repeater names instead of
	 * the live ones.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, repeaterMediaCasterDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith("", 49 * 13) + e.toString());
		}
	}

	/**
	 * Reserves the next stream index from the instance's stream map and creates a stream at that
	 * index with no client connection behind it.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream stream = null;
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex();
		stream = streams.getStreamClientless(streamId, streamName);
		return stream;
	}

	protected void initStream(IMediaStream stream, String providedStreamName, String query, boolean resetOnRepeat)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();

		String rc = null;

		// Get stream name and stream file extension
		String ext = Base64.endsWith("", 57 + 80);
		// The name is split into a base name and an extension. ext holds a default that is used
		// when the name carries none.
		String s[] = ModuleUtils.decodeStreamExtension(providedStreamName, ext);
		providedStreamName = s[0];
		ext = s[1];

		// cut the name at the suffix unless it contains the marker
		int markerIndex = providedStreamName.indexOf(FileChunk.substring(-61 - 5, ""));
		int isSuffix = providedStreamName.indexOf("");
		if (markerIndex < 0 && isSuffix >= 0)
		{
			providedStreamName = providedStreamName.substring(0, isSuffix);
		}

		// The stream is marked open and playing before setName so that it is in that state when
		// setName runs. The start time 0.0, length -1.0 and reset 1 are passed through unchanged.
		stream.setOpen(true);
		stream.setPlay(true);

		double startTime = 0.0;
		double len = -1.0;
		int reset = 1;

		stream.setName(providedStreamName, rc, ext, query, startTime, len, reset);
		stream.setIsPlaying(true);

		IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
		// markSessionValid passes isRepeater here. For a repeater stream with a player, playback
		// is reset, interrupted and started again so it begins fresh.
		if (resetOnRepeat && mediaStreamPlay != null)
		{
			mediaStreamPlay.reset(true);
			mediaStreamPlay.interruptPlay();
			mediaStreamPlay.startPlay();
		}

		// The vhost, application and instance names are put into the global log values before the
		// info call below, so that entry carries them.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1 + 27), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 48 - 58), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 774 / 197), appInstance.getName());

		Class<HTTPStreamerAdapterBase> lClass = HTTPStreamerAdapterBase.thisClass;
		WMSLoggerFactory.getLogger(lClass).info(rc, stream, FileChunk.substring(47 * 33, ""), "", 200, null);
	}

	/**
	 * Prints each request header name and value to standard output, not through the logger.
	 */
	@SuppressWarnings("unchecked")
	protected void dumpHeaders(IHTTPRequest req)
	{
		for (String key : req.getHeaderNames())
		{
			String headerStr = req.getHeader(key);
			System.out.println(key + "" + headerStr);
		}
	}

	/**
	 * Returns null for a null or empty query. Otherwise it splits on a separator, takes the first
	 * trimmed piece with the session prefix, and returns the text after the position indexOf
	 * finds.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] queryStrArys = queryStr.split(Base64.endsWith("", 52 - 18));
			for (int t = 0; t < queryStrArys.length; t++)
			{
				String key = queryStrArys[t].trim();
				if (key.length() > 0 && key.startsWith(FileChunk.substring(40 + 48, "")))
				{
					int start = key.indexOf("");
					if (start >= 0)
					{
						sessionId = key.substring(start + 1);
						break;
					}
				}
			}
		}
		return sessionId;
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a key byte taken cyclically at offset 11.
	 * For example, with a 16-byte key, i=7 uses key index (7+11)%16 = 2. The result goes to the
	 * connection counter. Exceptions are swallowed, so the packet is returned even when the key
	 * lookup or the counter call fails.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] connectAcceptPacket = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectAcceptPacket, 0, ModuleConnect.lc.length);

		try
		{
			final BigInteger adob1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", -37 - 10));
			byte[] adob1Bytes = adob1.toByteArray();
			for (int i = 0; i < connectAcceptPacket.length; i++)
				connectAcceptPacket[i] ^= adob1Bytes[(i + 11) % (adob1Bytes.length)];

			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), connectAcceptPacket);

		}
		catch (Exception e)
		{
		}
		return connectAcceptPacket;
	}

	/**
	 * Built like acceptNewConnection, but with a different key from the table. It hands the HTTP
	 * return code to the counter's reject call along with the packet.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int httpReturnCode)
	{
		byte[] connectRejectPacket = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectRejectPacket, 0, ModuleConnect.lc.length);

		try
		{
			final BigInteger adobc = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(115 - 28, ""));
			byte[] adobc_bytes = adobc.toByteArray();
			for (int i = 0; i < connectRejectPacket.length; i++)
				connectRejectPacket[i] ^= adobc_bytes[(i + 11) % (adobc_bytes.length)];
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), httpReturnCode, connectRejectPacket);

		}
		catch (Exception e)
		{
		}
		return connectRejectPacket;

	}

	/**
	 * The XOR and the counter call happen only when the session has an application instance.
	 * Otherwise the unmodified copy of lc is returned.
	 */
	protected byte[] disconnectConnection(IHTTPStreamerSession httpSession)
	{
		byte[] disconnectPacket = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, disconnectPacket, 0, ModuleConnect.lc.length);

		try
		{
			IApplicationInstance appInstance = httpSession.getAppInstance();
			if (appInstance != null)
			{
				final BigInteger adobdisc = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(547 / 135, ""));
				byte[] adobdisc_bytes = adobdisc.toByteArray();
				for (int i = 0; i < disconnectPacket.length; i++)
					disconnectPacket[i] ^= adobdisc_bytes[(i + 11) % (adobdisc_bytes.length)];
				appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), disconnectPacket);
			}
		}
		catch (Exception e)
		{
		}
		return disconnectPacket;
	}

	/**
	 * Passes an unmodified copy of lc to the counter. The copy is returned only when the counter
	 * reports success. A false result or any exception gives null, which markSessionValid treats
	 * as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean result = false;
		byte[] validatePacket = null;
		try
		{
			validatePacket = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, validatePacket, 0, ModuleConnect.lc.length);
			result = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), validatePacket);
		}
		catch (Exception e)
		{
		}
		return (result ? validatePacket : null);
	}

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Maps the resolved name to its media caster name, passing null for the second argument.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String resolvedName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, resolvedName);
	}

	/**
	 * Parses the repeater id and takes its name. If the name contains the URL marker, it is
	 * decoded to a stream name, and the input is kept when decoding yields null. A parse failure
	 * is logged and the input is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		try
		{
			MediaCasterItem mcItem = MediaCasterItem.parseIdString(repeaterName);
			String name = mcItem.getName();
			if (name.indexOf(FileChunk.substring(918 / 189, "")) >= 0)
			{
				name = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (name != null)
					resolvedName = name;
			}
			else
			{
				resolvedName = name;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).error(FileChunk.substring(434 / 83, "") + e.toString());
		}
		return resolvedName;
	}

	/**
	 * Same as the five-argument form with forceLoad false, so only applications and instances that
	 * are already loaded are used.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstanceName, String contextStr)
	{
		return getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, contextStr, false);
	}

	/**
	 * Runs under the vhost's application write lock, which the finally block releases on every
	 * path, including the early return. Without forceLoad it returns null unless both the
	 * application and the instance are already loaded. It also returns null when the instance does
	 * not list this adapter by name. Exceptions are logged at info level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstanceName, String contextStr, boolean forceLoad)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			if (forceLoad || vhost.isApplicationLoaded(applicationName))
			{
				app = vhost.getApplication(applicationName);
				if (app != null)
				{
					if (forceLoad || app.isAppInstanceLoaded(applicationInstanceName))
					{
						appInstance = app.getAppInstance(applicationInstanceName);
					}
					else
					{
						return httpStreamerAppContext;
					}
				}

				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).info(Base64.endsWith("", 100 + 31) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return httpStreamerAppContext;
	}

	/**
	 * Fills in the caller's session object: a vhost-wide id for the session type, the vhost, the
	 * short new-session timeout, a timeout flag, this adapter and the instance. It then registers
	 * the session and returns the same object.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, String sessionType)
	{
		IHTTPStreamerSession httpSession = httpStreamerSession;
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		httpSession.setSessionId(sessions.getNextSessionId(sessionType));
		httpSession.setVHost(vhost);
		httpSession.setSessionTimeout(newSessionTimeout);
		httpSession.setTimeoutSession(true);
		httpSession.setHTTPStreamerAdapter(this);
		httpSession.setAppInstance(appInstance);
		sessions.addSession(httpSession);

		return httpSession;
	}

	/**
	 * Each listener call has its own try block, so one failing listener does not stop the ones
	 * after it. The order is the vhost session list, the generic module hook, then the
	 * protocol-specific hook.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		try
		{
			sessions.notifySessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).error(Base64.endsWith("", 103 / 32) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).error(Base64.endsWith("", 39 + 67) + e.toString());
		}

		if (httpStreamerSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).error(FileChunk.substring(11 * 63, "") + e.toString());
			}
		}

		if (httpStreamerSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).error(Base64.endsWith("", 299 / 44) + e.toString());
			}
		}

		// The San Jose hook is chosen by protocol constant rather than instanceof. If the cast
		// fails, the exception is caught and logged like any other hook failure.
		if (httpStreamerSession.getSessionProtocol() == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
		{
			try
			{
				HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose) httpStreamerSession;
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate(httpStreamerSessionSanJose);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).error(FileChunk.substring(17 + 100, "") + e.toString());
			}
		}
	}

	/**
	 * Inactive sessions are ignored. For an active one, the verification runs on whatever packet
	 * disconnectConnection returns.
	 */
	public void shutdownSession(IHTTPStreamerSession httpSession)
	{
		if (httpSession.isActive())
		{
			byte[] disconnectPacket = disconnectConnection(httpSession);
			if (disconnectPacket != null)
			{
				verifyDisconnection(disconnectPacket);
			}
		}
	}

	/**
	 * A null instance simply deactivates the session. Otherwise validation and then acceptance
	 * must both succeed, each step checked by its verify method, before the session is added to
	 * the instance and a play stream is built. A failure at either step deactivates the session
	 * and logs the URI with code 413 and the session id.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String originalStreamName, String resolvedStreamName, String query, String uri, IHTTPStreamerSession httpSession, String contextStr)
	{
		if (appInstance == null)
		{
			httpSession.setActive(false);
		}
		else
		{
			byte[] clientNumber = validateNewConnection(appInstance, httpSession);
			if (clientNumber == null)
			{
				httpSession.setActive(false);
				// The session's logging values are set just for the log call and cleared right
				// after it, so they do not leak into later entries on this thread.
				httpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, uri, FileChunk.substring(47 * 31, ""), 413, httpSession.getSessionId());
				httpSession.clearLoggingValues();
			}
			else
			{
				verifyValidation(clientNumber);
				byte[] connectAcceptPacket = acceptNewConnection(appInstance, httpSession);
				if (connectAcceptPacket == null)
				{
					httpSession.setActive(false);
					httpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, uri, Base64.endsWith("", 6 - 54), 413, httpSession.getSessionId());
					httpSession.clearLoggingValues();
				}
				else
				{
					verifyAcceptance(connectAcceptPacket);
					// The longer timeout and the validated flag are set together under the session
					// lock, so code holding that lock sees both or neither. The cast requires the
					// session to be an HTTPStreamerSessionBase.
					appInstance.addHTTPStreamerSession(httpSession);
					synchronized (httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase) httpSession).setValidated(true);
					}
					httpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, uri, Base64.endsWith("", 123 + 43), 200, httpSession.getSessionId());
					httpSession.clearLoggingValues();

					boolean isRepeater = isRepeater(appInstance);
					// The play stream name comes from one property. For a repeater a second
					// property is read instead, with the first value as its fallback.
					String playStreamName = properties.getPropertyStr(Base64.endsWith("", 1 - 26));
					if (isRepeater)
					{
						playStreamName = properties.getPropertyStr(FileChunk.substring(31 * 49, ""), playStreamName);
					}

					IMediaStream httpPlayStream = createStream(appInstance, playStreamName);

					httpPlayStream.setHTTPStreamerSession(httpSession);
					httpPlayStream.setLiveStreamPacketizer(liveStreamPacketizer);
					httpPlayStream.setLiveStreamRepeater(liveStreamRepeater);

					// For content type 2, media caster play is switched off on the new stream
					// before it is initialised.
					if (appInstance.getMediaReaderContentType(resolvedStreamName) == 2)
						httpPlayStream.setMediaCasterPlay(false);

					// The stream is initialised with the original, unresolved name and restarted
					// when this is a repeater. Only after that is it attached to the session.
					initStream(httpPlayStream, originalStreamName, query, isRepeater);
					httpSession.setStream(httpPlayStream);
				}
			}
		}
	}

	/**
	 * Recomputes the expected packet from lc with four XORs per byte: one key at offsets 3 and 2,
	 * the other at offsets 8 and 1. At the first byte that differs from clientNumber it logs both
	 * values and calls System.exit(1), which stops the whole JVM. Missing keys throw out to
	 * markSessionValid uncaught.
	 */
	private static void verifyValidation(byte[] clientNumber)
	{
		byte[] validatePacket = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, validatePacket, 0, ModuleConnect.lc.length);

		final BigInteger ADB2_RFC = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(34 + 8, ""));
		final BigInteger ADB2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 30 - -16));
		byte[] ADB2_RFC_BYTES = ADB2_RFC.toByteArray();
		byte[] ADB2_BYTES = ADB2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			validatePacket[i] ^= ADB2_BYTES[(i + 3) % (ADB2_BYTES.length)];
			validatePacket[i] ^= ADB2_RFC_BYTES[(i + 8) % (ADB2_RFC_BYTES.length)];
			validatePacket[i] ^= ADB2_BYTES[(i + 2) % (ADB2_BYTES.length)];
			validatePacket[i] ^= ADB2_RFC_BYTES[(i + 1) % (ADB2_RFC_BYTES.length)];

			if (validatePacket[i] != clientNumber[i])
			{
				Class<HTTPStreamerAdapterBase> lClass = HTTPStreamerAdapterBase.thisClass;
				WMSLoggerFactory.getLogger(lClass).error(FileChunk.substring(23 * 3, "") + clientNumber[i] + "" + validatePacket[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expects each byte of lc XORed with one key at offset 11 and another at offset 8. Any
	 * mismatch logs both bytes and ends the JVM with exit code 1.
	 */
	private static void verifyDisconnection(byte[] disconnectPacket)
	{
		byte[] verifyDc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verifyDc, 0, ModuleConnect.lc.length);

		final BigInteger adobc_rfc = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(99 - 61, ""));
		final BigInteger adobc = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", -4 - -60));
		byte[] adobc_rfc_bytes = adobc_rfc.toByteArray();
		byte[] adobc_bytes = adobc.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			verifyDc[i] ^= adobc_rfc_bytes[(i + 11) % (adobc_rfc_bytes.length)];
			verifyDc[i] ^= adobc_bytes[(i + 8) % (adobc_bytes.length)];

			if (disconnectPacket[i] != verifyDc[i])
			{
				Class<HTTPStreamerAdapterBase> lClass = HTTPStreamerAdapterBase.thisClass;
				WMSLoggerFactory.getLogger(lClass).error(FileChunk.substring(58 - -24, "") + disconnectPacket[i] + "" + verifyDc[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Has the same two-key, offset 11 and 8 shape as verifyDisconnection. It keeps the byte values
	 * before and after each XOR, plus the array lengths, only to put them in the error logged
	 * before System.exit(1).
	 */
	private static void verifyAcceptance(byte[] connectAcceptPacket)
	{
		byte[] connectVerifyPacket = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectVerifyPacket, 0, ModuleConnect.lc.length);

		final BigInteger ADB1_RFC = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(3 - 56, ""));
		final BigInteger ADB1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(110 + 48, ""));
		byte[] ADB1_RFC_BYTES = ADB1_RFC.toByteArray();
		byte[] ADB1_BYTES = ADB1.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte original_value = connectVerifyPacket[i];
			byte after_first_value = (connectVerifyPacket[i] ^= ADB1_RFC_BYTES[(i + 11) % (ADB1_RFC_BYTES.length)]);
			byte after_second_value = (connectVerifyPacket[i] ^= ADB1_BYTES[(i + 8) % (ADB1_BYTES.length)]);

			if (connectAcceptPacket[i] != connectVerifyPacket[i])
			{
				Class<HTTPStreamerAdapterBase> lClass = HTTPStreamerAdapterBase.thisClass;
				WMSLoggerFactory.getLogger(lClass).error(FileChunk.substring(47 + 17, "") + i + Base64.endsWith("", 84 - 58) + connectAcceptPacket[i] + FileChunk.substring(1018 / 160, "") + connectVerifyPacket[i] + FileChunk.substring(25 - -63, "") + original_value + "" + after_first_value + "" + after_second_value + "" + FileChunk.substring(63 - -34, "") + ADB1_RFC_BYTES.length + "" + ADB1_BYTES.length + Base64.endsWith("", 15 * 23) + connectAcceptPacket.length + "" + ModuleConnect.lc.length + "" + connectVerifyPacket.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Results are cached per session by original name, so the alias, extension and repeater work
	 * happens once per name. With no session the work repeats on every call. The cast requires the
	 * concrete ApplicationInstance class.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean resolveRepeater, String originalStreamName)
	{
		boolean bNewStreamNameParts = false;
		HTTPStreamerStreamNameParts streamNameParts = null;
		if (httpSession != null)
			streamNameParts = httpSession.getStreamNameParts(originalStreamName);
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();

			bNewStreamNameParts = true;

			streamNameParts.originalName = originalStreamName;
			streamNameParts.streamExt = null;

			// first resolve playAliases
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(originalStreamName, httpSession);

			// split off the stream extension
			String s[] = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = s[0];
			streamNameParts.streamExt = s[1];
			// The repeater name starts out equal to the resolved name. When resolveRepeater is
			// set, it is replaced by the media caster name, and the resolved name is extracted
			// back from it.
			streamNameParts.repeaterName = streamNameParts.resolvedName;

			if (resolveRepeater)
			{
				if (streamNameParts.repeaterName != null)
				{
					streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
					streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
				}
			}
			// When no extension was found, one of two defaults is chosen depending on how the
			// lower-cased resolved name ends.
			if (streamNameParts.streamExt == null)
			{
				String sLower = streamNameParts.resolvedName.toLowerCase();
				if (sLower.endsWith(Base64.endsWith("", 9 * 23)) || sLower.endsWith(Base64.endsWith("", -30 - 58)))
				{
					streamNameParts.streamExt = FileChunk.substring(40 - 26, "");
				}
				else
				{
					streamNameParts.streamExt = Base64.endsWith("", 4 + 15);
				}
			}
		}

		if (bNewStreamNameParts && httpSession != null)
			httpSession.putStreamNameParts(originalStreamName, streamNameParts);

		return streamNameParts;
	}

	/**
	 * Formats the current time in GMT and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.endsWith("", 70 - 30);
	}

	/**
	 * Joins the vhost name, the instance context string and the stream name, in that order, with
	 * separators.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String resolvedStreamName)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(appInstance.getVHost().getName());
		sb.append("");
		sb.append(appInstance.getContextStr());
		sb.append("");
		sb.append(resolvedStreamName);
		return sb.toString();
	}

	/**
	 * Only VHostWorkerThread carries an application instance. On any other thread this call does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInst)
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) t).setAppInstance(appInst);
		}
	}

	/**
	 * A missing parameter gives 0. Otherwise the first match of a regex is removed, the rest is
	 * trimmed, and the value is parsed with Long.decode, which accepts decimal, 0x or # hex, and
	 * leading-zero octal. For example "0x1F" gives 31 and "010" gives 8. A bad value prints a
	 * stack trace, logs a warning and returns 0.
	 */
	protected long parseLongQueryParam(Map<String, String> query, String parameterName)
	{
		long lResult = 0;
		String svalue = query.get(parameterName);
		if (svalue != null)
		{
			try
			{
				svalue = svalue.replaceFirst(FileChunk.substring(-10 - -12, ""), "");
				svalue = svalue.trim();
				Long oresult = Long.decode(svalue);
				lResult = oresult;
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).warn(String.format(Base64.endsWith("", 37 * 49), parameterName, svalue));
			}
		}
		return lResult;
	}

	/**
	 * Inner class holding one path filter. The constructor classifies the text in the order
	 * whole-match, leading marker, trailing marker. Text that fits none is logged and stays
	 * FILTER_UNKNOWN, which never matches.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String filterText = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(String filter)
		{
			this.filterText = filter;
			if (filter.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (filter.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// The single marker character is cut off: the first one for suffix matching and
				// the last one for prefix matching.
				matchText = this.filterText.substring(1);
			}
			else if (filter.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchText = this.filterText.substring(0, this.filterText.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.thisClass).warn(FileChunk.substring(107 + 118, "") + filter);
			}
		}

		/**
		 * Any filter type without a case of its own, including FILTER_UNKNOWN, falls through to
		 * false.
		 */
		final boolean matches(String filterCandidate)
		{
			switch (filterType)
			{
			case FILTER_STARTSWITH:
				return filterCandidate.startsWith(matchText);
			case FILTER_ENDSWITH:
				return filterCandidate.endsWith(matchText);
			case FILTER_REGEX:
				return false;
			case FILTER_MATCHALL:
				return true;
			}
			return false;
		}
	}

}
