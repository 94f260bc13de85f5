package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		int idx = fileName == null ? -1 : fileName.lastIndexOf('.');
		return idx >= 0 ? fileName.substring(idx + 1) : "";
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
