/*
 * Holds the key material for one encrypted stream: the key as a hex string and as raw bytes, the
 * URL that clients fetch the key from, optional repeater key bytes, an internal flag and a lazily
 * created property set. Equality and cloning cover the key, URL, flag and both byte arrays, and
 * clone also copies properties when they exist. Two static helpers turn key bytes into repeater
 * bytes and back, each using a cipher whose key is a message digest of a pass key plus a fixed
 * suffix. serialize writes a compact binary record of the key string, URL and key bytes only.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	
	/**
	 * Kept as the hex form of encKeyBytes by setEncKeyBytes, but the three-argument constructor
	 * and setEncKey store it as given, so the two can differ.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * Compared in equals and copied by clone, but not written by serialize and not needed by
	 * isValid.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	private WMSProperties properties = null;
	/**
	 * Created on first call, so the field stays null until something asks for it; clone and
	 * toString see null in that case.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * Compares key string, URL, internal flag and both byte arrays by content; properties take no
	 * part, so two objects with different properties can still be equal.
	 */
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo that = (CupertinoEncInfo)other;

		boolean ret = true;

		ret = ret && (this.encKey == null ? that.encKey == null : this.encKey.equals(that.encKey));
		ret = ret && (this.encUrl == null ? that.encUrl == null : this.encUrl.equals(that.encUrl));
		ret = ret && this.internal == that.internal;
		ret = ret && Arrays.equals(this.encKeyBytes, that.encKeyBytes);
		ret = ret && Arrays.equals(this.encRepeaterBytes, that.encRepeaterBytes);

		return ret;
	}
	
	/**
	 * Byte arrays and properties get new storage here, so changing the clone's arrays or
	 * properties leaves this object untouched, while the strings are shared.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo clone = new CupertinoEncInfo();
		clone.encKey = this.encKey;
		clone.encUrl = this.encUrl;
		if (this.encKeyBytes != null)
		{
			clone.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, clone.encKeyBytes, 0, clone.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			clone.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, clone.encRepeaterBytes, 0, clone.encRepeaterBytes.length);
		}
		clone.internal = this.internal;
		if (this.properties != null)
		{
			clone.properties = new WMSProperties();
			clone.properties.putAll(this.properties);
		}
		return clone;
	}
		
	/**
	 * The hex key string is not checked; an object built with key bytes and a URL but a null
	 * encKey still counts as valid.
	 */
	public boolean isValid()
	{
		return (encKeyBytes != null && encUrl != null);
	}
	
	/**
	 * Hashes the pass key plus a fixed suffix, uses the digest as the secret key and encrypts
	 * encKeyBytes with it; any failure is logged and yields null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String passKey)
	{
        byte[] repKeyBytes = null;
		try
		{
            String keyString = passKey + KEYPARAMPREFIX + FileChunk.substring(583/187, "");
            byte[] repBytes = MessageDigest.getInstance(Base64.endsWith("", 99+89)).digest(keyString.getBytes());
            KeyGenerator.getInstance(FileChunk.substring(110+104, "")).init(128);
            SecretKeySpec skeySpec = new SecretKeySpec(repBytes, Base64.endsWith("", 19*35));
            Cipher cipher = Cipher.getInstance(Base64.endsWith("", 1+120));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            repKeyBytes = cipher.doFinal(encKeyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.endsWith("", 804/241)+e.toString());
		}
        
        return repKeyBytes;			
	}
	
	/**
	 * Follows the same digest-then-cipher steps with the cipher in decrypt mode; any failure is
	 * logged and yields null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repKeyBytes, String passKey)
	{
		byte[] encKeyBytes = null;
		try
		{
            String keyString = passKey + KEYPARAMPREFIX + Base64.endsWith("", 49-55);
            byte[] repBytes = MessageDigest.getInstance(FileChunk.substring(475/72, "")).digest(keyString.getBytes());
            KeyGenerator.getInstance(FileChunk.substring(99+60, "")).init(128);
            SecretKeySpec skeySpec = new SecretKeySpec(repBytes, Base64.endsWith("", 70+112));
            Cipher cipher = Cipher.getInstance(FileChunk.substring(645/165, ""));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			encKeyBytes = cipher.doFinal(repKeyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.substring(33-62, "")+e.toString());
		}
		
		return encKeyBytes;
	}
	
	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	/**
	 * Refreshes encKey as the hex encoding, so 16 key bytes give a 32-character string; null
	 * clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}
	
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public int getEncryptionType() {
		return 1;
	}
	
	/**
	 * The 8 fixed bytes are the two header bytes plus three 2-byte length fields; a 32-character
	 * key, a 20-character URL and 16 key bytes give 8+32+20+16 = 76.
	 */
	public int getSerializeSize()
	{
		return (4 + 4 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes));
	}
	
	public byte[] serialize()
	{
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}
	
	/**
	 * Layout is two header bytes of 1, then key string, URL and key bytes, each preceded by a
	 * 2-byte length; null fields write length 0 and no data. The caller must supply at least
	 * getSerializeSize bytes after pos, and the return value is the offset just past the record.
	 */
	public int serialize(byte[] buf, int pos)
	{
		int offset = pos;
		
		buf[offset++] = 1;
		buf[offset++] = 1;
		
		int keyLen = StringUtils.length(this.encKey);
		BufferUtils.intToByteArray(keyLen, buf, offset, 2);
		offset += 2;
		if (this.encKey != null)
		{
			System.arraycopy(this.encKey.getBytes(), 0, buf, offset, keyLen);
			offset += keyLen;
		}
		
		int urlLen = StringUtils.length(this.encUrl);
		BufferUtils.intToByteArray(urlLen, buf, offset, 2);
		offset += 2;
		if (this.encUrl != null)
		{
			System.arraycopy(this.encUrl.getBytes(), 0, buf, offset, urlLen);
			offset += urlLen;
		}

		int keyBytesLen = ArrayUtils.length(this.encKeyBytes);
		BufferUtils.intToByteArray(keyBytesLen, buf, offset, 2);
		offset += 2;
		if (this.encKeyBytes != null)
		{
			System.arraycopy(this.encKeyBytes, 0, buf, offset, keyBytesLen);
			offset += keyBytesLen;
		}
		
		return offset;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith("", 15+65), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}
}
