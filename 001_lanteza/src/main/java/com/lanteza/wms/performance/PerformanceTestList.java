/*
 * Keeps performance tests by name in insertion order. Both methods lock the list, and putting an
 * existing name replaces the test while it keeps its place.
 */
package com.lanteza.wms.performance;

import java.util.LinkedHashMap;
import java.util.Map;

public class PerformanceTestList
{
	private Map<String, PerformanceTest> performanceTests = new LinkedHashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest performanceTest)
	{
		performanceTests.put(name, performanceTest);
	}

	public synchronized PerformanceTest get(String name)
	{
		return performanceTests.get(name);
	}
}
