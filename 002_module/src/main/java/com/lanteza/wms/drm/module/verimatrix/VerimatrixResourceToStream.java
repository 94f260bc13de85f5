/*
 * Resource record extended with a stream name and position count taken from a mapping.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	
	
	int a = -1;
	
	int b = 0;
	int c = 0;
	
}
