/*
 * Serves Smooth Streaming HTTP traffic that arrives as RTMP request and response objects on a MINA
 * IoSession: service separates type 3 polls from real requests, and serviceMsg routes real
 * requests by path suffix to the manifest, fragment or client access policy handler. The manifest
 * and fragment handlers decode a request header into application, instance, stream and query
 * string, resolve an application context and an HTTP streamer session, then read from a VOD index,
 * a live packetizer or a DVR store. When the stream's media reader content type is 2, the stream
 * is read as a playlist of per-bitrate entries. When content is not ready, a handler leaves
 * requestDone false and retryLater true, which parks the original RTMP request on RtmpSessionInfo,
 * and later polls replay it until requestTimeout runs out. DVR fragments can be rebuilt with a
 * read-ahead atom listing the chunks that follow.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Depends on inherited state (vhost, properties, dvrPlayerAdapter, liveStreamPacketizer,
 * dvrPacketizer, the repeater fields) and on inherited helpers for app context lookup, stream name
 * resolution, session registration and validation. init must run before any request is handled,
 * because both handlers cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming and read the
 * configured query parameter names.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase {
    /**
     * Class handed to WMSLoggerFactory.getLogger for every warning, error and info line this
     * adapter writes.
     */
    private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer.class;

    /**
     * Static, so it is shared by every adapter instance. When true, canHandle, the manifest
     * handler and the fragment handler log or print extra trace lines, including the whole
     * manifest text.
     */
    public static boolean doDebug = false;

    /**
     * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
     * file again. If the file is read at t=0, a request at t=4000 is served from the cache and a
     * request at t=5001 triggers a new read.
     */
    public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
    /**
     * Path of the policy file. It may hold variables that getClientAccessPolicyFile expands once,
     * and init can override it from properties.
     */
    protected String clientAccessPolicyPath = FileChunk.substring(792 / 243, "");
    /**
     * Becomes true after the variable expansion has run, so the expanded path is reused and not
     * expanded a second time.
     */
    protected boolean clientAccessPolicyResolved = false;
    /**
     * Time of the last policy read attempt on an existing file, or -1 before any attempt.
     */
    protected long lastClientAccessPolicyRead = -1;
    /**
     * Last policy text read successfully. It stays null until a read succeeds and keeps its old
     * value when a later read fails or the file disappears.
     */
    protected String clientAccessPolicyStr = null;

    /**
     * Longest time in milliseconds, counted from the request's creation time, that a parked
     * request is replayed by polls before it is dropped with a 404.
     */
    protected int requestTimeout = 12000;
    /**
     * Idle time in milliseconds after which service closes a connection marked close-on-idle that
     * has no queued output.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Used twice in service: as the idle limit for connections not marked close-on-idle, and as
     * the longest time the queued byte count may stay unchanged before the connection is treated
     * as stalled and closed.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * Maps a fragment session id to its outstanding debug requests. While it is null, every debug
     * block in onISMVData and the debug thread are skipped. All access is synchronized on the map
     * itself.
     */
    private Map<String, DebugSession> debugSessions = null;

    /**
     * Debug record for one fragment session, holding the requests seen but not yet answered.
     */
    class DebugSession {
        Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
        String sessionId = null;
    }

    /**
     * Fragment type and start timecode copied from the parsed fragment id when the request was
     * first seen.
     */
    class DebugRequest {
        int fragmentType = 0;
        String startTimecode = null;
    }

    /**
     * Prints the outstanding debug requests once a second in an endless loop. An exception is
     * printed and the loop carries on, so the thread never ends by itself.
     */
    class DebugThread extends Thread {
        /**
         * Must be set before the thread starts, because run calls dumpDebugRequests on it.
         */
        HTTPStreamerAdapterSmoothStreamer adapter = null;

        public void run() {
            System.out.println(Base64.endsWith("", -49 - 30));

            for (;;) {
                try {
                    adapter.dumpDebugRequests();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    System.out.println(FileChunk.substring(849 / 149, "") + e.toString());
                }
            }
        }
    }

    private DebugThread debugThread = null;

    /**
     * Name of the query parameter that overrides the session's play start. Both handlers read it,
     * and the manifest token replacement writes this name into the manifest text.
     */
    protected String playStartQueryParameter = Base64.endsWith("", 35 * 53);
    /**
     * Name of the query parameter that overrides the session's play duration. It is used the same
     * way as playStartQueryParameter.
     */
    protected String playDurationQueryParameter = Base64.endsWith("", 602 / 147);
    protected int smoothPlayReadyH264ClearSize = 5;

    public HTTPStreamerAdapterSmoothStreamer() {
        if (debugSessions != null)
            debugThread.start();
    }

    /**
     * super.init runs first, then a DvrPlayerAdapterSmoothStreaming is installed as
     * dvrPlayerAdapter. The manifest handler casts it back to that class to build playlists, so
     * installing a different adapter type would make those casts throw.
     */
    public void init() {
        super.init();

        super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

        // The debug flag defaults to the adapter's current setting, so an absent property leaves
        // it unchanged.
        boolean debug = getProperties().getPropertyBoolean(FileChunk.substring(1310 / 188, ""), super.dvrPlayerAdapter.isDebug());
        super.dvrPlayerAdapter.setDebug(debug);

        // Each setting is read with the field's current value as its default, so an absent
        // property keeps the initializer value shown above.
        clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.substring(187 / 40, ""), clientAccessPolicyPath);
        requestTimeout = getProperties().getPropertyInt(Base64.endsWith("", 233 / 39), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(FileChunk.substring(97 - 71, ""), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith("", 55 * 19), tcpKeepAliveTimeout);

        playStartQueryParameter = getProperties().getPropertyStr(Base64.endsWith("", 417 / 103), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.substring(77 + 6, ""), playDurationQueryParameter);
    }

    /**
     * The answer comes from super.canHandle on the possibly trimmed path. The only addition here
     * is the optional debug log line.
     */
    public boolean canHandle(String path) {
        int pos = path.indexOf("");
        if (pos >= 0)
            path = path.substring(0, pos);

        boolean canHandle = super.canHandle(path);
        if (doDebug)
            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(10 - 22, "") + path + Base64.endsWith("", 21 * 33) + canHandle);
        return canHandle;
    }

    /**
     * Builds one text block with a line per outstanding request (session key, request key,
     * fragment type) and prints it when anything was appended. It holds the same lock as
     * onISMVData, so it cannot observe a map being changed halfway.
     */
    public void dumpDebugRequests() {
        StringBuffer str = new StringBuffer();
        str.append(FileChunk.substring(13 * 29, ""));

        // Requires debugSessions to be non-null: synchronizing on null throws
        // NullPointerException, which DebugThread catches and prints.
        synchronized (debugSessions) {
            for (String key : debugSessions.keySet()) {
                DebugSession session = debugSessions.get(key);
                if (session == null)
                    continue;

                for (String key2 : session.requests.keySet()) {
                    DebugRequest request = session.requests.get(key2);
                    str.append(FileChunk.substring(1160 / 229, "") + key + "" + key2 + "" + request.fragmentType + "\n");
                }
            }
        }

        if (str.length() > 0)
            System.out.println(str.toString());
    }

    /**
     * Type 3 messages are polls on an open connection, not new HTTP requests. A poll either
     * replays a parked request or, when none is parked, decides whether to close an idle or
     * stalled connection and refreshes the connection's HTTP sessions. Every other message type
     * goes straight to serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
        long currentTimeMillis = System.currentTimeMillis();

        if (request.getType() == 3) {
            // The RtmpSessionInfo is stored as an IoSession attribute and is assumed present. A
            // missing attribute makes the calls below throw NullPointerException.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 31 * 57));

            // The pending request is removed before it is replayed. If the replay again asks to
            // retry, the handler parks the request once more with setPendingRequest, so
            // isPendingRequest on the next line tells whether this replay also failed.
            RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRequest != null) {
                serviceMsg(currentTimeMillis, session, pendingRequest, response);

                // Age is measured from the pending request's creation, not from the last replay.
                // With requestTimeout 12000 and a request created at t=1000, a poll at t=13500
                // that still leaves it pending sees 12500 > 12000, drops it and answers 404.
                if (rtmpSessionInfo.isPendingRequest() && (currentTimeMillis - pendingRequest.getCreateTime() > requestTimeout)) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 441 / 68) + requestTimeout);
                    rtmpSessionInfo.getAndClearPendingRequest();
                    response.setResponseCode(404);
                }
            } else {
                // Time since the connection last did any I/O, compared with the idle limits below.
                long lastIoTime = session.getLastIoTime();
                long diffTime = currentTimeMillis - lastIoTime;
                long bytesToWrite = session.getScheduledWriteBytes();

                boolean doClose = false;
                // Nothing is queued to write, so stall tracking is reset to -1. A close-on-idle
                // connection closes after tcpTimeToLive and any other after tcpKeepAliveTimeout.
                // With the defaults, a close-on-idle connection idle for 600 ms is closed, while a
                // keep-alive one idle for 4000 ms stays open.
                if (bytesToWrite <= 0) {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);
                    if (rtmpSessionInfo.isCloseOnIdle()) {
                        if (diffTime >= tcpTimeToLive)
                            session.close();
                    } else if (diffTime >= tcpKeepAliveTimeout) {
                        session.close();
                        doClose = true;
                    }
                } else {
                    // Bytes are still queued. If the count equals the one seen at an earlier poll
                    // and that first sighting is older than tcpKeepAliveTimeout, the connection is
                    // closed. Any change in the count records the new count and time. For example,
                    // 4096 bytes seen at t=0 and still 4096 at t=5001 closes it with the default
                    // limit.
                    long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

                    if (lastBytesToWriteBytes != -1L && lastBytesToWriteBytes == bytesToWrite) {
                        if ((currentTimeMillis - lastBytesToWriteTimecode) > tcpKeepAliveTimeout) {
                            session.close();
                            doClose = true;
                        }
                    } else {
                        rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
                    }
                }

                // When the connection stays open, every HTTP session attached to it is touched
                // with the current time, so sessions whose client is still connected keep a fresh
                // activity time between requests.
                if (!doClose) {
                    // Cast through the raw Set type because getHTTPSession is not declared with
                    // IHTTPStreamerSession elements.
                    Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
                    for (IHTTPStreamerSession httpSession : httpSessions)
                        httpSession.touch(currentTimeMillis);
                }
            }
        } else {
            serviceMsg(currentTimeMillis, session, request, response);
        }
    }

    /**
     * Wraps the RTMP request and response in HTTPStreamer types, records whether the connection
     * should close when idle, and dispatches on the URI suffix. A URI that matches no suffix gets
     * no handler, and nothing is written here. Any exception is logged and swallowed, so the
     * response keeps whatever state it had when the exception was thrown.
     */
    public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
        try {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 39 * 39));

            String requestURI = request.getPath();
            int pos = requestURI.indexOf("");
            if (pos >= 0)
                requestURI = requestURI.substring(0, pos);

            HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
            HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
            IVHost vhost = request.getVHost();

            // A request header is compared case-insensitively with a fixed value. A match marks
            // the connection close-on-idle, which makes service use tcpTimeToLive in place of
            // tcpKeepAliveTimeout. The flag is written on every request, so a later request
            // without that header value clears it.
            String connectionHeader = httpStreamerRequest.getHeader(FileChunk.substring(35 + 111, ""));
            boolean isCloseOnIdle = false;
            if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.endsWith("", 297 / 74)))
                isCloseOnIdle = true;
            rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

            // The tests run in order and only the first matching suffix is served. Two different
            // suffixes lead to the fragment handler.
            if (requestURI.endsWith(FileChunk.substring(1055 / 246, ""))) {
                onManifest(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
            } else if (requestURI.endsWith(FileChunk.substring(766 / 224, "")) || requestURI.endsWith(Base64.endsWith("", 1029 / 193))) {
                onISMVData(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
            } else if (requestURI.endsWith(FileChunk.substring(42 + 52, ""))) {
                onClientAccessPolicy(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 89 + 79) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Expands variables in the configured path with the vhost name and home path, once. Before
     * vhost is set it returns the unexpanded path and leaves the resolved flag false, so expansion
     * is tried again on the next call.
     */
    public File getClientAccessPolicyFile() {
        if (!clientAccessPolicyResolved && super.vhost != null) {
            Map<String, String> props = new HashMap<String, String>();
            props.put(FileChunk.substring(13 * 11, ""), super.vhost.getName());
            props.put(FileChunk.substring(21 * 35, ""), super.vhost.getHomePath());
            clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, props);
            clientAccessPolicyResolved = true;
        }

        return new File(clientAccessPolicyPath);
    }

    /**
     * Answers with the cached policy text, reading the file again when nothing is cached or the
     * cache is older than CLIENTACCESSPOLICY_READ_FREQUENCY. A missing or empty policy gives 404.
     * An existing file that fails to read still updates lastClientAccessPolicyRead, so the failed
     * read is not retried for another 5000 ms and the old text, if any, keeps being served.
     */
    public void onClientAccessPolicy(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
        try {
            if (clientAccessPolicyStr == null || (currentTimeMillis - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY) {
                File clientaccesspolicyFile = getClientAccessPolicyFile();
                if (clientaccesspolicyFile.exists()) {
                    BufferedReader in = null;
                    try {
                        StringBuffer buff = new StringBuffer();
                        in = new BufferedReader(new FileReader(clientaccesspolicyFile));
                        String str = null;
                        while ((str = in.readLine()) != null)
                            buff.append(str + "\n");
                        clientAccessPolicyStr = buff.toString();
                    } catch (Exception e) {
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    lastClientAccessPolicyRead = currentTimeMillis;
                }
            }

            int httpRetCode = 404;

            // Only non-empty text counts as found. An empty file leaves the code at 404.
            if (clientAccessPolicyStr != null && clientAccessPolicyStr.length() != 0)
                httpRetCode = 200;

            try {
                if (httpRetCode == 200) {
                    // Three fixed headers are set before the body. The body is written as bytes in
                    // the platform default charset.
                    response.setHeader(Base64.endsWith("", 11 + 28), "");
                    response.setHeader(Base64.endsWith("", 21 * 61), "");
                    response.setHeader(FileChunk.substring(436 / 144, ""), "");
                    response.getOutputStream().write(clientAccessPolicyStr.getBytes());
                } else {
                    response.setResponseCode(404);
                }

            } catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(24 - -4, "") + e.toString());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 58 - -35) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the given session unchanged. With null it returns a new
     * HTTPStreamerSessionSmoothStreamer filled from the request but never registered, so
     * resolveStreamName has a session to work with before the real one exists. Each call with null
     * creates a fresh object.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
        IHTTPStreamerSession phantomSession = httpSession;
        if (phantomSession == null) {
            phantomSession = new HTTPStreamerSessionSmoothStreamer();
            if (httpRequest != null)
                phantomSession.extractHTTPRequestInfo(httpRequest);
        }
        return phantomSession;
    }

    /**
     * Builds a Smooth Streaming session, copies request details, records the stream domain, then
     * registers it through the inherited three-argument createSession. The manifest handler passes
     * a null sessionId. The fragment handler passes the id parsed from the fragment URL.
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr) {
        IHTTPStreamerSession session = new HTTPStreamerSessionSmoothStreamer();
        session.extractHTTPRequestInfo(req);
        session.addStreamDomainStr(streamDomainStr);

        createSession(session, appInstance, sessionId);

        return session;
    }

    /**
     * Returns the client manifest. It checks that the source is ready (DVR store playlist, live
     * packetizer duration, or every entry of a playlist stream), creates and validates a new
     * session, applies access checks, then builds the manifest from a VOD index, a DVR playlist or
     * live packetizer XML. Not-ready states set retryLater so the request is parked. Every other
     * failure leaves both flags false and ends in 404.
     */
    public void onManifest(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        boolean requestDone = false;
        boolean retryLater = false;
        // Fetched before the try so the retry and 404 handling after it can park the request.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", -63 - -32));

        // breaking out of handleRequest falls through to the retry / 404 handling below
        handleRequest: try {
            // The stream URL is carried in a request header, URL-decoded and parsed by
            // SmoothStreamingURL into application, instance, stream and query. Without the header
            // nothing is done and the request ends with 404.
            String requestHeader = req.getHeader(FileChunk.substring(1073 / 198, ""));
            if (requestHeader != null) {
                String url = com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils.urlDecode(requestHeader);
                if (doDebug)
                    System.out.println(Base64.endsWith("", 127 - 99) + url);
                SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(url, true);

                String appName = smoothStreamingURL.getAppName();
                String appInstanceName = smoothStreamingURL.getAppInstanceName();
                String streamName = smoothStreamingURL.getStreamName();
                String queryStr = smoothStreamingURL.getQueryStr();

                Map<String, String> queryMap = com.lanteza.util.HTTPUtils.splitQueryStr(queryStr);

                // The app context lookup here takes an extra true argument that the fragment
                // handler does not pass. A null context is logged and ends with 404.
                IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
                if (httpStreamerAppContext == null) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(4 - 62, "") + url + FileChunk.substring(61 - 4, "") + appName + "" + appInstanceName);
                } else {
                    HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSmoothStreamer = null;
                    // The specialized context is optional here and stays null for other context
                    // types. In this block it only supplies the minimum live playlist duration.
                    if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
                        httpStreamerAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;

                    IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
                    setThreadContext(appInstance);

                    // Mode flags: live and repeater come from the application instance, DVR from
                    // the query map. appType, chosen from the two DVR flags, selects which stream
                    // managers DvrStreamManagerUtils returns.
                    String streamDomainStr = getStreamDomainStr(appInstance, streamName);
                    boolean isLive = isLive(appInstance);
                    boolean isRepeater = isRepeater(appInstance);
                    boolean isDvrRepeaterStream = isDvrRepeater(appInstance);
                    boolean isDvrStream = isDvr(queryMap);
                    Map<String, String> dvrSessionStreamVersions = new HashMap<String, String>();
                    DvrPlaylistRequest playlistRequest = null;

                    String appType = determineDvrId(isDvrStream, isDvrRepeaterStream);

                    // The DVR repeater flag applies to DVR requests and the plain repeater flag
                    // applies otherwise. The same choice is repeated inline for every later
                    // resolveStreamName call.
                    boolean doRepeater = (isDvrStream ? isDvrRepeaterStream : isRepeater);

                    // Resolves the requested name with a throwaway phantom session. A null
                    // resolvedName skips all the work below and ends in 404.
                    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, doRepeater, streamName);
                    if (streamNameParts.resolvedName != null) {
                        ILiveStreamPacketizer smoothStreamingPacketizer = null;
                        SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;

                        boolean isCupertinoPlaylist = false;

                        if (isDvrStream) {
                            // When the stream's media reader content type equals 2, the requested
                            // stream is treated as a playlist whose entries name the real
                            // per-bitrate streams.
                            isCupertinoPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
                            if (isCupertinoPlaylist) {
                                // A playlist that cannot be parsed is logged and ends in 404, not
                                // in a retry.
                                smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt,
                                        createPhantomSessionIfNeeded(null, req));
                                if (smoothStreamingLivePlaylist == null) {
                                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(683 / 125, "") + url);
                                    break handleRequest;
                                }

                                // Readiness check over every playlist entry. A missing stream
                                // manager or store sets needRetry and continues, so every entry is
                                // examined and its DVR repeater started. retryLater is set only
                                // for DVR repeater streams, and other streams are logged, so
                                // needRetry without retryLater ends in 404. An entry whose name
                                // does not resolve stops the loop without needRetry, and the
                                // stores found so far are used.
                                boolean needRetry = false;
                                Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
                                List<IDvrStreamStore> liveStreamAliasStoreList = new ArrayList<IDvrStreamStore>();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    SmoothStreamingLivePlaylistEntry vodSmoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(key);

                                    HTTPStreamerStreamNameParts liveStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, (isDvrStream ? isDvrRepeaterStream : isRepeater),
                                            vodSmoothStreamingLivePlaylistEntry.getStreamName());
                                    if (liveStreamNameParts.resolvedName == null)
                                        break;

                                    if (isDvrRepeaterStream)
                                        startDvrRepeat(httpStreamerAppContext, liveStreamNameParts.repeaterName);

                                    String liveStreamName = liveStreamNameParts.resolvedName;

                                    IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appType, liveStreamName, true);
                                    if (streamManager == null) {
                                        if (isDvrRepeaterStream)
                                            retryLater = true;
                                        else
                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 76 + 27), Base64.endsWith("", 685 / 175), url, liveStreamName));
                                        needRetry = true;
                                        continue;
                                    }

                                    // dvrSessionStreamVersions is shared across the entries and is
                                    // later stored in the new session's DvrSessionInfo together
                                    // with playlistRequest.
                                    String streamVersion = determineDvrStreamVersion(dvrSessionStreamVersions, streamManager, queryMap, liveStreamName);

                                    IDvrStreamStore dvrStreamAliasStore = streamManager.getStreamStore(streamVersion);
                                    if (dvrStreamAliasStore == null) {
                                        if (isDvrRepeaterStream)
                                            retryLater = true;
                                        else
                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 19 + 102), FileChunk.substring(14 + 124, ""), url, streamVersion));
                                        needRetry = true;
                                        continue;
                                    }

                                    liveStreamAliasStoreList.add(dvrStreamAliasStore);
                                }
                                if (needRetry)
                                    break handleRequest;

                                // One playlist request is built from all collected stores and the
                                // query. Every store must then report its playlist ready for it,
                                // and the first store that is not ready parks the request for
                                // retry.
                                if (playlistRequest == null)
                                    playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, liveStreamAliasStoreList, queryMap);

                                for (IDvrStreamStore dvrStreamAliasStore : liveStreamAliasStoreList) {
                                    if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamAliasStore, playlistRequest)) {
                                        retryLater = true;
                                        needRetry = true;
                                        break;
                                    }
                                }
                                if (needRetry)
                                    break handleRequest;
                            } else {
                                if (streamNameParts.resolvedName == null)
                                    break handleRequest;

                                if (isDvrRepeaterStream)
                                    startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

                                String liveStreamName = streamNameParts.resolvedName;

                                // Single-stream DVR: the same lookups as the playlist loop, but
                                // the first failure ends the check. A DVR repeater stream is
                                // parked for retry, and any other is logged and answered 404.
                                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appType, liveStreamName, true);
                                if (streamManager == null) {
                                    if (isDvrRepeaterStream) {
                                        retryLater = true;
                                        break handleRequest;
                                    }
                                    WMSLoggerFactory.getLogger(loggerClass).warn(
                                            String.format(FileChunk.substring(27 * 33, ""), Base64.endsWith("", -16 - 24), url, liveStreamName));
                                    break handleRequest;
                                }

                                String streamVersion = determineDvrStreamVersion(dvrSessionStreamVersions, streamManager, queryMap, liveStreamName);

                                IDvrStreamStore dvrStreamAliasStore = streamManager.getStreamStore(streamVersion);
                                if (dvrStreamAliasStore == null) {
                                    if (isDvrRepeaterStream) {
                                        retryLater = true;
                                        break handleRequest;
                                    }
                                    WMSLoggerFactory.getLogger(loggerClass)
                                            .warn(String.format(FileChunk.substring(9 * 37, ""), Base64.endsWith("", 557 / 134), url, streamVersion));
                                    break handleRequest;
                                }

                                // The playlist request is built from this single store. A store
                                // that is not ready yet parks the request for retry.
                                if (playlistRequest == null)
                                    playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamAliasStore, queryMap);
                                if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamAliasStore, playlistRequest)) {
                                    retryLater = true;
                                    break handleRequest;
                                }
                            }
                        } else if (isLive) {
                            // Live readiness. minPlaylistStartDuration is 20000 unless the
                            // specialized context supplies its own, and each packetizer must pass
                            // testPlaylistDuration with it before a manifest is served.
                            MediaStreamMap mediaStreamMap = appInstance.getStreams();
                            isCupertinoPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

                            int minPlaylistStartDuration = 20000;
                            if (httpStreamerAppContextSmoothStreamer != null) {
                                minPlaylistStartDuration = httpStreamerAppContextSmoothStreamer.getMinPlaylistStartDuration();
                            }

                            if (isCupertinoPlaylist) {
                                smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt,
                                        createPhantomSessionIfNeeded(null, req));
                                if (smoothStreamingLivePlaylist == null) {
                                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 36 + 120) + url);
                                    break handleRequest;
                                }

                                // Checks every playlist entry's live packetizer. A missing
                                // packetizer is retried only for repeater apps and is logged
                                // otherwise. Too little buffered duration always retries. The loop
                                // does not stop on failure, so a repeater is started for each
                                // entry that resolves.
                                boolean needRetry = false;
                                Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
                                while (it.hasNext()) {
                                    String key = it.next();

                                    SmoothStreamingLivePlaylistEntry liveSmoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(key);

                                    HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, (isDvrStream ? isDvrRepeaterStream : isRepeater),
                                            liveSmoothStreamingLivePlaylistEntry.getStreamName());
                                    if (nameParts.resolvedName == null)
                                        break;

                                    if (isRepeater)
                                        startLiveStreamRepeat(httpStreamerAppContext, nameParts.repeaterName);

                                    ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
                                    if (liveStreamPacketizer == null) {
                                        if (isRepeater)
                                            retryLater = true;
                                        else
                                            WMSLoggerFactory.getLogger(loggerClass)
                                                    .warn(FileChunk.substring(84 + 22, "") + nameParts.resolvedName + FileChunk.substring(15 - -56, "") + super.liveStreamPacketizer);
                                        needRetry = true;
                                        continue;
                                    }
                                    // The cast assumes the packetizer returned for
                                    // super.liveStreamPacketizer is a
                                    // LiveStreamPacketizerSmoothStreaming. Any other class throws
                                    // ClassCastException, which is logged and ends in 404.
                                    if (!((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration)) {
                                        retryLater = true;
                                        needRetry = true;
                                    }
                                }
                                if (needRetry)
                                    break handleRequest;
                            } else {
                                if (streamNameParts.resolvedName == null)
                                    break handleRequest;

                                if (isRepeater)
                                    startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

                                // Single live stream: the packetizer must exist and hold at least
                                // minPlaylistStartDuration before a manifest is served. Otherwise
                                // a repeater app retries, and any other app logs the miss and
                                // answers 404.
                                smoothStreamingPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                if (smoothStreamingPacketizer == null) {
                                    if (isRepeater)
                                        retryLater = true;
                                    else
                                        WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", -31 - 63) + url + FileChunk.substring(-36 - 18, "") + super.liveStreamPacketizer);
                                    break handleRequest;
                                }
                                if (!((LiveStreamPacketizerSmoothStreaming) smoothStreamingPacketizer).testPlaylistDuration(minPlaylistStartDuration)) {
                                    retryLater = true;
                                    break handleRequest;
                                }
                            }
                        }

                        // httpSession starts as null, so every manifest request creates and
                        // registers a new session with a null id and sessionCreated is always true
                        // on this path.
                        IHTTPStreamerSession httpSession = null;
                        boolean sessionCreated = false;

                        if (httpSession == null) {
                            sessionCreated = true;
                            httpSession = createSession(req, appInstance, null, streamDomainStr);
                        }

                        if (sessionCreated) {
                            httpSession.setStreamExt(streamNameParts.streamExt);
                            httpSession.setStreamName(streamNameParts.resolvedName);

                            // DVR sessions keep the chosen stream versions and the playlist
                            // request. The manifest building below reads them back through
                            // getDvrSessionInfo.
                            if (isDvrStream)
                                httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, appType, dvrSessionStreamVersions, playlistRequest));
                        }

                        if (httpSession == null) {
                            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 1000 / 226) + url + Base64.endsWith("", 45 + 2) + appName + "" + appInstanceName);
                        } else {
                            // Attaching the session to the connection lets the poll branch of
                            // service keep touching it.
                            rtmpSessionInfo.addHTTPSession(httpSession);

                            // Validation runs only for a session not yet validated. It records the
                            // packetizer name, runs markSessionValid with the remote address and
                            // sets the session type from the live and DVR flags.
                            if (!httpSession.isValidated()) {
                                httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
                                markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith("", 309 / 52), httpSession,
                                        req.getRemoteAddr());
                                httpSession.setSessionType(this.determineSessionType(isLive, isDvrStream));
                            }

                            if (sessionCreated)
                                notifySessionCreate(httpSession, appInstance);

                            // Access checks run in this order: a rejected session gets 403, a
                            // redirect session gets the redirect response, a disallowed stream
                            // domain gets 403. Only a session that passes all three gets a
                            // manifest.
                            if (!httpSession.isAcceptSession()) {
                                resp.setResponseCode(403);
                                requestDone = true;
                            } else if (httpSession.isRedirectSession()) {
                                WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 50 + 1) + url + FileChunk.substring(30 - -45, "") + httpSession.getSessionId() + Base64.endsWith("", 378 / 89)
                                        + httpSession.getRedirectSessionURL());

                                httpSession.doSessionRedirect(resp);
                                requestDone = true;
                            } else if (!httpSession.isValidStreamDomainStr(streamDomainStr)) {
                                resp.setResponseCode(403);
                                requestDone = true;
                            } else {
                                httpSession.touch(currentTimeMillis);

                                // The parsed playlist is kept on the session. The fragment handler
                                // reads it back for playlist streams and answers 404 when it is
                                // missing.
                                if (isCupertinoPlaylist)
                                    ((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(smoothStreamingLivePlaylist);

                                // An inactive session writes nothing, so with both flags false the
                                // request ends in 404.
                                if (httpSession.isActive()) {
                                    long playStart = (httpSession == null ? 0 : httpSession.getPlayStart());
                                    long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());

                                    // Play start and duration default to the session's values (0
                                    // and -1 with no session). Query values override them, and
                                    // numbers that fail to parse are ignored. remove takes both
                                    // parameters out of queryMap, so the rebuilt query string no
                                    // longer carries them. For example, a start parameter of
                                    // "30000" gives playStart 30000 and disappears from queryStr.
                                    String str = queryMap.remove(playStartQueryParameter);
                                    if (str != null) {
                                        try {
                                            playStart = Long.parseLong(str);
                                        } catch (Exception e) {
                                        }
                                    }

                                    str = queryMap.remove(playDurationQueryParameter);
                                    if (str != null) {
                                        try {
                                            playDuration = Long.parseLong(str);
                                        } catch (Exception e) {
                                        }
                                    }

                                    // The remaining query parameters are reassembled, and the
                                    // session's user query string is appended when present.
                                    queryStr = com.lanteza.util.HTTPUtils.assembleQueryStr(queryMap);
                                    String userQueryStr = httpSession.getUserQueryStr();
                                    if (userQueryStr != null) {
                                        if (queryStr.length() > 0)
                                            queryStr += "";
                                        queryStr += userQueryStr;
                                    }

                                    String responseStr = "";
                                    boolean replaceTokens = true;

                                    // VOD: the session's index for this stream and play window
                                    // supplies the manifest text. A null index ends in 404. The
                                    // index's stream names are added to the session's allowed
                                    // stream domains.
                                    if (!isLive && !isDvrStream) {
                                        IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession)
                                                .getIndex(httpSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
                                        if (index == null)
                                            break handleRequest;

                                        httpSession.addStreamDomainStrs(index.getStreamNames());

                                        responseStr = index.getPlaylistStr();
                                    } else if (isDvrStream) {
                                        // Single-stream DVR: the absolute playlist bytes from the
                                        // DVR player adapter become the response text in the
                                        // platform charset. A missing manager or store, or empty
                                        // bytes, ends in 404.
                                        if (!isCupertinoPlaylist) {
                                            String resolvedStreamName = streamNameParts.resolvedName;
                                            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appType, resolvedStreamName, false);
                                            if (streamManager == null)
                                                break handleRequest;

                                            IDvrStreamStore dvrStreamAliasStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, queryMap, httpSession, resolvedStreamName));
                                            if (dvrStreamAliasStore == null)
                                                break handleRequest;

                                            if (playlistRequest == null)
                                                super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamAliasStore, queryMap);

                                            byte[] root = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamAliasStore, playlistRequest);
                                            if (ArrayUtils.isEmpty(root))
                                                break handleRequest;

                                            responseStr = new String(root);
                                        } else {
                                            if (smoothStreamingLivePlaylist != null) {
                                                DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                                DvrPlaylistRequest liveStreamPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                                // The playlist start from the session's playlist
                                                // request is passed to calcBitrate as the measuring
                                                // window. Without a playlist request it is 0.
                                                long dvrWindowDuration = 0;
                                                if (liveStreamPlaylistRequest != null)
                                                    dvrWindowDuration = liveStreamPlaylistRequest.getPlaylistStart();

                                                // Renames each entry's bitrate key. With SMIL
                                                // bitrates the new key is the entry's video bitrate
                                                // when above 0, else the original key. Otherwise it
                                                // is measured with calcBitrate on fragment type 9.
                                                // The lookup checks the new key against original
                                                // keys already mapped. For example, keys "300" then
                                                // "600", renamed to "600" then "300": the second
                                                // lookup finds "300" mapped, doOnce turns false and
                                                // no key is renamed at all.
                                                Map<String, String> renamedBitrates = new HashMap<String, String>();
                                                boolean doOnce = true;

                                                boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();

                                                Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
                                                while (it.hasNext()) {
                                                    String key = it.next();
                                                    SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(key);

                                                    HTTPStreamerStreamNameParts livestreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                            (isDvrStream ? isDvrRepeaterStream : isRepeater), entry.getStreamName());
                                                    if (livestreamNameParts.resolvedName == null)
                                                        break;

                                                    String liveStreamName = livestreamNameParts.resolvedName;

                                                    IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appType, liveStreamName, false);
                                                    if (streamManager == null)
                                                        continue;

                                                    IDvrStreamStore dvrStreamAliasStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, queryMap, httpSession, liveStreamName));
                                                    if (dvrStreamAliasStore == null)
                                                        continue;

                                                    String bitrateStr = key;
                                                    if (entry.getEntryBitrateVideo() > 0)
                                                        bitrateStr = (entry.getEntryBitrateVideo() + "");

                                                    String bitrateKey = (useSMILBitrates ? bitrateStr : super.dvrPlayerAdapter.calcBitrate(dvrStreamAliasStore,
                                                            9, dvrWindowDuration) + "");
                                                    String prevValue = renamedBitrates.get(bitrateKey);
                                                    if (prevValue == null)
                                                        renamedBitrates.put(key, bitrateKey);
                                                    else
                                                        doOnce = false;
                                                }

                                                // Renaming is all or nothing: the map is applied
                                                // only when no new key matched an earlier original
                                                // key.
                                                if (doOnce)
                                                    smoothStreamingLivePlaylist.remapBitrates(renamedBitrates);

                                                // The multi-bitrate manifest is built by the DVR
                                                // adapter from the renamed playlist, the session's
                                                // DVR info and the playlist request.
                                                // !useSMILBitrates is passed so the adapter knows
                                                // whether bitrates were measured.
                                                responseStr = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerAppContext, queryMap, appInstance,
                                                        dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrates, smoothStreamingLivePlaylist, liveStreamPlaylistRequest);

                                                // Every playlist stream becomes an allowed stream
                                                // domain for the session. For DVR repeater streams
                                                // those streams are also locked with the DVR
                                                // packetizer and repeater names.
                                                if (httpSession != null) {
                                                    List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
                                                    httpSession.addStreamDomainStrs(streamNames);
                                                    if (isDvrRepeaterStream)
                                                        httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
                                                }
                                            }
                                        }
                                    } else if (isLive) {
                                        // Single live stream: the packetizer's manifest XML has
                                        // two placeholders replaced by its current video and audio
                                        // bitrates. A missing packetizer ends in 404.
                                        if (!isCupertinoPlaylist) {
                                            if (smoothStreamingPacketizer == null)
                                                break handleRequest;

                                            String ismc = ((LiveStreamPacketizerSmoothStreaming) smoothStreamingPacketizer).getXMLISMC();
                                            int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) smoothStreamingPacketizer).getVideoBitrate();
                                            int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) smoothStreamingPacketizer).getAudioBitrate();

                                            responseStr = ismc.replace(FileChunk.substring(-18 - 35, ""), videoBitrate + "").replace(FileChunk.substring(47 * 53, ""), audioBitrate + "");

                                        } else {
                                            // Playlist live stream: the manifest is assembled by
                                            // hand from the packetizers of the entries. One entry,
                                            // the audio-only stream, supplies the media header and
                                            // the audio, data and protection sections. Every other
                                            // entry adds only a video quality level.
                                            if (smoothStreamingLivePlaylist != null) {
                                                String xmlSmoothStreamingMedia = "";
                                                String xmlStreamIndexVideo = "";
                                                String xmlStreamIndexQualityLevelVideo = "";
                                                String xmlStreamIndexFragmentVideo = "";
                                                boolean xmlIsVideo = false;

                                                boolean xmlIsAudio = false;
                                                boolean xmlIsData = false;
                                                boolean xmlIsProtection = false;

                                                String xmlStreamIndexAudio = "";
                                                String xmlStreamIndexQualityLevelAudio = "";
                                                String xmlStreamIndexFragmentAudio = "";
                                                String xmlStreamIndexData = "";
                                                String xmlProtection = "";

                                                MediaStreamMap mediaStreamMap = appInstance.getStreams();

                                                Map<String, String> renamedBitrates = new HashMap<String, String>();
                                                boolean doOnce = true;

                                                boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();

                                                // The audio-only stream is the entry whose resolved
                                                // name equals the playlist's audio stream name. When
                                                // no entry matches, it is the first entry that has a
                                                // packetizer.
                                                String audioOnlyStreamName = null;
                                                String audioStreamName = smoothStreamingLivePlaylist.getAudioStreamName();
                                                String firstStreamName = null;

                                                Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();

                                                // First pass: renames bitrate keys with the same
                                                // all-or-nothing rule as the DVR branch. The
                                                // measured value here is the packetizer's current
                                                // video bitrate.
                                                while (it.hasNext()) {
                                                    String key = it.next();
                                                    SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(key);

                                                    HTTPStreamerStreamNameParts livestreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                            (isDvrStream ? isDvrRepeaterStream : isRepeater), entry.getStreamName());
                                                    if (livestreamNameParts.resolvedName == null)
                                                        break;

                                                    String liveStreamName = livestreamNameParts.resolvedName;
                                                    ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
                                                    if (livePacketizer == null)
                                                        continue;

                                                    LiveStreamPacketizerSmoothStreaming liveSmoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming) livePacketizer;
                                                    if (firstStreamName == null)
                                                        firstStreamName = liveStreamName;

                                                    if (livestreamNameParts.resolvedName.equals(audioStreamName))
                                                        audioOnlyStreamName = livestreamNameParts.resolvedName;

                                                    String bitrateStr = key;
                                                    if (entry.getEntryBitrateVideo() > 0)
                                                        bitrateStr = (entry.getEntryBitrateVideo() + "");

                                                    String bitrateKey = (useSMILBitrates ? bitrateStr : liveSmoothStreamingPacketizer.getVideoBitrate() + "");
                                                    String prevValue = renamedBitrates.get(bitrateKey);
                                                    if (prevValue == null)
                                                        renamedBitrates.put(key, bitrateKey);
                                                    else
                                                        doOnce = false;
                                                }
                                                if (doOnce)
                                                    smoothStreamingLivePlaylist.remapBitrates(renamedBitrates);

                                                if (audioOnlyStreamName == null)
                                                    audioOnlyStreamName = firstStreamName;

                                                // Second pass, after renaming: each entry's video
                                                // quality level XML gets its (possibly renamed) key
                                                // and a running index. streamIndex counts only
                                                // entries that have a packetizer, and its final
                                                // value is written into the video stream index
                                                // header. For example, three usable entries get
                                                // indices 0, 1 and 2, and the header receives 3.
                                                it = smoothStreamingLivePlaylist.getBitrates().iterator();
                                                int streamIndex = 0;
                                                while (it.hasNext()) {
                                                    String key = it.next();
                                                    SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(key);

                                                    HTTPStreamerStreamNameParts livestreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                            (isDvrStream ? isDvrRepeaterStream : isRepeater), entry.getStreamName());
                                                    if (livestreamNameParts.resolvedName == null)
                                                        break;

                                                    String liveStreamName = livestreamNameParts.resolvedName;
                                                    ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
                                                    if (livePacketizer == null)
                                                        continue;

                                                    LiveStreamPacketizerSmoothStreaming liveSmoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming) livePacketizer;

                                                    String streamIndexQualityLevelVideo = liveSmoothStreamingPacketizer.getXMLQualityLevelVideo();
                                                    streamIndexQualityLevelVideo = streamIndexQualityLevelVideo.replace(Base64.endsWith("", 31 - -53), key);
                                                    streamIndexQualityLevelVideo = streamIndexQualityLevelVideo.replace(FileChunk.substring(81 + 75, ""), FileChunk.substring(46 - 23, "") + streamIndex + "");
                                                    streamIndex++;

                                                    // The audio-only entry sets the section flags and
                                                    // XML parts. Its quality level is assigned, not
                                                    // appended, and continue skips the append at the end
                                                    // of the loop.
                                                    if (livestreamNameParts.resolvedName.equals(audioOnlyStreamName)) {
                                                        xmlIsVideo = liveSmoothStreamingPacketizer.isXMLIsVideo();
                                                        xmlIsAudio = liveSmoothStreamingPacketizer.isXMLIsAudio();
                                                        xmlIsData = liveSmoothStreamingPacketizer.isXMLIsData();
                                                        xmlIsProtection = liveSmoothStreamingPacketizer.isXMLIsProtection();

                                                        String streamIndexQualityLevelAudio = liveSmoothStreamingPacketizer.getXMLQualityLevelAudio();
                                                        int audioBitrate = liveSmoothStreamingPacketizer.getAudioBitrate();
                                                        String bitrateAudioStr = audioBitrate + "";
                                                        String aBitrate = null;
                                                        // The audio bitrate defaults to the packetizer's
                                                        // value. With SMIL bitrates it is the playlist's
                                                        // entry audio bitrate when above 0, else the
                                                        // playlist's audio bitrate string when not null.
                                                        if (smoothStreamingLivePlaylist.getEntryBitrateAudio() > 0)
                                                            aBitrate = (smoothStreamingLivePlaylist.getEntryBitrateAudio() + "");
                                                        else if (smoothStreamingLivePlaylist.getAudioBitrate() != null)
                                                            aBitrate = smoothStreamingLivePlaylist.getAudioBitrate();
                                                        if (useSMILBitrates && aBitrate != null)
                                                            bitrateAudioStr = aBitrate;

                                                        streamIndexQualityLevelAudio = streamIndexQualityLevelAudio.replace(Base64.endsWith("", 25 * 15), bitrateAudioStr);

                                                        xmlSmoothStreamingMedia = liveSmoothStreamingPacketizer.getXMLSmoothStreamingMedia();

                                                        xmlStreamIndexVideo = liveSmoothStreamingPacketizer.getXMLStreamIndexVideo();
                                                        xmlStreamIndexQualityLevelVideo = streamIndexQualityLevelVideo;
                                                        xmlStreamIndexFragmentVideo = liveSmoothStreamingPacketizer.getXMLSamplesVideo();

                                                        xmlStreamIndexAudio = liveSmoothStreamingPacketizer.getXMLStreamIndexAudio();
                                                        xmlStreamIndexQualityLevelAudio = streamIndexQualityLevelAudio;
                                                        xmlStreamIndexFragmentAudio = liveSmoothStreamingPacketizer.getXMLSamplesAudio();

                                                        xmlStreamIndexData = liveSmoothStreamingPacketizer.getXMLData();

                                                        xmlProtection = liveSmoothStreamingPacketizer.getXMLProtection();
                                                        continue;
                                                    }

                                                    xmlStreamIndexQualityLevelVideo += streamIndexQualityLevelVideo;
                                                }

                                                // Assembly order: fixed prefix, media header, audio
                                                // section, video section, data, protection, fixed
                                                // suffix. Each optional section depends on the
                                                // audio-only entry's flags. If no entry had a
                                                // packetizer, every flag stays false and only the
                                                // prefix, an empty header and the suffix are
                                                // written.
                                                StringBuffer xmlBuffer = new StringBuffer();
                                                xmlBuffer.append(Base64.endsWith("", 508 / 130));
                                                xmlBuffer.append(xmlSmoothStreamingMedia); // media information

                                                if (xmlIsAudio) {
                                                    xmlBuffer.append(xmlStreamIndexAudio); // audio info
                                                    xmlBuffer.append(xmlStreamIndexQualityLevelAudio); // audio quality
                                                    xmlBuffer.append(xmlStreamIndexFragmentAudio); // audio tracks
                                                    xmlBuffer.append(Base64.endsWith("", -32 - -27));
                                                }
                                                if (xmlIsVideo) {
                                                    xmlBuffer.append(xmlStreamIndexVideo.replace(Base64.endsWith("", 25 * 5), streamIndex + "")); // video info
                                                    xmlBuffer.append(xmlStreamIndexQualityLevelVideo); // video quality
                                                    xmlBuffer.append(xmlStreamIndexFragmentVideo); // video tracks
                                                    xmlBuffer.append(FileChunk.substring(621 / 142, ""));
                                                }
                                                if (xmlIsData)
                                                    xmlBuffer.append(xmlStreamIndexData); // data info

                                                if (xmlIsProtection)
                                                    xmlBuffer.append(xmlProtection); // protection information

                                                xmlBuffer.append(Base64.endsWith("", 55 - 19));

                                                responseStr = xmlBuffer.toString();
                                            }

                                            // All playlist stream names become allowed stream
                                            // domains. For repeater apps the streams are also
                                            // locked with the live packetizer and repeater names.
                                            if (httpSession != null) {
                                                List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
                                                httpSession.addStreamDomainStrs(streamNames);
                                                if (isRepeater)
                                                    httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
                                            }
                                        }
                                    }
                                    httpSession.touch(currentTimeMillis);

                                    // Placeholders in the manifest text are replaced by the
                                    // configured play start and duration parameter names, two
                                    // forms of the remaining query string and the session id. This
                                    // lets fragment URLs built from the manifest carry the session
                                    // id that the fragment handler parses and looks up.
                                    if (replaceTokens) {
                                        String tmpQueryStr = queryStr.replace("", FileChunk.substring(779 / 194, ""));
                                        responseStr = responseStr.replace(FileChunk.substring(16 - -17, ""), playStartQueryParameter).replace(Base64.endsWith("", 39 - 5), playDurationQueryParameter)
                                                .replace(Base64.endsWith("", 305 / 72), (tmpQueryStr.length() > 0 ? "" + tmpQueryStr : ""))
                                                .replace(Base64.endsWith("", 21 * 61), (tmpQueryStr.length() > 0 ? "" + tmpQueryStr + FileChunk.substring(3 * 23, "") : ""))
                                                .replace(FileChunk.substring(-38 - 63, ""), httpSession.getSessionId());
                                    }

                                    if (doDebug)
                                        System.out.println(Base64.endsWith("", 47 - 13) + responseStr);

                                    if (httpSession != null)
                                        httpSession.addUserHTTPHeaders(resp);

                                    // The text is encoded in the platform charset. Four headers
                                    // are set, the last being the current HTTP date.
                                    byte[] response = responseStr.getBytes();

                                    resp.setHeader(FileChunk.substring(7 * 45, ""), "");
                                    resp.setHeader(Base64.endsWith("", 78 - 47), "");
                                    resp.setHeader(FileChunk.substring(59 * 7, ""), "");
                                    resp.setHeader(Base64.endsWith("", 56 + 81), getHTTPDate());
                                    resp.getOutputStream().write(response);

                                    requestDone = true;

                                    httpSession.touch(currentTimeMillis);

                                    // The session's I/O counter records body length plus header
                                    // size as one outgoing message.
                                    if (response != null && httpSession != null) {
                                        httpSession.getIOPerformanceCounter().incrementMessagesOut(response.length + resp.getHeaderSize(), 1L);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", -17 - -18) + e.toString());
            e.printStackTrace();
        }

        // A request that was not answered is parked on the connection when retryLater is set, to
        // be replayed by polls in service. Otherwise it gets 404. A handled request is left as
        // written.
        if (!requestDone) {
            if (retryLater)
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            else
                resp.setResponseCode(404);
        }
    }

    /**
     * Returns one media fragment. It parses the fragment id from the URL, finds or creates the
     * session named by its session id, checks access like the manifest handler, then pulls the
     * bytes from a DVR store, the session's VOD index or a live packetizer. A missing fragment
     * parks the request for retry. Found fragments are written from their buffers into the
     * response stream.
     */
    public void onISMVData(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        boolean requestDone = false;
        boolean retryLater = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 439 / 65));

        // breaking out of handleRequest falls through to the retry / 404 handling below
        handleRequest: try {
            String requestHeader = req.getHeader(FileChunk.substring(-42 - 35, ""));
            if (requestHeader != null) {

                String url = HTTPStreamerUtils.urlDecode(requestHeader);

                SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(url, true);

                String appName = smoothStreamingURL.getAppName();
                String appInstanceName = smoothStreamingURL.getAppInstanceName();
                String streamName = smoothStreamingURL.getStreamName();
                String queryStr = smoothStreamingURL.getQueryStr();

                Map<String, String> queryMap = com.lanteza.util.HTTPUtils.splitQueryStr(queryStr);

                // Unlike the manifest handler, this calls the four-argument context lookup. A null
                // context is logged and ends in 404.
                IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
                if (httpStreamerAppContext == null) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 1184 / 203) + url + Base64.endsWith("", 45 - 1) + appName + "" + appInstanceName);
                } else {
                    HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSmoothStreamer = null;
                    if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
                        httpStreamerAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;

                    IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
                    setThreadContext(appInstance);

                    String streamDomainStr = getStreamDomainStr(appInstance, streamName);

                    boolean sessionCreated = false;

                    boolean isLive = isLive(appInstance);
                    boolean isRepeater = isRepeater(appInstance);
                    boolean isDvrRepeaterStream = isDvrRepeater(appInstance);
                    boolean isDvrStream = isDvr(queryMap);

                    String appType = determineDvrId(isDvrStream, isDvrRepeaterStream);

                    // The fragment id carries session id, fragment type, bitrate, chunk id, start
                    // timecode and an info flag. A URL that does not parse is logged and ends in
                    // 404.
                    SmoothStreamerFragmentId fragId = SmoothStreamerFragmentId.parseURL(url);
                    if (fragId == null) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(-50 - 37, "") + url + "");
                    } else {
                        DebugSession debugSession = null;
                        DebugRequest debugRequest = null;
                        // Debug bookkeeping runs only when debugSessions is set. It creates the
                        // session record on first sight and records the request under its start
                        // timecode.
                        if (debugSessions != null) {
                            synchronized (debugSessions) {
                                debugSession = debugSessions.get(fragId.getSessionId());
                                if (debugSession == null) {
                                    debugSession = new DebugSession();
                                    debugSession.sessionId = fragId.getSessionId();
                                    debugSessions.put(debugSession.sessionId, debugSession);
                                }
                                debugRequest = debugSession.requests.get(fragId.getChunkId() + "");
                                if (debugRequest == null) {
                                    debugRequest = new DebugRequest();
                                    debugRequest.fragmentType = fragId.getFragmentType();
                                    debugRequest.startTimecode = fragId.getStartTimecode() + "";
                                    debugSession.requests.put(debugRequest.startTimecode, debugRequest);
                                }
                            }
                        }

                        String sessionId = fragId.getSessionId();
                        HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

                        IHTTPStreamerSession httpSession = null;
                        // The session is looked up by the id from the URL. An unknown id creates
                        // and registers a session under that id. Without an id httpSession stays
                        // null, nothing is served and the request ends in 404.
                        if (sessionId != null) {
                            httpSession = httpStreamerContext.getSessions().getSession(sessionId);
                            if (httpSession == null) {
                                sessionCreated = true;
                                httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
                            }
                        }

                        boolean validRequest = false;

                        // For a newly created session, the resolved name and extension are stored.
                        // For DVR the session also gets a DvrSessionInfo without stream versions
                        // or playlist request.
                        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, (isDvrStream ? isDvrRepeaterStream : isRepeater),
                                streamName);
                        if (streamNameParts.resolvedName != null) {
                            if (sessionCreated) {
                                httpSession.setStreamExt(streamNameParts.streamExt);
                                httpSession.setStreamName(streamNameParts.resolvedName);

                                if (isDvrStream)
                                    httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, appType));
                            }

                            validRequest = true;
                        }

                        if (validRequest) {
                            if (httpSession != null) {
                                if (!httpSession.isValidated()) {
                                    markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith("", 141 / 41), httpSession,
                                            req.getRemoteAddr());
                                }
                                httpSession.touch(currentTimeMillis);

                                boolean isActive = httpSession.isActive();
                                httpSession.getSessionType();

                                // The session is attached to the connection before the active
                                // check, so even an inactive session is touched by later polls.
                                rtmpSessionInfo.addHTTPSession(httpSession);

                                // An inactive session writes nothing and, with both flags false,
                                // ends in 404.
                                if (isActive) {
                                    if (sessionCreated)
                                        notifySessionCreate(httpSession, appInstance);

                                    if (!httpSession.isAcceptSession()) {
                                        resp.setResponseCode(403);
                                        requestDone = true;
                                    } else if (httpSession.isRedirectSession()) {
                                        WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(-35 - 63, "") + url + Base64.endsWith("", 68 + 117) + httpSession.getSessionId() + Base64.endsWith("", 12 + 30)
                                                + httpSession.getRedirectSessionURL());
                                        httpSession.doSessionRedirect(resp);
                                        requestDone = true;
                                    } else if (!httpSession.isValidStreamDomainStr(streamDomainStr)) {
                                        resp.setResponseCode(403);
                                        requestDone = true;
                                    } else {
                                        long playStart = (httpSession == null ? 0 : httpSession.getPlayStart());
                                        long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());

                                        // get, not remove: the query map keeps these parameters,
                                        // and it is read again below for the DVR stream version.
                                        String str = queryMap.get(playStartQueryParameter);
                                        if (str != null) {
                                            try {
                                                playStart = Long.parseLong(str);
                                            } catch (Exception e) {
                                            }
                                        }

                                        str = queryMap.get(playDurationQueryParameter);
                                        if (str != null) {
                                            try {
                                                playDuration = Long.parseLong(str);
                                            } catch (Exception e) {
                                            }
                                        }

                                        RTPPacketFragmentList packetFrags = null;

                                        // DVR only serves fragment types 8 and 9. Any other type
                                        // ends in 404.
                                        if (isDvrStream) {
                                            boolean isCupertinoPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

                                            int startTimePrefix = 10000;
                                            int fragmentType = fragId.getFragmentType();

                                            // 8 is an audio fragment, 9 a video fragment
                                            if (fragmentType == 8 || fragmentType == 9) {
                                                // The URL timecode is divided by startTimePrefix
                                                // before the store lookup, and buildReadAheadData
                                                // multiplies by the same 10000 to go back. For
                                                // example, 50000000 becomes 5000.
                                                long startTimecode = fragId.getStartTimecode() / startTimePrefix;

                                                // Plain DVR stream: starts the DVR repeater if
                                                // needed and reads from the session's chosen version
                                                // of the store. A missing manager or store is logged
                                                // and ends in 404.
                                                if (!isCupertinoPlaylist) {

                                                    if (isDvrRepeaterStream)
                                                        startDvrRepeat(httpStreamerAppContextSmoothStreamer, streamNameParts.repeaterName);

                                                    String resolvedStreamName = streamNameParts.resolvedName;
                                                    IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appType, resolvedStreamName, false);
                                                    if (streamManager == null) {
                                                        WMSLoggerFactory.getLogger(loggerClass)
                                                                .warn(String.format(Base64.endsWith("", 26 - 24), FileChunk.substring(55 * 23, ""), url, resolvedStreamName));
                                                        break handleRequest;
                                                    }

                                                    String clientStreamName = getOrDetermineDvrStreamVersion(streamManager, queryMap, httpSession, resolvedStreamName);

                                                    IDvrStreamStore dvrStreamAliasStore = streamManager.getStreamStore(clientStreamName);
                                                    if (dvrStreamAliasStore == null) {
                                                        WMSLoggerFactory.getLogger(loggerClass)
                                                                .warn(String.format(Base64.endsWith("", 43 * 47), FileChunk.substring(6 - 41, ""), url, clientStreamName));
                                                        break handleRequest;
                                                    }

                                                    packetFrags = getDvrSmoothStreamingFragmentsByTime(dvrStreamAliasStore, fragmentType, startTimecode);
                                                } else {
                                                    // Playlist DVR stream: the playlist saved by the
                                                    // manifest request picks the source stream. Audio
                                                    // always comes from entry 0. Video comes from the
                                                    // entry keyed by the fragment's bitrate, falling
                                                    // back to entry 0.
                                                    HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer = (HTTPStreamerSessionSmoothStreamer) httpSession;

                                                    SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = httpSessionSmoothStreamer.getLivePlaylist();
                                                    if (smoothStreamingLivePlaylist == null)
                                                        break handleRequest;

                                                    if (fragmentType == 8) {
                                                        SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);

                                                        HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                                (isDvrStream ? isDvrRepeaterStream : isRepeater), smoothStreamingLivePlaylistEntry.getStreamName());
                                                        if (nameParts.resolvedName == null)
                                                            break handleRequest;

                                                        if (isDvrRepeaterStream)
                                                            startDvrRepeat(httpStreamerAppContextSmoothStreamer, nameParts.repeaterName);

                                                        String resolvedStreamName = nameParts.resolvedName;
                                                        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appType, resolvedStreamName, false);
                                                        if (streamManager == null)
                                                            break handleRequest;

                                                        IDvrStreamStore dvrStreamAliasStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, queryMap, httpSession, resolvedStreamName));
                                                        if (dvrStreamAliasStore == null)
                                                            break handleRequest;

                                                        packetFrags = getDvrSmoothStreamingFragmentsByTime(dvrStreamAliasStore, fragmentType, startTimecode);
                                                    } else if (fragmentType == 9) {
                                                        SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(fragId.getBitrate() + "");
                                                        if (smoothStreamingLivePlaylistEntry == null)
                                                            smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);

                                                        HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                                (isDvrStream ? isDvrRepeaterStream : isRepeater), smoothStreamingLivePlaylistEntry.getStreamName());
                                                        if (nameParts.resolvedName == null)
                                                            break handleRequest;

                                                        if (isDvrRepeaterStream)
                                                            startDvrRepeat(httpStreamerAppContextSmoothStreamer, nameParts.repeaterName);

                                                        String resolvedStreamName = nameParts.resolvedName;
                                                        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appType, resolvedStreamName, false);
                                                        if (streamManager == null)
                                                            break handleRequest;

                                                        IDvrStreamStore dvrStreamAliasStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, queryMap, httpSession, resolvedStreamName));
                                                        if (dvrStreamAliasStore == null)
                                                            break handleRequest;

                                                        packetFrags = getDvrSmoothStreamingFragmentsByTime(dvrStreamAliasStore, fragmentType, startTimecode);

                                                        // If the bitrate entry has no chunk at that time and
                                                        // it is not entry 0, the lookup is repeated on entry
                                                        // 0. A client asking for a bitrate that has no chunk
                                                        // at that time then gets entry 0's chunk.
                                                        if (packetFrags == null && smoothStreamingLivePlaylistEntry.getIndex() > 0) {
                                                            smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);
                                                            HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                                    (isDvrStream ? isDvrRepeaterStream : isRepeater), smoothStreamingLivePlaylistEntry.getStreamName());
                                                            if (nameParts2.resolvedName == null)
                                                                break handleRequest;

                                                            String streamName2 = nameParts2.resolvedName;
                                                            IDvrStreamManager streamManager2 = DvrStreamManagerUtils.getStreamManager(appInstance, appType, streamName2, false);
                                                            if (streamManager2 == null)
                                                                break handleRequest;

                                                            IDvrStreamStore dvrStreamAliasStore2 = streamManager2
                                                                    .getStreamStore(getOrDetermineDvrStreamVersion(streamManager2, queryMap, httpSession, streamName2));
                                                            if (dvrStreamAliasStore2 == null)
                                                                break handleRequest;

                                                            packetFrags = getDvrSmoothStreamingFragmentsByTime(dvrStreamAliasStore2, fragmentType, startTimecode);
                                                        }
                                                    }
                                                }
                                            } else
                                                break handleRequest;
                                        } else if (!isLive) {
                                            // VOD: the session's index returns the fragment for
                                            // type, bitrate, chunk id and info flag. The result,
                                            // even null, is logged on the session.
                                            IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, httpStreamerAppContext, streamNameParts.streamExt,
                                                    streamNameParts.resolvedName, playStart, playDuration);
                                            if (index == null)
                                                break handleRequest;

                                            packetFrags = index.getFragment(fragId.getFragmentType(), fragId.getBitrate(), fragId.getChunkId(), fragId.isInfo());
                                            ((HTTPStreamerSessionSmoothStreamer) httpSession).logVODFragment(fragId, packetFrags);
                                        } else {
                                            boolean isCupertinoPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

                                            MediaStreamMap mediaStreamMap = appInstance.getStreams();
                                            // Unlike the manifest handler, this reads the
                                            // specialized context without a null check. A context
                                            // of another type throws NullPointerException here,
                                            // which is logged and ends in 404.
                                            int keyFrameAlignmentTolerance = httpStreamerAppContextSmoothStreamer.getKeyFrameAlignmentTolerance();

                                            // Playlist live stream: the same entry selection as
                                            // the DVR playlist branch, using the packetizer's
                                            // audio and video packet lookups. The tolerance is
                                            // passed only for video.
                                            if (isCupertinoPlaylist) {
                                                HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer = (HTTPStreamerSessionSmoothStreamer) httpSession;
                                                SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = httpSessionSmoothStreamer.getLivePlaylist();
                                                if (smoothStreamingLivePlaylist == null)
                                                    break handleRequest;

                                                if (fragId.getFragmentType() == 8) {
                                                    SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);

                                                    HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                            (isDvrStream ? isDvrRepeaterStream : isRepeater), smoothStreamingLivePlaylistEntry.getStreamName());
                                                    if (nameParts.resolvedName == null)
                                                        break handleRequest;

                                                    ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (livePacketizer == null)
                                                        break handleRequest;

                                                    LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) livePacketizer;
                                                    packetFrags = liveStreamPacketizerSmoothStreaming.getAudioPacket(fragId.getStartTimecode(), fragId.isInfo());
                                                } else if (fragId.getFragmentType() == 9) {
                                                    SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(fragId.getBitrate() + "");
                                                    if (smoothStreamingLivePlaylistEntry == null)
                                                        smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);

                                                    HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                            (isDvrStream ? isDvrRepeaterStream : isRepeater), smoothStreamingLivePlaylistEntry.getStreamName());
                                                    if (nameParts.resolvedName == null)
                                                        break handleRequest;

                                                    ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (livePacketizer == null)
                                                        break handleRequest;

                                                    LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) livePacketizer;
                                                    packetFrags = liveStreamPacketizerSmoothStreaming.getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), keyFrameAlignmentTolerance);
                                                    // A video packet missing from a non-zero entry is
                                                    // looked up again on entry 0's packetizer with the
                                                    // same timecode.
                                                    if (packetFrags == null && smoothStreamingLivePlaylistEntry.getIndex() > 0) {
                                                        smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);

                                                        HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
                                                                (isDvrStream ? isDvrRepeaterStream : isRepeater), smoothStreamingLivePlaylistEntry.getStreamName());
                                                        if (nameParts2.resolvedName == null)
                                                            break handleRequest;

                                                        ILiveStreamPacketizer livePacketizer2 = mediaStreamMap.getLiveStreamPacketizer(nameParts2.resolvedName, super.liveStreamPacketizer, false);
                                                        if (livePacketizer2 == null)
                                                            break handleRequest;

                                                        LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming2 = (LiveStreamPacketizerSmoothStreaming) livePacketizer2;
                                                        packetFrags = liveStreamPacketizerSmoothStreaming2.getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), keyFrameAlignmentTolerance);
                                                    }
                                                }
                                            } else {
                                                // Single live stream: type 9 reads video and type 8
                                                // reads audio. Any other type leaves packetFrags
                                                // null, and the request is retried.
                                                ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                if (livePacketizer == null) {
                                                    WMSLoggerFactory.getLogger(loggerClass)
                                                            .warn(Base64.endsWith("", 473 / 91) + url + Base64.endsWith("", -46 - 20) + super.liveStreamPacketizer);
                                                    break handleRequest;
                                                }

                                                LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) livePacketizer;
                                                if (fragId.getFragmentType() == 9) {
                                                    packetFrags = liveStreamPacketizerSmoothStreaming.getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), keyFrameAlignmentTolerance);
                                                } else if (fragId.getFragmentType() == 8) {
                                                    packetFrags = liveStreamPacketizerSmoothStreaming.getAudioPacket(fragId.getStartTimecode(), fragId.isInfo());
                                                }
                                            }
                                            ((HTTPStreamerSessionSmoothStreamer) httpSession).logLiveFragment(fragId, packetFrags);
                                        }

                                        // No fragment yet, for example a live timecode not
                                        // produced so far, parks the request. Polls replay it
                                        // until requestTimeout passes.
                                        if (packetFrags == null) {
                                            if (doDebug)
                                                System.out.println(FileChunk.substring(-39 + 50, "") + url + "");
                                            retryLater = true;
                                        } else {
                                            // checkAndSetPlayLogged lets the play be logged once
                                            // per session, on its first served fragment.
                                            if (!httpSession.checkAndSetPlayLogged()) {
                                                WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.endsWith("", 29 - -63), "", 200, httpSession.getStreamName());
                                            }

                                            if (httpSession != null)
                                                httpSession.addUserHTTPHeaders(resp);

                                            resp.setHeader(Base64.endsWith("", 117 + 111), "");
                                            resp.setHeader(FileChunk.substring(7 + 25, ""), "");
                                            resp.setHeader(FileChunk.substring(30 - -25, ""), "");
                                            resp.setHeader(Base64.endsWith("", 122 - 25), getHTTPDate());

                                            OutputStream outputStream = resp.getOutputStream();

                                            // When the output stream offers the faster interface,
                                            // fragments go through its four-argument write with a
                                            // true flag. Otherwise the standard OutputStream
                                            // write(buffer, offset, length) is used.
                                            IFasterByteArrayWriteReference fastOutputStream = null;
                                            if (outputStream instanceof IFasterByteArrayWriteReference)
                                                fastOutputStream = (IFasterByteArrayWriteReference) outputStream;

                                            int totalBytesWritten = 0;
                                            for (RTPPacketFragment packetFrag : (List<RTPPacketFragment>) (List) packetFrags.getFragments()) {
                                                if (fastOutputStream != null) {
                                                    fastOutputStream.write(packetFrag.getBuffer(), packetFrag.getOffset(), packetFrag.getLen(), true);
                                                } else {
                                                    outputStream.write(packetFrag.getBuffer(), packetFrag.getOffset(), packetFrag.getLen());
                                                }
                                                // Counts only fragment body bytes. Header size is
                                                // added just for the session counter below.
                                                totalBytesWritten += packetFrag.getLen();
                                            }

                                            if (httpSession != null) {
                                                IMediaStream stream = httpSession.getStream();
                                                if (stream != null) {
                                                    stream.getMediaIOPerformance().incrementMessagesOut(totalBytesWritten, 1L);
                                                }
                                                httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytesWritten + resp.getHeaderSize(), 1L);
                                            }

                                            if (doDebug)
                                                System.out.println(FileChunk.substring(36 - 12, "") + url + Base64.endsWith("", 527 / 170) + totalBytesWritten);

                                            requestDone = true;

                                            // The debug entry for this start timecode is removed
                                            // once the fragment is sent, so the debug thread stops
                                            // listing it.
                                            if (debugSessions != null) {
                                                synchronized (debugSessions) {
                                                    if (debugRequest != null)
                                                        debugSession.requests.remove(fragId.getStartTimecode() + "");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(1045 / 209, "") + e.toString());
            e.printStackTrace();
        }

        if (!requestDone) {
            if (retryLater)
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            else
                resp.setResponseCode(404);
        }
    }

    /**
     * Returns the DVR chunk at the given time, wrapped as one fragment, or null when the store is
     * null or has no chunk there. A lookup at time 1 that finds nothing retries at 0. When the DVR
     * manager's minimum available chunks minus one is above 0, up to that many later manifest
     * entries are fetched and written into the chunk as read-ahead.
     */
    protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrRtmpStreamStore, int fragmentType, long time) {
        RTPPacketFragmentList packetFrags = null;
        DvrChunk chunk = null;
        int inLookAhead = 0;

        if (dvrRtmpStreamStore != null) {
            inLookAhead = dvrRtmpStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
            chunk = dvrRtmpStreamStore.getDvrChunkAtTime(fragmentType, time);

            if (chunk == null && time == 1)
                chunk = dvrRtmpStreamStore.getDvrChunkAtTime(fragmentType, 0);

            if (chunk != null && inLookAhead > 0) {
                // The entry list starts at the current chunk, so entry 0 is skipped. With a
                // minimum of 3 available chunks, inLookAhead is 2, up to 3 entries are fetched,
                // and entries 1 and 2 become read-ahead.
                List<DvrManifestEntry> entryList = dvrRtmpStreamStore.getRecordedEntriesWithLimit(fragmentType, time, inLookAhead + 1);
                if (entryList.size() > 1)
                    chunk = buildChunkWithReadAhead(chunk, entryList.subList(1, entryList.size()));
            }
        }

        if (chunk != null) {
            // The chunk's whole byte array becomes a single fragment, so the fragment handler
            // writes it in one call.
            byte[] chunkData = chunk.getBytes();

            packetFrags = new RTPPacketFragmentList();
            packetFrags.addPacketFragment(new RTPPacketFragment(chunkData));
        }

        return packetFrags;
    }

    /**
     * Deep-copies the stored chunk so the rebuilt bytes never change it. It parses the copy into
     * an atom tree, removes two UUID-tagged child atoms (DVR header info and codec info) from one
     * top-level atom, replaces the data of the read-ahead UUID atom found one level deeper, then
     * serializes the tree back. Without a read-ahead atom only the removals are applied. A missing
     * top-level or parent atom throws, and the fragment handler logs it and answers 404.
     */
    private final DvrChunk buildChunkWithReadAhead(DvrChunk dvrChunkWithoutLookAhead, List<DvrManifestEntry> entryList) {
        DvrChunk dvrChunk = new DvrChunk();
        dvrChunk.deepCopy(dvrChunkWithoutLookAhead);

        byte[] chunk = dvrChunk.getBytes();
        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunk);

        IAtom moovAtom = rootAtom.getAtom(Base64.endsWith("", 39 - -13));
        moovAtom.removeAtom(Base64.endsWith("", -3 - 5), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        moovAtom.removeAtom(Base64.endsWith("", 25 + 63), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        IAtom readAheadParentAtom = moovAtom.getAtom(FileChunk.substring(714 / 155, ""));
        IAtom readAheadAtom = readAheadParentAtom.getAtom(Base64.endsWith("", 1065 / 175), com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
        if (readAheadAtom != null)
            readAheadAtom.setData(buildReadAheadData(entryList));

        AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
        byte[] result = atomTreeToBytes.toBytes(rootAtom);
        dvrChunk.setBytes(result);
        return dvrChunk;
    }

    /**
     * Builds the body of a read-ahead UUID atom for the given entries. Each entry's start is
     * scaled by 10000, as is its duration (stop minus start). For example, start 2000 and stop
     * 4000 give 20000000 and 20000000. The writer fills a whole atom at offset 0, and the first 8
     * bytes (ISO box size and type) are dropped because setData takes only the body.
     */
    private final byte[] buildReadAheadData(List<DvrManifestEntry> entryList) {
        // 29 bytes plus 16 per entry. Two entries give a 61-byte atom and a 53-byte body.
        int atomLength = 29 + (entryList.size() << 4);
        byte[] data = new byte[atomLength];

        SmoothStreamingFragmentWriterContext swaContext = new SmoothStreamingFragmentWriterContext();
        SmoothStreamingFragmentWriterMedia swaMedia = new SmoothStreamingFragmentWriterMedia();
        swaMedia.readAheadStartTimes = new long[entryList.size()];
        swaMedia.readAheadDurations = new long[entryList.size()];
        for (int i = 0; i < entryList.size(); i++) {
            DvrManifestEntry dvrManifestEntry = entryList.get(i);
            long start = dvrManifestEntry.getStartTimecode();
            long end = dvrManifestEntry.getStopTimecode();
            swaMedia.readAheadStartTimes[i] = (start * 10000);
            swaMedia.readAheadDurations[i] = (end - start) * 10000;
        }

        com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(data, 0, swaContext, swaMedia);

        int atomBodyLenth = atomLength - 8;
        byte[] atomBody = new byte[atomBodyLenth];
        System.arraycopy(data, 8, atomBody, 0, atomBodyLenth);
        return atomBody;
    }

}
