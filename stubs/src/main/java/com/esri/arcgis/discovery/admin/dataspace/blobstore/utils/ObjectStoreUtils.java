// Stand-in for the site object store: buckets are folders under objectstore/ of the site directory (com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils, platform code not in this repository).
package com.esri.arcgis.discovery.admin.dataspace.blobstore.utils;



import com.esri.arcgis.objectstore.ObjectProperties;
import java.io.*;
import java.util.ArrayList;
import java.util.List;

public class ObjectStoreUtils {
    private static File bucket(String b) { return new File(com.esri.arcgis.discovery.admin.SiteManager.getSiteDirectory(), "objectstore/" + b); }
    private static File object(String b, String o) throws IOException {
        File f = new File(bucket(b), o == null ? "" : o);
        if (!f.getCanonicalPath().startsWith(bucket(b).getCanonicalPath())) throw new IOException("Invalid object name.");
        return f;
    }
    public static boolean isObjectStoreBucket(String b) { return b != null && !b.isEmpty() && !b.contains("..") && bucket(b).isDirectory(); }
    public static boolean objectExist(String b, String o) throws IOException { return object(b, o).exists(); }
    public static ObjectProperties getObjectProperties(String b, String o) throws IOException {
        File f = object(b, o);
        if (!f.isFile()) throw new FileNotFoundException("Object '" + o + "' does not exist.");
        return new ObjectProperties(f.length(), f.lastModified(), java.net.URLConnection.guessContentTypeFromName(f.getName()));
    }
    public static InputStream getObjectAsInputStream(String b, String o) throws IOException { return new FileInputStream(object(b, o)); }
    public static List<String> listAllObjects(String b, String prefix) throws IOException {
        List<String> out = new ArrayList<>(); File[] fs = object(b, prefix).listFiles(File::isFile);
        if (fs != null) for (File f : fs) out.add(f.getName());
        return out;
    }
    public static List<String> listFolders(String b, String prefix) throws IOException {
        List<String> out = new ArrayList<>(); File[] fs = object(b, prefix).listFiles(File::isDirectory);
        if (fs != null) for (File f : fs) out.add(f.getName());
        return out;
    }
}
