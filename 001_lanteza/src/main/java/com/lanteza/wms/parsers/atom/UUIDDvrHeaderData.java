/*
 * Plain holder; encryptionBytes stays null when the stored encryption size is zero or less.
 */
package com.lanteza.wms.parsers.atom;

// DVR chunk header uuid atom
public class UUIDDvrHeaderData
{
	public int version = 0;
	public long segmentDuration = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int length = 0;
	public int bitrate = 0;
	public byte[] encryptionBytes = null;
}
