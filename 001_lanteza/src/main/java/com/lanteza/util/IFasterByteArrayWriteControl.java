/*
 * Declares one callback that marks the boundaries of control messages on an RTMP stream.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	/**
	 * Marks the start (isStart) or end of a control message of the given type on the RTMP stream src.
	 */
	public void writeControl(int src, boolean isStart, int type, Object data);
}
