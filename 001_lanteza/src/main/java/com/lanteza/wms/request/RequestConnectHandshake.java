/*
 * Serves the server side of the RTMP handshake with static methods only.
 * getClientHandshakeLocation finds where the client block's digest lies, and
 * generateServerHandshake(data, ...) answers that block. The Client overload builds a server block
 * and passes it to the secure provider first when the client asked for encryption. Every block is
 * 1536 bytes and every digest 32, and SHA-256 and HMAC are computed in this class. All state is
 * static: one shared Random, one secure provider, and one pre-signed block built when the class
 * loads.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;

import java.math.BigInteger;
import java.util.Random;

/**
 * The server side of the RTMP handshake. A client block (C1) with a version carries an HMAC-SHA256 digest at
 * one of two places; the server's block (S1) carries its own digest, and the reply to C1 (S2) is random bytes
 * signed with a key derived from the client's digest. Handshake type 6 (RTMPE) hands the Diffie-Hellman part
 * to the secure handshake provider.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	/**
	 * Round constants, one of which each of the 64 rounds in sha256 adds in.
	 */
	private static final int[] SHA256_K = {
		0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
		0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
		0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
		0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
		0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
		0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
		0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
		0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

	/**
	 * Starting hash state of sha256, copied on each call so that the table itself never changes.
	 */
	private static final int[] SHA256_H0 = {
		0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };

	/** Diffie-Hellman group of RTMPE: the 1024 bit prime of RFC 2409 (second Oakley group) and generator 2. */
	public static final BigInteger pHandshake = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
			+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
			+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	/** The protocol's server key (68 bytes, its first 36 sign the server block) and player key (first 30). */
	private static final byte[] serverKey = toBytes(new int[] {
		0x47, 0x65, 0x6e, 0x75, 0x69, 0x6e, 0x65, 0x20, 0x41, 0x64, 0x6f, 0x62, 0x65, 0x20, 0x46, 0x6c,
		0x61, 0x73, 0x68, 0x20, 0x4d, 0x65, 0x64, 0x69, 0x61, 0x20, 0x53, 0x65, 0x72, 0x76, 0x65, 0x72,
		0x20, 0x30, 0x30, 0x31, 0xf0, 0xee, 0xc2, 0x4a, 0x80, 0x68, 0xbe, 0xe8, 0x2e, 0x00, 0xd0, 0xd1,
		0x02, 0x9e, 0x7e, 0x57, 0x6e, 0xec, 0x5d, 0x2d, 0x29, 0x80, 0x6f, 0xab, 0x93, 0xb8, 0xe6, 0x36,
		0xcf, 0xeb, 0x31, 0xae });
	private static final byte[] playerKey = toBytes(new int[] {
		0x47, 0x65, 0x6e, 0x75, 0x69, 0x6e, 0x65, 0x20, 0x41, 0x64, 0x6f, 0x62, 0x65, 0x20, 0x46, 0x6c,
		0x61, 0x73, 0x68, 0x20, 0x50, 0x6c, 0x61, 0x79, 0x65, 0x72, 0x20, 0x30, 0x30, 0x31 });
	private static final int SERVERKEY_SIGN_SIZE = 36;

	/** Server version in the server block: 3.5.7.1 */
	private static final byte[] serverVersion = {3, 5, 7, 1};

	/**
	 * The Random, like the keys and the version, is declared above the pre-signed block because
	 * static fields initialize in text order, and signServerBlock would otherwise see null.
	 */
	private static final Random random = new Random();

	private static final IRTMPTransportSecureHandshakeProvider secureHandshakeProvider = new RTMPTransportSecureHandshakeProvider();

	/** The signed server block sent to plain clients. */
	public static final byte[] clientHandshakeRTMPFMS3 = signServerBlock(createServerBlock());

	private static byte[] toBytes(int[] values)
	{
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte)values[i];
		return out;
	}

	private static byte[] createServerBlock()
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// The first four bytes are zeroed and bytes 4 to 7 carry the server version; the rest
		// stays random.
		block[0] = block[1] = block[2] = block[3] = 0;
		System.arraycopy(serverVersion, 0, block, 4, 4);
		return block;
	}

	private static byte[] signServerBlock(byte[] block)
	{
		// The server block always carries its digest at location 1.
		int digestOffset = getDigestOffset(block, 0, 1);
		byte[] digest = calcBlockDigest(block, 0, digestOffset, serverKey, SERVERKEY_SIGN_SIZE);
		System.arraycopy(digest, 0, block, digestOffset, DIGEST_SIZE);
		return block;
	}

	/**
	 * The place of the digest in a handshake block: location 1 from the bytes at 8..11, location 0 from the bytes
	 * at 772..775.
	 */
	private static int getDigestOffset(byte[] buf, int offset, int location)
	{
		// The four bytes are summed, so the offset falls in base+4 to base+731 and the 32 byte
		// digest always fits in the block; bytes 10, 20, 30 and 40 at location 1 give 100 % 728 +
		// 12 = 112.
		int base = location == 0 ? 772 : 8;
		int sum = (buf[offset + base] & 0xFF) + (buf[offset + base + 1] & 0xFF) + (buf[offset + base + 2] & 0xFF) + (buf[offset + base + 3] & 0xFF);
		return (sum % 728) + base + 4;
	}

	/**
	 * HMAC-SHA256 of a handshake block without its 32 digest bytes.
	 */
	private static byte[] calcBlockDigest(byte[] buf, int offset, int digestOffset, byte[] key, int keyLen)
	{
		// The message is the block with its 32 digest bytes cut out: the bytes before
		// digestOffset, then the bytes after the digest, 1504 bytes in all.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(buf, offset, message, 0, digestOffset);
		System.arraycopy(buf, offset + digestOffset + DIGEST_SIZE, message, digestOffset, HANDSHAKE_SIZE - digestOffset - DIGEST_SIZE);
		return hmacSHA256(key, keyLen, message, 0, message.length);
	}

	private static boolean isDigestValid(byte[] buf, int offset, int location)
	{
		int digestOffset = getDigestOffset(buf, offset, location);
		// Client digests are checked with the whole player key.
		byte[] digest = calcBlockDigest(buf, offset, digestOffset, playerKey, playerKey.length);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != buf[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	/**
	 * The location (1 or 0) at which the client block's digest checks out; 1 when neither does.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		// Location 1 is tried first, so a block valid at both locations counts as 1.
		if (isDigestValid(data, offset, 1))
			return 1;
		if (isDigestValid(data, offset, 0))
			return 0;
		return 1;
	}

	public static byte getServerHandshakeType(byte type)
	{
		// Only type 6 is passed on to the secure provider; every other requested type is answered
		// with 3.
		if (type == 6)
			return secureHandshakeProvider.getServerHandshakeType(type);
		return 3;
	}

	/**
	 * The reply to the client block (S2): random bytes signed with HMAC-SHA256 under the key that the server key
	 * makes from the client's digest.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int handshakeLocation, boolean encrypted)
	{
		int digestOffset = getDigestOffset(data, offset, handshakeLocation);
		// The signing key is the HMAC, under the full 68 byte server key, of the client's 32
		// digest bytes found at the given location.
		byte[] signKey = hmacSHA256(serverKey, serverKey.length, data, offset + digestOffset, DIGEST_SIZE);

		byte[] reply = new byte[HANDSHAKE_SIZE];
		random.nextBytes(reply);
		// The last 32 bytes of the reply hold the HMAC of its first 1504 random bytes.
		byte[] signature = hmacSHA256(signKey, signKey.length, reply, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(signature, 0, reply, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return reply;
	}

	/**
	 * The server block (S1) for an encrypted client: the secure provider puts the server's public key in and sets
	 * the client's ciphers, then the block is signed with the server key at location 1.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int handshakeLocation, boolean encrypted)
	{
		// Each call makes a fresh random block, unlike the shared pre-signed one; the provider
		// writes into it before signing, so the signature covers those changes.
		byte[] block = createServerBlock();
		if (encrypted)
			secureHandshakeProvider.generateServerHandshake(block, client, data, offset, handshakeLocation);
		return signServerBlock(block);
	}

	/**
	 * SHA-256 (FIPS 180-4) of the concatenation of two byte ranges.
	 */
	private static byte[] sha256(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen)
	{
		// Padding is one 0x80 byte after the data, then zeros, then the bit length in the last 8
		// bytes, rounded up to whole 64 byte blocks; the 9 counts the 0x80 byte plus the length.
		// For 1504 bytes, (1504+9+63)/64 = 24 blocks, which is 1536 bytes.
		long bitLen = ((long)aLen + bLen) * 8;
		int padded = ((aLen + bLen + 9 + 63) / 64) * 64;
		byte[] msg = new byte[padded];
		System.arraycopy(a, aOff, msg, 0, aLen);
		System.arraycopy(b, bOff, msg, aLen, bLen);
		msg[aLen + bLen] = (byte)0x80;
		for (int i = 0; i < 8; i++)
			msg[padded - 1 - i] = (byte)(bitLen >>> (8 * i));

		int[] h = SHA256_H0.clone();
		int[] w = new int[64];
		for (int block = 0; block < padded; block += 64)
		{
			for (int t = 0; t < 16; t++)
				w[t] = ((msg[block + 4 * t] & 0xFF) << 24) | ((msg[block + 4 * t + 1] & 0xFF) << 16) | ((msg[block + 4 * t + 2] & 0xFF) << 8) | (msg[block + 4 * t + 3] & 0xFF);
			// In the message schedule the first 16 words come from the block, and the other 48 mix
			// earlier words.
			for (int t = 16; t < 64; t++)
			{
				int s0 = Integer.rotateRight(w[t - 15], 7) ^ Integer.rotateRight(w[t - 15], 18) ^ (w[t - 15] >>> 3);
				int s1 = Integer.rotateRight(w[t - 2], 17) ^ Integer.rotateRight(w[t - 2], 19) ^ (w[t - 2] >>> 10);
				w[t] = w[t - 16] + s0 + w[t - 7] + s1;
			}
			int va = h[0], vb = h[1], vc = h[2], vd = h[3], ve = h[4], vf = h[5], vg = h[6], vh = h[7];
			// All additions wrap in 32 bits, as the algorithm needs, because Java int arithmetic
			// overflows silently.
			for (int t = 0; t < 64; t++)
			{
				int t1 = vh + (Integer.rotateRight(ve, 6) ^ Integer.rotateRight(ve, 11) ^ Integer.rotateRight(ve, 25)) + ((ve & vf) ^ (~ve & vg)) + SHA256_K[t] + w[t];
				int t2 = (Integer.rotateRight(va, 2) ^ Integer.rotateRight(va, 13) ^ Integer.rotateRight(va, 22)) + ((va & vb) ^ (va & vc) ^ (vb & vc));
				vh = vg;
				vg = vf;
				vf = ve;
				ve = vd + t1;
				vd = vc;
				vc = vb;
				vb = va;
				va = t1 + t2;
			}
			h[0] += va;
			h[1] += vb;
			h[2] += vc;
			h[3] += vd;
			h[4] += ve;
			h[5] += vf;
			h[6] += vg;
			h[7] += vh;
		}

		byte[] out = new byte[32];
		for (int i = 0; i < 8; i++)
		{
			out[4 * i] = (byte)(h[i] >>> 24);
			out[4 * i + 1] = (byte)(h[i] >>> 16);
			out[4 * i + 2] = (byte)(h[i] >>> 8);
			out[4 * i + 3] = (byte)h[i];
		}
		return out;
	}

	/**
	 * HMAC (RFC 2104) with SHA-256, keyed by the first keyLen bytes of key.
	 */
	private static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		byte[] k = new byte[64];
		// Keys longer than the 64 byte block are hashed to 32 bytes first, with an empty second
		// range, and shorter keys are zero-padded; so the 68 byte server key is hashed, while the
		// 36 and 30 byte keys are padded.
		if (keyLen > 64)
			System.arraycopy(sha256(key, 0, keyLen, k, 0, 0), 0, k, 0, 32);
		else
			System.arraycopy(key, 0, k, 0, keyLen);
		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		for (int i = 0; i < 64; i++)
		{
			ipad[i] = (byte)(k[i] ^ 0x36);
			opad[i] = (byte)(k[i] ^ 0x5c);
		}
		// The inner hash covers ipad followed by the data, and the outer hash covers opad followed
		// by that inner hash.
		byte[] inner = sha256(ipad, 0, 64, data, offset, len);
		return sha256(opad, 0, 64, inner, 0, inner.length);
	}
}
