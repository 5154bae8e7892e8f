/*
 * Tests SOEPackager's main, which packages a jar holding a server object extension into a .soe
 * archive. run first builds a runtime folder whose arcobjects.jar holds three interop classes
 * copied from the test classpath. It then starts main in a child JVM with AGSSERVER pointing at
 * that folder, and returns the exit code and output. The tests check the archive's layout and
 * Config.xml, the usage message for too few arguments, and the rejection of a jar with no
 * extension class.
 */
package com.esri.arcgis.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs SOEPackager.main in its own JVM (it reads the runtime location from the environment and may exit). */
class SOEPackagerTest {

    @TempDir
    Path tmp;

    /**
     * Writes a jar with a version 1.0 manifest. Each .class entry is copied from the test class
     * loader's resource of the same path, and every other entry gets a small HTML body. A .class
     * path missing from the classpath leaves in null, and transferTo then throws
     * NullPointerException.
     */
    static void jar(File file, String... entries) throws Exception {
        Manifest mf = new Manifest();
        // Manifest-Version has to be set, or Manifest writes none of the main attributes.
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(file), mf)) {
            for (String e : entries) {
                jos.putNextEntry(new ZipEntry(e));
                if (e.endsWith(".class")) {
                    try (InputStream in = SOEPackagerTest.class.getClassLoader().getResourceAsStream(e)) {
                        in.transferTo(jos);
                    }
                } else {
                    jos.write("<html>page</html>".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    String[] run(String... args) throws Exception {
        // run rebuilds the lib folder on every call: mkdirs leaves an existing folder as it is,
        // and the jar is overwritten.
        File lib = tmp.resolve("rt/framework/lib").toFile();
        lib.mkdirs();
        jar(new File(lib, "arcobjects.jar"), "com/esri/arcgis/interop/extn/Bootstrapper.class",
                "com/esri/arcgis/interop/extn/ArcGISExtension.class", "com/esri/arcgis/interop/extn/ServerObjectExtProperties.class");
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), SOEPackager.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // AGSSERVER is set only in the child's environment, to the runtime root with a trailing
        // separator.
        pb.environment().put("AGSSERVER", tmp.resolve("rt").toString() + File.separator);
        Process p = pb.start();
        // The output is read to the end before waitFor, so the child cannot stall on a full output
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        return new String[]{String.valueOf(p.waitFor()), out};
    }

    @Test
    void packagesExtensionJar() throws Exception {
        File soeJar = tmp.resolve("HelloSoe.jar").toFile();
        // One .class entry plus one resource under resources/; the resource is expected to move
        // out of the installed jar.
        jar(soeJar, "example/soe/HelloSoe.class", "resources/example/soe/HelloSoe/config.html");
        String out = tmp.resolve("out").toString();
        // The arguments are the extension jar, the output folder, the JDK path and a
        // comma-separated property list.
        String[] r = run(soeJar.getPath(), out, System.getProperty("java.home"), "Name=HelloSoe,Targets=server");
        File soe = new File(out, "HelloSoe.soe");
        assertTrue(soe.exists(), r[1]);
        try (ZipFile z = new ZipFile(soe)) {
            assertNotNull(z.getEntry("Install/HelloSoe.jar"));
            assertNotNull(z.getEntry("Resources/example/soe/HelloSoe/config.html"));
            String config = new String(z.getInputStream(z.getEntry("Config.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(config.contains("<ExtensionType class=\"example.soe.HelloSoe\""), config);
            assertTrue(config.contains("<greeting>hello</greeting>"), config);
            assertTrue(config.contains("<hasManagerPropertiesConfigurationPane>true"), config);
            // The jar copied into Install/ no longer holds the resource, which the archive now
            // keeps under Resources/.
            try (ZipFile installed = new ZipFile(extract(z, "Install/HelloSoe.jar"))) {
                assertEquals(null, installed.getEntry("resources/example/soe/HelloSoe/config.html"));
            }
        }
    }

    File extract(ZipFile z, String entry) throws Exception {
        // Always writes to the same installed.jar, overwriting any earlier copy.
        File f = tmp.resolve("installed.jar").toFile();
        try (InputStream in = z.getInputStream(z.getEntry(entry)); FileOutputStream os = new FileOutputStream(f)) {
            in.transferTo(os);
        }
        return f;
    }

    @Test
    void missingArgumentPrintsUsage() throws Exception {
        // Only two of the four required arguments are given.
        String[] r = run("a.jar", "out");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Usage: SOEManager [soejarfilepath] [outdir] [jdkPath] [configprop]"), r[1]);
    }

    @Test
    void jarWithoutExtensionIsRejected() throws Exception {
        File plain = tmp.resolve("plain.jar").toFile();
        // XMLUtil.class is a class with no extension type in it.
        jar(plain, "com/esri/arcgis/tools/XMLUtil.class");
        String[] r = run(plain.getPath(), tmp.resolve("out").toString(), System.getProperty("java.home"), "Name=x");
        assertTrue(r[1].contains("No .class files containing SOE found"), r[1]);
        assertEquals("1", r[0]);
        // The rejection leaves no .soe file in the output folder.
        assertTrue(!new File(tmp.resolve("out").toFile(), "plain.soe").exists());
    }
}
