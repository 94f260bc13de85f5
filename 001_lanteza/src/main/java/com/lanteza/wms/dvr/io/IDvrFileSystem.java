package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

/**
 * The storage of one DVR stream: containers (chunk groups) of artifacts (chunks, manifests) under
 * the stream container of a base path.
 */
public interface IDvrFileSystem
{
	public static final String separator = File.separator;

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public String getBasePath();

	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String destinationContainerName);
	public boolean doesStreamContainerExist(String streamContainerName);

	public String[] listContainers();
	public String[] listContainerArtifacts(String containerPath);
	public boolean createContainer(String containerName);
	public boolean rename(String oldName, String newName);
	public boolean exists(String artifactPath);
	public boolean exists(String containerName, String artifactName);
	public boolean delete(String artifactPath);
	public boolean delete(String containerName, String artifactName);
	public long getSize(String artifactPath);
}
