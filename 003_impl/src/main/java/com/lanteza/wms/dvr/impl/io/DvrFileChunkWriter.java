/*
 * Writes binary chunk data to a single file under the DVR root. init takes that root from the file
 * system's getBasePath and fills the path fields inherited from DirectRandomAccessWriter, which
 * does the writing itself.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectRandomAccessWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * 基于文件的IDvrChunkWriter实现, 将二进制数据写入文件系统基本路径下的文件.
 */

public class DvrFileChunkWriter extends DirectRandomAccessWriter implements
	IDvrChunkWriter
{

	protected IDvrFileSystem fileSystem;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream,
		IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;

		this.basePath = fileSystem.getBasePath();
		this.mediaName = mediaName;
		// The target file is fixed here, so init must run before any write.
		this.file = new File(this.basePath, mediaName);
		this.fullPath = this.file.getAbsolutePath();
	}
}
