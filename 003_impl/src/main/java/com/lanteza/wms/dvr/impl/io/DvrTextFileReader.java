/*
 * Reads string records from a text file under the DVR root. init hands the file system's
 * getBasePath and the file name to the parent init, keeps the file system, and then sets file and
 * fullPath.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * 用于从文件中读取字符串记录.
 */

public class DvrTextFileReader extends DirectTextFileReader
	implements IDvrTextReader
{
	private static final Class<DvrTextFileWriter> logClass = DvrTextFileWriter.class;

	protected IDvrFileSystem fileSystem;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream,
		IDvrFileSystem fileSystem, String fileName)
	{
		super.init(appInstance, mediaStream, fileSystem.getBasePath(), fileName);
		this.fileSystem = fileSystem;

		// These are computed from this.basePath after the parent init has run, so they follow
		// whatever base path that call left.
		this.file = new File(this.basePath, fileName);
		this.fullPath = this.file.getAbsolutePath();
	}

}
