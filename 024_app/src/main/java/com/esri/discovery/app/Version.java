/*
 * Holds the application version as compile-time constants. VERSION and RELEASE_VERSION are both
 * built as MAJOR.MINOR.REVISION, giving "10.1.1", and BUILD is the build number as text.
 */
package com.esri.discovery.app;

/**
 * Version information about the app
 *
 */
public final class Version {
    
    public static final int MAJOR_VERSION = 10;
    public static final int MINOR_VERSION = 1;
    public static final int REVISION = 1;
    public static final int BUILD_NUMBER = 3300;
    public static final String VERSION = MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION;
    public static final String BUILD = String.valueOf(BUILD_NUMBER);
    public static final String RELEASE_VERSION = MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION;
    
    /**
     * Utility class should have private constructor
     */
    private Version() {
    }
    
    /**
     * Prints the version and build to standard output, e.g. "Version:10.1.1" and "Build:3300".
     */
    public static void main(String[] args) {
        System.out.println("Version:" + Version.VERSION);
        System.out.println("Build:" + Version.BUILD);
    }

}
