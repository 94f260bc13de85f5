/*
 * Plain public fields with defaults: start 0.0, length -1.0 and transition 1 until the mapping
 * sets them.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request's stream name after media caster name mapping, with the rest of the request.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	public double playLen = -1.0;
	public int playTransition = 1;
}
