/*
 * Shared between threads that queue messages and the one that writes them; every list access holds
 * the list's lock.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to go out to a client, in order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		synchronized (functions)
		{
			return functions.size() > 0;
		}
	}

	/**
	 * Writes the waiting messages and returns the bytes written. A message marked doBreak is the last one of
	 * this round; the ones after it wait for the next.
	 */
	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		// Each message is removed under the lock but written outside it, so adding never waits on
		// a write; messages queued during the loop go out this round unless a doBreak ends it.
		int total = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (functions)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			total += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return total;
	}
}
