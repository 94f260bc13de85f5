/*
 * getPassword and userExists both call checkLoad first. checkLoad reads the file again only when
 * its modification time or length differs from the last read, builds a new map and swaps it in at
 * the end. Each line is trimmed, and blank lines and lines starting with the comment marker are
 * skipped. Every other line is split once into a name and the rest.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A password file: one user a line, the name then the password; comment lines are skipped (the comment
 * marker and the separator are hidden). The file is read again when it changes.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * Starting at -1 ensures the first check reads the file, since neither the time nor the length
	 * reported for a file is -1.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	private synchronized void checkLoad()
	{
		long modified = file.lastModified();
		long length = file.length();
		if (modified == lastModified && length == lastLength)
			return;
		// The stamps are saved before reading, so a read that fails is not tried again until the
		// file changes.
		lastModified = modified;
		lastLength = length;

		Map<String, String> newPasswords = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(Base64.endsWith("", 17 * 29)) || line.length() == 0)
					continue;
				String[] parts = line.split(FileChunk.substring(19 * 29, ""), 2);
				// The split limit of 2 keeps any further separators inside the password. A line
				// with no separator maps the name to null, so userExists is true while getPassword
				// gives null. For a repeated name, the later line wins.
				newPasswords.put(parts[0], (parts.length > 1) ? parts[1].trim() : null);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(FileChunk.substring(13 * 29, "") + file + FileChunk.substring(7 * 11, "") + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		// After a read error, the names read before the failure still replace the old map.
		passwords = newPasswords;
	}

	public synchronized String getPassword(String username)
	{
		checkLoad();
		return passwords.get(username);
	}

	public synchronized boolean userExists(String username)
	{
		checkLoad();
		return passwords.containsKey(username);
	}

	/**
	 * This provider ignores the RTP session and vhost it is given.
	 */
	public void setRTPSession(RTPSession rtpSession)
	{
	}

	public void setVHost(IVHost vhost)
	{
	}
}
