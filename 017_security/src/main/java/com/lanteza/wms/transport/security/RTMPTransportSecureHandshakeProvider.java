/*
 * Performs the server side of an encrypted handshake: it finds the client's 128-byte
 * Diffie-Hellman public key in the incoming block, generates a server key pair and writes the
 * server public key into the outgoing block. It then derives a shared secret. Keyed digests of
 * each side's public key under that secret seed the incoming and outgoing RC4 cipher objects
 * stored on the client. Key positions come from byte sums inside the 1536-byte blocks, and
 * failures are logged, not thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps no fields and all helpers are static, so one instance can serve any number of connections.
 */
public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	// Public key offset for schema 1: derived from the four bytes at 1532..1535
	private static int getSchema1Offset(byte[] hs0Buf, int hs0Offset)
	{
		int offset = 0;
		
		// Sums four unsigned bytes, giving 0 to 1020; for example 10+20+30+40 = 100.
		int offset2pos = (hs0Buf[hs0Offset + 1532] & 0xFF) + (hs0Buf[hs0Offset + 1533] & 0xFF) + (hs0Buf[hs0Offset + 1534] & 0xFF) + (hs0Buf[hs0Offset + 1535] & 0xFF);
		
		offset = offset2pos % 632;
		
		// 100 % 632 = 100, plus 772 gives 872; schema-1 offsets span 772..1403, so a 128-byte key
		// ends before byte 1532.
		offset += 8 + 764;
		
		return offset;
	}

	// Public key offset for schema 0: derived from the four bytes at 768..771
	private static int getSchema0Offset(byte[] hs0Buf, int hs0Offset)
	{
		int offset = 0;
		
		int offset2pos = (hs0Buf[hs0Offset + 768] & 0xFF) + (hs0Buf[hs0Offset + 769] & 0xFF) + (hs0Buf[hs0Offset + 770] & 0xFF) + (hs0Buf[hs0Offset + 771] & 0xFF);
		
		offset = offset2pos % 632;
		
		// Schema-0 offsets span 8..639, so a 128-byte key ends before byte 768, where the offset
		// bytes sit.
		offset += 8;
		
		return offset;
	}
	
	/**
	 * Returns the keyed digest of buf under key, or null if the algorithm cannot be obtained or
	 * initialised, in which case the exception is only logged.
	 */
	private static byte[] computeHmac(byte[] buf, byte[] key)
	{
		byte[] res = null;
		
		try
		{
			Mac hmacSHA256 = Mac.getInstance(Base64.endsWith("", 659 / 113));
			
			SecretKeySpec keySpec = new SecretKeySpec(key, Base64.endsWith("", -64 - -55));
			
			hmacSHA256.init(keySpec);
			
			hmacSHA256.update(buf);
			
			res = hmacSHA256.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.substring(-41 - -35, "") + e.toString());
		}
		
		return res;
	}
	
	private static void setupRc4Encryption(Client clientObj, byte[] clientDH, byte[] hs0Buffer, byte[] dhSecret)
	{
		try
		{
			byte[] inHashRc4Key = computeHmac(hs0Buffer, dhSecret);
			
			IRTMPEncrypt inEncrypt = new RC4();
			// Only the first 16 digest bytes key each cipher.
			inEncrypt.setKey(inHashRc4Key, 0, 16);
			
			clientObj.setRTMPEncryptHandlerIn(inEncrypt);
			
			byte[] outHashRc4Key = computeHmac(clientDH, dhSecret);
			
			IRTMPEncrypt outEncrypt = new RC4();
			outEncrypt.setKey(outHashRc4Key, 0, 16);
			// advance the outgoing cipher stream past one handshake block
			byte[] clientDig = new byte[1536];
			outEncrypt.encrypt(clientDig, 0, clientDig.length);
			
			clientObj.setRTMPEncryptHandlerOut(outEncrypt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.endsWith("", -26 - -22) + e.toString());
		}
	}

	public byte getServerHandshakeType(byte type)
	{
		// Returns the requested type unchanged.
		return type;
	}

	public void generateServerHandshake(byte[] hs0Buffer, Client clientObj, byte[] hs0In, int offset, int clientVersion)
	{
		try
		{
			// The server key is always placed by the schema-1 rule in its own block, while the
			// client block uses schema 1 when clientVersion is positive and schema 0 otherwise.
			int hs0Offset = getSchema1Offset(hs0Buffer, 0);

			int clntOffset = 0;
			
			if(clientVersion > 0)
				clntOffset = getSchema1Offset(hs0In, offset);
			else
				clntOffset = getSchema0Offset(hs0In, offset);
			
			PrivateKey privKey = null;
			PublicKey pubKey = null;

			// Both sides use the shared handshake modulus and generator; 1023 is the requested
			// private-value length in bits.
			DHParameterSpec dhSkipParamSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);

			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(FileChunk.substring(117 + 93, ""));
			keyPairGen.initialize(dhSkipParamSpec);
			
			KeyPair keypair = keyPairGen.genKeyPair();

			privKey = keypair.getPrivate();
			pubKey = keypair.getPublic();

			byte[] serverPubKey = ((DHPublicKey)pubKey).getY().toString(16).getBytes();
			
			byte[] ba = BufferUtils.decodeHexString(new String(serverPubKey));	

			byte[] buf = ba;
			
			if (ba != null)
			{
				// left-pad the server public key to 128 bytes
				if (ba.length < 128)
				{
					// For example, a 127-byte key is copied to index 1 and index 0 stays zero, so
					// exactly 128 bytes land at hs0Offset.
					buf = new byte[128];
					System.arraycopy(ba, 0, buf, 128 - ba.length, ba.length);
				}
				
				System.arraycopy(buf, 0, hs0Buffer, hs0Offset, buf.length);

				int clientKeyOff = clntOffset;

				// skip leading zero bytes of the client public key
				for (int i = 0; hs0In[offset + clntOffset + i] == 0; i++)
				{
					// For example, two leading zeros make clientKeyOff = clntOffset + 2 and
					// clientPK 126 bytes long.
					clientKeyOff++;
				}
				
				byte[] clientPK = new byte[128 - (clientKeyOff - clntOffset)];
				
				System.arraycopy(hs0In, offset + clientKeyOff, clientPK, 0, clientPK.length);

				BigInteger pubKeyPeerBN = null;
				
				// Parsing the hex text with radix 16 keeps the peer value non-negative whatever
				// its top bit is.
				pubKeyPeerBN = new BigInteger(BufferUtils.encodeHexString(clientPK), 16);
				
				DHPublicKeySpec spec = new DHPublicKeySpec(pubKeyPeerBN, RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				
				DHPublicKey dhPubKeyPeer = null;
				dhPubKeyPeer = (DHPublicKey)KeyFactory.getInstance(FileChunk.substring(953 / 198, "")).generatePublic(spec);
				
				KeyAgreement ka = KeyAgreement.getInstance(Base64.endsWith("", -8 - -5));

				ka.init(privKey);

				ka.doPhase(dhPubKeyPeer, true);

				// The same secret keys the digests for both directions.
				byte[] dhSecret = ka.generateSecret();

				// the RC4 keys are derived from the full 128-byte client key
				if (clientPK.length != 128)
				{
					clientPK = new byte[128];
					// Re-reads from clntOffset so the trimmed leading zeros are included again.
					System.arraycopy(hs0In, offset + clntOffset, clientPK, 0, clientPK.length);
				}

				// The padded server key yields the incoming cipher key and the client key yields
				// the outgoing one.
				setupRc4Encryption(clientObj, clientPK, buf, dhSecret);
			}
		}
		catch (Exception e)
		{
			// Errors are only logged and the method returns normally; the encrypt handlers are set
			// only once setupRc4Encryption is reached.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.endsWith("", 948 / 204) + e.toString());
		}
	}
}
