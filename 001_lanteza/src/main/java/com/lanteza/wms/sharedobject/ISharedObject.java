/*
 * Contract of a named shared object: whether it persists, which clients are attached, detaching
 * one client, and setting a slot to an AMF value.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	public String getName();

	public boolean isPersistent();

	public List<SharedObjectClient> getClients();

	public void removeClient(IClient client);

	public void setProperty(String slotName, AMFData value);
}
