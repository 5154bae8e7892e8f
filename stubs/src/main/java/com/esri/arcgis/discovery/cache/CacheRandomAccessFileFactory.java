// Stand-in for the factory of tile-cache files (com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory, platform code not in this repository).
// FILE caches are read from local disk. Object-store caches (AZURE_BLOB, AMAZON_S3) go to a plain object-store stand-in: the
// connection string names a local folder (plain path, or JSON with "localPath"; relative to the site directory) that holds
// the store's objects, each object key being a path below that folder.
package com.esri.arcgis.discovery.cache;



import java.io.File;

public class CacheRandomAccessFileFactory {
    private final CacheRandomAccessFile.CacheRandomAccessFileType type;
    private final String connectionString;
    public CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType type, String connectionString) { this.type = type; this.connectionString = connectionString; }
    public CacheRandomAccessFile connect(String path) throws java.io.IOException {
        if (type == null || type == CacheRandomAccessFile.CacheRandomAccessFileType.FILE) return new CacheRandomAccessFile(new File(path));
        return new CacheRandomAccessFile(new File(storeRoot(), path.replace('\\', '/').replaceAll("^/+", "")));
    }
    private File storeRoot() throws java.io.IOException {
        String c = connectionString == null ? "" : connectionString.trim();
        if (c.startsWith("{")) c = new org.json.JSONObject(c).optString("localPath", "");
        if (c.isEmpty()) throw new java.io.IOException("The object store's connection string names no local folder.");
        File root = new File(c);
        return root.isAbsolute() ? root : new File(com.esri.arcgis.discovery.admin.SiteManager.getInstance().getSiteDir(), c);
    }
    /** Nothing is held open between requests. */
    public static void clearAllCache() { }
}
