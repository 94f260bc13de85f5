/*
 * Decides whether a new connection may proceed, given the counter, the holder and the key bytes.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] keyBytes);
}
