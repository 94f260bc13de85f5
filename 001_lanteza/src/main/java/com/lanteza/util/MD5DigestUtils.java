/*
 * Builds digest-authentication response strings by hashing joined credentials, request fields and
 * nonces, and offers hashing of bytes or text as raw bytes or a hex string. Every hash goes
 * through one shared MessageDigest that is created lazily and guarded by md5Lock, so concurrent
 * callers run one at a time. The generateAuth overloads and generateAuthHTTP hash their parts in a
 * fixed order and then hash the combined result.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created by whichever hashing method runs first and reused by every later call; MessageDigest
	 * holds state, so it is used only inside md5Lock.
	 */
	protected static MessageDigest md5Digest = null;
	static protected Object md5Lock = new Object();
	
	/**
	 * Passes null for qop, cnonce and opaque, which skips both qop-dependent steps of the full
	 * form.
	 */
	static public String generateAuth(String user, String password, String method, String uri, String nonce, String nc)
	{
		return generateAuth(user, password, method, uri, nonce, nc, null, null, null);
	}
	
	/**
	 * Hashes method, nonce and uri into a first part and user and password into a second, then
	 * hashes the first part, nc, the optional qop fields and the second part, in that order. The
	 * password part gets an extra suffix only when qop matches one of two values, compared
	 * ignoring case.
	 */
	static public String generateAuth(String user, String password, String method, String uri, String nonce, String nc, String qop, String cnonce, String opaque)
	{
		byte[] digestBytes = null;
		String hashMethodNonceURI = method+""+nonce+""+uri;
		String hashUserPassword = null;
		String digestStr = null;
		String hashUserNonceCNonce = null;
		
		hashUserPassword = user+""+password;
		if (qop != null && (qop.equalsIgnoreCase(Base64.endsWith("", 72)) || qop.equalsIgnoreCase(Base64.endsWith("", 559))))
			hashUserPassword = user+""+password+FileChunk.substring(88, "");
		
		hashMethodNonceURI = MD5DigestUtils.generateHash(hashMethodNonceURI);
		hashUserPassword = MD5DigestUtils.generateHash(hashUserPassword);	
		
		hashUserNonceCNonce = hashMethodNonceURI+""+nc+"";
		if (qop != null)
			hashUserNonceCNonce += cnonce+""+opaque+""+qop+"";
		
		digestStr = hashUserNonceCNonce+hashUserPassword;
		
		digestStr = MD5DigestUtils.generateHash(digestStr);	
		
		return digestStr;
		
	}
	
	/**
	 * Takes the same steps as the nine-argument generateAuth, with the qop check split into nested
	 * branches; its qop values and password suffix come from their own lookups.
	 */
	public static String generateAuthHTTP(String user, String password, String method, String uri, String nonce, String nc, String qop, String cnonce, String opaque)
	{
		byte[] digestBytes = null;
		String digestStr = null;
		String hashUserPassword = null;
		
		String hashURI = method+""+nonce+""+uri;
		
		hashURI = MD5DigestUtils.generateHash(hashURI);	
		
		if (qop != null)
		{
			if (qop.equalsIgnoreCase(FileChunk.substring(351, "")) || qop.equalsIgnoreCase(FileChunk.substring(2035, "")))
			{
				hashUserPassword = user+""+password+Base64.endsWith("29:;<=>? !\"#$%&'()*+,-./012345678", 8);
			}
			else
			{
				hashUserPassword = user+""+password;
			}
		}
		else
		{
			hashUserPassword = user+""+password;
		}
		
		hashUserPassword = MD5DigestUtils.generateHash(hashUserPassword);
		
		digestStr = hashURI+""+nc+"";
		if (qop != null)
			digestStr += cnonce+""+opaque+""+qop+"";
		
		digestStr += hashUserPassword;
		
		digestStr = MD5DigestUtils.generateHash(digestStr);	
		
		return digestStr;
	}

	/**
	 * Hashes userNonce with method, then hashes nonce and qop, plus cnonce, opaque and nc when nc
	 * is non-null, followed by that first hash.
	 */
	static public String generateAuth(String userNonce, String method, String nonce, String uri, String qop, String nc, String cnonce, String opaque)
	{
		byte[] digestBytes = null;
		String digestStr = null;

		String hashClientNonce = userNonce+""+method;
		hashClientNonce = MD5DigestUtils.generateHash(hashClientNonce); 
		
		String hashClientAuth = nonce+""+qop+"";
		if (nc != null)
			hashClientAuth += cnonce+""+opaque+""+nc+"";
		
		digestStr = hashClientAuth+hashClientNonce;
		
		digestStr = MD5DigestUtils.generateHash(digestStr);	
		
		return digestStr; 
	}
	/**
	 * Takes only one hash: over the request type and authorization type, then encryptedPassword,
	 * nonce and nonceOrNc when nonceOrNc is non-null, then userNonce.
	 */
	static public String generateAuth(String userNonce, String requestTypeStr, String realm, String authorizationType, String nonceOrNc, String encryptedPassword, String nonce)
	{
		byte[] digestBytes = null;
		String digestStr = null;

		// The first argument is appended as is, without hashing.
		String hashClientAuth = requestTypeStr+""+authorizationType+"";
		if (nonceOrNc != null)
			hashClientAuth += encryptedPassword+""+nonce+""+nonceOrNc+"";
		
		digestStr = hashClientAuth+userNonce;
		
		digestStr = MD5DigestUtils.generateHash(digestStr);	
		
		return digestStr; 
	}

	/**
	 * Returns the raw digest of buf, or null after logging a warning if the digest cannot be
	 * created.
	 */
	public static byte[] generateHashBytes(byte[] buf)
	{
		MessageDigest digest = null;
		byte[] digestBytes = null;
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.endsWith("", 114));
				digestBytes = md5Digest.digest(buf);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.endsWith("", 1575) + e.toString());
		}
		return digestBytes;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset; a null input fails inside the
	 * try, so it is logged and null is returned.
	 */
	public static byte[] generateHashBytes(String in)
	{
		MessageDigest digest = null;
		byte[] digestBytes = null;
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.substring(1295, ""));
				digestBytes = md5Digest.digest(in.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.endsWith("", 139) + e.toString());
		}
		return digestBytes;
	}
	
	/**
	 * Hex-encodes the digest through BufferUtils.encodeHexString; if hashing fails, the result is
	 * null.
	 */
	public static String generateHash(String in)
	{
		byte[] digestBytes = null;
		String digestStr = null;;

		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.substring(36, ""));
				digestBytes = md5Digest.digest(in.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.substring(88, "") + e.toString());
		}
		
		if (digestBytes != null)
			digestStr = BufferUtils.encodeHexString(digestBytes);
		
		return digestStr;
	}
}
