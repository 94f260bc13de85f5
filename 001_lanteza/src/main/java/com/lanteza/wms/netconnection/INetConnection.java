/*
 * Outbound connection as the repeater and idle code see it. It has identity, stream registration,
 * calls whose answers come back through INetConnectionCallResult, and pings whose answers or
 * timeouts come back through INetConnectionPingResult. It also has an idle cycle run at
 * getIdleFrequency, and validation time and flag state that callers keep on it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * An RTMP connection this server makes to another server.
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	/**
	 * In NetConnection this is the application instance's whole stream map, not only the streams
	 * registered here.
	 */
	public MediaStreamMap getStreams();

	public String getStreamType();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	/**
	 * NetConnection sends call id 0 when callResult is null, so no answer is awaited. The stream
	 * form sends the message with that stream's id.
	 */
	public void call(String methodName, INetConnectionCallResult callResult, Object... params);

	public void call(String methodName, IMediaStream stream, INetConnectionCallResult callResult, Object... params);

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams);

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction function);

	public void ping(INetConnectionPingResult pingResult);

	public void checkPingTimeout();

	public INetConnectionIdle getIdleHandler();

	public int getIdleFrequency();

	/**
	 * checkLastIdlePing calls doIdle once getIdleFrequency milliseconds have passed since the last
	 * idle run, even while the connection is busy.
	 */
	public void doIdle();

	public void checkLastIdlePing();

	/**
	 * NetConnection only stores these values; whatever validates the connection reads and sets
	 * them.
	 */
	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);
}
