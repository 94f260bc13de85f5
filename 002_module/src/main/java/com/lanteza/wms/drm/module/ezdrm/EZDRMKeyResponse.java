/*
 * Holds the outcome of one key request, filled by EZDRMUtils.keyRequest: the HTTP status plus the
 * key id, content key, checksum and license URL read from the XML reply.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	
	/**
	 * HTTP status of the request, or 0 when no status was obtained.
	 */
	public int code = 0;

	public EZDRMKeyResponse()
	{
	}
	
	/**
	 * Joins fixed text pieces with the code and the four fields in turn; StringBuffer writes any
	 * null field as the text null.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.substring(55 * 57, ""));
		sb.append(FileChunk.substring(28 - -50, "")).append(code).append(FileChunk.substring(299 / 45, ""));
		sb.append(FileChunk.substring(392 / 122, "")).append(keyId).append(Base64.endsWith("", 24 - 11));
		sb.append(Base64.endsWith("", 43 * 31)).append(contentKey).append(FileChunk.substring(50 + 8, ""));
		sb.append(Base64.endsWith("", 839 / 156)).append(keyChecksum).append(FileChunk.substring(25 - -56, ""));
		sb.append(Base64.endsWith("", 1082 / 253)).append(licenseURL).append("");
		sb.append("");
		return sb.toString();
	}

}
