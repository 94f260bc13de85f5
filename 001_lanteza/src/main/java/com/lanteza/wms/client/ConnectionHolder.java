/*
 * Pairs a client and a connection type with the once-only accept and release state it inherits,
 * and it is the unit ConnectionCounter counts.
 */
package com.lanteza.wms.client;

public class ConnectionHolder extends LicenseHolder
{
	private Client client = null;
	private int connectionType = 0;

	public ConnectionHolder(Client client)
	{
		this.client = client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
