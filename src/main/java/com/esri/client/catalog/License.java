package com.esri.client.catalog;

import com.esri.client.AGSConnectorFactory;

/**
 * Represent a license level for an ArcGIS for Server instance
 *
 */
public class License {

    /**
     * Possible values of a license level.
     */
    public static enum LicenseMode {

        /**
         * getLicenseLevel results are compared to these constants by identity.
         */
        svrbasic, svrstandard, svradvanced
    };

    private String name;

    /**
     * @return name of the license level.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the license level of the ArcGIS for Server instance.
     *
     * @return the license level.
     */
    public static LicenseMode getLicenseLevel() {
        // The connector is queried on every call, and the result is not stored.
        return AGSConnectorFactory.getConnector().getLicenseLevel();
    }

    /**
     * @return Returns if the current license level of the catalog is BASIC.
     */
    public static boolean isLicenseBasicLevel() {
        // Any other level, including null, counts as not basic.
        return LicenseMode.svrbasic == getLicenseLevel();
    }
}
