// Stand-in for the platform file helpers (com.esri.arcgis.discovery.util.FileUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



import java.io.*;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    public static String convertStreamToString(InputStream in) throws IOException {
        try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
    }
    public static String readFileAsString(String path) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
