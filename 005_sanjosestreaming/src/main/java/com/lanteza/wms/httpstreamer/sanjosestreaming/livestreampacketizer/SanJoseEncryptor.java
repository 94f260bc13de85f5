/*
 * Subclasses supply the cipher; encryptChunk returns the bytes to write for one block of a chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// encrypts the blocks of a chunk; the last block of a chunk closes the cipher
public abstract class SanJoseEncryptor
{
	public abstract byte[] encryptChunk(byte[] buf, int offset, int len, boolean isLast);

	public abstract void close();
}
