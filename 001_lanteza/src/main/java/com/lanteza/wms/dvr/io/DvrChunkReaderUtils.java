/*
 * Loads one chunk file whole into memory and deserializes it, using a reader created per call from
 * the manager's class name. It returns null for a missing, empty, short or unreadable file.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkReaderUtils
{
	/**
	 * Reads a chunk that DvrChunkWriterUtils wrote to the artifact path of the store's file system, through the
	 * chunk reader class of the store's stream manager; null where it can't be read.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String path)
	{
		IDvrChunkReader reader = null;
		try
		{
			reader = (IDvrChunkReader)Class.forName(store.getDvrManager().getChunkReaderClass()).newInstance();
			// No media stream is bound to a chunk reader.
			reader.init(appInstance, null, store.getFileSystem(), path);
			if (!reader.exists())
				return null;

			// The whole file is held in one array, so its length must fit an int.
			byte[] bytes = new byte[(int)reader.length()];
			reader.open();
			int pos = 0;
			while (pos < bytes.length)
			{
				int len = reader.read(bytes, pos, bytes.length - pos);
				// Stops at end of data or on a failed read; the check below then rejects the short
				// buffer.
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
			// Any failure, including an unknown or wrong reader class, is logged and returns null.
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error(store.getContextStr() + " " + path + " " + e.toString());
			return null;
		}
		finally
		{
			// Runs on every exit once a reader exists; errors on close are ignored.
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
