package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The properties of the main manifest of a DVR store, with the manifest's format version.
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	private String version = null;

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}
}
