/*
 * Keeps the per-destination data encodes in a map keyed by name, guarded by its own lock; unlike
 * the audio and video sessions, it has no packet queue or buffer ring.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The data part of a transcoder session: the data encodes of the destinations.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			// A new encode replaces any earlier one stored under the same name.
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
