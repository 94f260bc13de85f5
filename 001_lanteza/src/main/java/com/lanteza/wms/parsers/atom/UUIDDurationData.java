/*
 * Plain holder; both times are read as 8 bytes for version 1 and as 4 bytes otherwise.
 */
package com.lanteza.wms.parsers.atom;

// fragment absolute time and duration uuid atom
public class UUIDDurationData
{
	public int version = 0;
	public long startTime = 0;
	public long duration = 0;
}
