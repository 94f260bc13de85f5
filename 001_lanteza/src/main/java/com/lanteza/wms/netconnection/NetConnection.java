/*
 * Keeps the state of one outbound RTMP connection and funnels every outgoing message through one
 * queue. Calls and control messages become ResponseFunctions added to pending. send writes them
 * straight to the session unless NetConnectionAdapter is servicing incoming data; in that case the
 * adapter's flush(OutputStream) writes them together with its reply. Awaited calls are numbered
 * through NetConnectionCallResults. Pings wait in a map keyed by their id until the answer arrives
 * or checkPingTimeout expires them. The package-visible reading fields are read and written only
 * by NetConnectionAdapter.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * An RTMP client connection to another server, as the live repeater uses it: it connects, runs the client side
 * of the handshake, makes calls and hands the media of the streams it plays to its target stream. The reading
 * side is NetConnectionAdapter; the messages it sends are written on its own chunk streams (2 control,
 * 3 connection calls, 8 stream calls).
 */
public class NetConnection implements INetConnection
{
	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;
	private String streamType = null;
	private IoSession session = null;
	private IMediaStream targetStream = null;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private int liveRepeaterCapabilities = 0;

	/**
	 * Ping ids count milliseconds from here, which is when the object was created, not when it
	 * connected.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	/**
	 * Starting at 0 makes the first checkLastIdlePing with a handler run doIdle at once.
	 */
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	/**
	 * Maps a ping id to {result callback, send time in ms, session bytes written at send time},
	 * guarded by its own monitor.
	 */
	private Map<Integer, Object[]> pings = new HashMap<Integer, Object[]>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot taken at the last addIOPerformance, so each call adds only the growth since then.
	 */
	private IOPerformanceCounter lastIOPerformance = new IOPerformanceCounter();

	// reading state, kept for NetConnectionAdapter
	int handshake = 0;
	/**
	 * Bytes of an incomplete handshake or chunk, kept until more data arrives; readData puts them
	 * in front of the next read.
	 */
	byte[] leftOverData = null;
	/**
	 * 128 is the RTMP default chunk size, used until the server sends Set Chunk Size (type 1).
	 */
	int receiveChunkSize = 128;
	/**
	 * 0 means no acknowledgements are sent until the server sets a window (type 5).
	 */
	long ackWindowSize = 0;
	long bytesReceived = 0;
	long lastAckBytes = 0;
	/**
	 * One AMFObj per incoming chunk stream id. It holds the message being assembled and the last
	 * header values that compressed headers reuse.
	 */
	Map<Integer, AMFObj> reqAMFObjs = new HashMap<Integer, AMFObj>();

	// writing state
	private int sendChunkSize = 128;
	private AMFObj controlAMFObj = new AMFObj(2, 0);
	private AMFObj callAMFObj = new AMFObj(3, 0);
	private AMFObj streamAMFObj = new AMFObj(8, 0);
	/**
	 * pending and inService are both guarded by this object. While inService is true, send only
	 * queues, and the adapter's flush writes the queue.
	 */
	private List<ResponseFunction> pending = new ArrayList<ResponseFunction>();
	private boolean inService = false;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the socket; the handshake starts when the session opens and handshakeResult hears when it is done.
	 */
	public void connect(String host, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		// Stored before connecting, since the server's handshake reply, which triggers it, can be
		// processed before connect returns.
		this.handshakeResult = handshakeResult;
		NetConnectionConnection connection = ((VHost)appInstance.getVHost()).getNetConnectionConnection();
		IoSession newSession = connection.connect(host, port, timeout, new NetConnectionSessionHandler(this));
		// Until the session is set, send only queues messages; they go out with the next send or
		// flush.
		synchronized (this)
		{
			this.session = newSession;
		}
	}

	public synchronized IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	/**
	 * Duplicates are ignored; the list is guarded by its own monitor.
	 */
	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * A call from the server on the connection itself that is no result: nothing here handles one.
	 */
	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	public void call(String methodName, INetConnectionCallResult callResult, Object... params)
	{
		call(methodName, null, callResult, params);
	}

	public void call(String methodName, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// Call id 0 means no answer is awaited. Otherwise the id comes from callResults.add, and
		// the callback is stored there.
		double callId = callResult == null ? 0 : callResults.add(callResult);
		// Stream calls use the stream chunk stream and carry the stream's src as their message
		// stream id. Other calls use the connection chunk stream.
		ResponseFunction function = new ResponseFunction((IClient)null, stream == null ? callAMFObj : streamAMFObj);
		function.createDefaultMessage(methodName, callId);
		if (stream != null)
			function.setSrc(stream.getSrc());
		// Each parameter goes through AMFUtils.convertParam and is appended to the body in order.
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				function.addBody(AMFUtils.convertParam(params[i]));
		}
		send(function);
	}

	/**
	 * The connect call: its name is that of the call the server side takes to connect a client, and the
	 * connection properties go in its command object.
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams)
	{
		// Unlike call, this always takes an id from callResults.
		double callId = callResults.add(callResult);
		ResponseFunction function = new ResponseFunction((IClient)null, callAMFObj);
		function.createDefaultMessage(RequestProcessFunctions.getConnectFunctionName(), callId);
		function.setBody(2, connectParams);
		send(function);
	}

	void sendControl(int type, byte[] body)
	{
		// Control messages always use chunk stream 2. The type, for example 3 for acknowledgement
		// or 4 for user control, is set on the message after its body.
		ResponseFunction function = new ResponseFunction((IClient)null, controlAMFObj);
		function.createBroadcastMessage(ByteBuffer.wrap(body));
		function.setType(type);
		send(function);
	}

	/**
	 * Queues a message; outside of the reading code it goes out at once, else with the reply of the data read.
	 */
	void send(ResponseFunction function)
	{
		byte[] bytes = null;
		IoSession outSession = null;
		synchronized (this)
		{
			pending.add(function);
			// While the adapter is servicing, or before a session exists, the message just waits
			// in pending. flush(OutputStream) or a later send takes it out.
			if (inService || session == null)
				return;
			// The queue is drained in order under the lock, and the session write happens after
			// the lock is released.
			bytes = flush();
			outSession = session;
		}
		if (bytes.length > 0)
		{
			ioPerformance.incrementBytesOut(bytes.length);
			outSession.write(org.apache.mina.common.ByteBuffer.wrap(bytes));
		}
	}

	synchronized void setInService(boolean inService)
	{
		this.inService = inService;
	}

	/**
	 * Writes the queued messages to out (under the reading code); returns the bytes written.
	 */
	synchronized int flush(OutputStream out) throws Exception
	{
		// Synchronized, so no send can drain the queue between this flush and the adapter's write.
		// Queued messages follow whatever the adapter already wrote to out, such as C0 and C1 or
		// C2.
		byte[] bytes = flush();
		out.write(bytes);
		ioPerformance.incrementBytesOut(bytes.length);
		return bytes.length;
	}

	private byte[] flush()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ResponseFunction function : pending)
			function.write(out, sendChunkSize);
		pending.clear();
		return out.toByteArray();
	}

	void incrementBytesIn(long bytes)
	{
		ioPerformance.incrementBytesIn(bytes);
	}

	public void addIOPerformance(IOPerformanceCounter ioCounter)
	{
		synchronized (ioPerformance)
		{
			// Adds only the difference since the last call: 1000 bytes out then and 1500 now adds
			// 500 to ioCounter.
			ioCounter.addDifference(ioPerformance, lastIOPerformance);
			lastIOPerformance = ioPerformance.clone();
		}
	}

	/**
	 * Sends a ping request (user control event 6) with the time since connecting; the answer (event 7) carries
	 * it back.
	 */
	public void ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		// The id is the milliseconds since the object was created, cut to an int: a ping sent 5000
		// ms after creation gets id 5000. Pings sent in the same millisecond share an id and one
		// map entry.
		int pingId = (int)(now - connectTime);
		IoSession pingSession = getSession();
		synchronized (pings)
		{
			// With no session, the written-byte count recorded is 0.
			pings.put(Integer.valueOf(pingId), new Object[] {pingResult, Long.valueOf(now), Long.valueOf(pingSession == null ? 0 : pingSession.getWrittenBytes())});
		}
		// User control body: the event type 6 in two bytes, then the id in four bytes with the
		// high byte first. For id 5000 the body is 00 06 00 00 13 88.
		sendControl(4, new byte[] {0, 6, (byte)(pingId >> 24), (byte)(pingId >> 16), (byte)(pingId >> 8), (byte)pingId});
	}

	void handlePingResponse(int pingId)
	{
		Object[] ping = null;
		synchronized (pings)
		{
			// Removing the entry means a ping is reported at most once, whether it answers or
			// times out; an unknown id is ignored.
			ping = pings.remove(Integer.valueOf(pingId));
		}
		if (ping != null)
			((INetConnectionPingResult)ping[0]).onResult(this, ((Long)ping[2]).longValue(), (int)(System.currentTimeMillis() - ((Long)ping[1]).longValue()), true);
	}

	/**
	 * Fails the pings that waited longer than the vhost's ping timeout.
	 */
	public void checkPingTimeout()
	{
		int pingTimeout = appInstance.getVHost().getPingTimeout();
		// A timeout of 0 or below turns expiry off.
		if (pingTimeout <= 0)
			return;
		long now = System.currentTimeMillis();
		// Expired pings are collected under the lock, and their callbacks run after it is
		// released. With a 10000 ms timeout, a ping sent at t=0 and checked at t=12000 is reported
		// as failed with 12000 ms.
		List<Object[]> timedOut = new ArrayList<Object[]>();
		synchronized (pings)
		{
			Iterator<Object[]> iter = pings.values().iterator();
			while (iter.hasNext())
			{
				Object[] ping = iter.next();
				if (now - ((Long)ping[1]).longValue() >= pingTimeout)
				{
					timedOut.add(ping);
					iter.remove();
				}
			}
		}
		for (Object[] ping : timedOut)
			((INetConnectionPingResult)ping[0]).onResult(this, ((Long)ping[2]).longValue(), (int)(now - ((Long)ping[1]).longValue()), false);
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public void doIdle()
	{
		// The time is stamped even when there is no handler or session, so checkLastIdlePing
		// measures from the last attempt.
		lastIdlePingTime = System.currentTimeMillis();
		INetConnectionIdle handler = idleHandler;
		IoSession idleSession = getSession();
		if (handler != null && idleSession != null)
			handler.onIdle(this, idleSession);
	}

	/**
	 * A connection that never goes quiet (it receives media all the time) still gets its idle work.
	 */
	public void checkLastIdlePing()
	{
		// With a frequency of 5000 and the last idle run at 10000, a check at 15000 runs doIdle.
		// Without a handler nothing happens.
		if (idleHandler != null && System.currentTimeMillis() - lastIdlePingTime >= getIdleFrequency())
			doIdle();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
}
