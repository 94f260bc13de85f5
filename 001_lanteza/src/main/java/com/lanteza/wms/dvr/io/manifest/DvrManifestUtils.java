package com.lanteza.wms.dvr.io.manifest;

public class DvrManifestUtils
{
	/**
	 * Returns the name of the manifest that lists the entries of a container: named after the container.
	 */
	public static String createContainerManifestName(String containerName)
	{
		return containerName;
	}
}
