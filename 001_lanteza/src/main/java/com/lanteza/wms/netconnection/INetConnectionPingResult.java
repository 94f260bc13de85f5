/*
 * Ping outcome: session bytes written when the ping was sent, round-trip milliseconds, and a
 * success flag.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long pingBytes, int pingTime, boolean success);
}
