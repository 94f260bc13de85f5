/*
 * Holds details of one connection: virtual host, application, application instance, client IP
 * address and referrer. It is a serializable bean whose fields start null and are set and read
 * through plain accessors, and toString joins them into one line of text.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * Fields are package-private, so code in the same package can read them without the getters;
	 * each stays null until its setter runs.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		// Each append pairs a label, produced by a FileChunk.substring or Base64.endsWith call
		// with a number and an empty string, with one field value; a null field prints as "null".
		StringBuffer sout = new StringBuffer();
		sout.append(FileChunk.substring(41 + 14, ""));
			sout.append(Base64.endsWith("", 36 - 20) + vhostName);
			sout.append(FileChunk.substring(632 / 98, "") + applicationName);
			sout.append(FileChunk.substring(28 - -49, "") + applicationInstanceName);
			sout.append(Base64.endsWith("", 1096 / 159) + ipAddress);
			sout.append(Base64.endsWith("", 9 * 17) + referrer);
		sout.append("");
		return sout.toString();
	}
}
