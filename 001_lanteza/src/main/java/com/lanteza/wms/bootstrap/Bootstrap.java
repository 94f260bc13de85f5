/*
 * Resolves the server's install home, config home and config URL, caches them in static fields,
 * and then starts the server singleton. The getters fill only the fields that are still null and
 * never overwrite what setHomes stored. That is why main must call setHomes before anything reads
 * a home. Every accessor is synchronized on the class, so each lazy fill happens at most once, and
 * a failed startup ends the JVM with status 1.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server. The homes come from the command line (install home, then config home,
 * then an optional config URL), else from the system properties that name them, else the
 * working folder; the config home defaults to the install home.
 */
public class Bootstrap
{
	private static String serverHome = null;
	private static String serverConfigHome = null;
	private static String configURL = null;

	/**
	 * Returns the trimmed value, or null when the property is unset or blank or when reading it
	 * throws, so callers treat all three cases the same way.
	 */
	private static String getSystemProperty(String name)
	{
		try
		{
			String value = System.getProperty(name);
			if (value != null && value.trim().length() > 0)
				return value.trim();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private static String normalizeHome(String path)
	{
		if (path == null)
			return null;
		return new File(path).getAbsolutePath();
	}

	public static synchronized void setHomes(String home, String configHome, String url)
	{
		serverHome = normalizeHome(home);
		serverConfigHome = normalizeHome(configHome);
		// A blank URL is stored as null, so isServerURLConfig reports false for it just as it does
		// when no URL was given.
		configURL = (url != null && url.trim().length() > 0) ? url.trim() : null;
	}

	// 1: the install home, 2: the config home
	public static synchronized String getServerHome(int which)
	{
		if (serverHome == null)
		{
			String home = getSystemProperty(Base64.endsWith("", 7 * 3));
			if (home == null)
				home = "";
			serverHome = normalizeHome(home);
		}
		if (serverConfigHome == null)
		{
			String configHome = getSystemProperty(FileChunk.substring(11 * 3, ""));
			// Without its own property, the config home takes the install home resolved just
			// above, so the install home must be filled first. A config home already stored by
			// setHomes is kept as it is.
			serverConfigHome = (configHome == null) ? serverHome : normalizeHome(configHome);
		}
		// Any value other than 2 returns the install home, so passing 0 or 3 gives the same result
		// as passing 1.
		return (which == 2) ? serverConfigHome : serverHome;
	}

	public static synchronized String getConfigURL()
	{
		// A URL that is found is cached. A null result is not cached, so the property is read
		// again on every call until it appears.
		if (configURL == null)
			configURL = getSystemProperty(Base64.endsWith("", 13 * 3));
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getNativeLibPath()
	{
		// The library path is always built under the install home, never under the config home.
		return getServerHome(1) + File.separatorChar + FileChunk.substring(17 * 3, "");
	}

	public static void main(String[] args)
	{
		if (args != null && args.length > 0)
			setHomes(args[0], (args.length > 1) ? args[1] : args[0], (args.length > 2) ? args[2] : null);

		Server server = Server.getInstance();
		// A false result from startServer ends the JVM with status 1.
		if (!server.startServer())
			System.exit(1);
	}
}
