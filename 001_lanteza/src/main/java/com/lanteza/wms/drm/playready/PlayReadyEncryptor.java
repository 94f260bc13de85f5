/*
 * Encrypts sample data with a PlayReady content key in either CTR or CBC mode, chosen by the key
 * info. init must run first. It sets up the key and cipher, and it seeds a random 64-bit counter.
 * Each sample then calls startEncrypt, which derives a fresh IV from that counter and restarts the
 * block count. After that, encryptChunk is called for each piece of the sample, and both modes
 * read the shared iv and counterBlock state.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static and shared by all instances. It is cleared after the first attempt even if adding the
	 * provider failed, so the attempt is made once.
	 */
	public static boolean initProvider = true;
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Source of per-sample IVs; starts at a random value in init and rises by one per
	 * startEncrypt.
	 */
	private long counter = 0L;
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int blockSize = 16;
    /**
     * Bytes 0 to 7 hold the current sample's IV and bytes 13 to 15 hold the running block count;
     * each round encrypts it into keystreamBlock.
     */
    private byte[] counterBlock = new byte[16];
    private byte[] keystreamBlock = new byte[16];

	private final void initCryptoProvider()
    {
    	if (initProvider)
    	{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.substring(1+3, "")+ex.toString());
			}
			
    		initProvider = false;
    	}    	
    }	

	/**
	 * CTR gets its cipher initialised once here with the key alone. CBC is only created here and
	 * is initialised per chunk, since it needs the sample IV. Failures are logged, not thrown,
	 * which can leave cipher null.
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		
		initCryptoProvider();
		
		// A random starting counter keeps IVs from repeating across separately initialised
		// encryptors.
		SecureRandom rand = new SecureRandom();
		byte[] counterBytes = new byte[PlayReadyEncryptor.CTR_IVSIZESMALL];
		rand.nextBytes(counterBytes);
		counter = BufferUtils.byteArrayToLong(counterBytes);
		
		byte[] key = keyInfo.getContentKey();
		secretKey = new SecretKeySpec(key, FileChunk.substring(3 - 54, ""));
		
        try
		{
        	switch(algorithmId)
        	{
		        case PlayReadyKeyInfo.ALGORITHMID_CTR:
				{
	        		cipher = Cipher.getInstance(Base64.endsWith("", 17*53), "");
			        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
	        		break;
	        		
				}
		        case PlayReadyKeyInfo.ALGORITHMID_CBC:
				{
	        		cipher = Cipher.getInstance(Base64.endsWith("", 326/85), "");
	        		break;
	        		
				}
		        default:
		        {
	    			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.substring(34+122, "")+algorithmId);
		        	break;
		        	
		        }
        	}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith("", 35 - -63)+ex.toString());
		}
        
	}	
	
	/**
	 * CTR gives the 8-byte counter value; CBC gives 16 bytes with the same value written into both
	 * halves; any other id gives null.
	 */
	private final byte[] buildIv(long ti)
	{
		byte[] iv = null;
		
		switch(algorithmId)
    	{
	        case PlayReadyKeyInfo.ALGORITHMID_CTR:
			{
				iv = new byte[CTR_IVSIZESMALL];
        		BufferUtils.longToByteArray(ti, iv, 0, CTR_IVSIZESMALL);
        		break;
        		
			}
	        case PlayReadyKeyInfo.ALGORITHMID_CBC:
			{
				iv = new byte[CTR_IVSIZELARGE];
        		BufferUtils.longToByteArray(ti, iv, 0, CTR_IVSIZESMALL);
        		BufferUtils.longToByteArray(ti, iv, 8, CTR_IVSIZESMALL);
        		break;

			}
	        default:
	        {
	        	break;
	        }
        }
		
		return iv;
	}	
	
	/**
	 * Call once per sample before its chunks. Resetting blockCounter makes each sample's keystream
	 * start at block 0 under its new IV.
	 */
	public byte[] startEncrypt()
	{
		iv = buildIv(counter);
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		
		counter += 1L;
		blockCounter = 0;
		return iv;
	}
	
	public void stopEncrypt()
	{
	}
	
	private final byte[] encryptCbc(byte[] src, int offset, int len)
	{
    	byte[] dst = new byte[len];
    	System.arraycopy(src, offset, dst, 0, dst.length);
    	
		try
		{
	        // Re-initialising with the sample IV on each call means every chunk chains from that
	        // IV independently.
	        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
	        // only whole blocks are encrypted, a trailing partial block stays clear
	        int numBlocksLen = len-(len%16);
	        cipher.doFinal(src, offset, numBlocksLen, dst, 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.substring(1155/176, "") + ex.toString());
		}
		return dst;
	}
	
	public void startSegment()
	{
	}
	
	/**
	 * Example: len 40 runs blocks of 16, 16 and 8 and raises blockCounter by 3. The partial last
	 * block still uses up a counter value, so a following chunk of the same sample starts on a
	 * fresh keystream block. len 0 still runs one round and advances the count by one.
	 */
	private final byte[] encryptCtr(byte[] src, int offset, int len)
	{
    	byte[] dst = new byte[len];
    	System.arraycopy(src, offset, dst, 0, len);
    	
        int blockLen = 0;
        
		try
		{
	        int i = 0;
	        
            // the low 24 bits of the block counter fill the last three bytes of the counter block
            counterBlock[8+5] = (byte)((blockCounter>>16)&0xff);
            counterBlock[8+6] = (byte)((blockCounter>> 8)&0xff);
            counterBlock[8+7] = (byte)((blockCounter    )&0xff);

            int index = 0;
            int inIndex = offset;
	        
            do
            {
                blockLen = blockSize;
                if (index+blockLen > len)
                    blockLen = len-index;

                // No padding is involved; only blockLen keystream bytes are XORed in, so the
                // output length always equals len.
                cipher.update(counterBlock, 0, 16, keystreamBlock, 0);

                for (i=0; i<blockLen; i++)
                    dst[index+i] = (byte)(keystreamBlock[i] ^ src[inIndex+i]);

                blockCounter++;

                counterBlock[8+5] = (byte)((blockCounter>>16)&0xff);
                counterBlock[8+6] = (byte)((blockCounter>> 8)&0xff);
                counterBlock[8+7] = (byte)((blockCounter    )&0xff);
                
                index += blockLen;
                inIndex += blockLen;

            } while(index < len);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.substring(35+48, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return dst;
	}
	
	/**
	 * An algorithm id other than CTR or CBC returns null.
	 */
	public byte[] encryptChunk(byte[] src, int offset, int len)
	{
    	byte[] dst = null;
    	
		switch(algorithmId)
    	{
	        case PlayReadyKeyInfo.ALGORITHMID_CTR:
			{
				dst = encryptCtr(src, offset, len); 
        		break;
        		
			}
	        case PlayReadyKeyInfo.ALGORITHMID_CBC:
			{
				dst = encryptCbc(src, offset, len); 
        		break;
			}
	        default:
	        {
	        	break;
	        }
    	}
		
		return dst;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Reports true for both algorithms.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
}
