/*
 * Holds the one process-wide Cache, which can be set only once, and hands out a shared NoOpCache
 * until it is set.
 */
package com.esri.arcgis.rest.server.cache;

import com.esri.arcgis.rest.server.util.ClientUtil;

public final class CacheFactory {

  private static final Cache NO_OP_CACHE = new NoOpCache();

  private static Cache instance;

  public static void setCache(final Cache cache) {
    // A second registration throws IllegalStateException instead of replacing the cache that is
    // already in use.
    if (instance != null) {
      throw new IllegalStateException("Cache has already been set");
    }
    ClientUtil.logger().finest("Cache registered: " + cache.getClass().getSimpleName());
    instance = cache;
  }

  public static Cache getCache() {
    // When nothing has been registered, every caller gets the same NoOpCache instance and a
    // message is logged at finest level.
    if (instance == null) {
      ClientUtil.logger().finest("Cache not set on factory. Returning NoOpCache");
      return NO_OP_CACHE;
    }
    return instance;
  }

  private CacheFactory() {}
}
