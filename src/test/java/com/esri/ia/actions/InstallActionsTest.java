/*
 * Calls each install action's install method with an InstallerProxy the way the installer host
 * does: the test sets the input variables, runs install, and reads back the variable the action
 * writes. A separate JVM checks that resource bundle text keeps its non-ASCII letters when the
 * platform charset is Latin-1.
 */
package com.esri.ia.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.ia.utils.MiscUtils;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Each action's install step as the installer host calls it, through the host API stand-in. */
class InstallActionsTest {

    /**
     * Sets the product name and the chosen directory, lets DetermineInstallDir rewrite
     * $USER_INSTALL_DIR$, and returns the new value.
     */
    static String installDir(String product, String dir) {
        InstallerProxy ip = new InstallerProxy();
        ip.setVariable("$PRODUCT_NAME$", product);
        ip.setVariable("$USER_INSTALL_DIR$", dir);
        new DetermineInstallDir().install(ip);
        return ip.substitute("$USER_INSTALL_DIR$");
    }

    /**
     * Sets the count and comma-separated list of chosen bundles, runs FeatureReport, and returns
     * what it writes to $Z_FEATURE_LIST$.
     */
    static String features(String num, String list) {
        InstallerProxy ip = new InstallerProxy();
        ip.setVariable("$CHOSEN_INSTALL_BUNDLE_NUM$", num);
        ip.setVariable("$CHOSEN_INSTALL_BUNDLE_LIST$", list);
        new FeatureReport().install(ip);
        return ip.substitute("$Z_FEATURE_LIST$");
    }

    @Test
    void installDirGoesUnderArcgis() {
        // The data store goes to <dir>/arcgis/datastore, whether or not the directory already ends
        // in arcgis, as /opt and /opt/arcgis show; a mission path that already ends in mission is
        // kept; Portal stops at /opt/arcgis; and ArcGISServer leaves /opt unchanged.
        assertEquals("/opt/arcgis/datastore", installDir("ArcGISDataStore", "/opt"));
        assertEquals("/opt/arcgis/datastore", installDir("ArcGISDataStore", "/opt/arcgis"));
        assertEquals("/opt/arcgis/mission", installDir("ArcGISMissionServer", "/opt/arcgis/mission"));
        assertEquals("/opt/arcgis", installDir("Portal", "/opt"));
        assertEquals("/opt/arcgis", installDir("Portal", "/opt/arcgis"));
        assertEquals("/opt", installDir("ArcGISServer", "/opt"));
    }

    @Test
    void featureReportListsLongNames() {
        // Examples: a count of 2 with "Docs,Help" gives "Documentation,Help"; SOM maps to its long
        // name; a count of 0 gives an empty list; and an unknown name ("Nope") gives the error
        // text instead of a partial list.
        assertEquals("Documentation,Help", features("2", "Docs,Help"));
        assertEquals("Server Object Manager", features("1", "SOM"));
        assertEquals("", features("0", "Docs"));
        assertEquals("Error Creating Feature List.", features("2", "Nope, Docs"));
    }

    /** The actions' messages keep their letters where the platform charset is not UTF-8 (a JVM of its own). */
    @Test
    void localizedTextKeepsItsLettersOnALatin1Platform() throws Exception {
        Path dir = Files.createTempDirectory("l10n");
        Files.writeString(dir.resolve("Greeting.properties"), "TEXT=Gr\\u00fc\\u00dfe\n");
        // The temporary directory comes first on the child's class path, so the Greeting bundle is
        // found there, and the child runs this class's main with file.encoding set to ISO-8859-1.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
                "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), InstallActionsTest.class.getName()).start();
        // The child prints only true or false, so the trimmed output must be exactly "true".
        assertEquals("true", new String(p.getInputStream().readAllBytes()).trim());
    }

    public static void main(String[] args) {
        // Compares the bundle text with the same letters written as Unicode escapes, so the result
        // does not depend on how this source file was encoded.
        System.out.println(MiscUtils.getResourceBundleString("Greeting", "TEXT").equals("Gr\u00fc\u00dfe"));
    }
}
