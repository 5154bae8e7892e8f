package com.esri.arcgis.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File, zip and process helpers of the SOE packager. The JDK check sets {@link #jar}, the path of
 * the JDK's jar tool that rebuilds an SOE jar.
 */
public class SOEPackagerUtil {

    /** Path of the jar tool of the checked JDK. */
    public static String jar = "jar";

    /**
     * Takes the JDK at jdkPath, or the running one when jdkPath is null, and sets {@link #jar}.
     * Ends the process when the JDK has no jar tool or is older than 6 update 39.
     */
    public static void checkJDKVersion(String jdkPath) {
        String home = (jdkPath != null) ? jdkPath : System.getProperty("java.home");
        String exe = isWindows() ? ".exe" : "";
        File jarTool = new File(home + File.separator + "bin" + File.separator + "jar" + exe);
        if (!jarTool.exists()) {
            System.err.println("Error: No jar tool found in JDK path " + home);
            System.exit(-1);
        }
        String version = (jdkPath == null) ? System.getProperty("java.version") : null;
        if (version == null) {
            try {
                Process p = new ProcessBuilder(home + File.separator + "bin" + File.separator + "java" + exe, "-version")
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes());
                p.waitFor();
                int q = out.indexOf('"');
                version = (q >= 0) ? out.substring(q + 1, out.indexOf('"', q + 1)) : "";
            } catch (Exception e) {
                version = "";
            }
        }
        if (!isVersionSupported(version)) {
            System.err.println("Error: JDK version 6 update 39 or above is required. Found: " + version);
            System.exit(-1);
        }
        jar = jarTool.getPath();
    }

    /** "1.6.0_39" and later 1.x versions, and any version 9 and up, are supported. */
    static boolean isVersionSupported(String version) {
        try {
            String[] parts = version.split("[._\\-+]");
            int major = Integer.parseInt(parts[0]);
            if (major > 1) {
                return true;
            }
            int minor = Integer.parseInt(parts[1]);
            int update = (parts.length > 3) ? Integer.parseInt(parts[3]) : 0;
            return minor > 6 || (minor == 6 && update >= 39);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /** Joins the values with sep; null gives "". */
    public static String formatString(String[] values, String sep) {
        return (values == null) ? "" : String.join(sep, values);
    }

    /** Runs cmd and prints its output under the given name; a non-zero exit code throws. */
    public static void invokeCommand(String name, String[] cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                System.out.println("[" + name + "] " + line);
            }
        }
        int rc = p.waitFor();
        if (rc != 0) {
            throw new Exception(name + " failed with exit code " + rc);
        }
    }

    /** Copies src to dst; when dst is a directory the file keeps its name inside it. */
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        File target = new File(dst);
        if (target.isDirectory()) {
            target = new File(target, new File(src).getName());
        }
        if (target.exists() && !overwrite) {
            return;
        }
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies the contents of directory src into dst, creating it. */
    public static void copyDir(String src, String dst) throws IOException {
        File to = new File(dst);
        to.mkdirs();
        File[] files = new File(src).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                copyDir(f.getPath(), dst + File.separator + f.getName());
            } else {
                copyFile(f.getPath(), to.getPath(), true);
            }
        }
    }

    /** Deletes path and everything under it. */
    public static void deleteDir(String path) {
        File f = new File(path);
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                deleteDir(c.getPath());
            }
        }
        f.delete();
    }

    /** Extracts every entry of the zip (or jar) into dir. */
    public static void unzip(String zip, String dir) throws IOException {
        File root = new File(dir);
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                File out = new File(root, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zf.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
                        in.transferTo(os);
                    }
                }
            }
        }
    }

    /** Adds directory dir to the zip under entryPrefix/, with its sub-folders. */
    public static void zipDir(String dir, String entryPrefix, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(entryPrefix + "/"));
        zos.closeEntry();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                zipDir(f.getPath(), entryPrefix + "/" + f.getName(), zos);
            } else {
                zipFile(f.getPath(), entryPrefix, zos);
            }
        }
    }

    /** Adds the file at the root of the zip. */
    public static void zipFile(String path, ZipOutputStream zos) throws IOException {
        zipFile(path, null, zos);
    }

    /** Adds the file under prefix/ (at the root when prefix is null). */
    public static void zipFile(String path, String prefix, ZipOutputStream zos) throws IOException {
        File f = new File(path);
        zos.putNextEntry(new ZipEntry((prefix == null ? "" : prefix + "/") + f.getName()));
        try (InputStream in = new FileInputStream(f)) {
            in.transferTo(zos);
        }
        zos.closeEntry();
    }
}
