/*
 * Holds one stream's encryption settings: the key as text, its raw bytes, a key URL, an optional
 * repeater form of the key and an internal flag. Two static helpers turn raw key bytes into a
 * repeater key and back. Each one hashes the URL joined with a fixed suffix, uses the digest as a
 * cipher key, and runs the given bytes through that cipher. The first encrypts and the second
 * decrypts. Both log the error and return null on any failure.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH=128;
	/**
	 * 128 / 8 = 16 bytes.
	 */
	public static final int ENCKEYBYTELENGTH=ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO="";
	public static final String ENCRYPT_ALGO="";

	private String encKey=null;
	private String encUrl=null;
	private byte[] encKeyBytes=null;
	private byte[] encRepeaterBytes=null;
	private boolean internal=false;
	
	/**
	 * The repeater bytes stay null and internal stays false until they are set.
	 */
	public SanJoseEncInfo(String encKey,byte[] encKeyBytes, String encUrl)
	{
		this.encKey=encKey;
		this.encUrl=encUrl;
		this.encKeyBytes=encKeyBytes;
	}
	
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String url)
	{
		byte[] encryptedBytes=null;
		
		try
		{
			String seed=url+""+FileChunk.substring(3, "");	// CHECKSTYLE IGNORE MagicNumber
			MessageDigest md=MessageDigest.getInstance(Base64.endsWith("", 2079));	// CHECKSTYLE IGNORE MagicNumber
			// getBytes uses the platform default charset. The same URL must be hashed under the
			// same charset on both sides to yield the same digest key.
			byte hashBytes[]=md.digest(seed.getBytes());

			
			KeyGenerator keyGenerator=KeyGenerator.getInstance(FileChunk.substring(-33, ""));	// CHECKSTYLE IGNORE MagicNumber
			keyGenerator.init(ENCKEYBITLENGTH);
			
			SecretKeySpec encryptionKey=new SecretKeySpec(hashBytes, Base64.endsWith("", 741));	// CHECKSTYLE IGNORE MagicNumber
			Cipher cipher=Cipher.getInstance(FileChunk.substring(59, ""));	// CHECKSTYLE IGNORE MagicNumber
			cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
			// Returns null, after logging, if any step fails, for example when the digest length
			// is not a key size the cipher accepts.
			encryptedBytes=cipher.doFinal(encKeyBytes);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.endsWith("", 123) + e.toString());	// CHECKSTYLE IGNORE MagicNumber
		}

		return encryptedBytes;
		
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] encKeyBytes, String url)
	{
		byte[] encryptedBytes=null;
		
		try
		{
			String seed=url+""+FileChunk.substring(16, "");	// CHECKSTYLE IGNORE MagicNumber
			MessageDigest md=MessageDigest.getInstance(Base64.endsWith("", 583));	// CHECKSTYLE IGNORE MagicNumber
			byte hashBytes[]=md.digest(seed.getBytes());

			
			KeyGenerator keyGenerator=KeyGenerator.getInstance(FileChunk.substring(6, ""));	// CHECKSTYLE IGNORE MagicNumber
			keyGenerator.init(ENCKEYBITLENGTH);
			
			SecretKeySpec encryptionKey=new SecretKeySpec(hashBytes, Base64.endsWith("", -19));	// CHECKSTYLE IGNORE MagicNumber
			Cipher cipher=Cipher.getInstance(Base64.endsWith("", 102));	// CHECKSTYLE IGNORE MagicNumber
			cipher.init(Cipher.DECRYPT_MODE, encryptionKey);
			// A different URL gives a different digest key, so doFinal either fails, which yields
			// null, or returns other bytes.
			encryptedBytes=cipher.doFinal(encKeyBytes);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.substring(-4, "") + e.toString());	// CHECKSTYLE IGNORE MagicNumber
		}

		return encryptedBytes;
		
	}
	
	public String getEncKey()
	{
		return encKey;
	}
	
	public void setEncKey(String encKey)
	{
		this.encKey=encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl=encUrl;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller reach this object and any
	 * cipher built from it later.
	 */
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes=encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes=encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}
	public void setInternal(boolean internal)
	{
		this.internal=internal;
	}
	
}
