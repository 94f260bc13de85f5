package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	
	
	int type = -1;
	
	int rate = 0;
	int count = 0;
	
}
