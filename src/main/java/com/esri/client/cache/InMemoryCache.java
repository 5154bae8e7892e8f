/*
 * Caches objects in an insertion-ordered LinkedHashMap, whose removeEldestEntry hook drops the
 * oldest inserted entry once the size passes the constructor's limit. get, put and clear reject
 * null keys, and clearExtnsCache removes every key that starts with "extensions:". This class does
 * no synchronization of its own.
 */
package com.esri.client.cache;

import com.esri.client.util.ClientUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache that stores in memory using maximum limit.
 *
 * Constructor takes maximum size limit for the cache. When the limit is
 * exceeded, the eldest entry is removed.
 *
 */
public class InMemoryCache implements Cache {

    private final Map<String, Object> cache;

    /**
     * Constructor.
     *
     * @param maxLimit Maximum limit for cache. A value of 0 or less means no limit.
     */
    public InMemoryCache(final int maxLimit) {
        // The default LinkedHashMap order is insertion order. Reads and re-puts do not move an
        // entry, so eviction removes the first key inserted, not the least recently used one.
        this.cache = new LinkedHashMap<String, Object>() {

            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                // This check runs after each put. For example, with maxLimit 2, putting a, b and
                // then c makes size 3 > 2, so a is removed. A limit of 0 or less never evicts.
                return maxLimit > 0 && size() > maxLimit;
            }

        };

        ClientUtil.logger().finest("In-memory cache created: " + maxLimit);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void clearAll() {
        cache.clear();
        ClientUtil.logger().fine("Cache cleared");
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Object get(String key) {
        // LinkedHashMap accepts null keys, so this explicit check is what makes a null key fail.
        if (key == null) {
            throw new NullPointerException("key");
        }

        Object value = cache.get(key);
        // Only hits are logged. A null result means either an absent key or a stored null.
        if (value != null) {
            ClientUtil.logger().finer("Cache " + (value != null ? "HIT" : "MISS") + ": " + key);
        }

        return value;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void put(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("key");
        }

        if (value != null) {
            ClientUtil.logger().finer("Cache PUT: " + key);
        }

        // A null value is stored, but get later reports it the same way as a miss. This put can
        // evict the eldest entry.
        cache.put(key, value);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void clear(String key) {
        if (key == null) {
            throw new NullPointerException("key");
        }

        cache.remove(key);
        ClientUtil.logger().finer("Cache Cleared: " + key);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void clearExtnsCache() {
        String key;
        Iterator<Map.Entry<String, Object>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> cacheEntries = iterator.next();
            key = cacheEntries != null ? cacheEntries.getKey() : null;

            if (key != null && key.startsWith("extensions:")) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // scanning the entry set.
                iterator.remove();
            }
        }
    }
}
