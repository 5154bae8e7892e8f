// Stand-in for the factory of tile-cache files (local disk only) (com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.File;

public class CacheRandomAccessFileFactory {
    private final CacheRandomAccessFile.CacheRandomAccessFileType type;
    private final String connectionString;
    public CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType type, String connectionString) { this.type = type; this.connectionString = connectionString; }
    public CacheRandomAccessFile connect(String path) throws java.io.IOException {
        if (type != null && type != CacheRandomAccessFile.CacheRandomAccessFileType.FILE) throw new java.io.IOException("Object-store tile caches are not reachable here: " + type);
        return new CacheRandomAccessFile(new File(path));
    }
    /** Nothing is held open between requests. */
    public static void clearAllCache() { }
}
