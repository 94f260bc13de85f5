/*
 * Declares a provider that plays into a Publisher, seeks by timecode, takes duration and
 * start-time settings, and closes.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
	public void close();
}
