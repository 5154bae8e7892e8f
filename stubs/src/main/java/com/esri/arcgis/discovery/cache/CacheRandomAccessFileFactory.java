// Stand-in for the factory of tile-cache files (com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory, platform code not in this repository).
// FILE caches are read from local disk. Object-store caches (AZURE_BLOB, AMAZON_S3) are read from the site's plain object-store
// stand-in (as blobstore.utils.ObjectStoreUtils): the folder objectstore/ of the site directory, where an object's key (its
// bucket, then its path) is a path below that folder. The connection string (the store's account) is not needed there.
package com.esri.arcgis.discovery.cache;



import java.io.File;
import java.io.IOException;

public class CacheRandomAccessFileFactory {
    private final CacheRandomAccessFile.CacheRandomAccessFileType type;
    private final String connectionString;
    public CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType type, String connectionString) { this.type = type; this.connectionString = connectionString; }
    public CacheRandomAccessFile connect(String path) throws IOException {
        if (type == null || type == CacheRandomAccessFile.CacheRandomAccessFileType.FILE) return new CacheRandomAccessFile(new File(path));
        File root = new File(com.esri.arcgis.discovery.admin.SiteManager.getSiteDirectory(), "objectstore");
        File f = new File(root, path.replace('\\', '/').replaceAll("^/+", ""));
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("Invalid object key: " + path);
        return new CacheRandomAccessFile(f);
    }
    /** Nothing is held open between requests. */
    public static void clearAllCache() { }
}
