/*
 * Declares a cache of deserialized DVR chunks keyed by manifest chunk entry, bound to one store by
 * init.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore streamStore);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
}
