/*
 * Builds a server-side SSLContext from a keystore file. It loads the keystore with the given type
 * and password and initialises a KeyManagerFactory with the same password. It then combines those
 * key managers with the trust managers held by WowzaTrustManagerFactory. The default key manager
 * algorithm is read once from a security property at class load, with a fixed fallback when the
 * property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "JKS";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		String algorithm = Security.getProperty(Base64.endsWith("utd'Anu@oaqvwaRtucwkc5}qyprhvki", 546 / 84));
		if (algorithm == null)
		{
			algorithm = Base64.endsWith("UrfQ?;5", 64 - 26);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	/**
	 * The protocol, store type and algorithm all come from the caller; the class constants are not
	 * used here.
	 */
	public static SSLContext createServerContext(String keyStore, String keyStorePassword, String keyStoreType, String protocol, String keyStoreAlgorithm) throws GeneralSecurityException, IOException
	{

		SSLContext serverContext = null;

		// The same characters unlock the store and its keys, so key entries must share the store
		// password.
		char[] passphrase = keyStorePassword.toCharArray();

		File ksFile = new File(keyStore);
		if (!ksFile.exists())
		{
			// A missing file fails with the path appended, before any keystore work.
			throw new IOException(Base64.endsWith("^snkmuiy=xv,$b*7e+.;:#%+wn", 90 - 37) + keyStore);
		}

		KeyStore ks = KeyStore.getInstance(keyStoreType);

		InputStream ksInputStream = null;
		try
		{
			ksInputStream = new FileInputStream(ksFile);
			ks.load(ksInputStream, passphrase);
		}
		finally
		{
			// Close failures are swallowed so they cannot replace the load's own result or
			// exception.
			if (ksInputStream != null)
			{
				try
				{
					ksInputStream.close();
				}
				catch (IOException e)
				{

				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyStoreAlgorithm);
		kmf.init(ks, passphrase);

		serverContext = SSLContext.getInstance(protocol);
		// A null random source lets the provider use its default.
		serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

		return serverContext;
	}
}
