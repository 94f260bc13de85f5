/*
 * Wraps a client's numeric id in an object, set only by the constructor.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int clientId = 0;

	public ClientID(int clientId)
	{
		this.clientId = clientId;
	}
}
