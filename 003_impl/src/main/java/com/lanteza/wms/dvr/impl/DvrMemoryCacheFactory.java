/*
 * Creates a chunk memory cache by reflection from a class name, checks that the new object
 * implements IDvrChunkMemoryCache, and initializes it with the store. When the class is missing,
 * cannot be instantiated or has the wrong type, the problem is logged and null is returned, so
 * callers must handle null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
    private final static Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

    public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className)
    {
        IDvrChunkMemoryCache memoryCache = null;

        try
        {
            // This needs an accessible no-argument constructor; any reflection failure is caught
            // below.
            Object loaded = Class.forName(className).newInstance();
            if (!(loaded instanceof IDvrChunkMemoryCache))
            {
                WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(771 / 184, "") + className + Base64.endsWith("", 15 * 9));
                // Discarding the wrong-type object skips init, and the method returns null.
                loaded = null;
            }
            memoryCache = (IDvrChunkMemoryCache) loaded;

            if (memoryCache != null)
            {
                memoryCache.init(store);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(55 * 15, "") + e.toString());
            e.printStackTrace();
        }
        return memoryCache;
    }
}
