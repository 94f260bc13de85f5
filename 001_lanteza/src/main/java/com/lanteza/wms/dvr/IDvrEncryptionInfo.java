/*
 * Declares encryption settings that can be cloned and serialized, either to a new array or into a
 * given buffer at a position, sized by getSerializeSize.
 */
package com.lanteza.wms.dvr;

/**
 * Encryption parameters that are stored with DVR chunks (type 1: HLS AES, type 2: PlayReady).
 */
public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] buf, int pos);
	public Object clone() throws CloneNotSupportedException;
}
