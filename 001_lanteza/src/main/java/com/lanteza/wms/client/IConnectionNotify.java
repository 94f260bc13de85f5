/*
 * Listener that ConnectionCounter calls after each accept, reject or disconnect it records. It
 * receives the counter, the holder and the two time values stored with the event.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date finalizeStartTime, long finalizeElapsedTimeMillis);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int status, Date finalizeStartTime, long finalizeElapsedTimeMillis);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean released, Date finalizeStartTime, long finalizeElapsedTimeMillis);
}
