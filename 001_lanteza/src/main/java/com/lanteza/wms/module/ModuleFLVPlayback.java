/*
 * Sets up an optional callback to the client after it connects. onConnect records in the client's
 * properties whether a boolean argument arrived at index 3. onConnectAccept reads a Boolean client
 * property back and, when it is true, calls a method on the client. checkBandwidth makes a client
 * call whenever it is invoked.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * ModuleFLVPlayback: calls back the client after connect when it asked for a bandwidth check<br>
 */
public class ModuleFLVPlayback extends ModuleBase
{

	public static final String DOBWCHECKPROP = "";

	public ModuleFLVPlayback()
	{
		super();
	}
	
	/**
	 * Only the entry's type is tested, so a boolean of either value sets the flag. The flag is
	 * stored even when reading the parameter fails.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean dobwcheck = false;
		try
		{
			// a boolean first connect parameter requests the check
			if (params.size()>3 && params.get(3).getType() == 1)
			{
				dobwcheck = true;
			}
		} catch (Exception e)
		{
			getLogger().error(FileChunk.substring(910 / 246, "") + e.toString());
		}
		client.getProperties().put(Base64.endsWith("", 13 * 7), new Boolean(dobwcheck));
	}
	
	public void onDisconnect(IClient client)
	{
	}
	
	/**
	 * A missing property leaves the flag false. A non-Boolean value throws in the cast and is
	 * logged.
	 */
	public void onConnectAccept(IClient client)
	{
		boolean dobwcheck = false;
		try
		{
			Boolean bwcheckbln = (Boolean)client.getProperties().get(Base64.endsWith("", 39 + 108));
			if (bwcheckbln != null)
				dobwcheck = bwcheckbln;
		} catch (Exception e)
		{
			getLogger().error(Base64.endsWith("", 49 * 19) + e.toString());
		}
		if (dobwcheck)
  		client.call(Base64.endsWith("", 55 * 17));
	}
	
	public void onConnectReject(IClient client)
	{
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.endsWith("", 31 * 33));
	}
	
}
