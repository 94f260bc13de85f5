package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;

public class SanJoseEncryptor
{
	private Cipher cipher = null;

	public SanJoseEncryptor(Cipher cipher)
	{
		this.cipher = cipher;
	}

	public byte[] encryptChunk(byte[] buf, int offset, int len, boolean isLast)
	{
		byte[] encBytes = null;
		try
		{
			if (isLast)
				encBytes = cipher.doFinal(buf, offset, len);
			else
				encBytes = cipher.update(buf, offset, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncryptor.class).error(e.toString());
		}
		return encBytes;
	}

	public void close()
	{
		cipher = null;
	}
}
