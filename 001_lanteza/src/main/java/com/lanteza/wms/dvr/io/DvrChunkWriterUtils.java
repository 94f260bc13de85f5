/*
 * Writes a chunk to one path in a single write, through a writer created per call from the
 * manager's class name. Unlike the reader, every failure propagates to the caller.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrChunkWriterUtils
{
	/**
	 * Writes the serialized chunk to the artifact path of the store's file system, through the chunk writer
	 * class of the store's stream manager.
	 */
	public static void persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String path, DvrChunk chunk) throws Exception
	{
		IDvrChunkWriter writer = (IDvrChunkWriter)Class.forName(store.getDvrManager().getChunkWriterClass()).newInstance();
		writer.init(appInstance, null, store.getFileSystem(), path);
		byte[] bytes = chunk.serialize(true);
		writer.open();
		// Close runs even if the write fails, but not if open itself throws.
		try
		{
			writer.write(bytes, 0, bytes.length);
		}
		finally
		{
			writer.close();
		}
	}
}
