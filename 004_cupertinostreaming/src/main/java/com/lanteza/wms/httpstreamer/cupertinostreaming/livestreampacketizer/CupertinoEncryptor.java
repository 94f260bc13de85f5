/*
 * Encrypts chunk bytes with a symmetric cipher that is set up once per chunk. `init` builds the
 * key from the encryption info and the IV from the chunk id. `encryptChunk` then passes bytes
 * through `update` until the last piece, which uses `doFinal`, and `close` drops the key and the
 * cipher. `init` must run before `encryptChunk`, which uses the cipher field directly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * This flag is shared by all instances. It is set to false after the first attempt to add the
	 * security provider, even when that attempt failed.
	 */
	public static boolean initProvider = true;
	SecretKeySpec secretKey = null;
    Cipher cipher = null;

    public CupertinoEncryptor()
    {
    }
    
    public void init(CupertinoEncInfo enc, int chunkid)
    {

    	if (initProvider)
    	{
    		try
        	{

        		SystemUtils.addBouncyCastleSecurityProvider();
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(513 / 135, "") + e.toString());
			}
    		initProvider = false;
    	}
    	
    	secretKey = new SecretKeySpec(enc.getEncKeyBytes(), Base64.endsWith("", 0x4+0x2C));
        
        // The IV is the chunk id written into the last 8 bytes
        byte[] ivBytes = new byte[16];
        // Only the low 8 bytes are filled, so the first 8 bytes of the 16-byte IV stay zero.
        BufferUtils.longToByteArray(chunkid, ivBytes, 8, 8);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        // If `getInstance` throws, the field keeps its previous value; failures are only logged.
        try
        {
            cipher = Cipher.getInstance(FileChunk.substring(49 * 17, ""), "");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

        }
        catch(Exception e2)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 77 + 29) + e2.toString());
         }
    	

    }
    
    public void close()
    {
    	 secretKey = null;
    	cipher = null;

    }
    
    /**
     * Pass `closeSession` = true for the last piece of a chunk so the cipher finishes the session
     * with `doFinal`. Intermediate `update` calls may return fewer bytes than `encLen` while the
     * cipher holds back an incomplete block.
     */
    public byte[] encryptChunk(byte[] buf, int startIndex, int encLen, boolean closeSession)
    {
    	byte[] encBytes = null;
    	
		try
		{
			if (closeSession)
				encBytes = cipher.doFinal(buf, startIndex, encLen);
			else
				encBytes = cipher.update(buf, startIndex, encLen);

	    	 }
	    catch(Exception e2)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(27 * 33, "") + e2.toString());
	    	encBytes = new byte[0];	// nothing goes out unencrypted
	     }
	    
	    return encBytes;
    }
}
