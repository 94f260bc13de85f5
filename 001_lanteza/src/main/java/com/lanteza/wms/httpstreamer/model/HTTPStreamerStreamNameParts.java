/*
 * Holds four public parts of a stream name and formats them with a computed format string in the
 * order original, resolved, extension, repeater.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerStreamNameParts {

	public String originalName 	= null;
	public String streamExt 		= null;
	public String resolvedName 	= null;
	public String repeaterName	= null;
	
	@Override
	public String toString()
	{
		return(String.format(Base64.endsWith("", 62 - -2), new Object[]{originalName, resolvedName, streamExt, repeaterName}));
	}	
}
