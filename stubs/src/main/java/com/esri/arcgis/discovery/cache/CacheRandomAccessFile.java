// Stand-in for a file of a tile cache: a local file, or an object of an object store read from the local folder that stands for the store (com.esri.arcgis.discovery.cache.CacheRandomAccessFile, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.File;

public class CacheRandomAccessFile {
    public enum CacheRandomAccessFileType {
        FILE, AZURE_BLOB, AMAZON_S3;
        /** By name, or by the object store's provider (azure: AZURE_BLOB; amazon and other S3-compatible stores: AMAZON_S3); null gives FILE. */
        public static CacheRandomAccessFileType fromString(String s) {
            if (s == null || s.isEmpty()) return FILE;
            for (CacheRandomAccessFileType t : values()) if (t.name().equalsIgnoreCase(s.replace("-", "_"))) return t;
            return s.toLowerCase().startsWith("azure") ? AZURE_BLOB : s.matches("(?i)file.*|folder|local") ? FILE : AMAZON_S3;
        }
    }
    private final File file;
    public CacheRandomAccessFile(File file) { this.file = file; }
    public File getFile() { return file; }
    public boolean exists() { return file.isFile(); }
    public long lastModified() { return file.lastModified(); }
    public long length() { return file.length(); }
}
