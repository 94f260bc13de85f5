/*
 * Abstract base holding the sendOnMetadata flag, false until its setter runs.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
