/*
 * String-keyed object store with removal by single key, by prefix, or of everything.
 */
package com.esri.arcgis.rest.server.cache;

public interface Cache {
    public void put(String key, Object object);
    public Object get(String key);
    public void clearAll();
    public void clear(String key);
    public void clearExtnsCache();
    public void clearAllWith(String startKey);
}
