package com.esri.client.cache;

import com.esri.client.util.ClientUtil;

/**
 * Factory for setting and accessing a Cache object.
 *
 */
public final class CacheFactory {

    private static final Cache NO_OP_CACHE = new NoOpCache();

    private static Cache instance;

    /**
     * Set the cache to use. This method will only set the
     * cache for the first call; subsequent calls will raise an {@link IllegalStateException}.
     *
     * @param cache Cache instance to use.
     *
     * @throws IllegalStateException If a cache has already been set.
     */
    public static void setCache(Cache cache) {
        // The cache can be set only once, even if the same instance is passed again.
        if (instance != null) {
            throw new IllegalStateException("Cache has already been set");
        }

        // A null cache fails here with NullPointerException before it is stored, so instance never
        // becomes null through this method.
        ClientUtil.logger().finest("Cache registered: " + cache.getClass().getSimpleName());

        instance = cache;
    }

    /**
     * @return Return the cache to use. If no cache was
     * set, instance of {@link NoOpCache} will be returned.
     */
    public static Cache getCache() {
        // Until setCache is called, every caller shares the same NoOpCache, so get always returns
        // null.
        if (instance == null) {
            ClientUtil.logger().finest("Cache not set on factory. Returning NoOpCache");
            return NO_OP_CACHE;
        }

        return instance;
    }

    private CacheFactory() {
    }

}
