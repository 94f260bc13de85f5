/*
 * Writes a stream's packets out as media. MediaWriterFactory sets the item and the parent stream.
 * writePackets receives parallel lists of audio, video and data packets with their times and data
 * types, flagged as the first or last batch.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String key, AMFData value);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimes, List videoTimes, List dataTimes, List dataTypes, boolean isFirst, boolean isLast);
	public long getDuration();
}
