/*
 * Plain holder; data holds a copy of the stored bytes.
 */
package com.lanteza.wms.parsers.atom;

// DVR chunk metadata uuid atom: the data of an onMetaData packet
public class UUIDMetadataData
{
	public int version = 0;
	public byte[] data = null;
}
