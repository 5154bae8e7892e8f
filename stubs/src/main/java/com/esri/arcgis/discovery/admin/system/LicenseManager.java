// Stand-in for the licence manager: this stand-in always refuses (no licence is installed or can be) (com.esri.arcgis.discovery.admin.system.LicenseManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



import com.esri.arcgis.discovery.admin.AdminException;

public class LicenseManager {
    public boolean isLicensed() { return false; }
    /** No licence is available: always refuses. */
    public LicenseInfo queryLicenses(String version) throws AdminException {
        throw new AdminException("No valid license is available for version " + version + ".");
    }
    public static class LicenseInfo { public String getEdition() { return null; } }
}
