package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest that belongs to no store: the one read back from a file system.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super(null);
	}
}
