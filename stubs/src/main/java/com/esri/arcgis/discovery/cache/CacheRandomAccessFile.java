// Stand-in for a file of a tile cache: a local file, or an object of an object store read from the local folder that stands for the store (com.esri.arcgis.discovery.cache.CacheRandomAccessFile, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.File;

public class CacheRandomAccessFile {
    public enum CacheRandomAccessFileType {
        FILE, AZURE_BLOB, AMAZON_S3;
        /** null or unknown names give FILE. */
        public static CacheRandomAccessFileType fromString(String s) {
            if (s == null) return FILE;
            for (CacheRandomAccessFileType t : values()) if (t.name().equalsIgnoreCase(s.replace("-", "_"))) return t;
            return FILE;
        }
    }
    private final File file;
    public CacheRandomAccessFile(File file) { this.file = file; }
    public File getFile() { return file; }
    public boolean exists() { return file.isFile(); }
    public long lastModified() { return file.lastModified(); }
    public long length() { return file.length(); }
}
