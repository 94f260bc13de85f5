/*
 * Lets listeners subscribe to, and unsubscribe from, a Shoutcast source's header and metadata
 * notifications.
 */
package com.lanteza.wms.mediacaster.shoutcast;

/**
 * A Shoutcast source that reports its metadata to listeners.
 */
public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
