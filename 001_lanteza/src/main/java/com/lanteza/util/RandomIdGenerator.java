/*
 * Keeps a synchronized set of the ids in use. getNextId draws random ids until one is free,
 * tryToGetId claims a chosen id, and releaseId frees an id for reuse.
 */
package com.lanteza.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Hands out unique random positive ids (client ids, HTTP session ids) until they are released.
 */
public class RandomIdGenerator
{
	private Random random = new Random();
	private Set<Integer> usedIds = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		while (true)
		{
			// nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so the ids run from 1 to MAX_VALUE
			// - 1 and are never 0 or negative.
			int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			if (usedIds.add(Integer.valueOf(id)))
				return id;
		}
	}

	public synchronized int tryToGetId(int id)
	{
		// Returns -1 when the id is zero, negative or already taken.
		if (id > 0 && usedIds.add(Integer.valueOf(id)))
			return id;
		return -1;
	}

	public synchronized void releaseId(int id)
	{
		usedIds.remove(Integer.valueOf(id));
	}
}
