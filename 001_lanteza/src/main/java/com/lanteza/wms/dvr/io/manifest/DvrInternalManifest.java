package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest that belongs to no store: one read from a file system or received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super(null);
	}
}
