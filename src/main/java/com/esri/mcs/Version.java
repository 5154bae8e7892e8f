/*
 * Holds the product's version numbers as compile-time constants and prints the name, version and
 * build when run as a program; BUILD is the build number as text.
 */
package com.esri.mcs;

/**
 * The Version class.
 */
public final class Version {

    public static final int MAJOR_VERSION = 10;

    public static final int MINOR_VERSION = 1;

    public static final int REVISION = 1;

    public static final int BUILD_NUMBER = 3300;

    /**
     * Joined when the class initializes, so the current values give "10.1.1"; RELEASE_VERSION
     * reuses this string.
     */
    public static final String VERSION = MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION;

    // private constructor to prevent instantiation
    private Version() {
    }

    public static final String BUILD = String.valueOf(BUILD_NUMBER);

    public static final String RELEASE_VERSION = VERSION;

    public static void main(String[] args) {
        System.out.println("Mobile Content Service");
        System.out.println("----------------------");
        System.out.println("Version : " + Version.VERSION);
        System.out.println("Build   : " + Version.BUILD);
    }

}
