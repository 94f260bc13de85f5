// Stands in for the write-listener interface of the MINA build the code was written against (mina-core 1.0.10
// has none): it is told when a write request of a session is queued, written and completed. See WriteListenerFilter.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long len);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
