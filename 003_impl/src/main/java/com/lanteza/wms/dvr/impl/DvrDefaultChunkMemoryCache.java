/*
 * Memory cache for DVR chunks with one bounded cache per chunk type, chosen by the type in each
 * manifest chunk entry. init must run first, because it reads the size property and creates the
 * caches for types 8 and 9. Before init, or for any other type, retrieval returns null and
 * additions are dropped. Each per-type cache holds at most size chunks. When full, it takes only
 * an index above its highest one and evicts its lowest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache {
     private static final Object cacheName = FileChunk.substring(31 - -18, "");
     Map<Integer, DvrDefaultSingleTypeMemoryCache> typeCaches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
     protected int size = 10;
  
     public void init(IDvrStreamStore streamStore) {
         // The size property falls back to the current value of 10 when the store does not set it.
         size = streamStore.getProperties().getPropertyInt(Base64.endsWith("", 37 - -36), size);
         
         // Both type caches share one capacity, so the total may reach twice size.
         typeCaches.put(Integer.valueOf(8), new DvrDefaultSingleTypeMemoryCache(8, size));
         typeCaches.put(Integer.valueOf(9), new DvrDefaultSingleTypeMemoryCache(9, size));
     }
 
 
     public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkIndex) {
         DvrChunk chunk = null;
         int type = chunkIndex.getType();
         
         // Looking up by the int type autoboxes it to match the Integer keys used in init.
         DvrDefaultSingleTypeMemoryCache typeCache = typeCaches.get(type);
         if (typeCache != null)
             chunk = typeCache.retrieveRawChunk(chunkIndex.getIndex());
         return chunk;
     }
 
     /*
      * (non-Javadoc)
      * @see com.lanteza.wms.dvr.IDvrChunkMemoryCache#addToCache(com.lanteza.wms.dvr.DvrManifestChunkEntry, com.lanteza.wms.dvr.DvrChunk)
      */
     public void addToCache(DvrManifestChunkEntry chunkIndex, DvrChunk chunk) {
         int type = chunkIndex.getType();
         DvrDefaultSingleTypeMemoryCache typeCache = typeCaches.get(type);
         // Chunks whose type has no cache are silently ignored.
         if (typeCache != null)
             typeCache.addToCache(chunkIndex.getIndex(), chunk);
     }
 
     @Override
     public String toString() {
         // Reports the cache name and its configured size.
         return String.format(FileChunk.substring(32 - 3, ""), cacheName, size);
     }
 }
