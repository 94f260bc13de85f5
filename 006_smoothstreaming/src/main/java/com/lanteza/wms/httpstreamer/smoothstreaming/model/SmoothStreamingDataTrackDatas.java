/*
 * Data items of one track; the public fields are read and changed directly, without a lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTrackDatas
{
	// index of the first data item
	public long indexOffset = 0;
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
}
