/*
 * Reads binary chunk data from a single file under the DVR root. init takes that root from the
 * file system's getBasePath, which the default file system sets to the container directory, and
 * fills the inherited path fields; reading itself is left to DirectRandomAccessReader.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * 基于文件的IDvrChunkReader实现, 从文件系统基本路径下的文件读取二进制数据.
 */

public class DvrFileChunkReader extends DirectRandomAccessReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;

	/**
	 * 将读取器指向文件系统基本路径下的给定文件.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;

		basePath = fileSystem.getBasePath();
		this.mediaName = mediaName;
		// mediaName is relative to the root, so a value with subdirectories resolves below it.
		file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}
}
