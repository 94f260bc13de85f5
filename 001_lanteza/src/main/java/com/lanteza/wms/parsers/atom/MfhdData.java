/*
 * Plain holder; parseMfrdAtom fills all three fields.
 */
package com.lanteza.wms.parsers.atom;

// movie fragment header box (mfhd)
public class MfhdData
{
	public int version = 0;
	public int flags = 0;
	public int sequenceNumber = 0;
}
