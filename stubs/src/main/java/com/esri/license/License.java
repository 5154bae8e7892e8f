// Stand-in for the native licence library (com.esri.license.License), used by the portal licence manager (026).
// A licence host cannot be had: every check is refused.
package com.esri.license;

public class License {
    public enum EsriApplication { esriArcGISPortal }

    public enum EsriFeatureCode { esriPortalStandard }

    public enum esriLicenseStatus { licenseStatusSuccess, licenseStatusNotLicensed }

    public License(String licensePath, EsriApplication application, int version) {
    }

    public esriLicenseStatus canIRun(EsriFeatureCode code) {
        return esriLicenseStatus.licenseStatusNotLicensed;
    }

    public String getExpirationDate(EsriFeatureCode code) {
        return "-1";
    }
}
