/*
 * Couples one client with the shared object version it last received. The client is fixed at
 * construction and only the version ever changes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client of a shared object and the shared object version it was last brought up to (-1: not yet synced).
 */
public class SharedObjectClient
{
	private IClient client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
