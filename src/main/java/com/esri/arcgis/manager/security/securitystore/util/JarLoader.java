/*
 * Adds every entry of a directory to the system class loader's search path at run time. loadClass
 * takes the given path, or a default when it is null, and lists the directory. For each entry it
 * reflectively calls a one-URL method of URLClassLoader, looked up by name, on the system loader.
 * A failure for one entry is printed to standard error and the loop continues.
 */
package com.esri.arcgis.manager.security.securitystore.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class JarLoader {

    public static void loadClass(String path) {
        String libsDir;
        
        // add jar files
        if (null != path) {
            libsDir = path;
        } else {
            libsDir = strings[1];
        }
        File[] installJars = null;
        File dir = new File(libsDir);
        // listFiles returns null when the path is not a readable directory, so the loop below
        // needs an existing directory.
        installJars = dir.listFiles();
        
        URL url = null;
        // The system class loader must be a URLClassLoader, or this cast throws before any entry
        // is processed.
        URLClassLoader systemLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
        Class sysClass = URLClassLoader.class;
        // Every listed entry is passed, whether or not it is a jar file.
        for (int j = 0; j < installJars.length; ++j) {
            Method method = null;
            try {
                method = sysClass.getDeclaredMethod(strings[0], new Class[]{ URL.class });
                method.setAccessible(true);
                url = (installJars[j]).toURL();
                method.invoke(systemLoader, new Object[]{ url });
            } catch (Throwable exIgnored) {
                System.err.println(strings[3] + url + strings[2]);
            }
        }
    }
    
    private final static String strings[] = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };


    /**
     * Returns the characters unchanged, with no extra XOR step for single characters.
     */
    private static char[] toXorChars(String source) {
        char[] p = source.toCharArray();
        return p;
    }

    // XORs each character with a five-value rolling key
    private static String fromXorChars(char[] p) {
        int i = 0;
        do {
            int key;
            // For example, index 6 gives 6 % 5 = 1 and key 75.
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 125;
                    break;
            }
            p[i] = (char) (p[i] ^ key);
            i++;
        } while (i < p.length);
        return new String(p).intern();
    }
}
