// Stand-in for the GIS engine SDK's SOAP stub generator (soestubgen, not served). The SOE packager (part 006)
// runs its main by reflection for SOAP-enabled extensions: "-jar <soe jar> -o <out dir> [-jdkpath <jdk>]".
// For each extension class that implements com.esri.arcgis.system.IRequestHandler it writes
// <out>/<Class>/<Class>.wsdl, a WSDL naming the service and its public methods as operations.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.interop.extn.Bootstrapper;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class StubGen {

    public static void main(String[] args) throws Exception {
        String jar = null;
        String out = ".";
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-jar".equals(args[i])) {
                jar = args[++i];
            } else if ("-o".equals(args[i])) {
                out = args[++i];
            }
        }
        if (jar == null) {
            throw new IllegalArgumentException("Usage: StubGen -jar <soe jar> -o <out dir> [-jdkpath <jdk>]");
        }
        ClassLoader loader = Bootstrapper.loadExtensionJarInCustomClassLoader(jar);
        try (JarFile jf = new JarFile(jar)) {
            for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (!name.endsWith(".class")) {
                    continue;
                }
                Class<?> c = loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
                boolean soap = Arrays.stream(c.getInterfaces()).anyMatch(i -> i.getName().equals("com.esri.arcgis.system.IRequestHandler"));
                if (soap && c.isAnnotationPresent(ArcGISExtension.class)) {
                    writeWsdl(c, new File(out, c.getSimpleName()));
                }
            }
        }
    }

    private static void writeWsdl(Class<?> c, File dir) throws Exception {
        dir.mkdirs();
        String n = c.getSimpleName();
        String ns = "http://www.esri.com/schemas/ArcGIS/" + n;
        try (PrintWriter w = new PrintWriter(new File(dir, n + ".wsdl"), "UTF-8")) {
            w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            w.println("<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"" + ns + "\" name=\"" + n + "\">");
            w.println("  <portType name=\"" + n + "Port\">");
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers())) {
                    w.println("    <operation name=\"" + m.getName() + "\"/>");
                }
            }
            w.println("  </portType>");
            w.println("  <service name=\"" + n + "\"/>");
            w.println("</definitions>");
        }
    }
}
