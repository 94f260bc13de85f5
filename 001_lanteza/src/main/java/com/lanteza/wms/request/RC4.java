/*
 * Holds one cipher state per instance. setKey resets the permutation and both indexes, and encrypt
 * keeps advancing them, so a stream must go through one instance in order.
 */
package com.lanteza.wms.request;

/**
 * RC4: the key schedule, then each byte is XORed with the next keystream byte. Encrypting and decrypting are
 * the same operation.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats over the 256 steps: with len 5, key bytes 0 to 4 are used again from
			// step 5 on.
			j = (j + state[i] + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buf, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			buf[i] ^= (byte)state[(state[x] + state[y]) & 0xFF];
		}
	}
}
