package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public void setHeader(String key, String value);
	public void setResponseCode(int responseCode);
	public int getHeaderSize();
}
