/*
 * Hooks on a connection's MINA session: periodic idle work, session open and session close.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection connection, IoSession session);

	public void onSessionOpened(INetConnection connection, IoSession session);

	public void onSessionClosed(INetConnection connection, IoSession session);
}
