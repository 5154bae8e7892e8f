// Stand-in for the portal platform's file helper (com.esri.arcgis.portal.util.FileUtil): only the members the backup/restore tool calls.
package com.esri.arcgis.portal.util;

import java.io.File;
import java.nio.file.Files;

public class FileUtil {
    /** True when the path is an existing directory (or file) this process may write to. */
    public static boolean canWrite(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && Files.isWritable(file.toPath());
    }

    /** A resource beside the given class (portal beans, 026); null when missing. */
    public static java.io.InputStream getFileResourceAsStream(Class<?> c, String name) {
        return c.getResourceAsStream(name);
    }
}
