/*
 * Plain holder of two byte counts, which PlayReadySampleInfo writes as 2 and 4 bytes.
 */
package com.lanteza.wms.drm.playready;

// one clear/encrypted byte range of a sub sample encrypted sample
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
