/*
 * Holds a group id, a name, a media list and an ordered list of member stream names without
 * duplicates; every access to the names locks on that list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/*
 * A named group of stream names (the renditions of one stream), registered with the stream map.
 */
public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	/**
	 * add skips names already present, so the order is that of first insertion.
	 */
	private List<String> names = new ArrayList<String>();
	private MediaList mediaList = null;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public void add(String name)
	{
		synchronized(names)
		{
			if (!names.contains(name))
				names.add(name);
		}
	}

	public List<String> getNames()
	{
		synchronized(names)
		{
			return new ArrayList<String>(names);
		}
	}

	public void addNamesToSet(Set<String> nameSet)
	{
		synchronized(names)
		{
			nameSet.addAll(names);
		}
	}

	// two groups with the same name and the same member names are the same group
	public String toHashString()
	{
		// Sorting makes member order irrelevant. Name "g" with members "b" and "a" gives "g[a,
		// b]", and a null name gives "null[a, b]".
		Set<String> sortedNames = new TreeSet<String>();
		addNamesToSet(sortedNames);
		return String.valueOf(name) + sortedNames.toString();
	}
}
