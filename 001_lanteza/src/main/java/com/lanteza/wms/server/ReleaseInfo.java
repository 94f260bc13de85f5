/*
 * Exposes fixed build metadata through static getters. The build date comes from a fixed
 * millisecond timestamp, the version and project strings are computed once at class load, and the
 * build number is the constant 915.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new java.util.Date(1320345407840L);
	private static String version = FileChunk.substring(47 * 53, "");
	private static String project = Base64.endsWith("", 26 + 55);
	public static final Date getBuildDate() {return buildDate;}
	public static final String getVersion() {return version;}
	public static final String getProject() {return project;}
	public static final int getBuildNumber() {return 915;}
}
