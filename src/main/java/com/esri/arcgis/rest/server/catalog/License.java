package com.esri.arcgis.rest.server.catalog;

import com.esri.arcgis.rest.server.AGSConnectorFactory;

/**
 * GS license representation
 * 
 */
public class License 
{
    /**
     * ArcGIS Server supports one of three license levels (Basic - svrbasic, 
     * Standard - svrstandard and Advanced - svradvanced).
     */
    public static enum LicenseMode {
        /**
         * isLicenseBasicLevel compares against svrbasic by identity. A null level from the
         * connector therefore counts as not basic.
         */
        svrbasic,       // Basic license
        svrstandard,    // Standard license
        svradvanced,    // Advanced license
    };
    
    private String name;
    
    /**
     * Return product's name
     * @return product's name
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Convert class to a string (same as product name)
     * @return product's name
     */
    @Override
    public String toString()
    {
        return name;
    }    
    
    /**
     * Returns a license level
     * @return  A license level, one of three options, as reported by the
     * connector
    */
    public static LicenseMode getLicenseLevel() {
        return AGSConnectorFactory.getConnector().getLicenseLevel();
    }
    
    /**
     * Quick check if license is a basic license
     * @return True if license is basic and false if something else
     */
    public static boolean isLicenseBasicLevel()
    {
        return LicenseMode.svrbasic == getLicenseLevel();
    }
    
}
