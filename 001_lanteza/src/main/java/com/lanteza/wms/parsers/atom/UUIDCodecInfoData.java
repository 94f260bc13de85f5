/*
 * Plain holder; codecInfo stays null when the stored size was zero or the type is not recognized.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

// DVR chunk codec uuid atom: media type (8 audio, 9 video), codec id and the serialized codec info
public class UUIDCodecInfoData
{
	public int version = 0;
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;
}
