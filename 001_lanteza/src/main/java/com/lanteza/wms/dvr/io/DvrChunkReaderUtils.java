package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrFileChunkReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkReaderUtils
{
	/**
	 * Creates the chunk reader of the given class name for an artifact of the file system; with no class name, a DvrFileChunkReader.
	 */
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String path) throws Exception
	{
		IDvrChunkReader reader;
		if (className == null || className.length() == 0)
			reader = new DvrFileChunkReader();
		else
			reader = (IDvrChunkReader)Class.forName(className).newInstance();
		reader.init(appInstance, null, fileSystem, path);
		return reader;
	}

	/**
	 * Reads a chunk that DvrChunkWriterUtils wrote to the artifact path of the store's file system; null where it can't be read.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String path)
	{
		IDvrStreamManager manager = store.getDvrManager();
		String className = manager == null ? null : manager.getChunkReaderClass();

		IDvrChunkReader reader = null;
		try
		{
			reader = createInstance(appInstance, className, store.getFileSystem(), path);
			if (!reader.exists())
				return null;

			byte[] bytes = new byte[(int)reader.length()];
			reader.open();
			int pos = 0;
			while (pos < bytes.length)
			{
				int len = reader.read(bytes, pos, bytes.length - pos);
				if (len <= 0)
					break;
				pos += len;
			}
			if (pos != bytes.length || bytes.length == 0)
				return null;

			DvrChunk chunk = new DvrChunk();
			chunk.deserialize(bytes);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error(store.getContextStr() + " " + path + " " + e.toString());
			return null;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
