/*
 * Static helpers for PlayReady packaging. parseKeyFile reads a key file into a PlayReadyKeyInfo,
 * and algorithmIdToString names that info's algorithm for the header string. encryptAudio and
 * encryptVideo each wrap one sample in a single startEncrypt/stopEncrypt pair, which makes one IV
 * per sample. They return a PlayReadyEncryptionResult that holds the output fragments and, for
 * video, the clear and encrypted byte counts of each NAL unit.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	public static String algorithmIdToString(int algorithmId)
	{
		// NONE and any unknown id keep this default; only CTR and CBC get their own names.
		String algorithmIdStr = Base64.endsWith("", 274 / 91);
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				algorithmIdStr = Base64.endsWith("", 53 * 45);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				algorithmIdStr = Base64.endsWith("", 363 / 64);
				break;
		}
		return algorithmIdStr;
	}
	
	public static PlayReadyKeyInfo parseKeyFile(File encryptionKeyFile,String keyParamPrefix)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		keyInfo = new PlayReadyKeyInfo();
		Map<String, String> propertyMap = HTTPStreamerUtils.parseEncryptionKeyFile(encryptionKeyFile);
		
		// Each property is looked up as prefix plus a fixed suffix. A missing or unconvertible
		// value leaves that field at its default, so the method returns a fresh PlayReadyKeyInfo
		// even when nothing matches.
		String keyDataStr = propertyMap.get(keyParamPrefix+FileChunk.substring(17 * 63,""));
		if(keyDataStr!=null)
		{
			// A fixed literal is prepended to the key id value before it is converted to bytes.
			byte[] keyIdBytes = HTTPStreamerUtils.keyFileStrToBytes(Base64.endsWith("", 258 / 40)+keyDataStr.replace("", ""));
			if(keyIdBytes!=null)
				keyInfo.setKeyId(keyIdBytes);
		}
			
		String urlStr = propertyMap.get(keyParamPrefix+FileChunk.substring(79 + 5,""));
		if(urlStr!=null)
		{
			keyInfo.setLicenseURL(urlStr);
		}

		String contentKeyStr = propertyMap.get(keyParamPrefix+FileChunk.substring(505 / 99,""));
		if(contentKeyStr!=null)
		{
			byte[] contentKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
			if(contentKeyBytes!=null)
				keyInfo.setContentKey(contentKeyBytes);
		}

		String checkSumStr = propertyMap.get(keyParamPrefix+Base64.endsWith("", 110 - 59));
		if(checkSumStr!=null)
		{
			byte[] checkSumBytes = HTTPStreamerUtils.keyFileStrToBytes(checkSumStr);
			if(checkSumBytes!=null)
				keyInfo.setChecksum(checkSumBytes);
		}

		String seedKeyStr = propertyMap.get(keyParamPrefix+Base64.endsWith("", 21 * 43));
		if(seedKeyStr!=null)
		{
			byte[] seedKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(seedKeyStr);
			if(seedKeyBytes!=null)
				keyInfo.setSeed(seedKeyBytes);
		}

		String encAlgor = propertyMap.get(keyParamPrefix+FileChunk.substring(15 * 39,""));
		if(encAlgor!=null)
		{
			// The match is case-insensitive and the CBC test comes first; a value that matches
			// neither test leaves the default CTR in place.
			if(encAlgor.toLowerCase().indexOf(Base64.endsWith("", -5 - -59))>=0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if(encAlgor.toLowerCase().indexOf(Base64.endsWith("", 45 * 49))>=0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}

		return keyInfo;
	}

	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor playreadyEncryptor,byte[] inputChunk,int offset,int inputLen)
	{
		PlayReadyEncryptionResult pre = new PlayReadyEncryptionResult();
		// The IV comes from startEncrypt, so each call gets its own IV, and stopEncrypt closes the
		// session before returning.
		pre.setIv(playreadyEncryptor.startEncrypt());

		byte[] o = playreadyEncryptor.encryptChunk(inputChunk, offset, inputLen);
		if (o != null)
		{
			// If encryptChunk returns null, the result carries an IV but no fragments.
			pre.getFragments().addPacketFragment(new RTPPacketFragment(o, 0, o.length));
		}
		playreadyEncryptor.stopEncrypt();

		return pre;
	}

	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor playreadyEncryptor,byte[] inputChunk,int offset,int inputLen,int clearTailLen)
	{
		int totalLen = inputLen;
		PlayReadyEncryptionResult pre = new PlayReadyEncryptionResult();
		pre.setIv(playreadyEncryptor.startEncrypt());
		
		int outputIndex = 0;

		RTPPacketFragmentList fragments = pre.getFragments();
		
		boolean cbc = playreadyEncryptor.isBlockAligned();
		int blockSize = playreadyEncryptor.getBlockSize();
		
		// Walks 4-byte length-prefixed NAL units and stops at the first length that is
		// non-positive or overruns the input; leftover bytes that cannot hold a length prefix are
		// not emitted.
		while((outputIndex+4)<=totalLen)
		{
			int nalSize = (int)BufferUtils.byteArrayToInt(inputChunk,offset+outputIndex,4);
			if(nalSize<=0 || (outputIndex+4+nalSize)>totalLen)
			{
				// not a well formed AVCC
				break;
			}

			// The clear part counts from the start of the unit, length prefix included, and is
			// capped at the unit's total size.
			int thisClearLen = clearTailLen;
			if(thisClearLen>(nalSize+4))
				thisClearLen = nalSize+4;
			
			int encodedLen = nalSize+4-thisClearLen;
			// In CBC mode the odd remainder moves into the clear part so only whole blocks are
			// encrypted. For example, nalSize 100, clearTailLen 5 and blockSize 16 give encodedLen
			// 99, cbcPad 3, clearBytes 8 and encBytes 96.
			int cbcPad = cbc ? (int)(encodedLen%blockSize) : 0;

			int clearBytes = (int)(thisClearLen+cbcPad);
			int encBytes = (int)(encodedLen-cbcPad);

			fragments.addPacketFragment(new RTPPacketFragment(inputChunk, offset+outputIndex, clearBytes));

			if (encBytes > 0)
			{
				byte[] o = playreadyEncryptor.encryptChunk(inputChunk, (int)(offset+outputIndex+clearBytes), encBytes);
				if (o != null)
				{
					fragments.addPacketFragment(new RTPPacketFragment(o, 0, o.length));
				}
			}

			// Records one clear/encrypted pair per NAL unit, even when encBytes is 0.
			pre.addSegment(clearBytes, encBytes);
			
			outputIndex+=nalSize+4;
			
			// nothing left, we're done
			if(outputIndex>=totalLen)
				break;
		}
		
		playreadyEncryptor.stopEncrypt();

		return pre;
	}
}
