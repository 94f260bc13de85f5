/*
 * One shared registry, created on first use under a class lock, gives out one reader per absolute
 * path. Everyone using the same file therefore shares its cached map and its reload checks. Two
 * File objects that resolve to the same absolute path get the same reader.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The password files in use, one reader per file.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;
	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
