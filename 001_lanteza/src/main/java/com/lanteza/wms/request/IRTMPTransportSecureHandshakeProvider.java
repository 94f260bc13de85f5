/*
 * Lets the handshake code hand off the encrypted case: one call picks the reply's handshake type,
 * and the other fills the server block.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * The RTMPE part of the server handshake (handshake type 6): the server's Diffie-Hellman key in its handshake
 * block and the client's RC4 ciphers.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte type);

	public void generateServerHandshake(byte[] hs0Buffer, Client clientObj, byte[] hs0In, int offset, int clientVersion);
}
