/*
 * Checks that asking for a new stream manager on an instance with a store throws a
 * NullPointerException that starts in initStorage.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.DvrTestFixture;

/**
 * Job: reload the DVR stores of a stream from its storage.
 */
public class DvrLiveStreamManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DvrTestFixture fixture;

	@Before
	public void setUp() throws Exception
	{
		// true gives the instance a store, which is the case this test needs.
		fixture = new DvrTestFixture(tmp.getRoot(), true);
	}

	@After
	public void tearDown()
	{
		fixture.stop();
	}

	@Test
	public void reloadStopsAtHiddenFileSystemClass()
	{
		// a stream's DVR stream manager on a store loads the archived stores when it starts, but first makes
		// the storage's file system from a class name that is hidden ("" at run time): there is none
		try
		{
			fixture.streamManager("5", true);
			fail();
		}
		catch (NullPointerException e)
		{
			// Only the top stack frame is compared, so the exception must be thrown in initStorage
			// itself and not in a call made from it.
			assertEquals("initStorage", e.getStackTrace()[0].getMethodName());
		}
	}
}
