/*
 * Declares how chunk timecodes are grouped into identifier strings by a settable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecodeMs);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
