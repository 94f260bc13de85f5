/*
 * Holds one connection's state for the server's handlers. Fields that several threads touch
 * (protocol, client id, handler depth, the message queue, HTTP sessions, the pending request,
 * interleave handlers and leftovers) are read and written under the instance lock. The plain
 * getters and setters take no lock. The header fields follow a cycle: setHeaderLength marks a
 * header as read, setContentLength adds the body size, getReqSize gives both together, and
 * resetHeader clears them before the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of one connection (MINA session) of a host port: the protocol found on it, the
 * header of the HTTP request being read, the client, RTSP and HTTP streaming state, and the
 * messages waiting while a handler is busy.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String vhostName = null;
	private Server server = null;
	private IVHost vhost = null;
	private HostPort hostPort = null;

	/**
	 * 0 until setProtocol is called. Reads and writes take the instance lock.
	 */
	private int protocol = 0;
	private String protocolStr = null;
	/**
	 * -1 until a client id is assigned. Reads and writes take the instance lock.
	 */
	private int clientId = -1;
	private String ipAddress = null;

	/**
	 * Becomes true only through setHeaderLength and false only through resetHeader.
	 */
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	/**
	 * These header strings start empty rather than null, so string methods can be called on them
	 * before any header is read. userAgent is the exception and starts as null.
	 */
	private String path = "";
	private String method = "";
	private String userAgent = null;
	private String contentType = "";
	private String accept = "";

	private boolean open = false;
	private boolean closed = false;
	private boolean didNotifySessionOpen = false;

	/**
	 * Changed only by incInHandler and decInHandler, each under the instance lock.
	 */
	private int inHandler = 0;
	/**
	 * First in, first out: messages are added at the tail and taken from the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * A HashSet, so adding the same session twice keeps one entry.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Holds at most one request. A later setPendingRequest replaces an earlier one that nobody has
	 * taken.
	 */
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	/**
	 * -1 means no value has been recorded yet. The same holds for lastBytesToWriteTimecode.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * 12000 until setRTSPRequestTimeout changes it.
	 */
	private int rtspRequestTimeout = 12000;
	/**
	 * Keyed by interleave channel number. Adding a channel twice keeps the last handler.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();

	public RtmpSessionInfo(boolean ssl, String vhostName)
	{
		this.ssl = ssl;
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public Server getServer()
	{
		return server;
	}

	public void setServer(Server server)
	{
		this.server = server;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public synchronized int getProtocol()
	{
		return protocol;
	}

	public synchronized void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public synchronized int getClientId()
	{
		return clientId;
	}

	public synchronized void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	/**
	 * Clears only the header flag and the two lengths. Path, method, user agent, content type and
	 * accept keep their values until they are set again.
	 */
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	/**
	 * Storing any length, even 0, is what marks the header as read.
	 */
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	// the bytes a whole request takes: its header and its content
	public int getReqSize()
	{
		// For example, a 200-byte header with a 1000-byte body gives 1200.
		return headerLength + contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public synchronized int getInHandler()
	{
		return inHandler;
	}

	public synchronized void incInHandler()
	{
		inHandler++;
	}

	public synchronized void decInHandler()
	{
		inHandler--;
	}

	public synchronized void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/**
	 * Returns null on an empty queue, where removeFirst alone would throw NoSuchElementException.
	 */
	public synchronized Object getFirstMessageQueue()
	{
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads add
	 * sessions.
	 */
	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		return new HashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Reads and clears in one locked step, so only one caller ever gets a given pending request.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// A channel already present is overwritten, so the last handler added for a channel wins.
		rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public synchronized boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	/**
	 * Returns the list itself, not a copy as getHTTPSession does. Changes a caller makes show up
	 * here, and any iteration happens outside this lock.
	 */
	public synchronized List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public synchronized void clearLeftover()
	{
		leftovers.clear();
	}
}
