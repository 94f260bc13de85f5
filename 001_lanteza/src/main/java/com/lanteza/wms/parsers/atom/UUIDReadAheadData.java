/*
 * Plain holder; both arrays share one length and pair a start time with a duration by index.
 */
package com.lanteza.wms.parsers.atom;

// read ahead uuid atom: start times and durations of the fragments that follow
public class UUIDReadAheadData
{
	public int version = 0;
	public long[] startTimes = null;
	public long[] durations = null;
}
