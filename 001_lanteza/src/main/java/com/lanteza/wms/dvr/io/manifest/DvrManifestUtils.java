package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrManifestUtils
{
	/**
	 * Returns the name of the manifest that lists the entries of a container: the container's own (last) name.
	 */
	public static String createContainerManifestName(String containerName)
	{
		String name = containerName == null ? "" : containerName;
		int pos = name.lastIndexOf(IDvrFileSystem.separator);
		if (pos >= 0)
			name = name.substring(pos + IDvrFileSystem.separator.length());
		return name;
	}
}
