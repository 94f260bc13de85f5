/*
 * Hands out increasing ids for a client's outgoing calls and keeps each call's result handler
 * until a reply carrying that id arrives. The reply removes the handler, which is then invoked
 * exactly once.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The pending results of the calls a client made to its player: each call gets an id that the
 * player hands back with its result.
 */
public class ClientCallResults
{
	private Map<Double, IModuleCallResult> results = new HashMap<Double, IModuleCallResult>();
	private int resultIndex = 1;

	public synchronized double add(IModuleCallResult callResult)
	{
		// The post-increment yields ids 1, 2, 3 and so on from a fresh object. Each id is widened
		// to double to match the double id that handleResult looks up.
		double callId = resultIndex++;
		results.put(new Double(callId), callResult);
		return callId;
	}

	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public void handleResult(IClient client, double callId, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult callResult = null;
		synchronized (this)
		{
			// The handler is removed under the lock, so a duplicate or unknown reply finds nothing
			// and is ignored. The handler itself runs after the lock is released.
			callResult = results.remove(new Double(callId));
		}
		if (callResult != null)
			callResult.onResult(client, function, params);
	}
}
