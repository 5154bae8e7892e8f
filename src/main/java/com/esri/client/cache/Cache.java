package com.esri.client.cache;

/**
 * Interface definition for an object cache.
 *
 */
public interface Cache {

    /**
     * Add an item to the cache.
     *
     * @param key Key to use to find object in cache.
     * @param item Item to cache.
     */
    void put(String key, Object item);

    /**
     * Retrieve an item from the cache.
     *
     * @param key Key to use to find object in cache.
     * @return Object identified by key if in the cache, null otherwise.
     */
    Object get(String key);

    /**
     * Clear all items from the cache.
     */
    void clearAll();

    /**
     * Clear item with given key from the cache.
     *
     * @param key Key to use to identify object to clear.
     */
    void clear(String key);

    /**
     * Clears all cached responses from Client Extensions from the cache.
     */
    void clearExtnsCache();
}
