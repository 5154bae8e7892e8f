// Stand-in for the platform cache of recent security decisions (size and age bounded) (com.esri.arcgis.discovery.security.manager.TimeBasedLRUCache, platform code not in this repository).
package com.esri.arcgis.discovery.security.manager;



import java.util.LinkedHashMap;
import java.util.Map;

public class TimeBasedLRUCache {
    private final int max;
    private long expiration = 5 * 60 * 1000L;
    private final LinkedHashMap<String, Object[]> map;
    public TimeBasedLRUCache() { this(1000); }
    public TimeBasedLRUCache(int max) {
        this.max = max;
        this.map = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) { return size() > TimeBasedLRUCache.this.max; }
        };
    }
    public TimeBasedLRUCache setCacheExpirationTime(long millis) { expiration = millis; return this; }
    public synchronized void add(String key, Object value) { map.put(key, new Object[] { value, System.currentTimeMillis() }); }
    public synchronized Object get(String key) {
        Object[] v = map.get(key);
        if (v == null) return null;
        if (System.currentTimeMillis() - (Long) v[1] > expiration) { map.remove(key); return null; }
        return v[0];
    }
    public synchronized void clear() { map.clear(); }
}
