package com.lanteza.wms.logging;

public class WMSLoggerIDs
{
	public static final String[] CAT_ALL = {};
	public static final String[] EVT_ALL = {};
}
