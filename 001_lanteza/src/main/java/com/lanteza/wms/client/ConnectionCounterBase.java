/*
 * Default counting hooks that do nothing. ConnectionCounter adds overloads of the same names that
 * take key bytes.
 */
package com.lanteza.wms.client;

import java.util.Date;

public abstract class ConnectionCounterBase
{
	public void incrementAccept(ConnectionHolder holder, Date ts, long tc)
	{
	}

	public void incrementReject(ConnectionHolder holder, int reason, Date ts, long tc)
	{
	}

	public void decrement(ConnectionHolder holder, boolean released, Date ts, long tc)
	{
	}
}
