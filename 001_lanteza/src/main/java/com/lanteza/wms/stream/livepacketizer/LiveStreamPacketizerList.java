/*
 * Registry of packetizer definitions keyed by name and backed by a HashMap. Lookups return null
 * for an unknown name. The name list is a new copy in no defined order, while
 * getLiveStreamPacketizerDefs hands out the live map; entries are added through it, and putting an
 * existing name replaces that definition.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> packetizerDefs;
	
	public LiveStreamPacketizerList()
	{
		packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	}

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return packetizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(packetizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.containsKey(name);
	}
	
	@Override
	public String toString()
	{
        return String.format(FileChunk.substring(21 * 27, ""), packetizerDefs);
	}
}
