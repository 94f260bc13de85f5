/*
 * Holds one PlayReady key's settings (key id, seed, content key, checksum, license URL, algorithm
 * id and IV length) and turns them into three forms: a header string from getWRMHeaderStr, a
 * binary protection header that wraps that string from getProtectionHeaderBytes, and a
 * length-prefixed binary record for IDvrEncryptionInfo. The record needs two calls that agree:
 * getSerializeSize gives the buffer length, and serialize fills that buffer. The fields are set
 * through plain setters in any order, and isComplete reports whether the fields needed for a
 * header are present. clone deep-copies every byte array so a copy can be changed on its own.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * Defaults to CTR, so a key file that names no algorithm still yields a CTR key; ivLen
	 * defaults to 16 and is the value serialize writes.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseUrl = null;
	
	private int ivLen = 16;
	
	@Override
	public String toString()
	{
		// Builds a labelled dump of the fields, with the content key and checksum shown in both
		// hex and Base64; a null array prints a fixed literal in place of its value.
		StringBuffer o = new StringBuffer();
		
		o.append(Base64.endsWith("", 35 - -24));
		
		o.append(FileChunk.substring(991 / 241,"")+getKeyIdAsString()+FileChunk.substring(50 - 38,""));
		o.append(FileChunk.substring(46 + 108,"")+(contentKey==null ? Base64.endsWith("", 7 * 61) : BufferUtils.encodeHexString(contentKey))+Base64.endsWith("", 117 + 69));
		o.append(Base64.endsWith("", 745 / 116)+(contentKey==null ? FileChunk.substring(4 - -26,"") : Base64.encodeBytes(contentKey))+Base64.endsWith("", -16 - 9));
		o.append(FileChunk.substring(23 * 33,"")+(checksum==null ? Base64.endsWith("", 7 - 29) : BufferUtils.encodeHexString(checksum))+FileChunk.substring(95 + 24,""));
		o.append(FileChunk.substring(26 - 9,"")+(checksum==null ? Base64.endsWith("", 56 + 55) : Base64.encodeBytes(checksum))+FileChunk.substring(429 / 110,""));
		o.append(Base64.endsWith("", 553 / 120)+licenseUrl+Base64.endsWith("", -5 - -23));
		o.append(Base64.endsWith("", 29 + 95)+algorithmId+FileChunk.substring(-56 - -26,""));
		o.append(FileChunk.substring(11 + 13,"")+(seed==null ? FileChunk.substring(666 / 150,"") : BufferUtils.encodeHexString(seed))+"");
		o.append("");
		
		return o.toString();
	}
	
	public boolean isComplete()
	{
		// Key id and seed are not checked: a key with only a content key, a checksum, a license
		// URL and an algorithm other than NONE counts as complete.
		return (contentKey!=null && algorithmId!=ALGORITHMID_NONE && (checksum!=null && licenseUrl!=null));
	}
	
	public String getKeyIdAsString()
	{
		// Regrouping happens only for a 16-byte id (32 hex chars), splitting it into 8-4-4-4-12
		// character groups with the separator literal between them; any other length comes back as
		// plain uppercase hex, and a null id gives "".
		String keyIdStr = (keyId==null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase());
		if (keyIdStr.length() == 32)
		{
			keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12, 16)+""+
					keyIdStr.substring(16, 20)+""+keyIdStr.substring(20); 
		}
		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseUrl;
	}
	
	public void setLicenseURL(String licenseUrl)
	{
		this.licenseUrl = licenseUrl;
	}
	
	public String getWRMHeaderStr()
	{	
		String checksumStr = checksum==null ? "" : Base64.encodeBytes(checksum);
		String licenseUrlStr = licenseUrl==null ? "" : licenseUrl;
		// With no key id the header still states a length of 16, so the declared length and the
		// empty id string can disagree.
		int keyIdLen = keyId==null ? 16 : keyId.length;
		String keyIdStr = "";
		if (keyId != null)
		{
			// Works on a copy, so the stored keyId keeps its original byte order.
			byte[] keyIdRev = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdRev, 0, keyId.length);
			// For a 16-byte id, reverses bytes 0-3 and swaps bytes 4-5 and 6-7, which is the
			// little-endian GUID field layout; for example 00 11 22 33 44 55 66 77 becomes 33 22
			// 11 00 55 44 77 66, and bytes 8-15 are unchanged.
			if (keyId.length == 16)
			{
				keyIdRev[0] = keyId[3];
				keyIdRev[1] = keyId[2];
				keyIdRev[2] = keyId[1];
				keyIdRev[3] = keyId[0];
				keyIdRev[4] = keyId[5];
				keyIdRev[5] = keyId[4];
				keyIdRev[6] = keyId[7];
				keyIdRev[7] = keyId[6];
			}
			keyIdStr = Base64.encodeBytes(keyIdRev);
		}
		// The pieces are appended in a fixed order: key length, algorithm name, Base64 key id,
		// Base64 checksum and license URL, each followed by its own literal.
		String header = FileChunk.substring(10 - -48,"")+keyIdLen+FileChunk.substring(5 * 39,"");
		header += PlayReadyUtils.algorithmIdToString(algorithmId)+Base64.endsWith("", 1430 / 227);
		header += keyIdStr+Base64.endsWith("", 29 * 41);
		header += checksumStr+FileChunk.substring(980 / 201,"");
		header += licenseUrlStr+FileChunk.substring(2 - -32,"");
		
		return header;
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		byte[] protectionHeaderBytes = null;
		
		try
		{
	        // The first two encoded bytes are skipped later, so strLen counts only the bytes after
	        // them.
	        byte[] wrmHeaderStrBytes = getWRMHeaderStr().getBytes(FileChunk.substring(11 * 19,""));
	        
	        int strLen = wrmHeaderStrBytes.length-2;
	        int boxExtraSize = 10254;
	        
	        int lenProtectionHeader = boxExtraSize+strLen;
	        protectionHeaderBytes = new byte[lenProtectionHeader];
	        int offset = 0;
	        
	        // add box size (32 bit)
	        BufferUtils.intToByteArray(lenProtectionHeader, protectionHeaderBytes, offset, 4, true);
	        offset += 4;
	        
	        // add box type
	        protectionHeaderBytes[offset++] = 0x02;
	        protectionHeaderBytes[offset++] = 0x00;
	        protectionHeaderBytes[offset++] = 0x01;
	        protectionHeaderBytes[offset++] = 0x00;

	        // add size of wrm string (16 bit)
	        BufferUtils.intToByteArray(strLen, protectionHeaderBytes, offset, 2, true);
	        offset += 2;
	        
	        // copy the wrm string, swapping the bytes of each 16 bit unit
	        for(int i=0;i<strLen/2;i++)
	        {
	        	// Swaps each pair of encoded bytes while skipping the first two source bytes; with
	        	// an odd strLen the last byte is never copied.
	        	protectionHeaderBytes[offset+i*2+0] = wrmHeaderStrBytes[(2+i*2)+1];
	        	protectionHeaderBytes[offset+i*2+1] = wrmHeaderStrBytes[(2+i*2)+0];
	        }        
	        
	        offset+=strLen;
	        
	        // Four fixed bytes close the structure after the string.
	        protectionHeaderBytes[offset++] = 0x03;
	        protectionHeaderBytes[offset++] = 0x00;
	        protectionHeaderBytes[offset++] = 0x00;
	        protectionHeaderBytes[offset++] = 0x28;
		}
		catch (Exception e)
		{
			// If the failure happens after allocation, the array is returned partly filled; if it
			// happens before, the method returns null.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.endsWith("", 682 / 114) + e.toString());
		}

        return protectionHeaderBytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	
	@Override
	public int getEncryptionType()
	{
		// This matches the encryption-type byte that serialize writes at position 1.
		return 2;
	}

	@Override
	public int getSerializeSize()
	{
		// 1+1 covers the id and type bytes, 4+4 the algorithm id and ivLen, and 10 the five 2-byte
		// length prefixes. For example, a 16-byte key id, 30-byte seed, 16-byte content key,
		// 8-byte checksum and 20-character URL give 20+90 = 110.
		return 1+1+4+4+10+ArrayUtils.length(keyId)+
				ArrayUtils.length(seed)+ArrayUtils.length(contentKey)+
				ArrayUtils.length(checksum)+StringUtils.length(licenseUrl);
	}

	@Override
	public byte[] serialize()
	{
		byte[] o = new byte[getSerializeSize()];
		serialize(o,0);
		return o;
	}

	@Override
	public int serialize(byte[] o, int offset)
	{
		int ivLen = 0;
		
		// Layout: id byte, type byte, algorithm id (4), ivLen (4), then key id, seed, content key,
		// checksum and URL, each as a 2-byte length followed by its data; the return value is the
		// offset just past the last byte written.
		o[offset++] = (byte)0x01; // serialize id
		o[offset++] = (byte)2; // encryption type
		BufferUtils.intToByteArray(algorithmId, o, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.ivLen, o, offset, 4);
		offset += 4;

		// A null field writes only its length prefix and no data bytes, which keeps the offsets in
		// line with getSerializeSize.
		int keyIdLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIdLen, o, offset, 2);
		offset += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, o, offset, keyIdLen);
			offset += keyIdLen;
		}
		
		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, o, offset, 2);
		offset += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, o, offset, seedLen);
			offset += seedLen;
		}

		int contentKeyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLen, o, offset, 2);
		offset += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, o, offset, contentKeyLen);
			offset += contentKeyLen;
		}

		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, o, offset, 2);
		offset += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, o, offset, checksumLen);
			offset += checksumLen;
		}

		int licenseUrlLen = StringUtils.length(licenseUrl);
		BufferUtils.intToByteArray(licenseUrlLen, o, offset, 2);
		offset += 2;
		if (licenseUrl != null)
		{
			// The URL is copied as platform-default bytes, limited to the length taken from the
			// string.
			System.arraycopy(licenseUrl.getBytes(), 0, o, offset, licenseUrlLen);
			offset += licenseUrlLen;
		}
		
		return offset;
	}
	
	@Override
	public Object clone()
	throws CloneNotSupportedException
	{
		// Builds a new instance instead of calling super.clone, so nothing is thrown despite the
		// declaration.
		PlayReadyKeyInfo otherKeyInfo = new PlayReadyKeyInfo();
		
		otherKeyInfo.algorithmId = this.algorithmId;
		otherKeyInfo.ivLen = this.ivLen;
		// The URL String is shared, not copied, because Strings cannot change.
		otherKeyInfo.licenseUrl = this.licenseUrl;

		if (this.keyId != null)
		{
			otherKeyInfo.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, otherKeyInfo.keyId, 0, otherKeyInfo.keyId.length);
		}
		if (this.seed != null)
		{
			otherKeyInfo.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, otherKeyInfo.seed, 0, otherKeyInfo.seed.length);
		}
		if (this.contentKey != null)
		{
			otherKeyInfo.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, otherKeyInfo.contentKey, 0, otherKeyInfo.contentKey.length);
		}
		if (this.checksum != null)
		{
			otherKeyInfo.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, otherKeyInfo.checksum, 0, otherKeyInfo.checksum.length);
		}
		return otherKeyInfo;
	}
}
