package com.esri.arcgis.rest.server.cache;

/**
 * Dummy Cache object representing disabled cache. 'get' methods will always
 * return null.
 *
 */
public class NoOpCache implements Cache {

    /**
     * {@inheritDoc }
     */
    @Override
    public void put(String key, Object item) {
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Object get(String key) {
        // Everything put into this cache is discarded, and every clear method does nothing.
        return null;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void clearAll() {
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void clear(String key) {
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void clearExtnsCache() {
    }

    @Override
    public void clearAllWith(String startKey) {
    }
}
