package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Reads the manifest of a DVR store back from its file system. The entry lines of the containers'
 * manifests (DvrManifestEntry.getManifestRepresentation()) are in a hidden format: only the main manifest
 * is read, and the manifest comes back without entries.
 */
public class DvrManifestReader
{
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected DvrManifestHolder mainManifestInfo = null;
	protected IDvrManifest manifest = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	/**
	 * Loads the main manifest; false where there is none.
	 */
	public boolean loadManifestFromFileSystem()
	{
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		mainManifestInfo = parser.retrieveManifest();
		if (mainManifestInfo == null)
			return false;

		manifest = new DvrInternalManifest();
		return true;
	}
}
