/*
 * Holds per-application settings for smooth-streaming HTTP delivery: a minimum playlist start
 * duration and a key-frame alignment tolerance, both given in milliseconds by their setters, plus
 * a flag for using SMIL bitrates. Defaults come from the field initializers. init first runs the
 * base class initialization and then reads each setting from the base class's properties, passing
 * the current field value as the fallback. The setters can override any value after init.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Starts at 100; the setter names its unit as milliseconds.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	public HTTPStreamerApplicationContextSmoothStreamer()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// Base initialization runs first so getProperties is read from the initialized context;
		// each lookup passes the field's current value as its fallback, so a key that is absent
		// leaves the initializer default in place.
		super.init(appInstance,item);
		WMSProperties props = getProperties();
		minPlaylistStartDuration = props.getPropertyInt(Base64.endsWith("", 648/183), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.substring(67-3,""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.substring(47*21,""), smoothStreamingUseSMILBitrates);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	
	public void setMinPlaylistStartDuration(int milliseconds)
	{
		minPlaylistStartDuration = milliseconds;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
	
	public void setKeyFrameAlignmentTolerance(int milliseconds)
	{
		keyFrameAlignmentTolerance = milliseconds;
	}
	
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	
}
