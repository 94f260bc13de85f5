/*
 * Keeps the callback for each outstanding call under an id that add hands out (1, 2, 3 and so on),
 * and passes a reply to the callback whose id is the reply's second parameter.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The pending results of the calls a NetConnection made, by call id.
 */
public class NetConnectionCallResults
{
	private Map<Double, INetConnectionCallResult> results = new HashMap<Double, INetConnectionCallResult>();
	private int resultIndex = 1;

	public synchronized double add(INetConnectionCallResult callResult)
	{
		double callId = resultIndex++;
		results.put(Double.valueOf(callId), callResult);
		return callId;
	}

	public void handleResult(INetConnection connection, RequestFunction function, AMFDataList params)
	{
		if (params.size() < 2)
			return;
		INetConnectionCallResult callResult = null;
		synchronized (this)
		{
			callResult = results.remove(Double.valueOf(params.getDouble(1)));
		}
		// The entry was removed under the lock, so a repeated or unknown id finds nothing and the
		// reply is dropped.
		if (callResult != null)
			callResult.onResult(connection, function, params);
	}
}
