/*
 * Declares the record a shared object keeps for each property. It has setters for the value, the
 * last operation, the client that made it and the version stamps.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * One property of a shared object: its value, the last operation on it (3 set, 10 deleted), the client that
 * made it, and the shared object version at which it was made.
 */
public interface ISharedObjectSlot
{

	public AMFData getData();

	public void setData(AMFData data);

	public void setData(byte[] data);

	/**
	 * The value can arrive as serialized AMF bytes. The context argument carries deserialize state
	 * from call to call, and SharedObjectSlot makes a fresh one when it is null.
	 */
	public void setData(byte[] data, AMFDataContextDeserialize contextDeserialize);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);

	public int getSoVersion();

	public void setSoVersion(int soVersion);

	public void incSlotVersion();
}
