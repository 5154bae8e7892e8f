/*
 * Implements Cache on a size-bounded Guava cache, reached only through its map view so that every
 * read, write and removal goes to the Guava store. Keys must not be null, and a null key throws
 * NullPointerException. Bulk removal walks the entry set and removes each key that matches a
 * prefix. clearExtnsCache uses the fixed prefix "extensions:" and matches it case-sensitively;
 * clearAllWith matches a caller's prefix without regard to case. Misses are logged at FINER level,
 * and creating and clearing the cache are logged as well.
 */
package com.esri.arcgis.rest.server.cache;

import com.esri.arcgis.rest.server.util.ClientUtil;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.logging.Level;

public class InMemoryCache implements Cache {

  private final Map<String,Object> cache;

  public InMemoryCache(final int maxLimit) {
    // maximumSize makes Guava evict entries once the count nears maxLimit, so a get can miss for
    // an entry that was put earlier; concurrencyLevel(4) sizes the cache for about four concurrent
    // writers.
    final com.google.common.cache.Cache<String, Object> guavaCache = CacheBuilder.newBuilder()
        .maximumSize(maxLimit)
        .concurrencyLevel(4)
        .build();
    cache = guavaCache.asMap();
    ClientUtil.logger().finest("In-memory cache created: " + maxLimit);
  }

  @Override
  public void clearAll() {
    cache.clear();
    ClientUtil.logger().fine("Cache cleared");
  }

  @Override
  public Object get(final String key) {
    if (key == null) {
      throw new NullPointerException("key");
    }
    final Object value = cache.get(key);
    // The level check comes first, so the miss message is only built when FINER logging is
    // enabled.
    if (ClientUtil.logger().isLoggable(Level.FINER) && value == null) {
      ClientUtil.logger().finer("Cache MISS: " + key);
    }
    return value;
  }

  @Override
  public void put(final String key, final Object value) {
    if (key == null) {
      throw new NullPointerException("key");
    }
    cache.put(key, value);
  }

  @Override
  public void clear(String key) {
    if (key == null) {
      throw new NullPointerException("key");
    }
    cache.remove(key);
    ClientUtil.logger().finer("Cache Cleared: " + key);
  }

  @Override
  public void clearExtnsCache() 
  {
      for (Map.Entry<String, Object> cacheEntries : cache.entrySet())
      {
         String key = (cacheEntries != null) ? cacheEntries.getKey() : null;
         if(key != null && key.startsWith("extensions:"))
         {
            cache.remove(key);
         }
      }
  }

  @Override
  public void clearAllWith(String startKey) {
      // An empty prefix is rejected the same way as null, with NullPointerException, because an
      // empty prefix would match every key.
      if (startKey == null || (startKey.isEmpty())) {
        throw new NullPointerException("startKey");
      }

      for (Map.Entry<String, Object> cacheEntries : cache.entrySet()) {
         String key = (cacheEntries != null) ? cacheEntries.getKey() : null;
         // Both sides are lowercased, so the prefix "Folder/Svc" also removes keys that begin with
         // "folder/svc".
         if(key != null && key.toLowerCase().startsWith(startKey.toLowerCase())) {
            cache.remove(key);
         }
      }
  }
}
