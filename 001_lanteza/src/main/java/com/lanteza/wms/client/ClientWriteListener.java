package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

public class ClientWriteListener implements IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	// the response has been handed to the session: what it carries becomes the last tracker
	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		if (pendingTracker != null && !pendingTracker.isEmpty())
		{
			long size = response.getBodyLength();
			if (size > 0)
			{
				pendingTracker.setWritten(client.getIoSession(), size);
				lastTracker = pendingTracker;
			}
		}
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
