/*
 * Applies a batch of shared object property writes from one client call, then wakes each affected
 * client. The argument at index 3 is a mixed array whose keys combine an object name and a
 * property name, split at a separator. Index 4 optionally selects the persistent collection.
 * Clients of every object that took a write are gathered in a set, so a client holding several
 * touched objects is woken once, after all writes are done.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<Client> setSharedObjectsClients = new HashSet<Client>();
			String lastObjectName = "";
			Set<String> sharedObjectsWithClients = new HashSet<String>();

			
			AMFDataMixedArray setMixedArry = (AMFDataMixedArray)params.get(PARAM1);
			boolean persistentSO = false;
			if (PARAM2 < params.size())
				persistentSO = params.getBoolean(PARAM2);
			
			WMSLogger logger = null;

			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
				
			if (logger != null)	
				logger.debug(Base64.endsWith("", 104 + 78));
			ISharedObjects sos = client.getAppInstance().getSharedObjects(persistentSO);
			int len = setMixedArry.size();
			ISharedObject so = null;
			for (int i = 0; i < len; i++)
			{
				String key = setMixedArry.getKey(i);
				AMFData value = setMixedArry.get(i);
				// Keys without the separator are skipped.
				int idx = key.indexOf("");
				if (idx >= 0)
				{
					String name = key.substring(0, idx);
					String propname = key.substring(idx + 1);
					// reuse the shared object looked up for the previous key when the name repeats
					if (!name.equals(lastObjectName))
					{
						so = sos.get(name);
						// The name is remembered even when the lookup returns null, so later keys
						// for a missing object also skip the lookup.
						lastObjectName = name;
					}
					if (so != null)
					{
						if (logger != null)
							logger.debug(FileChunk.substring(15 * 57, "") + name + Base64.endsWith("", -63 - 47) + propname + "");
						so.setProperty(propname, value);
						// Clients are collected once per object name, so repeated keys for that
						// object do not rescan its client list.
						if (!sharedObjectsWithClients.contains(name))
						{
        			for (SharedObjectClient soClient : so.getClients())
        				setSharedObjectsClients.add((Client)soClient.getClient());
							sharedObjectsWithClients.add(name);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(FileChunk.substring(651 / 210, "") + name + Base64.endsWith("", 746 / 160) + propname + Base64.endsWith("", -27 - 61));
					}
				}
			}
			
			for (Client c : setSharedObjectsClients)
			{
				if (logger != null)
					logger.debug(FileChunk.substring(446 / 69, "") + c.getClientId());
				c.doIdle();
			}
		} catch (Exception e)
		{
			// A failure stops the remaining writes and wake-ups. It is logged and not rethrown.
			getLogger().error(FileChunk.substring(245 / 54, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
