package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean allowEncodeFix);
	public String getHeader(String key);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public String getParameter(String key);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String key);
	public int getServerPort();
	public String getRemoteAddr();
}
