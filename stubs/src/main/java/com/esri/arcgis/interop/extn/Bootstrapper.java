// Stand-in for the GIS engine SDK's extension loader (engine runtime jar, not served). The SOE packager
// (part 006) calls it by reflection: jars given to loadExtensionJar are seen by every extension class loader
// made afterwards; loadExtensionJarInCustomClassLoader gives a class loader over one extension jar.
package com.esri.arcgis.interop.extn;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Bootstrapper {

    private static final List<URL> extensionJars = new ArrayList<>();

    public static synchronized void loadExtensionJar(String jarPath) throws Exception {
        extensionJars.add(new File(jarPath).toURI().toURL());
    }

    public static synchronized ClassLoader loadExtensionJarInCustomClassLoader(String jarPath) throws Exception {
        List<URL> urls = new ArrayList<>();
        urls.add(new File(jarPath).toURI().toURL());
        urls.addAll(extensionJars);
        return new URLClassLoader(urls.toArray(new URL[0]), Bootstrapper.class.getClassLoader());
    }
}
