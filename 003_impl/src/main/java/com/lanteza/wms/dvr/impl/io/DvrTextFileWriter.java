/*
 * Writes string records to a text file under the DVR root. init passes the file system's
 * getBasePath and the media name to the parent init and then sets file and fullPath from basePath.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectTextFileWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * 将字符串记录写入文件系统基本路径下的文本文件.
 */

public class DvrTextFileWriter extends DirectTextFileWriter implements
		IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream,
			IDvrFileSystem fileSystem, String mediaName)
	{
		super.init(appInstance, mediaStream, fileSystem.getBasePath(), mediaName);
		this.fileSystem = fileSystem;

		// Set after super.init, so they use the basePath value in place once the parent init
		// returns.
		this.file = new File(this.basePath, mediaName);
		this.fullPath = this.file.getAbsolutePath();
	}

}
