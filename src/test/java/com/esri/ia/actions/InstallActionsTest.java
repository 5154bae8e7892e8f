package com.esri.ia.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zerog.ia.api.pub.InstallerProxy;

import org.junit.jupiter.api.Test;

/** Each action's install step as the installer host calls it, through the host API stand-in. */
class InstallActionsTest {

    static String installDir(String product, String dir) {
        InstallerProxy ip = new InstallerProxy();
        ip.setVariable("$PRODUCT_NAME$", product);
        ip.setVariable("$USER_INSTALL_DIR$", dir);
        new DetermineInstallDir().install(ip);
        return ip.substitute("$USER_INSTALL_DIR$");
    }

    static String features(String num, String list) {
        InstallerProxy ip = new InstallerProxy();
        ip.setVariable("$CHOSEN_INSTALL_BUNDLE_NUM$", num);
        ip.setVariable("$CHOSEN_INSTALL_BUNDLE_LIST$", list);
        new FeatureReport().install(ip);
        return ip.substitute("$Z_FEATURE_LIST$");
    }

    @Test
    void installDirGoesUnderArcgis() {
        assertEquals("/opt/arcgis/datastore", installDir("ArcGISDataStore", "/opt"));
        assertEquals("/opt/arcgis/datastore", installDir("ArcGISDataStore", "/opt/arcgis"));
        assertEquals("/opt/arcgis/mission", installDir("ArcGISMissionServer", "/opt/arcgis/mission"));
        assertEquals("/opt/arcgis", installDir("Portal", "/opt"));
        assertEquals("/opt/arcgis", installDir("Portal", "/opt/arcgis"));
        assertEquals("/opt", installDir("ArcGISServer", "/opt"));
    }

    @Test
    void featureReportListsLongNames() {
        assertEquals("Documentation,Help", features("2", "Docs,Help"));
        assertEquals("Server Object Manager", features("1", "SOM"));
        assertEquals("", features("0", "Docs"));
        assertEquals("Error Creating Feature List.", features("2", "Nope, Docs"));
    }
}
