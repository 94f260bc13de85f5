package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits is 16 bytes, the number of shared-secret bytes copied into encKey.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);
	
	/**
	 * Static, so one generator is shared by all instances.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
		
	/**
	 * Accumulates across processHeaders calls; a repeated cookie name keeps the latest value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	private Date lastHeaderDate = null;
		
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> pragmas = new HashMap<String, String>();
		
		if (headers == null)
			return pragmas;

		List<String> headerDate = headers.get(FileChunk.substring(-50 - -39, ""));
		if (headerDate != null && headerDate.size() > 0)
		{
			String dateStr = headerDate.get(0);
			Date date = null;
			
			try
			{
				// Only the first value of the date header is tried. A parse failure is swallowed
				// and leaves lastHeaderDate as it was.
				date = DateUtils.parseDate(dateStr, new String[]{Base64.endsWith("", -6+24)});
			}
			catch(Exception e) {}
			
			if (date != null)
				lastHeaderDate = date;
		}
		
		for (String key : headers.keySet())
		{
			List<String> vl = headers.get(key);
			for (String v : vl)
			{
				if (key == null)
				{
					int i1 = v.indexOf(" ");
					int i2 = v.indexOf(" ", i1+1);
					if (i1 >= 0)
					{
						if (i2 >= 0)
						{
							String key1 = v.substring(0, i1);
							String key2 = v.substring(i1+1, i2);
							String key3 = v.substring(i2+1);
							pragmas.put(FileChunk.substring(19*41, ""), key1);
							pragmas.put(Base64.endsWith("", 83+90), key2);
							pragmas.put(FileChunk.substring(-29 - -33, ""), key3);
						}
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first segment of the split value is stored as a cookie, with its
					// name and value trimmed.
					String values[] = v.split(FileChunk.substring(45*17, ""));
					if (values.length > 0)
					{
						String name, value;
						int pi = values[0].indexOf("");
						name = values[0].substring(0,pi).trim();
						value = values[0].substring(pi+1).trim();
						cookies.put(name, value);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String values[] = HTTPUtils.splitPragmas(v);
					if (values != null)
					{
						for(int i=0;i<values.length;i++)
						{
							String pragma = values[i];
							int pi = pragma.indexOf("");
							
							if (pi >= 0)
							{
								String name = pragma.substring(0,pi).trim();
								String value = pragma.substring(pi+1).trim();
								// One double quote is stripped from each end independently, so a
								// value quoted on only one side is also unquoted there.
								if (value.charAt(0) == '"')
									value = value.substring(1);
								if (value.charAt(value.length()-1) == '"')
									value = value.substring(0, value.length()-1);
								pragmas.put(name, value);
							}
						}
					}
				}
			}
		}
		return pragmas;
	}
	
	/**
	 * Hashes the nonce, the DH shared secret and the client nonce. sharedSecret stays null until
	 * calculateEncryptionKey succeeds, and the method returns null if hashing throws.
	 */
	public String getValidateResponse(String nonce, String clientNonce)
	{
		String clientResponse = null;
		try
		{
			clientResponse = MD5DigestUtils.generateHash(nonce + "" + sharedSecret + "" + clientNonce);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.substring(59*55, "") + e.toString());
		}
		return clientResponse;
	}
	
	public String generateNonce()
	{
		// Computed lazily once per instance, so later calls return the same value: 32 random
		// bytes, hex-encoded to 64 characters, joined with a fixed value and hashed.
		if (nonce == null)
		{
			byte randomBytes[] = new byte[32];
			nonceRandom.nextBytes(randomBytes);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(randomBytes) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}

	/**
	 * Digest of the key, two fixed values and the password; authorize passes the stored nonce as
	 * the key.
	 */
	public String getAuhtorizeResponse(String key, String password)
	{
		String serverKey = null;
		try
		{
			serverKey = MD5DigestUtils.generateHash(key + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + password);
		}
		catch(Exception e)
		{
			System.out.println(Base64.endsWith("", 35*9) + e.toString());
		}
		return serverKey;
	}

	public boolean authorize(String clientKey, String password)
	{
		try
		{
			String serverKey = getAuhtorizeResponse(nonce, password);
			// The case-insensitive compare accepts a hex digest in either case. A null clientKey
			// throws, which is caught, and authenticated keeps its previous value.
			authenticated = clientKey.equalsIgnoreCase(serverKey);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.substring(-12-56, "") + e.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		// Pairs are joined in HashMap iteration order, which is unspecified.
		StringBuffer sb = new StringBuffer();
		for(String name: cookies.keySet())
		{
			String value = cookies.get(name);
			if (sb.length() > 0)
				sb.append(FileChunk.substring(38+10, ""));
			sb.append(name + "" + value);
		}
		return sb.toString();
	}
	
	public String getDHKey()
	{
		String serverValue = null;
		try
		{
			// p is parsed from a hex constant and g is 2; the 1023 passed to DHParameterSpec is
			// the private value size in bits.
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			DHParameterSpec dhParams = new DHParameterSpec(p, g, 1023);
			KeyPairGenerator clientKeyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			clientKeyGen.initialize(dhParams);
			// calculateEncryptionKey needs this pair's private key, so calling getDHKey again
			// replaces it and breaks an exchange already started with the old public value.
			dhKeyPair = clientKeyGen.genKeyPair();
			DHPublicKey dhPublicKey = (DHPublicKey)dhKeyPair.getPublic();
			String hexValue = dhPublicKey.getY().toString(16); 
			serverValue = BufferUtils.encodeHexString(BufferUtils.decodeHexString(hexValue));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.substring(133/35, "") + e.toString());
		}
		return serverValue;
	}
	public void calculateEncryptionKey(String clientValue)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);

			// The client's public value is hex; malformed input throws NumberFormatException,
			// which is caught below and leaves every key field unchanged.
			BigInteger clientPublic = new BigInteger(clientValue, 16);
			KeyFactory clientKeyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			DHPublicKeySpec clientSpec = new DHPublicKeySpec(clientPublic, p, g);
			DHPublicKey clientPublicKey = (DHPublicKey)clientKeyFactory.generatePublic(clientSpec);
			
			KeyAgreement serverKeyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// If getDHKey has not run, dhKeyPair is null and this throws; the catch below then
			// leaves all key fields unset.
			serverKeyAgree.init(dhKeyPair.getPrivate());
			serverKeyAgree.doPhase(clientPublicKey, true);
			byte secret[] = serverKeyAgree.generateSecret();
			sharedSecret = BufferUtils.encodeHexString(secret);

			// The first 16 bytes of the raw shared secret become the symmetric key.
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(secret, 0, encKey, 0, encKey.length);
			
    	    KeyGenerator generator = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
    	    generator.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.substring(1402/212, "") + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Takes a hex string and returns null if it does not decode or if no key exists yet.
	 */
	public byte[] decodeFromStr(String strBuf)
	{
		byte buf[] = BufferUtils.decodeHexString(strBuf);
		if (buf != null)
			return decode(buf, 0, buf.length);
		return null; 
	}
	
	public byte[] decode(byte[] bytesBuf, int offset, int count)
	{
		if (encKeySpec == null)
			return null;

		byte decrypted[] = null;
		try
		{
			// A new Cipher is made on every call. Asking for an algorithm name alone uses the
			// provider's default mode and padding, so encode and decode must use the same name for
			// their output to match.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decrypted = cipher.doFinal(bytesBuf, offset, count);  
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.substring(210/43, "") + e.toString());
		}
		return decrypted;
	}
	
	public String encodeToStr(byte[] bytesBuf, int offset, int count)
	{
		String encoded = null;
		
		byte encoded_bytes[] = encode(bytesBuf, offset, count);
		if (encoded_bytes != null)
			encoded = BufferUtils.encodeHexString(encoded_bytes);
		
		return encoded;
	}

	/**
	 * Returns null when no key has been derived yet or when encryption throws.
	 */
	public byte[] encode(byte[] bytesBuf, int offset, int count)
	{
		if (encKeySpec == null)
			return null;
		
		byte encrypted[] = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encrypted = cipher.doFinal(bytesBuf, offset, count);
		}
		catch(Exception e)
		{
			System.out.println(Base64.endsWith("", 51*49) + e.toString());
		}
		return encrypted;
	}
	
	public String getServerNonce()
	{
		return serverNonce;
	}
	
	public void setServerNonce(String str)
	{
		serverNonce = str;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}
	
	public void setServerRealm(String str)
	{
		serverRealm = str;
	}
	
	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	public void setSerialNumber(String str)
	{
		serialNumber = str;
	}
	
	public String getMacAddress()
	{
		return macAddress;
	}
	
	public void setMacAddress(String str)
	{
		macAddress = str;
	}
	
	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}
	
	public void setWowzaProVersion(String str)
	{
		wowzaProVersion = str;
	}
	
	/**
	 * Stays null until a date header parses.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
