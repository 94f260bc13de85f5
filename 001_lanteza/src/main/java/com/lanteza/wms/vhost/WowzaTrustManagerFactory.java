/*
 * The trust managers are built once, in a static initializer, from the platform's default
 * algorithm. Initializing with a null key store makes JSSE use the JVM's default trust store.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers of the server's SSL contexts: the JVM's default ones.
 */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers;

	static
	{
		TrustManager[] managers = null;
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			managers = factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error(FileChunk.substring(23 * 7, "") + e.toString());
		}
		// If building fails, the error is logged and trustManagers stays null, so users must allow
		// for null.
		trustManagers = managers;
	}
}
