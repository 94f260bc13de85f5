/*
 * Plain public fields: level 0, contextType -1 (no context) and contextIndex 0 until they are set.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log statement of the native transcoder library; contextType and contextIndex name the native object it
 * comes from (a negative contextType: none).
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = null;
}
