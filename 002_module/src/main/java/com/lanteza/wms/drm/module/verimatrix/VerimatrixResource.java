/*
 * Record for one key position, holding the fetched key, its location data and the last access time
 * used by cache trimming.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	long id = -1;
	long position = 0;
	String name = null;
	byte key[] = null;
	String location = null;
	String locationBase = null;
	long lastAccess = -1;

	public VerimatrixResource()
	{
		
	}

	public VerimatrixResource(long id, long position, String type)
	{
		this.id = id;
		this.position = position;
		this.name = type;
	}
		
	/**
	 * Only id, position and name are compared, so a queued request matches another for the same
	 * position whether or not its key was fetched.
	 */
	@Override
	public boolean equals(Object testObj)
	{
		if (!(testObj instanceof VerimatrixResource))
			return false;
		
		VerimatrixResource testKeyResponse = (VerimatrixResource) testObj;
	
		return id == testKeyResponse.id && 
				position == testKeyResponse.position && 
				(name == null ? testKeyResponse.name == null : name.equals(testKeyResponse.name));
	}
	
	/**
	 * Gives the same format as the instance method: type "a", id 5, position 3 yields "a:5:3".
	 */
	public static String getPositionId(long id, long position, String type)
	{
		return type + ":" + id + ":" + position;
	}
	
	public String getPositionId()
	{
		return name + ":" + id + ":" + position;
	}
}
