/*
 * Decrypts hex text into a string. The hex is turned into bytes, and each 8 byte block is run back
 * through the cipher in place with a key taken from the key string. Trailing zero bytes are then
 * dropped before the bytes become a string in the platform charset.
 */
package com.lanteza.wms.plugin.security.encryption;

/**
 * The Tiny Encryption Algorithm (Wheeler and Needham, 1994): 64 bit blocks, a 128 bit key and
 * 32 cycles. The cipher text comes as text in an AMF string: hex, two digits a byte. The key is
 * the bytes of the key string (the platform charset, as the code reads its own bytes), cut or
 * zero-padded to TEA's 16 bytes; the plain text is zero-padded to whole blocks.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	public static String decrypt(String cipherHex, String key)
	{
		int[] k = keyToInts(key);
		byte[] data = new byte[cipherHex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(cipherHex.substring(i * 2, i * 2 + 2), 16);

		int[] block = new int[2];
		for (int pos = 0; pos < data.length; pos += 8)
		{
			block[0] = getInt(data, pos);
			block[1] = getInt(data, pos + 4);
			decryptBlock(block, k);
			putInt(block[0], data, pos);
			putInt(block[1], data, pos + 4);
		}

		int len = data.length;
		// Removing the zero padding also removes any zero bytes that ended the plain text.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len);
	}

	private static void decryptBlock(int[] v, int[] k)
	{
		int v0 = v[0];
		int v1 = v[1];
		// Decryption runs the rounds backward, so sum starts where the 32 encryption rounds left
		// it and drops by DELTA each round; the int product wraps, as the cipher's own arithmetic
		// does.
		int sum = DELTA * CYCLES;
		for (int i = 0; i < CYCLES; i++)
		{
			v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			sum -= DELTA;
		}
		v[0] = v0;
		v[1] = v1;
	}

	private static int[] keyToInts(String key)
	{
		byte[] keyBytes = new byte[16];
		byte[] raw = key.getBytes();
		System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, 16));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = getInt(keyBytes, i * 4);
		return k;
	}

	private static int getInt(byte[] buf, int pos)
	{
		return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
	}

	private static void putInt(int value, byte[] buf, int pos)
	{
		buf[pos] = (byte)(value >>> 24);
		buf[pos + 1] = (byte)(value >>> 16);
		buf[pos + 2] = (byte)(value >>> 8);
		buf[pos + 3] = (byte)value;
	}
}
