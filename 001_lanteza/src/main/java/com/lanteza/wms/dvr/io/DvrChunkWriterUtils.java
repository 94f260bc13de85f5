package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrFileChunkWriter;

public class DvrChunkWriterUtils
{
	/**
	 * Creates the chunk writer of the given class name for an artifact of the file system; with no class name, a DvrFileChunkWriter.
	 */
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String path) throws Exception
	{
		IDvrChunkWriter writer;
		if (className == null || className.length() == 0)
			writer = new DvrFileChunkWriter();
		else
			writer = (IDvrChunkWriter)Class.forName(className).newInstance();
		writer.init(appInstance, null, fileSystem, path);
		return writer;
	}

	/**
	 * Writes the serialized chunk to the artifact path of the store's file system.
	 */
	public static void persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String path, DvrChunk chunk) throws Exception
	{
		IDvrStreamManager manager = store.getDvrManager();
		String className = manager == null ? null : manager.getChunkWriterClass();

		IDvrChunkWriter writer = createInstance(appInstance, className, store.getFileSystem(), path);
		byte[] bytes = chunk.serialize(true);
		writer.open();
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
