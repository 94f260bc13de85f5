/*
 * Rebuilds one encryption info object from its binary form: a version byte that is skipped, a type
 * byte, then type-specific fields. Type 1 yields a CupertinoEncInfo and type 2 a PlayReadyKeyInfo.
 * Any other type, or any read failure, yields null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version
			int tp= bb.get();
			IDvrEncryptionInfo params = null;
			switch (tp)
			{
				case 1: // HLS encryption
					// Each variable field is prefixed by a signed short length. A zero or negative
					// length leaves the field null, so one field holds at most 32767 bytes.
					short keyPathLen = bb.getShort();
					String keyPath = null;
					if (keyPathLen > 0)
					{
						byte[] bytes = new byte[keyPathLen];
						bb.get(bytes,0,keyPathLen);
						// Strings are decoded with the platform default charset.
						keyPath = new String(bytes);
					}
					
					short ivLen = bb.getShort();
					String iv = null;
					if (ivLen > 0)
					{
						byte[] bytes = new byte[ivLen];
						bb.get(bytes,0,ivLen);
						iv = new String(bytes);
					}
					
					short certLen = bb.getShort();
					byte[] cert = null;
					if (certLen > 0)
					{
						cert = new byte[certLen];
						bb.get(cert,0,certLen);
					}
					
					params = new CupertinoEncInfo(keyPath, cert, iv);
					break;
					
				case 2: // PlayReady encryption
					//deserialize PlayReadyKeyInfo
					int algorithmId = bb.getInt();
					int ivLenPR = bb.getInt();
					
					short keyIdLen = bb.getShort();
					byte[] keyIdLenPR = null;
					if (keyIdLen > 0)
					{
						keyIdLenPR = new byte[keyIdLen];
						bb.get(keyIdLenPR,0, keyIdLen);
					}
					
					short seedLen = bb.getShort();
					byte[] seedLenPR = null;
					if (seedLen > 0)
					{
						seedLenPR = new byte[seedLen];
						bb.get(seedLenPR,0, seedLen);
					}
					
					short contentKeyLen = bb.getShort();
					byte[] contentKey = null;
					if (contentKeyLen > 0)
					{
						contentKey = new byte[contentKeyLen];
						bb.get(contentKey,0, contentKeyLen);
					}
					
					short checksumLen = bb.getShort();
					byte[] checksum = null;
					if (checksumLen > 0)
					{
						checksum = new byte[checksumLen];
						bb.get(checksum,0, checksumLen);
					}
					
					short licURLLen = bb.getShort();
					String licURL = null;
					if (licURLLen > 0)
					{
						byte[] bytes = new byte[licURLLen];
						bb.get(bytes,0,licURLLen);
						licURL = new String(bytes);
					}
					
					PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
					prKeyInfo.setAlgorithmId(algorithmId);
					prKeyInfo.setIvLen(ivLenPR);
					prKeyInfo.setKeyId(keyIdLenPR);
					prKeyInfo.setSeed(seedLenPR);
					prKeyInfo.setContentKey(contentKey);
					prKeyInfo.setChecksum(checksum);
					prKeyInfo.setLicenseURL(licURL);
					
					params = prKeyInfo;
					break;

				default:
					break;
			}
			 
			return params;
		}
		catch (Exception e)
		{
			// Exceptions such as a buffer underflow on truncated input are logged and give a null
			// result, the same as an unknown type.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 77) + e.toString());
			e.printStackTrace();
			return null;
		}
	}
}
